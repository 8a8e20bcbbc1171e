/*
 * Detects a double tap from successive touch-down times and can stop the WebView reacting to
 * touch. Two downs under 300 ms apart call the listener and reset the count; a slower second down
 * becomes the new first tap. Taps are counted even while touch is disabled.
 */
package info.emm.weiyicloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WyWebView extends WebView {
    public interface OnDoubleTouchListener {
        void onDoubleTap();
    }
    private boolean modifyEnabled = true;
    private int tapCount =0;
    private long firstTapTime =0;
    private long secondTapTime=0;
    private final int doubleTapInterval = 300;
    public OnDoubleTouchListener doubleTouchListener;
    public WyWebView(Context context) {
        super(context);
    }


    public WyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WyWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: downs at 0 and 250 ms fire onDoubleTap; downs at 0 and 400 ms keep 400 as the
        // new first tap.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                tapCount++;
                if (1==tapCount){
                    firstTapTime=System.currentTimeMillis();
                } else if (2==tapCount) {
                    secondTapTime=System.currentTimeMillis();
                    if (secondTapTime-firstTapTime<doubleTapInterval){
                        if (null!=doubleTouchListener){
                            doubleTouchListener.onDoubleTap();
                        }
                        tapCount=0;
                        firstTapTime=0;
                    } else {
                        firstTapTime=secondTapTime;
                        tapCount=1;
                    }
                    secondTapTime=0;
                }
        }

        // When disabled, super is never called and the event is reported unhandled.
        return modifyEnabled && super.onTouchEvent(event);
    }
    /**
     * Toggles enabled and clickable together and always drops touch focus mode and current focus,
     * whatever the flag.
     */
    public void setModifyEnable(boolean enable){
        this.modifyEnabled=enable;
        setEnabled(modifyEnabled);
        setFocusableInTouchMode(false);
        clearFocus();
        setClickable(enable);
    }
    public void setOnDoubleTouchListener(OnDoubleTouchListener listener){
        this.doubleTouchListener=listener;
    }
}
