/*
 * Builds the action dialog for one participant. Which buttons show depends on whether that
 * participant is the local user and whether the local user is chairman. convert wires each button
 * to a small click class that holds this dialog; those classes act through panel and dismiss
 * panel.actionDialog, which MeetingUserPanel sets to this dialog when it shows it.
 */
package info.emm.weiyicloud.hd;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import info.emm.commonlib.widget.ZoomButton;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.user.RemoteUser;

import customdialog.CustomDialog;
import customdialog.DialogHolder;

class UserActionDialog extends CustomDialog {

    /**
     * panel supplies localUserId, context and the actions; user is the participant the dialog acts
     * on.
     */
    final MeetingUserPanel panel;
    final RemoteUser user;

    UserActionDialog(MeetingUserPanel panel, Context context, int layoutId, RemoteUser user) {
        super(context, layoutId);
        this.panel = panel;
        this.user = user;
    }

    @Override
    public void convert(DialogHolder holder) {
        TextView nickName = holder.getView(R.id.item_user_nickname);
        ZoomButton changeNick = holder.getView(R.id.change_name_button); // 修改昵称
        ZoomButton localVideo = holder.getView(R.id.video_button); // 本地/远端视频
        ZoomButton send = holder.getView(R.id.exchange_chairman_button); // 移交主持人
        ZoomButton speaker = holder.getView(R.id.mainspeaker_button); // 主讲人
        ZoomButton audio = holder.getView(R.id.audio_button); // 音频
        ZoomButton onDesk = holder.getView(R.id.ondesk_button); // 置顶/取消置顶
        ZoomButton manualSynControl = holder.getView(R.id.manual_button);
        ZoomButton leaveOut = holder.getView(R.id.leave_out_button);

        // On the local user's own dialog, transfer, speaker and kick are hidden, and the audio
        // button, shown only to a chairman, toggles the user's own microphone.
        if (panel.localUserId.equals(user.getUserId())) {
            leaveOut.setVisibility(View.GONE);
            send.setVisibility(View.GONE);
            speaker.setVisibility(View.GONE);

            boolean isChairman = WySdk.getInstance().isChainMan();
            changeNick.setVisibility(View.VISIBLE);// 改昵称
            if (isChairman) {
                audio.setVisibility(View.VISIBLE); // 音频（主持）
            } else {
                audio.setVisibility(View.GONE);
            }

            // The nickname button is hidden whatever the chairman check above set.
            if (true) {
                changeNick.setVisibility(View.GONE);// 改昵称
            }
            //本地音频
            audio.setText(WySdk.getInstance().hasmAudio() ? panel.context.getString(R.string.stop_audio) : panel.context.getString(R.string.open_audio));
            audio.setOnClickListener(new AudioToggleClick(this));
        } else {
            // A chairman sees the management buttons, with audio only for users who have a
            // microphone. Anyone else sees them all hidden, though the listeners below are still
            // attached.
            if (WySdk.getInstance().isChainMan()) {
                // 主持人
                changeNick.setVisibility(View.VISIBLE);// 改昵称
                send.setVisibility(View.VISIBLE);// 移交主持人
                speaker.setVisibility(View.VISIBLE);// 设为主讲人
                audio.setVisibility(user.hasMicrophone() ? View.VISIBLE : View.GONE);
                leaveOut.setVisibility(View.VISIBLE);// 踢出会议室
            } else {
                // 普通的user
                changeNick.setVisibility(View.GONE);
                send.setVisibility(View.GONE);
                speaker.setVisibility(View.GONE);
                audio.setVisibility(View.GONE);
                leaveOut.setVisibility(View.GONE);
            }

            send.setOnClickListener(new ChairmanSendClick(this));
            // 将他踢出会议室
            leaveOut.setOnClickListener(new ForceLeaveClick(this));

            // 设置为讲话人用户
            audio.setText(user.getRemoteAudioStream() != null && user.getRemoteAudioStream().hasAudio() ? panel.context.getString(R.string.cancle_the_speech) : panel.context.getString(R.string.set_as_a_speaker));
            audio.setOnClickListener(new SpeakerToggleClick(this));

            //设置主讲人（演讲者）
            speaker.setText(user.isSpeaker() ? panel.context.getString(R.string.cancle_speaker) : panel.context.getString(R.string.set_mainspeaker));
            speaker.setOnClickListener(new MainSpeakerClick(this));
        }
        /**只有主持人才有权限同步顺序*/
        if (WySdk.getInstance().isChainMan() && WySdk.getInstance().isManualSynchronize() && user.getCamerasForName() != null && user.getCamerasForName().size() > 0 && SurfaceLayoutManager.getInstance().findSurface(user.getCamerasForName().get(0).getVideoDeviceId()) != null) {
            manualSynControl.setVisibility(View.VISIBLE);
//            用于标记当前界面画面是否与其他用户同步展示的状态
            manualSynControl.setText(SurfaceLayoutManager.getInstance().isManual(user.getCamerasForName().get(0).getVideoDeviceId()) ? panel.context.getString(R.string.cancle_sync) : panel.context.getString(R.string.manual_sync));
        } else {
            manualSynControl.setVisibility(View.GONE);
        }
        // The listener is set even when the button is hidden; ManualSyncClick itself checks for a
        // camera.
        manualSynControl.setOnClickListener(new ManualSyncClick(this));

        // 切换到桌面
        onDesk.setVisibility(WySdk.getInstance().isChainMan() ? View.VISIBLE : View.GONE);
        if (user.getCamerasForName() != null && user.getCamerasForName().size() > 0) {
            String deviceId = user.getCamerasForName().get(0).getVideoDeviceId();
            onDesk.setText(SurfaceLayoutManager.getInstance().isOnDesk(deviceId) ? panel.context.getString(R.string.down_top) : panel.context.getString(R.string.up_top));
        } else {
            onDesk.setVisibility(View.GONE);
        }
        onDesk.setOnClickListener(new UpDownClick(this));
        // 昵称，不需要处理。
        changeNick.setOnClickListener(new NoOpClick(this));
        // This final hide overrides every earlier visibility setting, so the change-nickname
        // button is never shown.
        changeNick.setVisibility(View.GONE);

        // The video button's visibility, label and click action all come from the panel.
        panel.updateVideoButton(localVideo, user);// 视频(本地/远端视频)
        nickName.setText(user.getNickName());// 昵称
    }
}
