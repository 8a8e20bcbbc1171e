/*
 * Builds a chat panel inside a given container: a list of received messages, a list of canned
 * replies loaded from a string array, and a text box with a send button. initView must run before
 * addMessage, clearFocus or isEditFocused, because it assigns the views and adapter they use.
 * Tapping a canned reply only copies its text into the box, and the send button passes the trimmed
 * text to the SDK, clearing the box on success. One shared panel is created lazily and guarded by
 * a static lock.
 */
package info.emm.weiyicloud.hd;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.adapter.ViewHolder;
import meeting.chat.ChatMessageAdapter;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.MessageBean;
import rtc.ResultCallback;
import rtc.WyError;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;

class ChatPanel {

    /**
     * Shared panel, created on the first getInstance call and dropped again by release.
     */
    private static ChatPanel instance;


    public static ChatPanel getInstance() {
        // lock is declared further down, but as a static field it is assigned when the class
        // loads, before any call can reach this line.
        synchronized (lock) {
            if (instance == null) {
                instance = new ChatPanel();
            }
            return instance;
        }
    }

    private static Object lock = new Object();

    public void clearFocus() {
        editText.clearFocus();
    }

    private RecyclerView messageList;
    private EditText editText;
    private ChatMessageAdapter adapter;


    public void initView(final Context context, ViewGroup contentView) {

        String[] reply_list = context.getResources().getStringArray(R.array.reply_list);


        // With contentView as the root, inflate attaches the layout to it and returns contentView,
        // so the lookups below search the whole container.
        View inflate = View.inflate(context, R.layout.hd_dialog_message_list, contentView);
        messageList = inflate.findViewById(R.id.meeting_bottom_message_list);
        RecyclerView replyList = inflate.findViewById(R.id.meeting_bottom_reply_list);

        editText = inflate.findViewById(R.id.dialog_bottom_message_edit);


        final ResultCallback<MessageBean> resultCallback = new ResultCallback<MessageBean>() {
            @Override
            public void onSuccess(MessageBean result) {
                // Posting to the view runs the clear on the UI thread, which matters if the SDK
                // reports success from another thread.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        editText.setText("");
                    }
                });
            }

            @Override
            public void onError(WyError error) {

            }
        };

        inflate.findViewById(R.id.dialog_bottom_message_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Text is trimmed, so input made only of spaces counts as empty and shows the
                // toast instead of being sent.
                String s = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(s)) {
                    WySdk.getInstance().sendTextMessage(s, resultCallback);
                } else {

                    ToastUtils.showToast(context.getString(R.string.message_is_none));
                }
            }
        });


        BaseListAdapter replyAdapter = new BaseListAdapter<String>(context, R.layout.hd_item_reply, Arrays.asList(reply_list)) {
            @Override
            public void bindItem(ViewHolder holder, final String item, int position) {
                TextView text = (TextView) holder.findView(R.id.item_reply_text);
                text.setText(item);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Replaces whatever is typed; nothing is sent until the user presses send.
                        editText.setText(item);

                    }
                });
            }
        };


        replyList.setLayoutManager(new LinearLayoutManager(context));
        replyList.setAdapter(replyAdapter);
        adapter = new ChatMessageAdapter(context, new ArrayList<MessageBean>(0));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        // Stacking from the end keeps a short history pinned to the bottom, next to the input box.
        linearLayoutManager.setStackFromEnd(true);


        messageList.setLayoutManager(linearLayoutManager);
        messageList.setAdapter(adapter);

    }


    public void addMessage(MessageBean messageBean) {
        adapter.addMessage(messageBean);

        // The last index is count minus one, so after the first message arrives this scrolls to
        // position 0.
        messageList.scrollToPosition(adapter.getItemCount() - 1);
    }


    public void release() {
        synchronized (lock) {
            // Only the shared reference is cleared; the next getInstance builds a fresh panel that
            // needs initView again.
            if (instance != null) {
                instance = null;
            }
        }
    }

    public boolean isEditFocused() {
        return editText.hasFocus();

    }
}
