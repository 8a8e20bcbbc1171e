/*
 * Inflates a round on-screen mouse remote and turns touches into RemoteControlListener calls.
 * onTouchDown sorts a new touch by distance and angle from the view centre into one mode: centre
 * disc for move, ring top for scroll, ring left for left click, ring right for right click.
 * onTouchMove and onTouchReleased then act only on that mode, and release returns it to idle.
 * Scroll mode starts a main-thread Runnable that sends one scroll step every 200 ms in the
 * direction of the latest ring drag. Meanwhile updateLayout keeps the ball image at targetAngle.
 * Radii are in units of a 260-wide design, scaled by the real width.
 */
package info.emm.weiyicloud.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import info.emm.weiyicloud.meeting.R;

public class UsbRemoteControlView extends FrameLayout {

    public interface RemoteControlListener {
        void onLeftPressed();
        void onLeftReleased();
        void onRightPressed();
        void onRightReleased();
        void onMove(float dx, float dy);
        void onScrollForward();
        void onScrollBackward();
    }

    private ImageView outerView;
    private ImageView outerScrollView;
    private ImageView outerLeftView;
    private ImageView outerRightView;
    private ImageView centerView;
    private ImageView ballView;
    private ImageView mouseLeftView;
    private ImageView mouseRightView;

    private RemoteControlListener listener;

    private static final int MODE_IDLE = 0;
    private static final int MODE_LEFT = 1;
    private static final int MODE_RIGHT = 2;
    private static final int MODE_SCROLL = 3;
    private static final int MODE_MOVE = 4;

    /**
     * Divisor for every radius below: a view 520 px wide gives scale 2, so the centre disc covers
     * 100 px.
     */
    private static final float TOUCH_SCREEN_WIDTH = 260f;
    private static final float CENTER_RADIUS = 50f;
    /**
     * The ring band runs from 68 to 130 units. A touch between 50 and 68 units or beyond 130
     * selects no mode.
     */
    private static final float BALL_RADIUS_MIN = 68f;
    private static final float BALL_RADIUS_MAX = 130f;
    private static final float BALL_RADIUS = 99f;
    /**
     * With screen y pointing down, atan2 gives -π/2 straight above the centre, so -ANGLE_STEP is
     * the ball's resting spot at the top.
     */
    private static final float ANGLE_STEP = (float) Math.PI / 2;
    private static final float PI = (float) Math.PI;
    /**
     * About 4.6 degrees of finger travel on the ring is needed before the scroll direction or ball
     * position changes.
     */
    private static final float ANGLE_SENSITIVITY = 0.08f;
    private static final long SCROLL_INTERVAL_MS = 200;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int mode = MODE_IDLE;
    private float ballAngle;
    /**
     * +1 means forward, -1 backward, 0 none. It starts at 0 on each scroll touch, so timer ticks
     * send nothing until the finger has moved past the sensitivity.
     */
    private int scrollDirection;
    private boolean scrollActive;
    private float lastRawX;
    private float lastRawY;

    private float targetAngle = -ANGLE_STEP;

    public void setListener(RemoteControlListener listener) {
        this.listener = listener;
    }

    public UsbRemoteControlView(Context context) {
        this(context, null);
    }

    public UsbRemoteControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UsbRemoteControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.vis_usb_remote_control, this, true);

        outerView = findViewById(R.id.usb_remote_outer);
        outerScrollView = findViewById(R.id.usb_remote_outer_scroll);
        outerLeftView = findViewById(R.id.usb_remote_outer_left);
        outerRightView = findViewById(R.id.usb_remote_outer_right);
        centerView = findViewById(R.id.usb_remote_center);
        ballView = findViewById(R.id.usb_remote_ball);
        mouseLeftView = findViewById(R.id.usb_remote_mouse_left);
        mouseRightView = findViewById(R.id.usb_remote_mouse_right);

        setClickable(true);
        // Posting defers the first placement until after the first layout pass; in the constructor
        // getWidth() is still 0.
        post(this::updateLayout);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming every event keeps the child images from ever handling touches, so all gestures
        // reach onTouchEvent here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Masked actions let secondary-finger downs and ups fall through to the final return. Only
        // the first finger's DOWN selects a mode, and getX()/getY() follow pointer index 0.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y, event.getRawX(), event.getRawY());
                return true;

            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y, event.getRawX(), event.getRawY());
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchReleased();
                return true;
        }
        return true;
    }

    private void onTouchDown(float x, float y, float rawX, float rawY) {
        lastRawX = rawX;
        lastRawY = rawY;

        // Example at scale 1 in a 260×260 view: a touch at (130, 20) has dx 0 and dy -110, so dist
        // is 110 and inside the ring. Its angle is -π/2, which is upward, so it starts scrolling.
        // A touch at (30, 130) has angle π and presses left.
        float scale = getWidth() / TOUCH_SCREEN_WIDTH;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dx = x - cx;
        float dy = y - cy;
        float dist = (float) Math.hypot(dx, dy);
        float angle = (float) Math.atan2(dy, dx);

        if (dist <= CENTER_RADIUS * scale) {
            mode = MODE_MOVE;
            setCenterActive(true);
        } else if (dist >= BALL_RADIUS_MIN * scale && dist <= BALL_RADIUS_MAX * scale) {
            // Sectors are tried in this order, so a boundary angle of -30° or -150° counts as
            // scroll. Ring touches with positive angles between 30° and 150° (the lower part)
            // match nothing and leave the mode idle.
            if (isUpward(angle)) {
                mode = MODE_SCROLL;
                ballAngle = angle;
                targetAngle = angle;
                setScrollActive(true);
                scrollDirection = 0;
                startScrollRepeat();
            } else if (isBackward(angle)) {
                mode = MODE_LEFT;
                outerLeftView.setVisibility(VISIBLE);
                if (listener != null) listener.onLeftPressed();
            } else if (isNearZero(angle)) {
                mode = MODE_RIGHT;
                outerRightView.setVisibility(VISIBLE);
                if (listener != null) listener.onRightPressed();
            }
        }
    }

    private void onTouchMove(float x, float y, float rawX, float rawY) {
        switch (mode) {
            case MODE_SCROLL: {
                float cx = getWidth() / 2f;
                float cy = getHeight() / 2f;
                float angle = (float) Math.atan2(y - cy, x - cx);

                // Normalising keeps the difference within (-π, π], so crossing the ±π seam on the
                // left is not read as a near-full turn. Example: from -3.1 to 3.1 the raw 6.2
                // becomes about -0.083, which passes the threshold and gives direction -1.
                float targetDelta = normalizeAngle(angle - ballAngle);
                if (Math.abs(targetDelta) >= ANGLE_SENSITIVITY) {
                    scrollDirection = targetDelta > 0 ? 1 : -1;
                    targetAngle = angle;
                    updateLayout();
                    // ballAngle changes only when the threshold is crossed, so small moves add up
                    // until they reach it. The ball can follow the finger anywhere round the
                    // circle, not only within the upper sector.
                    ballAngle = angle;
                }
                break;
            }
            case MODE_MOVE: {
                // Raw deltas in screen pixels are forwarded, and events with no change are not
                // reported.
                float dx = rawX - lastRawX;
                float dy = rawY - lastRawY;
                if (listener != null && (dx != 0 || dy != 0))
                    listener.onMove(dx, dy);
                lastRawX = rawX;
                lastRawY = rawY;
                break;
            }
        }
    }

    private void onTouchReleased() {
        switch (mode) {
            case MODE_LEFT:
                outerLeftView.setVisibility(GONE);
                if (listener != null) listener.onLeftReleased();
                break;
            case MODE_RIGHT:
                outerRightView.setVisibility(GONE);
                if (listener != null) listener.onRightReleased();
                break;
            case MODE_SCROLL:
                // The timer is cancelled first. targetAngle is reset before setScrollActive(false)
                // because that call runs updateLayout, which sends the ball back to the top.
                stopScrollRepeat();
                scrollDirection = 0;
                targetAngle = -ANGLE_STEP;
                setScrollActive(false);
                break;
            case MODE_MOVE:
                setCenterActive(false);
                break;
        }
        // Reached for every mode, including touches that hit no zone, so the next DOWN always
        // starts from idle.
        mode = MODE_IDLE;
    }

    // Left sector: beyond +/-150 degrees
    private static boolean isBackward(float angle) {
        return angle >= 2.6179938779914944 || angle <= -2.6179938779914944;
    }

    // Right sector: within +/-30 degrees
    private static boolean isNearZero(float angle) {
        return angle >= -0.5235987755982988 && angle <= 0.5235987755982988;
    }

    // Upper sector: between -150 and -30 degrees
    private static boolean isUpward(float angle) {
        return angle >= -2.6179938779914944 && angle <= -0.5235987755982988;
    }

    private void startScrollRepeat() {
        // Removing before posting keeps a second start from leaving two chains running at double
        // rate. The post runs the first tick at once, while the direction is still 0.
        handler.removeCallbacks(scrollRunnable);
        handler.post(scrollRunnable);
    }

    private void stopScrollRepeat() {
        handler.removeCallbacks(scrollRunnable);
    }

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain stops rescheduling itself as soon as the mode leaves scroll or no listener
            // is set.
            if (mode == MODE_SCROLL && listener != null) {
                if (scrollDirection > 0) listener.onScrollForward();
                else if (scrollDirection < 0) listener.onScrollBackward();
                handler.postDelayed(this, SCROLL_INTERVAL_MS);
            }
        }
    };

    /**
     * Adds or subtracts whole turns until the value lies in (-π, π].
     */
    private static float normalizeAngle(float rad) {
        while (rad <= -Math.PI) rad += 2 * PI;
        while (rad > Math.PI) rad -= 2 * PI;
        return rad;
    }

    private void updateLayout() {
        // The constructor's post and onSizeChanged both call this again once a width exists.
        if (getWidth() == 0) return;
        float scale = getWidth() / TOUCH_SCREEN_WIDTH;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = BALL_RADIUS * scale;

        if (ballView != null) {
            // The ball is centred on a point 99 units out along targetAngle by offsetting it by
            // its half size.
            float bx = cx + (float) Math.cos(targetAngle) * r;
            float by = cy + (float) Math.sin(targetAngle) * r;
            float ballH = getHalfSize(ballView);
            ballView.setX(bx - ballH);
            ballView.setY(by - ballH);
        }

        // Left and right buttons sit at angles π and 0 on the same circle. placeOnCircle skips
        // hidden views, so they are not repositioned while scrolling hides them.
        placeOnCircle(mouseLeftView, cx, cy, r, PI);
        placeOnCircle(mouseRightView, cx, cy, r, 0f);
        updateMouseButtons();
    }

    private static void placeOnCircle(View view, float cx, float cy, float radius, float angle) {
        if (view == null || view.getVisibility() != VISIBLE) return;
        float x = cx + (float) Math.cos(angle) * radius;
        float y = cy + (float) Math.sin(angle) * radius;
        float halfW = getHalfSize(view);
        // Height comes from the layout params only when it differs from the width; square params
        // reuse the half width.
        float halfH = view.getLayoutParams().height != view.getLayoutParams().width ?
                view.getLayoutParams().height / 2f : halfW;
        view.setX(x - halfW);
        view.setY(y - halfH);
    }

    private static float getHalfSize(View view) {
        // Uses a positive layout-param width first, then the measured width, and returns 0 when
        // neither is known.
        if (view == null || view.getLayoutParams() == null) return 0;
        int dpWidth = view.getLayoutParams().width;
        if (dpWidth <= 0) {
            dpWidth = view.getWidth() > 0 ? view.getWidth() : 0;
        }
        return dpWidth > 0 ? dpWidth / 2f : 0;
    }

    private void updateMouseButtons() {
        // Both buttons are hidden for the whole scroll and shown again once scroll mode ends.
        int vis = scrollActive ? GONE : VISIBLE;
        if (mouseLeftView != null) mouseLeftView.setVisibility(vis);
        if (mouseRightView != null) mouseRightView.setVisibility(vis);
    }

    private void setCenterActive(boolean active) {
        centerView.setImageResource(active
                ? R.drawable.vis_svg_usb_remote_center_active
                : R.drawable.vis_svg_usb_remote_center);
    }

    /**
     * Swaps the plain ring for the scroll ring and resizes the ball between 19 dp and 24 dp (38
     * and 48 px at density 2). New params are set before updateLayout so getHalfSize reads the new
     * width and the ball stays centred. Buttons are made visible before updateLayout so
     * placeOnCircle does not skip them.
     */
    private void setScrollActive(boolean active) {
        scrollActive = active;
        outerView.setVisibility(active ? GONE : VISIBLE);
        outerScrollView.setVisibility(active ? VISIBLE : GONE);

        if (active) {
            ballView.setImageResource(R.drawable.vis_svg_usb_remote_ball_active);
            LayoutParams lp = (LayoutParams) ballView.getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            lp.width = (int) (24f * density);
            lp.height = (int) (24f * density);
            ballView.setLayoutParams(lp);
        } else {
            ballView.setImageResource(R.drawable.vis_svg_usb_remote_ball_normal);
            LayoutParams lp = (LayoutParams) ballView.getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            lp.width = (int) (19f * density);
            lp.height = (int) (19f * density);
            ballView.setLayoutParams(lp);
        }

        updateMouseButtons();
        updateLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending tick so the scroll chain cannot keep running after the view leaves the
        // window.
        stopScrollRepeat();
        super.onDetachedFromWindow();
    }
}
