/*
 * Exercises the VisPlugin uni-app plug-in through a UniAppHost under Robolectric. Each test sends
 * text lines to the host. A line naming a plug-in method calls it with the JSON that follows. A
 * line starting with @ stages what the device or user does next: a picked file, a tap, a push, a
 * scan or a permission answer. Results come back through the host: last(name) holds the latest
 * callback payload, payloads and printed keep what has arrived, and top() is the foremost
 * activity. open and close give every test a fresh host, and json waits for a payload before
 * converting it.
 */
package com.brasalio.vis_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brasalio.vis_mobile.model.ResUploadModel;
import com.brasalio.vis_mobile.util.UploadHelper;
import com.eg.android.vis_share.wxShare.WxShareUtils;

import cn.jpush.android.api.JPushInterface;
import example.UniAppHost;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.vismed.VisMedActivity;
import io.dcloud.net.DownloadJSMgr;
import io.dcloud.net.JsDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipFile;

/** One test a plug-in job, each joining VisPlugin as the example's uni-app host does. */
@RunWith(RobolectricTestRunner.class)
public class VisPluginTest {
    /**
     * A JSON object body without its braces, so each chooseFile line wraps it in braces and
     * appends its own initUrl; failedUploadsReportOrOfferARetry changes only the upload address by
     * replacing the text {base}/res/upload.
     */
    static final String VIDEO_URLS = "\"createId\": \"d1\", \"token\": \"t\", \"addUrl\": \"{base}/res/add\", \"uploadUrl\": \"{base}/res/upload\", \"delUrl\": \"{base}/res/del\"";
    UniAppHost host;

    @Before
    public void open() throws Exception {
        WySdk.getInstance().setMeetingActivity(null); // none left by an earlier test in this JVM
        host = new UniAppHost();
        host.quietMs = 300;
        host.open(new File("stubs/meetingserver/meetings.json"), "tests");
    }

    @After
    public void close() {
        // Runs after every test, failed ones included, since JUnit calls @After methods even when
        // the test throws.
        host.close();
    }

    /**
     * Hands the lines to the host one at a time, in the order given.
     */
    void lines(String... lines) throws Exception {
        for (String line : lines) host.line(line);
    }

    /** The latest payload of a callback or event, as JSON, once it has come (within 20 s). */
    JSONObject json(String name) throws Exception {
        // host.until polls for up to 20000 ms, and the assertion names the missing payload on
        // timeout. JSON.toJSON turns the stored payload into fastjson form, and the cast fails if
        // the payload is not an object. isInMeeting, for one, yields a number and is read with
        // host.last instead.
        assertTrue("no " + name, host.until(() -> host.last(name) != null, 20000));
        return (JSONObject) JSON.toJSON(host.last(name));
    }

    static File downloads(String name) {
        // Every file these tests expect the plug-in to save lies in the VIS folder of the shared
        // Downloads directory, e.g. downloads("Li.zip") is Downloads/VIS/Li.zip.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VIS/" + name);
    }

    @Test
    public void picksUploadsAndPhotographsFiles() throws Exception {
        // The @pick line offers a.pdf with a size of 2048 bytes and b.jpg with no size given;
        // selectFile lists them in that order, and uploadFile then names both files.
        lines("@pick a.pdf:2048 b.jpg", "selectFile {}",
                "uploadFile {\"url\": \"{base}/upload/materials\", \"token\": \"t\", \"roomId\": \"r1\", \"files\": [\"a.pdf\", \"b.jpg\"], \"note\": \"n\"}");
        JSONArray picked = json("selectFile").getJSONArray("data");
        assertEquals("a.pdf", picked.getJSONObject(0).getString("name"));
        JSONObject upload = json("uploadFile");
        assertEquals(0, upload.getIntValue("code"));
        // The upload's data field is the server's reply as a string, so it is parsed again; its
        // inner data echoes the received files (size and name) and the extra form fields, here
        // note.
        JSONObject reply = JSON.parseObject(upload.getString("data")).getJSONObject("data");
        assertEquals(2048, reply.getJSONArray("files").getJSONObject(0).getIntValue("size"));
        assertEquals("b.jpg", reply.getJSONArray("files").getJSONObject(1).getString("name"));
        assertEquals("n", reply.getJSONObject("fields").getString("note"));

        // takePhoto needs nothing staged: the test only requires a .jpg name and a size above
        // zero.
        lines("takePhoto {}");
        JSONObject photo = json("takePhoto").getJSONObject("data");
        assertTrue(photo.getString("name").endsWith(".jpg") && photo.getLongValue("size") > 0);
    }

    @Test
    public void uploadsVideosWholeAndInChunks() throws Exception {
        // 65536 bytes is 64 KiB; code 0 in the callback means the upload went through.
        lines("@pick small.mp4:65536", "chooseFile {" + VIDEO_URLS + ", \"initUrl\": \"{base}\"}");
        assertEquals(0, json("chooseFile").getIntValue("code"));
        // Any log under the upload_debug tag fails this check with the message shown.
        assertTrue("the uploaded video was deleted", ShadowLog.getLogsForTag("upload_debug").isEmpty());
        // Emptied because json returns whatever payload is already stored, which would otherwise
        // be the first chooseFile's.
        host.payloads.clear();
        // 10485761 is one byte over 10 MiB (10 × 1024 × 1024 = 10485760).
        lines("@pick big.mp4:10485761", "chooseFile {" + VIDEO_URLS + ", \"initUrl\": \"{base}\"}");
        assertEquals(0, json("chooseFile").getIntValue("code"));
        // The upload screen has closed and the host activity is on top again.
        assertTrue(host.top() == host.host);
    }

    @Test
    public void downloadsVideoResources() throws Exception {
        // Both entries are saved under their name with .mp4 appended, the PDF included, as doc.mp4
        // and ward.mp4 below show.
        lines("downloadRes {\"data\": [{\"name\": \"ward\", \"url\": \"{base}/media/ward-round.mp4\"}, {\"name\": \"doc\", \"url\": \"{base}/media/report.pdf\"}]}");
        // The batch counts as done once the download screen has closed and the second file has
        // content.
        assertTrue(host.until(() -> host.top() == host.host && downloads("doc.mp4").length() > 0, 20000));
        byte[] video = Files.readAllBytes(downloads("ward.mp4").toPath());
        // The served file is 24 bytes whose bytes 4 to 7 read ftyp, the box type that follows the
        // 4-byte size at the start of an MP4 file.
        assertEquals(24, video.length);
        assertEquals("ftyp", new String(video, 4, 4));
        // an empty batch finishes at once
        lines("downloadRes {\"data\": []}");
        // A short wait suffices because nothing is fetched.
        assertTrue(host.until(() -> host.top() == host.host, 5000));
    }

    @Test
    public void savesFilesToDownloadsVis() throws Exception {
        // fileUrl lists several addresses separated by commas; name Li gives Downloads/VIS/Li.zip,
        // holding one entry per file named by its last path segment.
        lines("downLoadZip {\"url\": \"{base}/download/zip\", \"token\": \"t\", \"name\": \"Li\", \"fileUrl\": \"{base}/media/report.pdf,{base}/media/ward-round.mp4\"}");
        assertEquals(0, json("downLoadZip").getIntValue("code"));
        try (ZipFile zip = new ZipFile(downloads("Li.zip"))) {
            assertNotNull(zip.getEntry("report.pdf"));
            assertNotNull(zip.getEntry("ward-round.mp4"));
        }
        host.payloads.clear();
        // One address the server lacks makes the whole zip download answer code -1.
        lines("downLoadZip {\"url\": \"{base}/download/zip\", \"token\": \"t\", \"name\": \"Wu\", \"fileUrl\": \"{base}/media/gone.pdf\"}");
        assertEquals(-1, json("downLoadZip").getIntValue("code"));
        // savePdf takes the document's address in content and writes it under name; the %PDF start
        // shows the saved bytes are the PDF itself.
        lines("savePdf {\"name\": \"r.pdf\", \"content\": \"{base}/media/report.pdf\"}");
        assertEquals(0, json("savePdf").getIntValue("code"));
        assertTrue(new String(Files.readAllBytes(downloads("r.pdf").toPath())).startsWith("%PDF"));

        // a download queued in the runtime is redirected into Downloads/VIS
        DownloadJSMgr.AppDownloadTasks tasks = new DownloadJSMgr.AppDownloadTasks();
        // A queued download whose name lies three folders deep under _downloads; its fields and
        // the task list are private, so set writes them by reflection.
        JsDownload queued = new JsDownload();
        set(queued, "mFileName", "_downloads/a/b/c.zip");
        ArrayList<JsDownload> list = new ArrayList<>();
        list.add(queued);
        set(tasks, "mList", list);
        // The runtime's download manager is kept in the static field mDownloadJSMgr, hence
        // f.get(null); the tasks are registered under the app id "app".
        Field f = DownloadJSMgr.class.getDeclaredField("mDownloadJSMgr");
        f.setAccessible(true);
        ((DownloadJSMgr) f.get(null)).mAppsDownloadTasks.put("app", tasks);
        // The reflect line has the plug-in rewrite the queued tasks; its payload only has to
        // arrive.
        lines("reflect");
        assertNotNull(json("reflect"));
        assertEquals("file://" + UploadHelper.DOWNLOAD_PATH + "/c.zip", get(queued, "mFileName"));
        assertEquals(UploadHelper.DOWNLOAD_PATH, get(queued, "mParentPath"));
    }

    /**
     * getDeclaredField does not search superclasses, so the field must be declared on the exact
     * class of o.
     */
    static void set(Object o, String field, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * The reading counterpart of set, with the same own-class lookup.
     */
    static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void ringsAnIncomingCallTheUserDeclines() throws Exception {
        // The call banner shows the caller's username in R.id.name, found in whichever window
        // holds it.
        lines("callUser {\"userId\": \"d2\", \"username\": \"Wang Fang\", \"firstName\": \"W\", \"scene\": \"Ward round\"}");
        TextView name = window(R.id.name);
        assertEquals("Wang Fang", name.getText().toString());
        // Declining answers the callUser callback with action reject and the caller's userId.
        lines("@tap reject");
        JSONObject answer = json("callUser");
        assertEquals("reject", answer.getString("action"));
        assertEquals("d2", answer.getString("userId"));

        // a second call rings while the declined banner is still fading out
        lines("callUser {\"userId\": \"d3\", \"username\": \"Zhao Lei\", \"firstName\": \"Z\", \"scene\": \"Clinic\"}");
        // Clicked directly rather than through @tap, so the next call arrives while the declined
        // banner is still going away.
        window(R.id.reject).performClick();
        // d5 rings straight after, and the shown name must be the newest caller's, not that of the
        // banner still fading.
        lines("callUser {\"userId\": \"d5\", \"username\": \"Sun Yu\", \"firstName\": \"S\", \"scene\": \"Clinic\"}");
        assertEquals("Sun Yu", ((TextView) window(R.id.name)).getText().toString());
        lines("@tap reject");
        assertEquals("d5", json("callUser").getString("userId"));
        // A single window remains, so none of the banners from the three calls is left behind.
        assertEquals(1, WindowManagerGlobal.getInstance().getWindowViews().size());
    }

    /** A shown view with that id in any window (activity, dialog or overlay). */
    static <T extends android.view.View> T window(int id) {
        // Windows are searched in WindowManagerGlobal's order and the first shown match wins; a
        // view that exists but is hidden is skipped. The cast to T is unchecked, so a wrong type
        // only fails at the caller.
        for (android.view.View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            android.view.View v = w.findViewById(id);
            if (v != null && v.isShown()) return (T) v;
        }
        throw new AssertionError("no shown view " + id);
    }

    @Test
    public void registersForPushAndAnswersAPushWokenCall() throws Exception {
        // initPush registers the device and setAlias ties it to the alias d1; a non-empty
        // registration ID shows the registration happened.
        lines("initPush {}", "setAlias {\"alias\": \"d1\"}");
        assertTrue(!JPushInterface.getRegistrationID(host.app).isEmpty());
        // The pushed call carries sendTime {now} and an empty avatarUrl; receivePush then turns
        // the pending push into a ringing call.
        lines("@push {\"message\": \"call\", \"extra\": {\"senderID\": \"d4\", \"sendTime\": {now}, \"content\": {\"data\": {\"uid\": \"u4\", \"username\": \"Qian Hao\", \"avatarUrl\": \"\", \"scene\": \"Rounds\", \"action\": \"start\", \"url\": \"{base}/h5/phone.html\"}}}}",
                "receivePush {}");
        // With no avatar picture, the avatar shows the first letter of the username.
        assertEquals("Q", ((TextView) window(R.id.avatar_text)).getText().toString());
        lines("@tap resolve");
        // Answering reports through the handleCall event rather than the callback, carrying the
        // sender, scene and page address from the push.
        JSONObject event = json("handleCall");
        assertEquals("resolve", event.getString("action"));
        assertEquals("d4", event.getString("userId"));
        assertEquals("Rounds", event.getString("scene"));
        assertTrue(event.getString("url").endsWith("/h5/phone.html"));
    }

    @Test
    public void joinsAndFinishesAMeeting() throws Exception {
        // sendNativeEvent takes the event name and its data as a two-element array; err 0 means
        // the join was accepted.
        lines("sendNativeEvent [\"call\", {\"method\": \"join\", \"url\": \"{base}\", \"serial\": \"100002\", \"userId\": \"d1\", \"nickName\": \"Dr. Li\", \"audio\": true, \"video\": true}]");
        assertEquals(0, json("sendNativeEvent").getIntValue("err"));
        assertTrue(host.top() instanceof VisMedActivity);
        lines("isInMeeting {}");
        // isInMeeting answers with a number: 1 while the meeting screen exists, 0 once finish has
        // closed it.
        assertEquals(1, host.last("isInMeeting"));
        lines("sendNativeEvent [\"finish\", {}]", "isInMeeting {}");
        assertEquals(0, host.last("isInMeeting"));
        assertTrue(host.top() == host.host);
    }

    @Test
    public void scansCodesAndRelaysTheScanPage() throws Exception {
        // @scan stages the text the scanner will read; a BARCODE scan answers resp_code 1000 with
        // that text in resp_result.
        lines("@scan https://vis.example.org/j?s=1", "sendNativeEvent [\"scan\", {\"type\": \"BARCODE\"}]");
        JSONObject scan = json("sendNativeEvent");
        assertEquals(1000, scan.getIntValue("resp_code"));
        assertEquals("https://vis.example.org/j?s=1", scan.getString("resp_result"));
        // startScan opens the page at src; the @js line has that page post through its visScan
        // channel, which the plug-in passes on as the onScanMessage event.
        lines("startScan {\"src\": \"{base}/h5/phone.html\"}", "@js visScan.postMessage 6901234567892");
        assertEquals("6901234567892", json("onScanMessage").getString("message"));
    }

    @Test
    public void recognisesAnIdCard() throws Exception {
        lines("idCard {\"url\": \"{base}/upload/idcard\", \"code\": \"t\"}");
        JSONObject card = json("idCard");
        // Unlike uploadFile, a successful idCard upload answers code 1; data is again the server's
        // reply as a string.
        assertEquals(1, card.getIntValue("code"));
        assertEquals("card.jpg", JSON.parseObject(card.getString("data")).getJSONObject("data").getString("name"));
    }

    @Test
    public void cropsAVideoCover() throws Exception {
        // The picked cover.jpg is handed to uploadCover from the cache folder, and tapping
        // cover_confirm accepts the crop.
        lines("@pick cover.jpg", "selectFile {}", "uploadCover {\"path\": \"{cache}/cover.jpg\", \"name\": \"c.jpg\"}", "@tap cover_confirm");
        String path = json("uploadCover").getString("path");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(android.net.Uri.parse(path).getPath(), o);
        // The saved cover must be 16:9, i.e. within 0.05 of about 1.78.
        assertEquals(16 / 9f, o.outWidth / (float) o.outHeight, 0.05f);
    }

    @Test
    public void sharesAPageAndAPicture() throws Exception {
        // shared is static and keeps every share across tests. It is emptied first so that indexes
        // 0 and 1 follow the order of the two lines below.
        WxShareUtils.shared.clear();
        lines("visShare {\"title\": \"Rounds\", \"content\": \"Join\", \"webpageUrl\": \"{base}/h5/phone.html\"}",
                "shareBase64 {\"base64\": \"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP8z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg==\"}");
        WxShareUtils.Share web = WxShareUtils.shared.get(0), image = WxShareUtils.shared.get(1);
        assertEquals("Rounds", web.title);
        // The page share only needs some thumbnail width, while the picture share is checked for
        // an exact width.
        assertTrue(web.url.endsWith("/h5/phone.html") && web.imageWidth > 0);
        assertEquals(2, image.imageWidth);
    }

    @Test
    public void showsToastsModalsAndInputs() throws Exception {
        // The toast's text lands in R.id.toast_title.
        lines("showToast {\"message\": \"Saved\", \"type\": \"success\"}");
        assertEquals("Saved", ((TextView) window(R.id.toast_title)).getText().toString());
        lines("showModal [{\"content\": \"Leave?\", \"showCancel\": true}]", "@tap popup_confirm");
        // Confirming and cancelling both end with a null payload; the number after the slash tells
        // the first showModal callback from the second.
        assertTrue(host.printed.contains("callback showModal/1: null"));
        lines("showModal [{\"content\": \"Stay?\"}]", "@tap popup_cancel"); // showCancel left out: the cancel button shows
        assertTrue(host.printed.contains("callback showModal/2: null"));
        // button1 is the dialog's positive button; confirmed without editing, the msg text comes
        // back unchanged as data.
        lines("alertInput {\"msg\": \"Bed 12\"}", "@tap button1");
        assertEquals("Bed 12", json("alertInput").getString("data"));
    }

    @Test
    public void reportsTheDevice() throws Exception {
        lines("getDeviceID", "getDeviceInfo {}", "setPermission {\"agree\": true}");
        // The device ID is the Settings.Secure ANDROID_ID, returned as a plain value and so read
        // with host.last.
        assertEquals(Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID), host.last("getDeviceID"));
        assertEquals(Build.MODEL, json("getDeviceInfo").getString("deviceModel"));
        // getDeviceInfo must answer exactly once.
        assertEquals(1, host.printed.stream().filter(l -> l.startsWith("callback getDeviceInfo")).count());
        // agree true sets the static flag permissioned.
        assertTrue(VisPlugin.permissioned);
    }

    /** Empty or missing arguments the plug-in checks. */
    @Test
    public void fillsInOrSkipsEmptyArguments() throws Exception {
        // message and data are empty, so the log falls through to str.
        lines("log {\"message\": \"\", \"data\": \"\", \"str\": \"third\"}");
        // get(0) is the first log under the plug-in's tag, so no earlier line in this test may log
        // there.
        assertEquals("log: third", ShadowLog.getLogsForTag(VisPlugin.TAG).get(0).msg);
        // no call bundle from the host: nothing rings
        lines("receivePush {}");
        // Only the host's own window exists.
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().size() == 1);
        // no path: the cover screen closes unanswered
        lines("uploadCover {\"name\": \"c.jpg\"}");
        // Nothing was answered at all, not even an error.
        assertTrue(host.top() == host.host && host.payloads.isEmpty());
        // no conference name, operating room or avatar: the meeting screen gets empty strings
        lines("sendNativeEvent [\"call\", {\"method\": \"join\", \"url\": \"{base}\", \"serial\": \"100003\", \"userId\": \"d1\"}]");
        Bundle extras = host.top().getIntent().getExtras();
        // The concatenation only yields "" if all three are empty strings; a null extra would add
        // the text null and fail.
        assertEquals("", extras.getString("CONNAME") + extras.getString("operationRoomId") + extras.getString("AVATAR_URL"));
        // finish closes the meeting screen again.
        lines("sendNativeEvent [\"finish\", {}]");
    }

    @Test
    public void failedUploadsReportOrOfferARetry() throws Exception {
        // Port 0 lets the system choose a free port; closing the socket at once leaves a port
        // where connections are refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        lines("@pick a.txt:100", "selectFile {}", "uploadFile {\"url\": \"http://127.0.0.1:" + closed + "/upload\", \"token\": \"t\", \"roomId\": \"r\", \"files\": [\"a.txt\"]}");
        // A refused upload answers code -1.
        assertEquals(-1, json("uploadFile").getIntValue("code"));
        // a small video whose upload address nothing listens on
        lines("@pick small.mp4:4096", "chooseFile {" + VIDEO_URLS.replace("{base}/res/upload", "http://127.0.0.1:" + closed + "/res/upload") + ", \"initUrl\": \"{base}\"}");
        assertEquals(-1, json("chooseFile").getIntValue("code"));
        // a chunked upload whose init fails shows a retry; the retry sends the init again
        lines("@pick big.mp4:10485760", "chooseFile {" + VIDEO_URLS + ", \"initUrl\": \"{base}/gone\"}");
        // The upload screen is on top, and its model's state is polled below.
        UploadActivity upload = (UploadActivity) host.top();
        assertTrue(host.until(() -> upload.model.state == ResUploadModel.UploadState.fail, 10000));
        // A bound socket that is never accepted from still lets connections complete through its
        // backlog, so the retried init waits with no reply.
        try (ServerSocket silent = new ServerSocket(0)) {
            // the init stays unanswered until the socket closes, so the state is read mid-retry
            upload.model.initUrl = "http://127.0.0.1:" + silent.getLocalPort();
            // act_wrap is the retry control the failed upload shows.
            window(R.id.act_wrap).performClick();
            assertEquals(ResUploadModel.UploadState.uploading, upload.model.state);
        }
        // Closing the silent socket at the end of the try makes the retry fail as well.
        assertTrue(host.until(() -> upload.model.state == ResUploadModel.UploadState.fail, 10000));
    }

    @Test
    public void declinedCameraPermissionTakesNoPhoto() throws Exception {
        // The camera permission is refused before takePhoto asks for it.
        lines("@permission CAMERA no", "takePhoto {}");
        assertTrue(host.top() == host.host && host.last("takePhoto") == null);
        // The request itself was made: CAMERA is the first permission of the last request.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(host.host).getLastRequestedPermission().requestedPermissions[0]);
    }
}
