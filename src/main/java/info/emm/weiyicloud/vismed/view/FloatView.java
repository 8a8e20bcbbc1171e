/*
 * A participant card showing an avatar or initial letter, a name chip, a role badge and a
 * microphone toggle. onFinishInflate looks up the child views, so the binding and mic methods
 * assume the layout has already been inflated. bindUser takes the display fields either from a
 * WySurface or from the WyUser, then picks meeting-style or plain styling for the chip. Afterwards
 * updateAvatar loads the avatar with Glide and shows the initial until it arrives.
 * onInterceptTouchEvent lets a touch that starts on the mic toggle reach it, while the card takes
 * every other touch.
 */
package info.emm.weiyicloud.vismed.view;

import drawable.RoundedBackgroundDrawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

public class FloatView extends RelativeLayout {

    private ImageView avatarImage;
    private TextView avatarInitial;
    private ImageView micIcon;
    private TextView nameText;
    private ImageView roleIcon;
    private ImageView micToggle;
    private ViewGroup nameChip;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, so it spans exactly one
     * gesture.
     */
    private boolean touchStartedOnMic;
    private boolean meetingUiStyle;
    /**
     * The avatar URL last requested, with the empty string meaning no image. It is used to skip
     * reloading the same URL and to drop Glide results for a URL that has since been replaced.
     */
    private String currentAvatarUrl = "";

    public FloatView(Context context) {
        super(context);
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating.
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Reverses the badge background, badge padding, chip background and visible mic icon set by
     * applyHostStyle, since one card can switch styles across bindUser calls.
     */
    private void applyPlainStyle() {
        roleIcon.setImageResource(R.drawable.vis_svg_role_icon);
        roleIcon.setBackground(null);
        roleIcon.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams roleParams = roleIcon.getLayoutParams();
        roleParams.width = dpToPx(20);
        roleParams.height = dpToPx(20);
        roleIcon.setLayoutParams(roleParams);

        nameChip.setBackground(null);
        nameChip.setPadding(0, 0, 0, 0);
        micIcon.setVisibility(View.GONE);
        nameText.setBackgroundResource(R.drawable.vis_shape_black_alpha_50_rt_rb_r3);
        nameText.setPadding(dpToPx(5), 0, dpToPx(5), 0);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        nameText.setIncludeFontPadding(true);
        nameText.setGravity(Gravity.CENTER_VERTICAL);

        // The cast requires the name text's parent to give it margin-capable layout params.
        ViewGroup.MarginLayoutParams nameParams = (ViewGroup.MarginLayoutParams) nameText.getLayoutParams();
        nameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        nameParams.height = dpToPx(20);
        nameParams.setMarginStart(0);
        nameText.setLayoutParams(nameParams);
    }

    private void updateAvatar(WyUser user, String displayName) {
        // The initial is the first character of the name, or "?" when the name is empty.
        avatarInitial.setText(TextUtils.isEmpty(displayName) ? "?" : displayName.substring(0, 1));
        String avatarUrl = user != null && user.hasValidAvatarUrl() ? user.getAvatarUrl() : "";
        // When the URL is unchanged nothing is reloaded. If that URL is empty, the initial is
        // forced back into view.
        if (TextUtils.equals(avatarUrl, currentAvatarUrl)) {
            if (TextUtils.isEmpty(avatarUrl)) {
                avatarInitial.setVisibility(View.VISIBLE);
                avatarImage.setVisibility(View.INVISIBLE);
            }
            return;
        }

        currentAvatarUrl = avatarUrl;
        // The initial stays visible until a new image actually arrives.
        avatarInitial.setVisibility(View.VISIBLE);
        avatarImage.setVisibility(View.INVISIBLE);

        Context appContext = getContext().getApplicationContext();
        // Clearing any earlier request on this view keeps a slower previous load from landing in
        // it.
        Glide.with(appContext).clear(avatarImage);
        // Only URLs starting with "http" are fetched. Any other value leaves the initial showing.
        if (TextUtils.isEmpty(avatarUrl) || !avatarUrl.startsWith("http")) {
            return;
        }

        final String requestedUrl = avatarUrl;
        Glide.with(appContext)
             .load(avatarUrl)
             .circleCrop()
             .listener(new RequestListener<Drawable>() {
                 @Override
                 public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean b) {
                     // Returning true marks the failure as handled, so Glide sets no error
                     // drawable and the initial stays visible.
                     return true;
                 }

                 @Override
                 public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean b) {
                     // This ignores a result whose URL was superseded by a later bindUser before
                     // loading finished.
                     if (requestedUrl.equals(currentAvatarUrl)) {
                         avatarInitial.setVisibility(View.GONE);
                         avatarImage.setVisibility(View.VISIBLE);
                     }
                     // Returning false lets Glide put the drawable into avatarImage as usual.
                     return false;
                 }
             })
             .into(avatarImage);
    }

    private void updateNameAndRole(String displayName, boolean showRole, boolean audioOpen, boolean meetingSpeaking) {
        // An empty name is shown as "?".
        nameText.setText(TextUtils.isEmpty(displayName) ? "?" : displayName);
        roleIcon.setVisibility(showRole ? View.VISIBLE : View.GONE);
        if (meetingUiStyle) {
            applyHostStyle(audioOpen, meetingSpeaking);
        } else {
            applyPlainStyle();
        }
    }

    private void applyHostStyle(boolean audioOpen, boolean meetingSpeaking) {
        roleIcon.setImageResource(R.drawable.mu_ic_host_white);
        roleIcon.setBackgroundResource(R.drawable.mu_bg_host_badge);
        roleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        roleIcon.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        ViewGroup.LayoutParams roleParams = roleIcon.getLayoutParams();
        roleParams.width = dpToPx(20);
        roleParams.height = dpToPx(20);
        roleIcon.setLayoutParams(roleParams);

        nameChip.setBackground(new RoundedBackgroundDrawable(getContext()));
        nameChip.setPadding(dpToPx(4), 0, dpToPx(6), 0);
        micIcon.setVisibility(View.VISIBLE);
        // A closed microphone shows the off icon. An open one shows the speaking icon only when
        // the surface reports speaking.
        micIcon.setImageResource(!audioOpen ? R.drawable.mu_ic_audio_off
                : (meetingSpeaking ? R.drawable.mu_ic_audio_speaking : R.drawable.mu_ic_audio));
        ViewGroup.LayoutParams micParams = micIcon.getLayoutParams();
        micParams.width = dpToPx(12);
        micParams.height = dpToPx(12);
        micIcon.setLayoutParams(micParams);

        nameText.setBackground(null);
        nameText.setPadding(0, 0, 0, 0);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        // White text is set here but not reset by applyPlainStyle.
        nameText.setTextColor(0xFFFFFFFF);
        nameText.setIncludeFontPadding(false);
        nameText.setGravity(Gravity.CENTER_VERTICAL);

        ViewGroup.MarginLayoutParams nameParams = (ViewGroup.MarginLayoutParams) nameText.getLayoutParams();
        nameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        nameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The 3dp start margin separates the name from the mic icon inside the chip.
        nameParams.setMarginStart(dpToPx(3));
        nameText.setLayoutParams(nameParams);
    }

    /**
     * When wySurface is non-null it decides the style, name, role badge, audio state and speaking
     * state. Otherwise they come from user and useMeetingUi, with speaking left false.
     */
    public void bindUser(WyUser user, WySurface wySurface, boolean useMeetingUi) {
        meetingUiStyle = wySurface != null ? wySurface.isMeetingUiStyle() : useMeetingUi;
        String userName = user != null ? user.getNickName() : "";
        String displayName = wySurface != null ? wySurface.getDisplayName() : userName;
        // An empty surface name falls back to the user's nickname.
        if (TextUtils.isEmpty(displayName)) {
            displayName = userName;
        }

        boolean showRole;
        boolean showAudio;
        boolean meetingSpeaking = false;
        if (wySurface != null) {
            showRole = wySurface.isRoleIconVisible();
            showAudio = wySurface.isAudioOpen();
            meetingSpeaking = wySurface.isMeetingSpeaking();
        } else {
            // In meeting UI only a chain man gets the badge, and otherwise a speaker does too. For
            // example, with no surface, useMeetingUi false and a user who is a speaker but not a
            // chain man, the badge shows. A null user short-circuits to false.
            showRole = user != null && (useMeetingUi ? user.isChainMan() : (user.isChainMan() || user.isSpeaker()));
            showAudio = user != null && user.isAudioOpen();
        }

        updateNameAndRole(displayName, showRole, showAudio, meetingSpeaking);
        // The avatar initial prefers the nickname and uses the display name only when the nickname
        // is empty.
        updateAvatar(user, TextUtils.isEmpty(userName) ? displayName : userName);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarImage = findViewById(R.id.imv_empty);
        avatarInitial = findViewById(R.id.float_avatar_initial);
        roleIcon = findViewById(R.id.float_user_role);
        nameChip = findViewById(R.id.float_name_chip);
        micIcon = findViewById(R.id.float_info_mic);
        nameText = findViewById(R.id.float_user_name);
        micToggle = findViewById(R.id.float_mic_toggle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Compares the event position, local to this card, with the toggle's bounds, which are
            // relative to the toggle's parent.
            touchStartedOnMic = ev.getX() >= micToggle.getLeft()
                    && ev.getX() <= micToggle.getRight()
                    && ev.getY() >= micToggle.getTop()
                    && ev.getY() <= micToggle.getBottom();
        }

        // Intercepting sends the whole gesture to the card's own handling. A gesture that began on
        // the mic is left to the children.
        boolean interceptByCard = !touchStartedOnMic;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP
                || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // The flag is reset only after interceptByCard is computed, so the final UP of a mic
            // gesture is still passed through.
            touchStartedOnMic = false;
        }
        return interceptByCard;
    }

    public void setMicEnabled(boolean enabled) {
        // Enabled shows the "select" selector and the mute description, which names the action a
        // tap would take.
        micToggle.setImageResource(enabled ? R.drawable.vis_selector_audio_select : R.drawable.vis_selector_audio);
        micToggle.setContentDescription(getContext().getString(enabled
                ? info.emm.weiyicloud.meeting.R.string.mu_mute
                : info.emm.weiyicloud.meeting.R.string.mu_unmute));
    }

    public void setOnMicClickListener(View.OnClickListener listener) {
        micToggle.setOnClickListener(listener);
    }
}
