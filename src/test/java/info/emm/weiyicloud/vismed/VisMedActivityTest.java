package info.emm.weiyicloud.vismed;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.brasalio.vis_mobile.VisPlugin;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import info.emm.weiyicloud.model.PublishBody;
import info.emm.weiyicloud.widget.WySurface;

import testsupport.Meetings;
import testsupport.Peer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisMedActivityTest {
    static final String ROOM = "room-100002", USER = "nurse-1";
    MeetingServer server;
    Peer peer;
    ActivityController<VisMedActivity> controller;
    VisMedActivity activity;

    VisMedActivity join() throws Exception {
        server = Meetings.start(Meetings.DEFAULT_DATA);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VisPlugin plugin = new VisPlugin();
        plugin.mUniSDKInstance = plugin.mWXSDKInstance = new UniSDKInstance(host);
        JSONObject data = new JSONObject();
        data.put("method", "join");
        data.put("url", server.baseUrl());
        data.put("serial", "100002");
        data.put("userId", USER);
        data.put("nickName", "Nurse");
        data.put("video", true);
        data.put("audio", true);
        data.put("speaker", true);
        plugin.sendNativeEvent("call", data, r -> { });
        Intent intent = shadowOf(host).getNextStartedActivity();
        peer = new Peer(server, ROOM, "doctor-2", "presenter").join().publishCamera();
        controller = Robolectric.buildActivity(VisMedActivity.class, intent).setup();
        activity = controller.get();
        Meetings.await("the whiteboard page", () -> activity.whiteboardSurface != null);
        Object bridge = shadowOf(activity.whiteboardSurface.getWebView()).getJavascriptInterface("JSWhitePadInterface");
        java.lang.reflect.Method init = bridge.getClass().getMethod("initCompleted");
        init.setAccessible(true);
        init.invoke(bridge);
        Meetings.await("the local camera's tile", () -> activity.getSurface(activity.deviceId) != null);
        return activity;
    }

    /** The screen's field name (most are private). */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        java.lang.reflect.Field f = VisMedActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    @After
    public void end() {
        if (peer != null) peer.leave();
        if (controller != null) controller.pause().stop().destroy();
        Meetings.end(server);
    }

    @Test
    public void joinPublishesCameraAndMicAsAsked() throws Exception {
        join();
        PublishBody ask = new PublishBody();
        ask.setVideoDeviceId(activity.deviceId);
        peer.send("publishUserVideo", USER, ask);
        java.util.concurrent.atomic.AtomicLong frames = peer.watch(activity.deviceId);
        Meetings.await("frames of the screen's camera", () -> frames.get() > 3);
        Meetings.await("the screen's microphone", () -> peer.streams.stream().anyMatch(s -> "audio".equals(s.getAttributes().get("type"))));
        assertTrue(this.<android.view.View>field("cameraButton").isSelected());
    }

    @Test
    public void remoteVideoShowsInATile() throws Exception {
        join();
        Meetings.await("the peer's tile", () -> activity.getSurface(peer.cameraId) != null);
        WySurface tile = activity.getSurface(peer.cameraId);
        Meetings.await("frames on the peer's tile", () -> tile.getSurface().getSurfaceViewRenderer().getFrameCount() > 3);
    }
}
