/*
 * Static helpers for the meeting UI: time formatting, the device's Android ID, two prompt dialogs
 * built on CustomDialog, fullscreen, a fade animation and a rapid-click guard. Both prompts send
 * their button clicks through one static DialogListener set by setListener. Whichever listener was
 * registered last therefore receives clicks from whatever prompt is showing. A click while no
 * listener is set does nothing.
 */
package soltevex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import info.emm.weiyicloud.meeting.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import customdialog.CustomDialog;
import customdialog.DialogHolder;

public class DialogUtil {
    /**
     * Epoch milliseconds of the last call isRapidClick accepted; it starts at 0, so the first call
     * is accepted.
     */
    private static long lastClickTime;
    /**
     * Read when a button is clicked, not when the dialog is built, so it may be set after show.
     */
    private static DialogListener listener;
    /**
     * Uses the 24-hour "HH:mm" pattern, in the default time zone.
     */
    public static String formatTime(long time) {
        return formatTime(time,"HH:mm");
    }

    public static String formatTime(long time,String format)
    {
        SimpleDateFormat simpleDateFormat;
        try {
            // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which is
            // caught and turned into a null result.
            simpleDateFormat = new SimpleDateFormat(format);
            return simpleDateFormat.format(time);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }


    /**
     * Shows a title and message prompt with two buttons: item1 calls the listener's onCancel and
     * item2 calls onConfirm, both with a null EditText. When hasItem is false, item1 and its
     * divider are hidden, leaving only the confirm button.
     */
    public static CustomDialog showSimplePrompt(final Context context,final boolean hasItem,
                                                final String message, final String title){
        //简单弹框
        CustomDialog customDialog = new CustomDialog(context, R.layout.vis_dialog_simple_prompt) {
            @Override
            public void convert(DialogHolder holder) {
                TextView messageTextView = (TextView) holder.getView(R.id.dialog_simple_prompt_message);
                TextView titleTextView = (TextView) holder.getView(R.id.dialog_simple_prompt_title);
                messageTextView.setText(message);
                titleTextView.setText(title);
                TextView item1 = (TextView) holder.getView(R.id.dialog_simple_item1);
                TextView item2 = (TextView) holder.getView(R.id.dialog_simple_item2);
                View item_line = holder.getView(R.id.dialog_simple_item_line);
                if (!hasItem){
                    //item隐藏
                    item_line.setVisibility(View.GONE);
                    item1.setVisibility(View.GONE);
                }
                item1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null){
                            listener.onCancel(view,null);
                        }
                    }

                });
                item2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null){
                            listener.onConfirm(view,null);
                        }
                    }
                });
            }
        };
        WindowManager.LayoutParams lp = customDialog.dialog.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Converts 280 dp to pixels: a densityDpi of 480 gives 280 * 480 / 160 = 840 px;
        // multiplying before dividing avoids integer truncation.
        lp.width = 280 * dm.densityDpi / 160;
        customDialog.dialog.getWindow().setAttributes(lp);
        customDialog.show();
        return customDialog;
    }

    /**
     * Shows a prompt that may carry an input field. Confirm and cancel pass the dialog's EditText
     * to the listener, so callers can read the typed text.
     */
    public static CustomDialog showEditPrompt(final Context context,final boolean hasCancel,
                                              final String message, final String title,final String hint){
        //简单弹框
        CustomDialog customDialog = new CustomDialog(context, R.layout.dialog_simple_prompt) {
            @Override
            public void convert(DialogHolder holder) {
                TextView messageTextView = (TextView) holder.getView(R.id.dialog_simple_prompt_message);
                TextView titleTextView = (TextView) holder.getView(R.id.dialog_simple_prompt_title);
                final EditText editText = (EditText) holder.getView(R.id.dialog_simple_prompt_edit);

                // An empty or null hint hides the input field.
                if (!TextUtils.isEmpty(hint)){
                    //显示输入框
                    editText.setHint(hint);
                    editText.setVisibility(View.VISIBLE);
                }else {
                    editText.setVisibility(View.GONE);
                }

                // An empty or null message hides the message view.
                if (!TextUtils.isEmpty(message)){
                    //显示message
                    messageTextView.setVisibility(View.VISIBLE);
                }else {
                    messageTextView.setVisibility(View.GONE);
                }

                messageTextView.setText(message);
                titleTextView.setText(title);
                View cancelGroup = holder.getView(R.id.dialog_simple_prompt_cancle_group);
                TextView cancel = (TextView) holder.getView(R.id.dialog_simple_prompt_cancle);
                // When hasCancel is false the whole cancel group is hidden, leaving only the sure
                // button.
                cancelGroup.setVisibility(hasCancel ? View.VISIBLE : View.GONE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null){
                            listener.onCancel(view,editText);
                        }
                    }
                });
                TextView sure = (TextView) holder.getView(R.id.dialog_simple_prompt_sure);
                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null){
                            listener.onConfirm(view,editText);
                        }
                    }
                });
            }
        };
        customDialog.show();
        return customDialog;
    }


    @SuppressWarnings("unused")
    public static boolean isSupported() {
        return false;
    }

    /**
     * Sets FLAG_FULLSCREEN on the dialog's window; any exception, such as from a null window, is
     * caught and printed.
     */
    public static void hideStatusBar(Dialog dialog, int virtualKeys) {
        try {
            dialog.getWindow().setFlags(WindowManager.LayoutParams
                    .FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface DialogListener{
        void onConfirm(View view, EditText editText);
        void onCancel(View view,EditText editText);
    }

    /**
     * 设置View的淡入淡出
     */
    @SuppressWarnings("deprecation")
    public static void fadeView(final ViewGroup view, int to, final boolean appear, int duration) {

        ViewGroup.LayoutParams vg = view.getLayoutParams();
        ValueAnimator howAnimateHeight;
        AnimatorSet set;
        ObjectAnimator objectAnimator;

        // appear sets the alpha direction: 0 to 1 fades in, 1 to 0 fades out.
        if(appear){

            howAnimateHeight = ValueAnimator.ofInt(0,to);
            objectAnimator = ObjectAnimator.ofFloat(view,"alpha",0F,1F);
        }
        else{

            howAnimateHeight = ValueAnimator.ofInt(to,0);
            objectAnimator = ObjectAnimator.ofFloat(view,"alpha",1F,0F);
        }
        set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility changes only at the end: VISIBLE when appearing, GONE when hiding;
                // nothing changes it when the fade starts.
                view.setVisibility(appear? View.VISIBLE : View.GONE);
            }
        });
        set.setDuration(duration);
        set.playTogether(objectAnimator);
        set.start();
    }

    /**
     * Replaces the single listener shared by every dialog made here.
     */
    public static void setListener(DialogListener listener) {
        DialogUtil.listener = listener;
    }

    /**
     * Returns true when called within `time` ms of the last accepted call. Example with time 500:
     * a call at T is accepted. A call at T+300 gives 300 > 500 false, so it returns true and
     * lastClickTime stays T. A call at T+600 is then accepted.
     */
    public static boolean isRapidClick(long time)
    {
        Calendar calendar = Calendar.getInstance();
        long timeNew = calendar.getTimeInMillis();
        if (timeNew - lastClickTime > time)
        {
            lastClickTime = timeNew;
            return false;
        } else
        {
            return true;
        }
    }
}
