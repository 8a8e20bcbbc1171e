package gesture;

import android.view.MotionEvent;
import android.view.View;

import app.gesture.SurfaceTouchListener;

import info.emm.weiyicloud.WySdk;

/**
 * Tap-only touch listener: a confirmed single tap on the view is reported as a click. It is a
 * SurfaceTouchListener with pinch zoom switched off, so a WySurface accepts it as its touch
 * listener.
 */
public class GestureTouchListener extends SurfaceTouchListener {

    /**
     * Receives the tapped view.
     */
    public interface Callback {
        void onClick(View v);
    }

    public GestureTouchListener(Callback callback) {
        // Uses the SDK's application context, not the view's.
        super(WySdk.getInstance().getApplication(), new TapCallback(callback));
        setScaleEnabled(false);
    }

    private static class TapCallback implements SurfaceTouchCallback {
        private final Callback callback;

        TapCallback(Callback callback) {
            this.callback = callback;
        }

        /**
         * Only onTap is forwarded to the callback; every other gesture does nothing here.
         */
        @Override
        public void onGestureStart(View view) {
        }

        @Override
        public void onTap(View view, MotionEvent e) {
            callback.onClick(view);
        }

        @Override
        public void onTapSecondary(View view, MotionEvent e) {
        }

        @Override
        public void onDoubleTapZoom(View view, float rawX, float rawY) {
        }

        @Override
        public void onDoubleTapReset(View view, MotionEvent e) {
        }

        @Override
        public void onSingleTapAt(View view, float rawX, float rawY) {
        }

        @Override
        public boolean onTouchDrag(View view, MotionEvent e) {
            return false;
        }

        @Override
        public boolean onTouchMove(View view, MotionEvent e) {
            return false;
        }
    }
}
