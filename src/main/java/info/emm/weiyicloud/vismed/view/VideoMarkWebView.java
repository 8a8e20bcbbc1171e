/*
 * Drives a marking script in the loaded page from Java. Each public method posts a Runnable that
 * calls a function on GLOBAL.phone through evaluateJavascript, so the calls run on the view's
 * thread in the order they were posted. The JSON and image payloads are URL-encoded before being
 * placed inside a double-quoted JavaScript string. The other string arguments are inserted as they
 * are. enableRemark and disableRemark set remarkEnabled, which controls whether touches reach the
 * page.
 */
package info.emm.weiyicloud.vismed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class VideoMarkWebView extends WebView {

    /**
     * Starts false, so touches are ignored until enableRemark is called.
     */
    private boolean remarkEnabled = false;

    public void setVideoFrame(final String imgBase64Str) {
        // A null or empty frame is dropped without calling the page.
        if (imgBase64Str != null && !imgBase64Str.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // URLEncoder produces form encoding, in which a space becomes "+". The
                        // replace turns that into %20, while a real "+" has already become %2B.
                        // For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". The
                        // encoding also escapes quotes, so the JavaScript string literal stays
                        // intact.
                        String imgUrl = URLEncoder.encode(imgBase64Str, "UTF-8").replaceAll("\\+", "%20");
                        evaluateJavascript("javascript:GLOBAL.phone.setVideoFrame(\"" + imgUrl + "\");", null);
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always supported, so this branch only logs.
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Unlike setVideoFrame, there is no null or empty check here, so json is encoded whatever it
     * holds.
     */
    public void processRemark(final String json) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    String jsonUtf8 = URLEncoder.encode(json, "UTF-8").replaceAll("\\+", "%20");
                    evaluateJavascript("javascript:GLOBAL.phone.processRemark(\"" + jsonUtf8 + "\");", null);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearRemark() {
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("javascript:GLOBAL.phone.clearRemark();", null);
            }
        });

    }

    public void initRemark(String sessionId, String strType, int width, int height, String template) {
        post(new Runnable() {
            @Override
            public void run() {
                // Width and height become numeric literals, and the three strings are inserted
                // inside quotes without encoding.
                evaluateJavascript("javascript:GLOBAL.phone.initRemark(\"" + sessionId + "\", \"" + strType + "\", " + width + ", " + height + ",\"" + template + "\");", null);
            }
        });

    }

    public void removeRemark(String idx, boolean isClosing) {
        post(new Runnable() {
            @Override
            public void run() {
                // The isClosing flag becomes the literal true or false in the second argument.
                if (isClosing) {
                    evaluateJavascript("javascript:GLOBAL.phone.removeRemark(\"" + idx + "\", true);", null);
                } else {
                    evaluateJavascript("javascript:GLOBAL.phone.removeRemark(\"" + idx + "\", false);", null);
                }

            }
        });

    }

    public void disableRemark() {
        // The flag changes at once on the caller's thread, before the queued script call runs.
        this.remarkEnabled = false;
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("javascript:GLOBAL.phone.disableRemark();", null);
            }
        });

    }

    public void processInitRemark(final String json) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    String jsonUtf8 = URLEncoder.encode(json, "UTF-8").replaceAll("\\+", "%20");
                    evaluateJavascript("javascript:GLOBAL.phone.processInitRemark(\"" + jsonUtf8 + "\");", null);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void updateProperties(final String json, final boolean isInit) {
        if (json != null && !json.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String jsonUtf8 = URLEncoder.encode(json, "UTF-8").replaceAll("\\+", "%20");
                        // isInit is appended as an unquoted true or false.
                        evaluateJavascript("javascript:GLOBAL.phone.updateProperties(\"" + jsonUtf8 + "\"," + isInit + ");", null);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    public void enableRemark() {
        // Touches start reaching the WebView from this call on, even before the page has run
        // enableRemark.
        this.remarkEnabled = true;
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("javascript:GLOBAL.phone.enableRemark();", null);
            }
        });

    }

    public void removeAllRtmpMosaic() {
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("javascript:GLOBAL.phone.removeAllRtmpMosic();", null);
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!remarkEnabled) {
            // Returning false leaves the touch unconsumed, so the page neither scrolls nor
            // receives it.
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public VideoMarkWebView(Context context) {
        super(context);
    }

    public VideoMarkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoMarkWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoMarkWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTool(final String tool) {
        post(new Runnable() {
            @Override
            public void run() {
                // The tool name is inserted inside quotes without encoding.
                evaluateJavascript("javascript:GLOBAL.phone.setTool(\"" + tool + "\");", null);
            }
        });

    }

    public void setVideoMarkPauseStatus(final boolean pauseStatus) {
        post(new Runnable() {
            @Override
            public void run() {
                // Chooses between two fixed scripts that pass true or false to setPause.
                if (pauseStatus) {
                    evaluateJavascript("javascript:GLOBAL.phone.setPause(true);", null);
                } else {
                    evaluateJavascript("javascript:GLOBAL.phone.setPause(false);", null);
                }
            }
        });

    }


}
