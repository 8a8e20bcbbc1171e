// Stand-in for the uni-app runtime (the host that loads this plug-in), not served: see the class comment.
package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's UniJSCallback: the JavaScript callback handed to a module
 * method; the host passes the payload on to the page.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
