/*
 * Builds a screen with a stage area above a pages row, adds three remote members, and changes the
 * speaker list. It checks which slot is the main view, which tiles are hidden, how the grid page
 * places its tiles, and when the layout callback fires. Meetings.await lets layout run before
 * sizes are read.
 */
package app.meeting.stage;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyUser;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Calls;
import testsupport.Meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StageLayoutManagerTest {

    /** A remote member with one camera; no surface (the tile shows its plain background). */
    private static void add(StageLayoutManager stage, String userId) {
        WyUser user = new RemoteUser();
        user.setUserId(userId);
        user.setNickName(userId);
        user.setCamerasForName(Collections.singletonList(new CameraBean(userId + "-cam")));
        // A null surface and false: the slot gets no video.
        stage.addOrUpdateSlot(user, userId + "-cam", null, false);
    }

    private static int visibility(StageLayoutManager stage, String deviceId) {
        // tile is the slot's view; its visibility shows whether the slot is on screen.
        return stage.findSlot(deviceId).tile.getVisibility();
    }

    @Test
    public void theMainViewFollowsTheSpeakersAndTheGridHoldsTheOthers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        FrameLayout stageRoot = new FrameLayout(activity);
        LinearLayout pages = new LinearLayout(activity);
        // Height 0 with weight 1 gives the stage all the height left over by pages.
        screen.addView(stageRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(pages);
        activity.setContentView(screen);
        ChairmanState speakers = new ChairmanState();
        StageLayoutManager stage = new StageLayoutManager(activity, stageRoot, null, null, pages, speakers);
        Calls calls = new Calls();
        // Calls records each listener invocation, read back by method name with named.
        stage.setListener(calls.of(StageLayoutManager.StageListener.class));
        for (String userId : Arrays.asList("doctor", "nurse", "student")) add(stage, userId);
        Meetings.await("the stage's first layout", () -> stageRoot.getWidth() > 0);

        // With no speakers yet, the first member added is the main view, and the others are hidden
        // on this page.
        assertEquals("doctor-cam", stage.getMain());
        assertEquals(View.GONE, visibility(stage, "nurse-cam"));
        speakers.setSpeakers(Collections.singletonList("nurse"));
        assertEquals("nurse-cam", stage.getMain());
        assertEquals(View.VISIBLE, visibility(stage, "nurse-cam"));
        // The main tile fills the stage width.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, stage.findSlot("nurse-cam").tile.getLayoutParams().width);
        assertEquals(View.GONE, visibility(stage, "doctor-cam"));
        int layouts = calls.named("onLayoutChanged").size();
        // A speaker list that still holds the current main keeps that main, and no layout callback
        // fires.
        speakers.setSpeakers(Arrays.asList("nurse", "doctor"));
        assertEquals("nurse-cam", stage.getMain());
        assertEquals(layouts, calls.named("onLayoutChanged").size());

        // nextPage switches to the grid page, after which pages has two children.
        assertTrue(stage.nextPage());
        assertEquals(2, pages.getChildCount());
        // While the grid is shown, a new speaker leaves the main unchanged, and the main's tile
        // stays hidden.
        speakers.setSpeakers(Collections.singletonList("student"));
        assertEquals("nurse-cam", stage.getMain());
        assertEquals(View.GONE, visibility(stage, "nurse-cam"));
        Meetings.await("the grid cells placed", () -> stage.findSlot("doctor-cam").tile.getWidth() > 0
                && stage.findSlot("student-cam").tile.getWidth() > 0);
        View doctor = stage.findSlot("doctor-cam").tile;
        View student = stage.findSlot("student-cam").tile;
        // The grid cells must not overlap: doctor's cell ends above student's or to its left.
        assertTrue(doctor.getTop() + doctor.getHeight() <= student.getTop() || doctor.getLeft() + doctor.getWidth() <= student.getLeft());

        // Back on the first page, the speaker set during the grid page, student, becomes the main
        // view.
        assertTrue(stage.prevPage());
        assertEquals("student-cam", stage.getMain());
        assertEquals(View.VISIBLE, visibility(stage, "student-cam"));
    }
}
