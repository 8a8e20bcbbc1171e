/*
 * Toggles a remote user's first camera on the meeting screen from the user list, using the stream
 * bean's hasSurface flag as the current state rather than the icon. Turning it off removes the
 * surface, unpublishes the video and clears the flag. Turning it on adds a surface and, only when
 * one was created, sets the flag, subscribes the stream into it and publishes the video.
 */
package info.emm.weiyicloud;

import android.view.View;
import android.widget.Toast;

import app.util.ToastUtils;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;

class RemoteVideoClickListener implements View.OnClickListener {

    final VideoUserAdapter videoAdapter;
    final WyStreamBean bean;
    final RemoteUser user;

    RemoteVideoClickListener(VideoUserAdapter videoAdapter, WyStreamBean bean, RemoteUser user) {
        this.videoAdapter = videoAdapter;
        this.bean = bean;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        if (WySdk.getInstance().isOtherChaimanSync()) {
            ToastUtils.showToastWithDuration(videoAdapter.fragment.getActivity().getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
            return;
        }
        if (bean.hasSurface()) {
            videoAdapter.fragment.removeSurface(bean.getDeviceId());
            WySdk.getInstance().unPublishUserVideo(bean);
            bean.setHasSurface(false);
        } else {
            WySurface surface = videoAdapter.fragment.addSurface(user, bean.getDeviceId());
            // addSurface returns null once four surfaces are shown, so the flag stays false and
            // nothing is subscribed.
            if (surface != null) {
                bean.setHasSurface(true);
                WySdk.getInstance().subscribeVideo(surface, bean);
                WySdk.getInstance().publishUserVideo(user.getUserId(), bean.getDeviceId());
            }
        }
        videoAdapter.fragment.userAdapter.notifyDataSetChanged();
    }
}
