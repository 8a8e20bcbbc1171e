/*
 * Shows a confirmation dialog with a tip text and two clickable views. Builder collects the tip
 * and the two click listeners and hands them to the private constructor through create(). onCreate
 * then inflates the layout and attaches the listeners and the tip to the views it finds there.
 */
package com.brasalio.vis_mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brasalio.vis_mobile.R;

public class ConfirmDialog extends Dialog {

    TextView tipView;
    View cancel, confirm;
    private View.OnClickListener cancelClick;
    private View.OnClickListener confirmClick;

    private String tip, confirmText, cancelText;


    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ConfirmDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Only Builder.create calls this. It keeps the tip and listeners in fields, because the views
     * they belong to exist only after onCreate inflates the layout.
     */
    private ConfirmDialog(Context context, String tip, String confirmText, String cancelText, View.OnClickListener confirmClick, View.OnClickListener cancelClick) {
        super(context);
        this.confirmClick = confirmClick;
        this.cancelClick = cancelClick;
        this.tip = tip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // A transparent decor view keeps the default window background from showing around the
            // layout's own drawn shape.
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.confirm_layout);


        // These lookups must follow setContentView, because before that a Dialog has no content to
        // search.
        tipView = findViewById(R.id.tipText);
        cancel = findViewById(R.id.cancel);
        confirm = findViewById(R.id.action);
        confirm.setOnClickListener(confirmClick);
        cancel.setOnClickListener(cancelClick);
        // A null or empty tip leaves whatever text the layout already declares.
        if (!TextUtils.isEmpty(tip)) {

            tipView.setText(tip);
        }
    }

    /**
     * Each setter returns the builder so calls can be chained. create() copies the current values
     * into a new dialog, so setter calls made afterwards do not change a dialog that was already
     * created.
     */
    public static class Builder {
        private String tip;
        private String confirmText, cancelText;
        private View.OnClickListener confirmClick;
        private View.OnClickListener cancelClick;


        public Builder setTips(String tip) {
            this.tip = tip;
            return this;
        }

        public Builder setConfirmBtn(String confirmTips, View.OnClickListener confirmClick) {
            this.confirmClick = confirmClick;
            this.confirmText = confirmTips;
            return this;
        }

        public Builder setCancelBtn(String cancelTips, View.OnClickListener cancelClick) {
            this.cancelClick = cancelClick;
            this.cancelText = cancelTips;
            return this;
        }


        public ConfirmDialog create(Context context) {
            return new ConfirmDialog(context, tip, confirmText, cancelText, confirmClick, cancelClick);
        }
    }
}
