/*
 * Shows a banner at the top of the screen, with one of three icons and a text, by adding a view
 * straight to the WindowManager. A main-thread Handler removes it two seconds later. The Builder
 * stores a message and build creates a toast, whose constructor inflates the view once in create.
 * show then adds the view, sets the text and icon, and schedules realHide. The isShowing flag
 * ignores further show calls until realHide removes the view. The context is held weakly, and
 * create, show and realHide return early once it has been collected.
 */
package com.brasalio.vis_mobile.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalio.vis_mobile.R;

import java.lang.ref.WeakReference;

public class VisToast {

    /**
     * A weak reference so a toast held elsewhere does not keep its context alive.
     */
    WeakReference<Context> contextWeakReference;
    private String message;

    private WindowManager.LayoutParams viewParam;
    private View view;
    private TextView tv;
    private ImageView errorIv;
    private ImageView sucIv;
    private ImageView infoIv;

    private boolean isShowing;
    /**
     * Bound to the main looper, so realHide runs on the main thread whichever thread called show.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private VisToast(Context context, String message){
        this.contextWeakReference = new WeakReference<>(context);
        this.message = message;
        create();
    }

    /**
     * Uses system display metrics, so at density 2.0, 92dp gives 184px.
     */
    public static float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    private void create() {
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }
        int viewHeight = (int) dp2px(92);
        viewParam = new WindowManager.LayoutParams();
        viewParam.gravity = Gravity.TOP | Gravity.START;
        viewParam.width = WindowManager.LayoutParams.MATCH_PARENT;
        viewParam.height = viewHeight;
        // Not focusable and not touch-modal, so keys and touches outside the banner reach the
        // window beneath.
        viewParam.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With TOP gravity, y is a 30px offset down from the top edge.
        viewParam.y = 30;
        viewParam.format = PixelFormat.RGBA_8888;
        viewParam.windowAnimations = R.style.CustomWindowAnimation;
        // The overlay window type is set only when overlay permission is granted. Otherwise the
        // type stays at the LayoutParams default, an application window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    viewParam.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    viewParam.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
            }
        }
        // Inflated with a null root; the window's layout comes from viewParam when the view is
        // added.
        view = LayoutInflater.from(context).inflate(R.layout.activity_toast, null);
        tv = view.findViewById(R.id.toast_title);
        tv.setText(message);
        errorIv = view.findViewById(R.id.toast_icon);
        errorIv.setImageResource(R.drawable.error);
        sucIv = view.findViewById(R.id.toast_suc_icon);
        sucIv.setImageResource(R.drawable.suc);
        infoIv = view.findViewById(R.id.toast_info_icon);
        infoIv.setImageResource(R.drawable.info);

    }

    public void show(String message,String type) {
        // A call made while the banner is on screen is dropped, including its message and type.
        if (isShowing) {
            return;
        }
        Context context = contextWeakReference.get();

        if (context == null){
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view,viewParam);
        isShowing = true;
        // An empty message keeps the text already shown.
        if (!TextUtils.isEmpty(message)) {
            tv.setText(message);
        }
        // With no type, the parameter message picks the icon: the success icon if it contains the
        // marker text, otherwise the error icon. A null message also gets the error icon.
        if (TextUtils.isEmpty(type)) {
            if (message != null && message.contains("成功")) {
                errorIv.setVisibility(View.GONE);
                infoIv.setVisibility(View.GONE);
                sucIv.setVisibility(View.VISIBLE);
            }else {
                sucIv.setVisibility(View.GONE);
                infoIv.setVisibility(View.GONE);
                errorIv.setVisibility(View.VISIBLE);
            }
        }else if(TextUtils.equals("error", type)) {
            sucIv.setVisibility(View.GONE);
            infoIv.setVisibility(View.GONE);
            errorIv.setVisibility(View.VISIBLE);
        }else if(TextUtils.equals("success", type)) {
            errorIv.setVisibility(View.GONE);
            infoIv.setVisibility(View.GONE);
            sucIv.setVisibility(View.VISIBLE);
        }else if(TextUtils.equals("info", type)) {
            errorIv.setVisibility(View.GONE);
            sucIv.setVisibility(View.GONE);
            infoIv.setVisibility(View.VISIBLE);
        }else {
            sucIv.setVisibility(View.GONE);
            infoIv.setVisibility(View.GONE);
            errorIv.setVisibility(View.VISIBLE);
        }
        hide();
    }

    private void hide() {
        // Removal is scheduled 2000 ms later on the main handler.
        handler.postDelayed(this::realHide,2000L);
    }

    private void realHide() {
        final Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(view);
        // Cleared only after the view is removed, which allows the next show.
        isShowing = false;

    }


    /**
     * Each build creates a new VisToast with its own inflated view; the isShowing guard applies
     * only within one instance.
     */
    public static class Builder {

        private String message;

        private VisToast toast;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public VisToast build(Context context) {
            toast = new VisToast(context, message);
            return toast;
        }
    }
}
