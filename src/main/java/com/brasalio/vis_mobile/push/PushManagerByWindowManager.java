/*
 * Shows the same invitation as a floating view added directly to the WindowManager, fading and
 * sliding in and out. show inflates the layout, routes both buttons to this class's onClick, and
 * adds the view either at once or after Glide loads the avatar or fails to. hide runs the reverse
 * animation and removes the view when it ends. onClick starts hide and then reports accept or
 * reject. The current view, its layout params, the listener and the isRunning flag live in a
 * lazily created singleton, so only one hide animation runs at a time and each listener gets
 * onHide at most once.
 */
package com.brasalio.vis_mobile.push;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brasalio.vis_mobile.R;

public class PushManagerByWindowManager implements View.OnClickListener {
    static PushManagerByWindowManager pushManager;
    Notification mNotification;
    /**
     * Holds the view currently shown or waiting to be shown. hide clears this field only if it
     * still holds the view that was faded out.
     */
    View notifyView;
    WindowManager manager;
    WindowManager.LayoutParams viewParam;
    OnPushClickListener pushClickListener;
    private NotificationManager mNotificationManager;
    /**
     * Stays true while a hide animation runs; any hide call during that time returns at once.
     */
    private boolean isRunning;

    public static PushManagerByWindowManager getInstance() {
        if (pushManager == null) {
            pushManager = new PushManagerByWindowManager();
        }
        return pushManager;
    }

    private PushManagerByWindowManager() {
    }

    public static float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Text fallback for the avatar: hides the image view and shows firstName instead.
     */
    public void operateAvatar(ImageView iconImageView, TextView avatarTextView, PushModel model) {
        iconImageView.setVisibility(View.GONE);
        avatarTextView.setText(model.firstName);
        avatarTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Each call inflates a new view; a previous view still attached is removed from the window first.
     */
    public void show(Context context, PushModel model) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(context);
        if (notifyView != null && notifyView.isAttachedToWindow()) {
            manager.removeViewImmediate(notifyView);
        }
        // The layout is inflated with no parent because the WindowManager hosts it; its size and
        // position come from viewParam.
        notifyView = inflater.inflate(R.layout.call, null);

        ImageView resolveImageView = notifyView.findViewById(R.id.resolve);
        ImageView rejectImageView = notifyView.findViewById(R.id.reject);
        TextView nameTextView = notifyView.findViewById(R.id.name);
        TextView sceneTextView = notifyView.findViewById(R.id.scene);
        TextView avatarTextView = notifyView.findViewById(R.id.avatar_text);
        ImageView iconImageView = notifyView.findViewById(R.id.avatar);

        nameTextView.setText(model.username);
        sceneTextView.setText(String.format("邀请您加入%s", model.scene));

        resolveImageView.setOnClickListener(this);
        rejectImageView.setOnClickListener(this);

        // Example: 92 dp at density 2 gives a height of 184 px and a slide distance of 92 px.
        int height = (int) dp2px(92);
        int showH = height / 2;

        // The fade-in starts before the view is added. If the avatar takes longer than 300 ms to
        // load, the view appears already at alpha 1 and offset 0.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float alpha = (Float) animation.getAnimatedValue();
                notifyView.setAlpha(alpha);
                // At alpha 0 the view sits showH above its place, and at alpha 1 it sits in place.
                // Halfway through, with showH 92, it is 46 px up.
                notifyView.setTranslationY(showH * -1 * (1 - alpha));
            }
        });

        viewParam = new WindowManager.LayoutParams();
        viewParam.gravity = Gravity.START | Gravity.TOP;
        viewParam.width = WindowManager.LayoutParams.MATCH_PARENT;
        viewParam.height = height;
        // NOT_FOCUSABLE leaves key input with the window below, and NOT_TOUCH_MODAL passes touches
        // outside the view to that window.
        viewParam.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // The window sits 30 px below the top edge, because gravity is START|TOP.
        viewParam.y = 30;
        viewParam.format = PixelFormat.RGBA_8888;
        // An overlay type is set only when overlay permission is granted: TYPE_APPLICATION_OVERLAY
        // on O and later, TYPE_PHONE before that. Otherwise the LayoutParams default type is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    viewParam.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    viewParam.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
            }
        }


        if (TextUtils.isEmpty(model.avatar)) {
            operateAvatar(iconImageView, avatarTextView, model);
            manager.addView(notifyView, viewParam);
        } else {
            // This target holds no view, so the image is applied and the view added only in these
            // callbacks. The view stays off screen until the load ends.
            Glide.with(context).load(model.avatar).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    // The avatar is clipped to a rounded rect with 6 dp corners. The rect starts
                    // at 10,10, so the top and left 10 px of the image are cut off.
                    iconImageView.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(new Rect(10, 10, view.getWidth(), view.getHeight()), dp2px(6));
                        }
                    });
                    iconImageView.setClipToOutline(true);
                    iconImageView.setImageDrawable(resource);
                    manager.addView(notifyView, viewParam);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                // On a failed load the firstName text fallback is used and the view is still
                // shown.
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    operateAvatar(iconImageView, avatarTextView, model);
                    manager.addView(notifyView, viewParam);
                }
            });
        }
    }

    /**
     * The current view and params are copied into finals, so the end callback removes exactly the
     * view it faded, even if show has replaced notifyView in the meantime.
     */
    public void hide() {
        if (isRunning) {
            return;
        }
        if (notifyView == null) {
            return;
        }
        isRunning = true;
        final View view = notifyView;
        final WindowManager.LayoutParams params = viewParam;
        int height = (int) dp2px(92);
        int showH = height / 2;

        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float alpha = (Float) animation.getAnimatedValue();
                view.setAlpha(alpha);
                view.setTranslationY(showH * -1 * (1 - alpha));
            }
        });
        // When the fade ends the view is removed, and unless show has put up a new view meanwhile,
        // onHide fires once before the listener is cleared.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // This step is skipped if show already removed the view while adding a newer one.
                if (view.isAttachedToWindow()) {
                    params.alpha = 0f;
                    manager.updateViewLayout(view, params);
                    manager.removeView(view);
                }
                if (notifyView == view) {
                    notifyView = null;
                }
                isRunning = false;
                if (notifyView == null && pushClickListener != null) {
                    pushClickListener.onHide();
                    pushClickListener = null;
                }
            }
        });
        animator.start();
        // notifyView must already be attached here: WindowManager.updateViewLayout throws
        // IllegalArgumentException for a view it does not hold.
        manager.updateViewLayout(notifyView, viewParam);
    }

    /**
     * After onHide fires, the listener is cleared to null, so set it again before any show whose
     * callbacks are needed.
     */
    public PushManagerByWindowManager setPushClickListener(OnPushClickListener pushClickListener) {
        this.pushClickListener = pushClickListener;
        return this;
    }

    /**
     * hide only starts the animation, so onResolve or onReject is delivered before onHide. Any
     * other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.resolve) {
            hide();
            if (pushClickListener != null) {
                pushClickListener.onResolve();
            }
        } else if (viewId == R.id.reject) {
            hide();
            if (pushClickListener != null) {
                pushClickListener.onReject();
            }
        }
    }

    /**
     * onHide is called after the view has been removed at the end of hide's animation.
     */
    public interface OnPushClickListener {
        void onResolve();

        void onReject();

        void onHide();
    }
}
