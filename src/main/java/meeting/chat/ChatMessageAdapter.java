/*
 * Binds chat messages to a sent or received bubble layout chosen by message type, then fills each
 * row. convert gets the sender label from getSenderName, the styled text from buildMessageText and
 * applyEmoji, and the avatar from loadAvatar. loadAvatar shows a one-letter text avatar until a
 * remote image arrives. The expected avatar URL is stored as a tag on the image view, so image
 * callbacks that arrive after the row has been rebound are ignored. EmojiSpan sizes each emoji
 * image and centres it vertically in its line.
 */
package meeting.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import viewholder.ViewHolder;

import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.user.WyUser;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listadapter.MultiItemTypeSupport;
import adapter.MultiTypeAdapter;
import emoji.EmojiHelper;

/**
 * Chat list adapter showing sent and received messages with emoji images and sender avatars.
 */
public class ChatMessageAdapter extends MultiTypeAdapter<MessageBean> {

    /**
     * The row layout is picked from getMsgType through the item-type support.
     */
    public ChatMessageAdapter(Context context, List<MessageBean> messages) {
        super(context, messages, new MultiItemTypeSupport<MessageBean>() {
            @Override
            public int getLayoutId(int itemType) {
                // 301: message sent by the local user
                if (301 == itemType) {
                    return info.emm.weiyicloud.meeting.R.layout.mu_item_msg_send;
                }

                // 302: message received from another user
                if (302 == itemType) {
                    return info.emm.weiyicloud.meeting.R.layout.mu_item_msg_received;
                }

                // Any type other than the two handled codes falls back to this placeholder layout.
                return info.emm.weiyicloud.meeting.R.layout.meeting_msg_nothing;
            }

            @Override
            public int getItemViewType(int position, MessageBean message) {
                return message.getMsgType();
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        });
    }

    public void addMessage(MessageBean message) {
        // Appends to the end of the shared list and announces only the new last index, so rows
        // already shown are not rebound.
        items.add(message);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public void convert(ViewHolder holder, MessageBean message, int position) {
        TextView timeTextView = (TextView) holder.findViewById(info.emm.weiyicloud.meeting.R.id.time_text);
        TextView messageTextView = (TextView) holder.findViewById(info.emm.weiyicloud.meeting.R.id.msg_text);
        TextView avatarTextView = (TextView) holder.findViewById(info.emm.weiyicloud.meeting.R.id.mu_msg_avatar);
        ImageView avatarImageView = (ImageView) holder.findViewById(info.emm.weiyicloud.meeting.R.id.mu_msg_avatar_img);

        // Only type 301 counts as the local user's own message. Received messages show the
        // sender's name in the time field above the bubble.
        boolean isMine = message.getMsgType() == 301;
        if (isMine) {
            timeTextView.setVisibility(View.GONE);
        } else {
            timeTextView.setVisibility(View.VISIBLE);
            timeTextView.setText(getSenderName(message));
        }

        int bubbleResId = isMine
                ? info.emm.weiyicloud.meeting.R.drawable.mu_bg_bubble_out
                : info.emm.weiyicloud.meeting.R.drawable.mu_bg_bubble_in;
        messageTextView.setBackgroundResource(bubbleResId);
        messageTextView.setText(buildMessageText(message));

        // The avatar letter comes from the "me" string for own messages. For example, a nickname
        // of "Alice" gives "A", and an empty name gives "?".
        String senderName = isMine
                ? context.getString(info.emm.weiyicloud.meeting.R.string.mu_me)
                : getSenderName(message);
        // Some layouts may lack the text avatar, so it is null-checked here. loadAvatar then
        // returns early for such rows.
        if (avatarTextView != null) {
            avatarTextView.setText(TextUtils.isEmpty(senderName) ? "?" : senderName.substring(0, 1));
        }
        loadAvatar(avatarTextView, avatarImageView, message.getFromUser());
    }

    private CharSequence buildMessageText(MessageBean message) {
        // A missing body or missing text yields an empty string, so the view never receives null
        // text.
        if (message.getChatBody() == null || message.getChatBody().getMessage() == null) {
            return "";
        }

        return applyEmoji(message.getChatBody().getMessage());
    }

    private CharSequence applyEmoji(String messageText) {
        HashMap<String, Integer> emojiMap = EmojiHelper.getInstance(context).getEmojiMap();
        // With no emoji table or no text, the plain string is returned without spans.
        if (emojiMap == null || emojiMap.isEmpty() || TextUtils.isEmpty(messageText)) {
            return messageText;
        }

        // Builds one alternation of all emoji keys, quoting each so regex symbols in a key match
        // literally. The trailing '|' is then overwritten with ')'. For example, the keys
        // "[smile]" and "[cry]" give "(\Q[smile]\E|\Q[cry]\E)". The order follows HashMap
        // iteration, so when one key is a prefix of another, which one matches first is not fixed.
        StringBuilder patternBuilder = new StringBuilder();
        patternBuilder.append('(');
        for (String key : emojiMap.keySet()) {
            patternBuilder.append(Pattern.quote(key)).append('|');
        }
        patternBuilder.setCharAt(patternBuilder.length() - 1, ')');

        Matcher matcher = Pattern.compile(patternBuilder.toString()).matcher(messageText);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(messageText);
        // For example, 22 dp at density 2.0 gives 22 * 2 + 0.5 = 44.5, truncated to 44 px.
        int emojiSize = dpToPx(22);
        while (matcher.find()) {
            String emojiKey = matcher.group();
            Integer resourceId = emojiMap.get(emojiKey);
            if (resourceId == null) {
                continue;
            }

            Drawable emojiDrawable = context.getResources().getDrawable(resourceId);
            // Bounds must be set, because EmojiSpan reads them for both width and height.
            emojiDrawable.setBounds(0, 0, emojiSize, emojiSize);
            spannableStringBuilder.setSpan(new EmojiSpan(emojiDrawable), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    private void loadAvatar(TextView avatarTextView, ImageView avatarImageView, WyUser user) {
        if (avatarTextView == null || avatarImageView == null) {
            return;
        }

        // A null user or an invalid avatar URL becomes an empty string, so the letter avatar is
        // used.
        String avatarUrl = user != null && user.hasValidAvatarUrl() ? user.getAvatarUrl() : "";
        // The tag records which URL this row now expects, and both listener callbacks compare
        // against it.
        avatarImageView.setTag(info.emm.weiyicloud.meeting.R.id.mu_msg_avatar_img, avatarUrl);
        // Clearing cancels any request still attached to a recycled view, so an old image cannot
        // land here.
        Glide.with(context).clear(avatarImageView);

        // URLs that do not start with "http" are treated as absent.
        if (TextUtils.isEmpty(avatarUrl) || !avatarUrl.startsWith("http")) {
            avatarImageView.setVisibility(View.GONE);
            avatarTextView.setVisibility(View.VISIBLE);
            return;
        }

        // While loading, the letter stays visible and the image is INVISIBLE rather than GONE, so
        // it keeps its layout space.
        avatarTextView.setVisibility(View.VISIBLE);
        avatarImageView.setVisibility(View.INVISIBLE);
        Glide.with(context).load(avatarUrl).circleCrop()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (TextUtils.equals(avatarUrl, (String) avatarImageView.getTag(info.emm.weiyicloud.meeting.R.id.mu_msg_avatar_img))) {
                            avatarTextView.setVisibility(View.GONE);
                            avatarImageView.setVisibility(View.VISIBLE);
                        }
                        // Returning false lets Glide put the loaded drawable into the view.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (TextUtils.equals(avatarUrl, (String) avatarImageView.getTag(info.emm.weiyicloud.meeting.R.id.mu_msg_avatar_img))) {
                            avatarImageView.setVisibility(View.GONE);
                            avatarTextView.setVisibility(View.VISIBLE);
                        }
                        // Returning true marks the failure as handled, so Glide does not apply its
                        // own failure handling to the view.
                        return true;
                    }
                }).into(avatarImageView);
    }

    /**
     * Returns the "me" string for own messages, otherwise the nickname, or an empty string when
     * there is no user or no nickname.
     */
    private String getSenderName(MessageBean message) {
        if (message.getMsgType() == 301) {
            return context.getString(info.emm.weiyicloud.meeting.R.string.mu_me);
        }

        WyUser user = message.getFromUser();
        if (user != null && !TextUtils.isEmpty(user.getNickName())) {
            return user.getNickName();
        }

        return "";
    }

    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        return (int) (dp * density + 0.5f);
    }

    private static class EmojiSpan extends ImageSpan {

        EmojiSpan(Drawable drawable) {
            super(drawable);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                         int y, int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            canvas.save();
            // Centres the image between top and bottom. For example, top 0, bottom 60 and height
            // 44 gives 0 + (60 - 0 - 44) / 2 = 8.
            int transY = top + (bottom - top - drawable.getBounds().bottom) / 2;
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            Drawable drawable = getDrawable();
            Rect rect = drawable.getBounds();
            if (fontMetricsInt != null) {
                // Ascent is set to minus the image height with zero descent, so the image sits
                // entirely above the baseline and the line is made tall enough for it. The
                // returned width is the drawable's right bound.
                fontMetricsInt.ascent = -rect.bottom;
                fontMetricsInt.descent = 0;
                fontMetricsInt.top = fontMetricsInt.ascent;
                fontMetricsInt.bottom = 0;
            }
            return rect.right;
        }
    }
}
