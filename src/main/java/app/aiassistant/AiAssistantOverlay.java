/*
 * Overlays an AI assistant panel on the activity's root layout and keeps its size in step with the
 * screen. In portrait it is a bottom sheet that can be dragged between 70% and full height; in
 * landscape it is a right-hand panel at 45% width that the expand button widens to full. The
 * overlay and its web view are inflated on the first show2, hidden with GONE rather than removed,
 * and torn down only by release. Page requests arrive through the host installed in createOverlay
 * and mostly go straight to AiOverlayCallback. Outgoing sends are dropped while no web view
 * exists, and show2 and configuration changes reset expanded and sheetHeight so the panel reopens
 * at its partial size.
 */
package app.aiassistant;

import android.app.Dialog;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.meetingui.ai.AiAssistantWebView;
import info.emm.weiyicloud.vismed.VisMedActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在 VisMedActivity 的根布局上叠加 AI 助手面板，内容由 {@link AiAssistantWebView} 承载。
 */
public class AiAssistantOverlay {
    /**
     * Receives the requests the assistant page makes of the host. Most host methods in
     * createOverlay forward to one of these, and getSessionState supplies the JSON sent to the
     * page on init.
     */
    public interface AiOverlayCallback {
        void onSizeChanged(int w, int h);

        void onSessionStart();

        void onSessionEnd();

        void onError(String msg);

        void onMessage(String msg);

        void onAction(String roomId, String richTextMessage);

        void onActionWithExtras(String contentIdA, String contentIdB, String statusName, String triggerName);

        void onActionWithDetail(
                String statusLiteral, String roomId, String detailPayload);

        void onVisibilityChanged(boolean visible);

        JSONObject getSessionState();

        void onLog(String msg);

        void onEvent(String userId, String action);
    }

    private final VisMedActivity activity;

    private final RelativeLayout root;

    private final AiOverlayCallback callback;

    /**
     * In landscape this picks full width over 45% width. In portrait layoutPanel recomputes it
     * from whether sheetHeight is within 2dp of the maximum.
     */
    private boolean expanded = false;
    /**
     * Never null; an empty string means no custom prompt has been set.
     */
    private String lastPrompt = "";

    /**
     * Stays null until createOverlay runs, and becomes null again after release.
     */
    private View overlayView;

    private AiAssistantWebView webView;

    /**
     * Holds the last visibility the page reported through setShorthandRecording2; release resets
     * it to false.
     */
    private boolean webVisible;

    /**
     * Portrait sheet height in pixels; 0 tells layoutPanel to use the partial (70%) height.
     */
    private int sheetHeight = 0;

    public AiAssistantOverlay(VisMedActivity activity, RelativeLayout root, AiOverlayCallback callback) {
        this.activity = activity;
        this.root = root;
        this.callback = callback;
    }

    /**
     * Needs the view to be both attached and VISIBLE; after hide2 it is still attached but GONE,
     * so this returns false.
     */
    public boolean isShowing() {
        return overlayView != null && overlayView.getParent() != null
                && overlayView.getVisibility() == View.VISIBLE;
    }

    /**
     * Rounds to the nearest pixel, e.g. 2dp at density 3 gives 6px.
     */
    private int dpToPx(int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * 配置变化时重新布局面板，并通知网页当前横竖屏状态。
     */
    public void onConfigurationChanged() {
        boolean showing = isShowing();
        Log.i("VisMedAISize", "overlay.onConfigurationChanged showing=" + showing + " "
                + describeLayout("cfg"));
        // Only a visible panel is re-laid out here; a hidden one is reset anyway by the next
        // show2.
        if (showing) {
            expanded = false;
            sheetHeight = 0;
            // The root may still report its old size at this point. The posted pass repeats the
            // layout after the new size has been measured, because getBasisSize reads
            // root.getWidth and getHeight first.
            layoutPanel();
            overlayView.post(() -> {
                layoutPanel();
                Log.i("VisMedAISize", "afterLayout(cfg) " + describeLayout("posted"));
            });
            if (webView != null) {
                int[] s = getBasisSize();
                // Landscape means the basis width is greater than its height, so a square basis
                // counts as portrait.
                webView.sendOrientation(s[0] > s[1]);
            }
        }
    }

    public void sendBoolean(String method, boolean value) {
        if (webView != null) {
            webView.sendAsrResult(method, value);
        }
    }

    public void sendEvent(String userId, String action, String msg) {
        if (webView == null) {
            return;
        }
        // The msg key is left out when msg is null. JSON errors are swallowed, so the page may
        // receive partial data.
        JSONObject data = new JSONObject();
        try {
            data.put("userId", userId);
            data.put("action", action);
            if (msg != null) {
                data.put("msg", msg);
            }
        } catch (JSONException ignored) {
        }
        webView.sendAiSupportData(data);
    }

    public void postMessage(String event, JSONObject payload) {
        if (webView != null) {
            webView.sendCallback(event, payload);
        }
    }

    public void show2() {
        Log.i("VisMedAISize", "show() enter expandedWas=" + expanded + " overlayNull=" + (overlayView == null)
                + " " + describeLayout("pre"));
        // Inflates and attaches the overlay only on the first call; later calls reuse the existing
        // view and web view.
        createOverlay();
        expanded = false;
        sheetHeight = 0;
        layoutPanel();
        // createOverlay attaches the view as GONE. bringToFront keeps it above any siblings added
        // to root since then.
        overlayView.setVisibility(View.VISIBLE);
        overlayView.bringToFront();
        overlayView.post(() -> {
            layoutPanel();
            Log.i("VisMedAISize", "afterLayout(show) " + describeLayout("posted"));
        });
        // If the page has not loaded yet, init is sent later by the host's onReady instead.
        if (webView != null && webView.isPageLoaded()) {
            webView.sendInit(callback.getSessionState());
        }
    }

    /**
     * Only hides the view, so the view and its page stay attached and keep their state for the
     * next show2.
     */
    public void hide2() {
        Log.i("VisMedAISize", "hide()");
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a one-line size report for logging; -1 marks a size that cannot be read because the
     * decor, panel or web view is missing.
     */
    private String describeLayout(String tag) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Configuration conf = activity.getResources().getConfiguration();
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        int dw = decor != null ? decor.getWidth() : -1;
        int dh = decor != null ? decor.getHeight() : -1;
        int pw = -1;
        int ph = -1;
        int ww = -1;
        int wh = -1;
        if (overlayView != null) {
            View panel = overlayView.findViewById(R.id.mu_ai_panel);
            if (panel != null) {
                pw = panel.getWidth();
                ph = panel.getHeight();
            }
            if (webView != null) {
                ww = webView.getWidth();
                wh = webView.getHeight();
            }
        }
        int[] s = getBasisSize();
        return tag
                + " pkg=" + activity.getPackageName()
                + " basis=" + s[0] + "x" + s[1]
                + " dm=" + dm.widthPixels + "x" + dm.heightPixels
                + " decor=" + dw + "x" + dh
                + " root=" + root.getWidth() + "x" + root.getHeight()
                + " panelMeas=" + pw + "x" + ph
                + " webViewMeas=" + ww + "x" + wh
                + " swDp=" + conf.smallestScreenWidthDp
                + " screenDp=" + conf.screenWidthDp + "x" + conf.screenHeightDp
                + " orient=" + conf.orientation;
    }

    /**
     * The host is cleared before the web view is destroyed. Nulling both fields makes later sends
     * no-ops and makes the next show2 inflate a fresh overlay.
     */
    public void release() {
        if (webView != null) {
            webView.setHost(null);
            webView.destroy();
            webView = null;
        }
        if (overlayView != null) {
            ViewGroup p = (ViewGroup) overlayView.getParent();
            if (p != null) {
                p.removeView(overlayView);
            }
            overlayView = null;
        }
        webVisible = false;
    }

    private void createOverlay() {
        if (overlayView != null) {
            return;
        }
        // Passing root with attachToRoot false resolves layout attributes against root; the view
        // is then added explicitly with MATCH_PARENT in both directions.
        overlayView = LayoutInflater.from(activity)
                .inflate(R.layout.mu_overlay_ai_assistant, root, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        root.addView(overlayView, lp);
        overlayView.setVisibility(View.GONE);

        // The inflated layout must contain mu_ai_webview, because setHost is called on the result
        // without a null check.
        webView = overlayView.findViewById(R.id.mu_ai_webview);
        webView.setHost(new AiAssistantWebView.AiAssistantHost() {
            @Override
            public void onReady() {
                // A null check is needed here because release may already have cleared webView
                // when the page signals ready.
                if (webView != null) {
                    webView.sendInit(callback.getSessionState());
                }
            }

            @Override
            public void updateCustomPrompt2(String text) {
                // A null prompt from the page is stored as an empty string, keeping lastPrompt
                // non-null.
                lastPrompt = text != null ? text : "";
            }

            @Override
            public void setPromptButtonText2(String text) {
                updatePromptText(text);
            }

            @Override
            public void closePanel() {
                hide2();
            }

            @Override
            public void showToast(String msg) {
                callback.onError(msg);
            }

            @Override
            public void setShorthandRecording2(boolean visible) {
                webVisible = visible;
                callback.onVisibilityChanged(visible);
            }

            @Override
            public void notifySceneInfo2(int w, int h) {
                callback.onSizeChanged(w, h);
            }

            @Override
            public void captureSnapshot2(String text) {
                callback.onMessage(text);
            }

            @Override
            public void sendAiSupport2(
                    String statusLiteral, String roomId, String detailPayload) {
                callback.onActionWithDetail(statusLiteral, roomId, detailPayload);
            }

            @Override
            public void saveFile2(String contentIdA, String contentIdB, String statusName, String triggerName) {
                callback.onActionWithExtras(contentIdA, contentIdB, statusName, triggerName);
            }

            @Override
            public void resolveUserInfo2(String userId, String flag) {
                callback.onEvent(userId, flag);
            }

            @Override
            public void setPromptButtonVisible2(boolean visible) {
                // The button is looked up on each call because the page may call this before the
                // overlay exists or after release.
                View promptBtn = overlayView != null
                        ? overlayView.findViewById(R.id.mu_ai_prompt_btn) : null;
                Log.i("VisMedAISize", "setPromptButtonVisible visible=" + visible
                        + " btnNull=" + (promptBtn == null) + " overlayNull=" + (overlayView == null));
                if (promptBtn != null) {
                    promptBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void pickAlbumImage2(String source) {
                callback.onLog(source);
            }

            @Override
            public void stopAsr2() {
                callback.onSessionStart();
            }

            @Override
            public void startAsr2() {
                callback.onSessionEnd();
            }

            @Override
            public JSONObject getMeetingContext2() {
                return callback.getSessionState();
            }

            @Override
            public void persistAiSupport(String contentIdA, String contentIdB) {
                callback.onAction(contentIdA, contentIdB);
            }
        });

        // The host is installed before the page starts loading.
        webView.loadAssistant();
        overlayView.findViewById(R.id.mu_ai_close).setOnClickListener(v -> hide2());
        // In portrait, expanding sets sheetHeight to the full basis height. In landscape only the
        // flag changes and layoutPanel switches to full width.
        overlayView.findViewById(R.id.mu_ai_expand).setOnClickListener(v -> {
            expanded = true;
            int[] s = getBasisSize();
            boolean landscape = s[0] > s[1];
            if (!landscape) {
                sheetHeight = maxSheetHeight(s[1]);
            }
            layoutPanel();
        });
        overlayView.findViewById(R.id.mu_ai_prompt_btn).setOnClickListener(v -> showPromptDialog());
        // A tap on the dimmed area outside the panel hides the overlay. The empty listeners on the
        // panel and sheet consume clicks so taps inside do not reach the root.
        overlayView.findViewById(R.id.mu_ai_root).setOnClickListener(v -> hide2());
        overlayView.findViewById(R.id.mu_ai_panel).setOnClickListener(v -> { });
        View sheet = overlayView.findViewById(R.id.mu_ai_sheet);
        if (sheet != null) {
            sheet.setOnClickListener(v -> { });
        }
        setupDragListener(overlayView.findViewById(R.id.mu_ai_drag_area));
    }

    private void updatePromptText(String text) {
        if (overlayView == null) {
            return;
        }
        TextView tv = overlayView.findViewById(R.id.mu_ai_prompt_text);
        if (tv == null) {
            return;
        }
        // Null or empty text falls back to the default prompt label.
        if (TextUtils.isEmpty(text)) {
            tv.setText(R.string.mu_ai_prompt);
        } else {
            tv.setText(text);
        }
        float density = activity.getResources().getDisplayMetrics().density;
        // Caps the label at 100dp, e.g. density 2.75 gives (int)(275 + 0.5) = 275px, on one line
        // with a trailing ellipsis.
        tv.setMaxWidth((int) (100 * density + 0.5f));
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Takes 70% of the height, e.g. 2000px gives 1400px, and never returns less than 1.
     */
    private int partialSheetHeight(int screenH) {
        return Math.max(1, (int) (screenH * 0.7f));
    }

    /**
     * For any height of 1 or more this equals the height itself, since 70% never exceeds it; a
     * height of 0 yields 1.
     */
    private int maxSheetHeight(int screenH) {
        return Math.max(partialSheetHeight(screenH), screenH);
    }

    /**
     * The root's size is preferred, but it is 0 before the first layout pass. The decor view's
     * size is tried next, then the display metrics.
     */
    private int[] getBasisSize() {
        int w = root.getWidth();
        int h = root.getHeight();
        if (w > 0 && h > 0) {
            return new int[]{w, h};
        }
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
            return new int[]{decor.getWidth(), decor.getHeight()};
        }
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * 竖屏=底部抽屉，高度自 70% 起可拖动拉伸，展开时隐藏展开按钮；横屏=右侧面板，宽 45%，展开时占满。
     */
    private void layoutPanel() {
        if (overlayView == null) {
            return;
        }
        View sheet = overlayView.findViewById(R.id.mu_ai_sheet);
        View panel = overlayView.findViewById(R.id.mu_ai_panel);
        View header = overlayView.findViewById(R.id.mu_ai_header);
        View expandBtn = overlayView.findViewById(R.id.mu_ai_expand);
        View dragArea = overlayView.findViewById(R.id.mu_ai_drag_area);
        if (sheet == null) {
            return;
        }
        // The cast requires the sheet's parent in the inflated layout to be a FrameLayout.
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) sheet.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        int[] basis = getBasisSize();
        boolean landscape = basis[0] > basis[1];
        if (landscape) {
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.END;
            lp.topMargin = 0;
            if (panel != null) {
                panel.setBackgroundResource(R.drawable.mu_bg_sheet_top);
            }
            if (header != null) {
                header.setBackgroundResource(R.drawable.mu_bg_header_gradient_top);
            }
            if (dragArea != null) {
                dragArea.setVisibility(View.GONE);
            }
            if (expanded) {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                if (expandBtn != null) {
                    expandBtn.setVisibility(View.GONE);
                }
            } else {
                lp.width = Math.max(1, (int) (basis[0] * 0.45f));
                if (expandBtn != null) {
                    expandBtn.setVisibility(View.VISIBLE);
                }
            }
        } else {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.BOTTOM;
            if (panel != null) {
                panel.setBackgroundResource(R.drawable.mu_bg_sheet_top);
            }
            if (header != null) {
                header.setBackgroundResource(R.drawable.mu_bg_header_gradient_top);
            }
            if (dragArea != null) {
                dragArea.setVisibility(View.VISIBLE);
            }
            // Example at 1080x2000 and density 3: partial is 1400 and max is 2000. With
            // sheetHeight 0 the target is 1400, and expanded is false because 1400 < 2000 - 6.
            int partialH = partialSheetHeight(basis[1]);
            int maxH = maxSheetHeight(basis[1]);
            int target = sheetHeight > 0 ? sheetHeight : partialH;
            // A height left over from a taller screen (e.g. 2400 after rotating) falls back to the
            // partial height rather than being clamped to full height.
            if (target > maxH) {
                sheetHeight = 0;
                target = partialH;
            }
            target = Math.max(partialH, Math.min(maxH, target));
            sheetHeight = target;
            // Counting heights within 2dp of the max as expanded hides the expand button even when
            // a drag stops just short of full height.
            expanded = target >= maxH - dpToPx(2);
            lp.height = target;
            lp.topMargin = 0;
            if (expandBtn != null) {
                expandBtn.setVisibility(expanded ? View.GONE : View.VISIBLE);
            }
        }
        // Reassigning the params triggers a new layout of the sheet with the computed size and
        // gravity.
        sheet.setLayoutParams(lp);
        Configuration conf = activity.getResources().getConfiguration();
        DisplayMetrics dmNow = activity.getResources().getDisplayMetrics();
        Log.i("VisMedAISize", "layoutPanel landscape=" + landscape + " expanded=" + expanded
                + " basis=" + basis[0] + "x" + basis[1]
                + " dm=" + dmNow.widthPixels + "x" + dmNow.heightPixels
                + " confOrient=" + conf.orientation
                + " lp=" + lp.width + "x" + lp.height + " gravity=" + lp.gravity
                + " " + describeLayout("layout"));
    }

    private void setupDragListener(View dragArea) {
        if (dragArea == null) {
            return;
        }
        dragArea.setOnTouchListener(new View.OnTouchListener() {
            private float downY;
            private int startHeight;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                int[] s = getBasisSize();
                // Dragging works only in portrait; in landscape the touch is not consumed.
                if (s[0] > s[1]) {
                    return false;
                }
                View sheet = overlayView != null
                        ? overlayView.findViewById(R.id.mu_ai_sheet) : null;
                if (sheet == null) {
                    return false;
                }
                int partialH = partialSheetHeight(s[1]);
                int maxH = maxSheetHeight(s[1]);
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = e.getRawY();
                        // The measured height is the drag's starting point. If the sheet has not
                        // been laid out yet, it falls back to the params height, then to the
                        // partial height.
                        startHeight = sheet.getHeight();
                        if (startHeight <= 0) {
                            ViewGroup.LayoutParams llp = sheet.getLayoutParams();
                            startHeight = llp != null && llp.height > 0 ? llp.height : partialH;
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Moving the finger up grows the sheet, e.g. downY 1500 and rawY 1300 give
                        // dy 200, so 1400 becomes 1600, then clamped to [partial, max].
                        int dy = Math.round(downY - e.getRawY());
                        sheetHeight = Math.max(partialH,
                                Math.min(maxH, startHeight + dy));
                        expanded = sheetHeight >= maxH - dpToPx(2);
                        layoutPanel();
                        return true;
                    // Release and cancel are consumed without snapping, so the sheet keeps
                    // whatever height the last move gave it.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private void onPromptConfirm(EditText input, Dialog dlg, View v) {
        String next = input.getText() != null ? input.getText().toString() : "";
        // Text longer than 16000 characters is rejected with an error and the dialog stays open
        // for editing.
        if (next.length() > 16000) {
            callback.onError("提示词过长");
            return;
        }
        // Unchanged text just closes the dialog; only a changed prompt is sent to the page and
        // shown on the button.
        if (!next.equals(lastPrompt)) {
            lastPrompt = next;
            if (webView != null) {
                webView.sendCustomPrompt(next);
            }
            updatePromptText(next);
        }
        dlg.dismiss();
    }

    /**
     * 弹出自定义提示词编辑对话框。
     */
    private void showPromptDialog() {
        // The dialog uses a translucent full-screen window, so the layout draws its own backdrop
        // over the whole screen.
        Dialog dlg = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        View content = LayoutInflater.from(activity).inflate(R.layout.mu_dialog_ai_prompt, null);
        dlg.setContentView(content);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        EditText input = content.findViewById(R.id.mu_ai_prompt_input);
        input.setText(lastPrompt);
        if (!TextUtils.isEmpty(lastPrompt)) {
            // Puts the cursor after the existing prompt so typing appends to it.
            input.setSelection(lastPrompt.length());
        }
        content.findViewById(R.id.mu_ai_prompt_cancel).setOnClickListener(v -> dlg.dismiss());
        content.findViewById(R.id.mu_ai_prompt_ok).setOnClickListener(v -> onPromptConfirm(input, dlg, v));
        dlg.show();
    }
}
