/*
 * A confirm/cancel popup whose message and options come from a JSON argument object. init must run
 * before the dialog is shown, because onCreate reads msg and onStart reads showCancel. onCreate
 * inflates the layout, binds the buttons and sets the text. onStart shows or hides the cancel
 * button each time the dialog starts. A click on either button closes the dialog and then reports
 * the choice to the PopupListener.
 */
package com.brasalio.vis_mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brasalio.vis_mobile.R;

public class VisDialog extends Dialog implements View.OnClickListener {

    private PopupListener popupListener;
    /**
     * Bound in onCreate; null until then.
     */
    TextView popupCancel,popupConfirm;

    View cancelGap;
    TextView popupMsg;
    String msg;
    /**
     * Set by init and read in onStart.
     */
    boolean showCancel;



    public VisDialog(Context context) {
        super(context);
    }

    public VisDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected VisDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void init(JSONObject args, PopupListener listener) {
        String content = args.getString("content");
        // Missing keys come back null; cancelable and showCancel default to true.
        Boolean cancelable = args.getBoolean("cancelable");
        Boolean showCancel = args.getBoolean("showCancel");
        this.msg = content;
        this.popupListener = listener;
        // setCancelable decides whether back or outside touches can dismiss the dialog.
        this.setCancelable(cancelable == null || cancelable);
        this.showCancel = showCancel == null || showCancel;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so the views are bound here. Hiding also removes the spacer
        // so no gap is left beside the confirm button.
        if(!showCancel) {
            popupCancel.setVisibility(View.GONE);
            cancelGap.setVisibility(View.GONE);
        }else {
            popupCancel.setVisibility(View.VISIBLE);
            cancelGap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置全透明背景
        Window window = getWindow();
        // A transparent window background lets only the layout's own drawing show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 设置动画效果
        window.setWindowAnimations(R.style.DialogAnim);

        setContentView(R.layout.popup_layout);

        // 获取控件
        popupConfirm = findViewById(R.id.popup_confirm);
        popupCancel = findViewById(R.id.popup_cancel);
        popupMsg = findViewById(R.id.popup_msg);
        cancelGap = findViewById(R.id.cancel_gap);
        popupMsg.setText(msg);
        // 设置点击事件
        popupConfirm.setOnClickListener(this);
        popupCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == popupConfirm) {
            // The dialog is cancelled before the callback runs. cancel() also fires any
            // OnCancelListener passed to the protected constructor, whichever button was pressed.
            this.cancel();
            if (popupListener != null) {
                popupListener.onConfirm();
            }
        } else if (v == popupCancel) {
            this.cancel();
            if (popupListener != null) {
                popupListener.onCancel();
            }
        }
    }

    /**
     * Receives which button closed the dialog.
     */
    public interface PopupListener {
        void onConfirm();
        void onCancel();
    }
}
