// Stand-in for the uni-app runtime (the host that loads this plug-in), not served: see the class comment.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance as a module sees it: it holds the host
 * Context and hands global events to the listener the host sets.
 */
public class UniSDKInstance {
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private GlobalEventListener globalEventListener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setGlobalEventListener(GlobalEventListener listener) {
        this.globalEventListener = listener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (globalEventListener != null) {
            globalEventListener.onGlobalEvent(eventName, params);
        }
    }
}
