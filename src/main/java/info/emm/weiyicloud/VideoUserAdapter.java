/*
 * Binds each row of the popup user list: role and device icons, name, audio state, and a video
 * icon whose click listener depends on whether the row is the local user. The local row reads SDK
 * state and routes clicks to LocalVideoClickListener. Remote rows read the first camera's stream
 * bean and route clicks to RemoteVideoClickListener. Users with more than one camera get a nested
 * list of the remaining cameras, and the row itself opens the user dialog.
 */
package info.emm.weiyicloud;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.adapter.ViewHolder;

import info.emm.commonlib.widget.ScrollGridLayoutManager;
import info.emm.commonlib.widget.ZoomImageButton;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;

class VideoUserAdapter extends BaseListAdapter<RemoteUser> {

    /**
     * Owning screen; listeners use it to add or remove surfaces and to refresh this adapter
     * through its userAdapter field.
     */
    final MeetingVideoFragment fragment;

    VideoUserAdapter(MeetingVideoFragment fragment, Context context, int layoutResId) {
        super(context, layoutResId);
        this.fragment = fragment;
    }

    @Override
    public void bindItem(ViewHolder holder, RemoteUser user, int position) {
        holder.getItemView().setOnClickListener(new UserItemClickListener(this, user));
        ImageView ivRole = holder.findView(R.id.user_type);
        ImageView ivDevice = holder.findView(R.id.device_type);
        TextView tvName = holder.findView(R.id.user_name);
        AppCompatImageButton ivAudio = holder.findView(R.id.user_audio);
        ZoomImageButton ivVideo = holder.findView(R.id.user_video);
        RecyclerView rvVideos = holder.findView(R.id.camera_childs);

        boolean isMobile = user.isMobile();
        boolean isTV = user.isTV();
        // Chairman wins over speaker, and anyone else gets the presenter icon.
        ivRole.setImageResource(user.isChainMan() ? R.mipmap.user_role_chairman : user.isSpeaker() ? R.mipmap.user_role_speaker : R.mipmap.user_role_presenter);
        // Same precedence idea: mobile first, then TV, else PC.
        ivDevice.setImageResource(isMobile ? R.drawable.svg_hd_user_device_mobile : isTV ? R.drawable.svg_hd_user_device_tv : R.drawable.svg_hd_user_device_pc);

        if (user.getUserId().equals(fragment.localUserId)) {
            tvName.setText(user.getNickName());
            ivAudio.setSelected(WySdk.getInstance().hasmAudio());
            // Selected when the local device currently has a surface attached; the icon is hidden
            // on devices without a main camera.
            ivVideo.setSelected(WySdk.getInstance().hasAttached(fragment.localDeviceId));
            ivVideo.setVisibility(WySdk.getInstance().hasMainCamera() ? View.VISIBLE : View.GONE);
            ivVideo.setOnClickListener(new LocalVideoClickListener(this));
        } else {
            ivAudio.setSelected(user.getRemoteAudioStream() == null ? false : user.getRemoteAudioStream().hasAudio());
            tvName.setText(user.getNickName());
            if (user.getCamerasForName() != null && user.getCamerasForName().size() > 0) {
                ivVideo.setVisibility(user.hasCamera() ? View.VISIBLE : View.GONE);
                // Only the first camera is controlled from this row; its stream bean must be in
                // the remote video map, and its hasSurface flag drives the selected state.
                WyStreamBean streamBean = user.getRemoteVideoMap().get(user.getCamerasForName().get(0).getVideoDeviceId());
                ivVideo.setSelected(streamBean.hasSurface());
                ivVideo.setOnClickListener(new RemoteVideoClickListener(this, streamBean, user));
            } else {
                ivVideo.setVisibility(View.GONE);
                ivVideo.setSelected(false);
            }
        }

        // further cameras of the user are listed below the first one
        if ((user.getCamerasForName() != null && user.getCamerasForName().size() > 1)) {

            // A new CameraAdapter is created on every bind, so the nested list reflects the
            // current camera list.
            BaseListAdapter<CameraBean> adapter = new CameraAdapter(this, fragment.getActivity(), R.layout.item_camera, user);
            rvVideos.setLayoutManager(new ScrollGridLayoutManager(fragment.getActivity(), 1, false));
            rvVideos.setAdapter(adapter);
            adapter.clear();

            for (int i = 0; i < user.getCamerasForName().size(); i++) {

                // Index 0 is skipped because the first camera is handled by the row's own video
                // icon.
                if (i > 0) {
                    CameraBean camera = user.getCamerasForName().get(i);
                    adapter.add(camera);
                }
            }
            rvVideos.setVisibility(View.VISIBLE);
        } else {
            rvVideos.setVisibility(View.GONE);
        }
    }

}
