/*
 * Shows a view and hides it again after a delay. scheduleHide makes an INVISIBLE view visible and
 * restarts a countdown. When the countdown ends, the runnable sends message 291 to HideHandler,
 * which sets the view INVISIBLE on the handler's thread.
 */
package soltevex;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class AutoHideView {

    private final View view;
    private final int duration;
    private Runnable hideRunnable=new Runnable() {
		
		@Override
		public void run() {
			handler.obtainMessage(291).sendToTarget();			
		}
	};

    public AutoHideView(View view, int duration) {
        this.view = view;
        this.duration = duration;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs it, so this object
     * must be created on a thread that has one.
     */
    private HideHandler handler = new HideHandler();

    public void scheduleHide() {
    	// Cancelling first makes each call restart the timer: with duration 3000, calls at 0 ms
    	// and 2000 ms hide the view at 5000 ms.
    	handler.removeCallbacks(hideRunnable);
        // Only INVISIBLE is reversed; a GONE view stays GONE.
        if (view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        
        handler.postDelayed(hideRunnable, duration);
    }

    public class HideHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 291:
                    view.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }
}
