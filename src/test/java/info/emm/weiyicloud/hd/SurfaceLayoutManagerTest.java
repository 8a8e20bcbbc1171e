package info.emm.weiyicloud.hd;

import android.view.View;
import android.widget.RelativeLayout;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.widget.WySurface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Meetings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The video wall's rules on a 1200x900 container: the tile count picks the layout (main tile plus
 * thumbnails, or the equal grid), pinned tiles come first, a click swaps a thumbnail into the main
 * slot.
 */
@RunWith(RobolectricTestRunner.class)
public class SurfaceLayoutManagerTest {
    private MeetingServer server;
    private SurfaceLayoutManager wall;
    private final List<WySurface> tiles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Tiles render with the SDK's EGL context and report to the local user's session: set up
        // as the screen does, for a chairman (whom no other chairman's layout sync binds).
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
        // The local user is a chairman, so no other chairman's layout sync overrides the layouts
        // tested here.
        WySdk.getInstance().creatLocalUser(true, "Self", "self-device", "self", "chairman", "Android");
        RelativeLayout container = new RelativeLayout(RuntimeEnvironment.getApplication());
        // The container is measured and laid out at 1200x900 before init, so the tile margins come
        // from those sizes.
        container.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1200, 900);
        wall = SurfaceLayoutManager.getInstance();
        wall.init(RuntimeEnvironment.getApplication(), container, "self", "self-device", null);
    }

    @After
    public void tearDown() {
        // The wall is released before the server ends.
        wall.releaseInstance();
        Meetings.end(server);
    }

    private void add(int count) {
        for (int i = 0; i < count; i++) {
            RemoteUser user = new RemoteUser();
            // Ids are numbered by tiles.size(), so they continue across calls: after four tiles
            // the next is user4/camera4. Null entries for refused tiles also count.
            user.setUserId("user" + tiles.size());
            tiles.add(wall.addSurface(user, "camera" + tiles.size()));
        }
    }

    /**
     * Margins in the order left, top, right, bottom.
     */
    private static int[] margins(WySurface tile) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tile.getLayoutParams();
        return new int[]{p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin};
    }

    private void assertMargins(int[]... expected) {
        List<WySurface> shown = wall.getOrderedSurfaces();
        assertEquals(expected.length, shown.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals("tile " + i, expected[i], margins(shown.get(i)));
        }
    }

    @Test
    public void tileCountPicksTheLayout() {
        add(1);
        assertMargins(new int[]{0, 0, 0, 0});
        // Main tile plus thumbnails a third of the height (300) at the container's ratio (400 wide).
        add(1);
        // For example, the main tile is 1200 - 400 = 800 wide at full height; the thumbnail sits
        // at x 800, y 300 and is 300 high.
        assertMargins(new int[]{0, 0, 400, 0}, new int[]{800, 300, 0, 300});
        add(2);
        // Thumbnails stack in the right column at y 0, 300 and 600.
        assertMargins(new int[]{0, 0, 400, 0}, new int[]{800, 0, 0, 600}, new int[]{800, 300, 0, 300}, new int[]{800, 600, 0, 0});
        // From six on, the main tile leaves a bottom row of thumbnails.
        add(2);
        // The bottom row holds three thumbnails at x 0, 400 and 800, and the main tile gives up
        // the bottom 300.
        assertMargins(new int[]{0, 0, 400, 300}, new int[]{800, 0, 0, 600}, new int[]{800, 300, 0, 300},
                new int[]{0, 600, 800, 0}, new int[]{400, 600, 400, 0}, new int[]{800, 600, 0, 0});

        // The equal grid: four tiles in quarters, two in halves.
        wall.setLayoutMode(1);
        wall.removeSurface("camera4");
        wall.removeSurface("camera5");
        // Grid quarters are 600x450: 1200/2 by 900/2.
        assertMargins(new int[]{0, 0, 600, 450}, new int[]{600, 0, 0, 450}, new int[]{0, 450, 600, 0}, new int[]{600, 450, 0, 0});
        wall.removeSurface("camera2");
        wall.removeSurface("camera3");
        assertMargins(new int[]{0, 0, 600, 0}, new int[]{600, 0, 0, 0});

        // At most twelve tiles.
        add(10);
        assertEquals(12, wall.getOrderedSurfaces().size());
        add(1);
        // A thirteenth addSurface returns null.
        assertNull(tiles.get(tiles.size() - 1));
    }

    @Test
    public void pinnedTilesComeFirst() {
        add(3);
        wall.addOnDesk("camera2");
        wall.addOnDesk("camera1");
        // Pins take effect on relayout. Pinned tiles come first in pin order, then the rest; the
        // first pinned tile takes the main slot.
        wall.relayout();
        assertEquals(Arrays.asList(tiles.get(2), tiles.get(1), tiles.get(0)), wall.getOrderedSurfaces());
        assertArrayEquals(new int[]{0, 0, 400, 0}, margins(tiles.get(2)));
        wall.removeFromDesk("camera2");
        wall.relayout();
        // An unpinned tile goes to the end, after the tiles that were not pinned.
        assertEquals(Arrays.asList(tiles.get(1), tiles.get(0), tiles.get(2)), wall.getOrderedSurfaces());
    }

    @Test
    public void clickSwapsAThumbnailIntoTheMainSlot() {
        add(3);
        // The click swaps the thumbnail with the main tile; the tile between them keeps its place.
        tiles.get(2).performClick();
        assertEquals(Arrays.asList(tiles.get(2), tiles.get(1), tiles.get(0)), wall.getOrderedSurfaces());
        assertArrayEquals(new int[]{0, 0, 400, 0}, margins(tiles.get(2)));
        // The main tile stays; in the grid a click swaps nothing.
        tiles.get(2).performClick();
        wall.setLayoutMode(1);
        tiles.get(0).performClick();
        assertEquals(Arrays.asList(tiles.get(2), tiles.get(1), tiles.get(0)), wall.getOrderedSurfaces());
    }
}
