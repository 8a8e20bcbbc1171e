/*
 * Shows a shared screen in a WySurface and, in debug mode, overlays its receive statistics.
 * onCreateView inflates the layout and wires the surface and the more button, which hands clicks
 * to the hosting RoomActivity. With debug on, a Timer asks the screen subscription for a WebRTC
 * stats report every 2000 ms on its own thread; updateStats turns the report into codec,
 * resolution, frame and bandwidth text and posts it to the surface. onDestroyView cancels the
 * timer so no requests outlive the view.
 */
package info.emm.weiyicloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;

import java.math.BigInteger;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rtc.ResultCallback;
import rtc.Subscription;
import rtc.WyError;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;

public class ScreenShareFragment extends BaseFragment {


    private View rootView;
    protected View moreButton;
    protected WySurface screenSurface;
    /**
     * Non-null only while a view created in debug mode is alive; onDestroyView cancels and clears
     * it.
     */
    private Timer statsTimer;

    /**
     * Runs on the timer thread; returns quietly while the surface or its user is not set, or when
     * there is no screen subscription.
     */
    private void requestStats() {

        if(null == screenSurface || null == screenSurface.getUser()) {
            return;
        }

        RemoteUser remoteUser = (RemoteUser) screenSurface.getUser();

        final Subscription screenSubscription = remoteUser.getScreenubscription();
        if(null != screenSubscription){

            screenSubscription.getStats(new ResultCallback<RTCStatsReport>() {
                @Override
                public void onSuccess(RTCStatsReport report) {
                    updateStats(screenSurface, report, false, null);
                }

                // A failed stats request is ignored; the next timer tick simply asks again.
                @Override
                public void onError(WyError error) {

                }
            });
        }
    }

    /**
     * local selects outbound-rtp entries and sent counters, otherwise inbound-rtp entries and
     * received ones; any value missing from the report stays zero or empty in the text.
     */
    private void updateStats(final WySurface finalWySurface, RTCStatsReport report, boolean local, WyStreamBean streamBean) {
        String videoCodecReportId = null;
        long preBytesDelta = 0;
        long frames = 0;
        long width = 0;
        long height = 0;
        for (RTCStats stats : report.getStatsMap().values()) {
            if (stats.getType().equals((local ? "outbound-rtp" : "inbound-rtp"))) {
                Map<String, Object> members = stats.getMembers();

                if (null == members)
                    continue;

                if (members.get("mediaType").equals("video")) {
                    videoCodecReportId = (String) members.get("codecId");
                    if (local) {
                        final BigInteger bigInteger = (BigInteger) members.get("bytesSent");
                        if (null != bigInteger) {
                            long bytesSent = bigInteger.longValue();
                            // Byte counters are cumulative, so the delta is taken against the
                            // value stored on the surface at the previous tick, which is then
                            // replaced.
                            preBytesDelta = bytesSent - finalWySurface.getLastBytes().longValue();

                            finalWySurface.setLastBytes(bigInteger);
                        } else {
                            // Without a byte counter the delta is zero and the stored value resets
                            // to zero, so the next reading is measured from zero.
                            preBytesDelta = 0;
                            finalWySurface.setLastBytes(BigInteger.valueOf(0));
                        }

                        frames = (Long) members.get("framesEncoded");
                    } else {

                        final BigInteger bigInteger = (BigInteger) members.get("bytesReceived");
                        if (null != bigInteger) {
                            long bytesReceived = bigInteger.longValue();
                            preBytesDelta = bytesReceived - finalWySurface.getLastBytes().longValue();

                            finalWySurface.setLastBytes(bigInteger);
                        } else {
                            preBytesDelta = 0;
                            finalWySurface.setLastBytes(BigInteger.valueOf(0));
                        }

                        frames = (Long) members.get("framesDecoded");
                    }

                    ((Long) members.get(local ? "packetsSent" : "packetsReceived")).longValue();

                    frames = finalWySurface.getStateFrames(frames);
                }

            }

            // 获取视频分辨率
            if (stats.getType().equals("track")) {
                Map<String, Object> members = stats.getMembers();
                if (null != members) {
                    Object o = members.get("kind");
                    if (null != o && "video".equals(o)) {
                        // The last video track entry carrying both frame sizes sets the
                        // resolution; the casts require both values to be Long.
                        if (null != members.get("frameWidth") && null != members.get("frameHeight")) {

                            width = (long) members.get("frameWidth");
                            height = (long) members.get("frameHeight");
                        }
                    }
                }

            }
        }

        String codec = "";
        if (videoCodecReportId != null) {
            // The codec id names another entry in the same report, whose mimeType becomes the
            // codec text; with no video rtp entry, codec stays empty.
            RTCStats videoCodecReport = report.getStatsMap().get(videoCodecReportId);
            Map<String, Object> members = videoCodecReport.getMembers();
            codec = (String) members.get("mimeType");
        }

        long totalFrames = frames;
        // Both rates divide by 2 because the timer fires every 2 seconds: bytes going from 300000
        // to 500000 give 200000 / 1000 / 2 = 100 KB/s, and a frame value of 60 shows as 30. A
        // negative byte delta, as after the stored counter resets, is shown as 0.
        String codecText = "视频编码: " + codec + "\n"
                + "分辨率: " + width + "x" + height + "\n"
                + "帧率: " + totalFrames / 2 + "\n"
                + (local ? "上行: " : "下行: ")
                + (preBytesDelta >= 0 ? preBytesDelta : 0) / 1000 / 2 + "KB/s";

        final String finalCodecText = codecText;
        // requestStats runs on the timer thread, so the text update is posted to run on the
        // surface's UI thread.
        finalWySurface.post(new Runnable() {
            @Override
            public void run() {
                finalWySurface.updateState(finalCodecText);
            }
        });
    }

    private void initSurface() {
        screenSurface = (WySurface) rootView.findViewById(R.id.screen_surface);
        // The surface holds the sharing user in its device info, as the code-built surfaces do.
        screenSurface.setDeviceBean("screen");

        // SCALE_ASPECT_FIT keeps the whole shared screen visible, letterboxed when its aspect
        // ratio differs from the view's.
        screenSurface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        moreButton = rootView.findViewById(R.id.meeting_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The host activity must be a RoomActivity, or this cast throws.
                final RoomActivity roomActivity = (RoomActivity) getActivity();
                roomActivity.clickMore(view);
            }
        });

        if(WySdk.getInstance().isDebugModel()) {

            // A new timer for each view, since onDestroyView cancels the previous one.
            statsTimer = new Timer();
            // Zero delay requests stats at once, then every 2000 ms; that period is the divisor
            // used in updateStats.
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requestStats();
                }
            }, 0, 2000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_screen, container, false);
        initSurface();
        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Cancelling stops further ticks once the view is gone, though a task already running may
        // still finish.
        if(null != statsTimer) {
            statsTimer.cancel();
            statsTimer = null;
        }
        super.onDestroyView();
    }
}
