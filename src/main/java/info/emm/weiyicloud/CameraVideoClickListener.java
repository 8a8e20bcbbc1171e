/*
 * Handles a tap on a camera row's video icon and toggles that remote camera on the meeting screen.
 * When the icon is selected, the surface is removed and the video unpublished. Otherwise a surface
 * is added, the stream is subscribed if it already has a remote stream, and the video is published
 * for the user.
 */
package info.emm.weiyicloud;

import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.ToastUtils;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;

class CameraVideoClickListener implements View.OnClickListener {

    final CameraAdapter cameraAdapter;
    final ImageView cameraVideoView;
    final WyStreamBean bean;

    CameraVideoClickListener(CameraAdapter cameraAdapter, ImageView cameraVideoView, WyStreamBean bean) {
        this.cameraAdapter = cameraAdapter;
        this.cameraVideoView = cameraVideoView;
        this.bean = bean;
    }

    @Override
    public void onClick(View v) {
        // While another chairman's synchronized layout is active, local changes are refused with a
        // toast.
        if (WySdk.getInstance().isOtherChaimanSync()) {
            ToastUtils.showToastWithDuration(cameraAdapter.videoAdapter.fragment.getActivity().getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
            return;
        }
        if (cameraVideoView.isSelected()) {
            cameraAdapter.videoAdapter.fragment.removeSurface(bean.getDeviceId());
            WySdk.getInstance().unPublishUserVideo(bean);
        } else {
            WySurface surface = cameraAdapter.videoAdapter.fragment.addSurface(cameraAdapter.user, bean.getDeviceId());
            if(bean.getRemoteStream()!=null) WySdk.getInstance().subscribeVideo(surface, bean);
            WySdk.getInstance().publishUserVideo(cameraAdapter.user.getUserId(), bean.getDeviceId());
        }
        // Rebinding the camera rows re-reads attachedRemoteVideo, so the icon's selected state
        // follows the new state.
        cameraAdapter.notifyDataSetChanged();
    }
}
