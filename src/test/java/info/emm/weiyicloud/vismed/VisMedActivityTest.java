package info.emm.weiyicloud.vismed;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.brasalio.vis_mobile.VisPlugin;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.Meetings;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisMedActivityTest {
    MeetingServer server;
    ActivityController<VisMedActivity> controller;
    VisMedActivity activity;

    VisMedActivity join() throws Exception {
        server = Meetings.start(Meetings.DEFAULT_DATA);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VisPlugin plugin = new VisPlugin();
        plugin.mUniSDKInstance = plugin.mWXSDKInstance = new UniSDKInstance(host);
        JSONObject data = new JSONObject();
        data.put("method", "join");
        data.put("url", server.baseUrl());
        data.put("serial", "100002");
        data.put("userId", "nurse-1");
        data.put("nickName", "Nurse");
        data.put("video", true);
        data.put("audio", true);
        data.put("speaker", true);
        plugin.sendNativeEvent("call", data, r -> { });
        Intent intent = shadowOf(host).getNextStartedActivity();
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

    @After
    public void end() {
        if (controller != null) controller.pause().stop().destroy();
        Meetings.end(server);
    }

    @Test
    public void joins() throws Exception {
        assertNotNull(join());
    }
}
