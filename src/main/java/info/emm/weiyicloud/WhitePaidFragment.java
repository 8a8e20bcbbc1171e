/*
 * Hosts the white pad: a WebView loads the SDK's phone page, the fragment drives it through
 * WySdk's js_ calls, and the page calls back through JsBridge. State records whether the
 * whiteboard (openMode 0, with currentPage and totalPage) or a document (openMode 1, with
 * currentFile and its tempIndex) is shown, and page buttons, reload and incoming signals read and
 * update it. The toolbar's undo, redo, clear, pen size and colour go to the page, and its
 * visibility follows canModify, double taps and the expand button. onCreateView builds the views,
 * registers for the join callback and opens the file list, and onDestroyView unregisters.
 */
package info.emm.weiyicloud;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.meeting.LogHelper;
import app.util.DensityUtils;
import app.adapter.BaseListAdapter;
import customdialog.CustomDialog;
import soltevex.DialogUtil;

import info.emm.commonlib.widget.ZoomImageButton;
import info.emm.weiyicloud.listerner.JoinSuccessListener;
import info.emm.weiyicloud.listerner.LoadHtmlListener;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.FileBean;
import info.emm.weiyicloud.model.FileBody;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.model.WyNotification;
import info.emm.weiyicloud.user.ViewAnimation;
import info.emm.weiyicloud.widget.WyWebView;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored", "FieldCanBeLocal"})
public class WhitePaidFragment extends BaseFragment implements JoinSuccessListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "e";
    private WyWebView webView;
    private View rootView;
    private TextView titleView, pageView, clearButton;
    public View moreButton;
    private View modifyForwardButton, modifyBackButton;
    public LinearLayout modifyLayout;
    private LinearLayout titleLayout, modifyChildLayout;
    private ZoomImageButton lastButton, nextButton;
    protected CustomDialog fileDialog;
    protected BaseListAdapter<FileBean> fileAdapter;
    // Whiteboard page state, used while openMode is 0. Both start at 1 and are set by
    // openWhiteBoard, by page-turn replies in whiteboard mode and by openWhiteBoard signals from
    // the page.
    protected int currentPage = 1, totalPage = 1;
    private WyMeetingBean meetingBean;
    // The document that was last opened successfully. It is set to null when the whiteboard opens,
    // and while it is null reload does nothing in file mode.
    private FileBean currentFile;
    private LoadHtmlListener loadListener;
    private ViewAnimation viewAnimation;
    public ImageView expandImage;
    private View pptButton;
    private RadioGroup sizeGroup, colorGroup;
    // Pen colours, sent to the page by index from onCheckedChanged.
    String[] colorValues = {"#FFFFFF", "#FF0000", "#FFFF00", "#0000FF", "#000000"};
    // Pen sizes by index; each size id sends the entry equal to its own number, so wpaid_size_10
    // sends sizeValues[2], which is 10.
    Integer[] sizeValues = {2, 5, 10, 15, 20};
    // 0 while the whiteboard is shown and 1 after a document opens. It is passed as the flag to
    // page turns so that their replies update the matching state.
    int openMode = 0;
    // Double-tap toggle for the title, page buttons, more button and drawing toolbar; it starts as
    // shown.
    private boolean panelVisible = true;

    // Picks a row icon from the file type, ignoring case, so "PPTX" and "ppt" both give the ppt
    // icon. A null file, a null type or any unlisted type gives the image icon.
    int fileIconRes(FileBean file) {
        if (file == null) {
            return R.mipmap.ic_filetype_img;
        }
        String type = file.getFiletype();
        if ("ppt".equalsIgnoreCase(type) || "pptx".equalsIgnoreCase(type)) {
            return R.mipmap.ic_filetype_ppt;
        }
        if ("doc".equalsIgnoreCase(type) || "docx".equalsIgnoreCase(type)) {
            return R.mipmap.ic_filetype_doc;
        }
        if ("xls".equalsIgnoreCase(type) || "xlsx".equalsIgnoreCase(type)) {
            return R.mipmap.ic_filetype_xls;
        }
        if ("pdf".equalsIgnoreCase(type)) {
            return R.mipmap.ic_filetype_pdf;
        }
        if ("txt".equalsIgnoreCase(type)) {
            return R.mipmap.ic_filetype_txt;
        }
        return R.mipmap.ic_filetype_img;
    }

    private void applyLeftPageInfo(int flag, String data) {
        parsePageInfo(data, flag);
    }

    /**
     * {"currentPage":1,"totalPage":100}
     */
    private void parsePageInfo(String data, int flag) {
        // A reply is applied only if it has currentPage, and then it must also have totalPage, or
        // getInt throws and the JSONException is swallowed with the label unchanged. For
        // {"currentPage":3,"totalPage":10} the label reads (3/10); flag 1 stores 3 as
        // currentFile's tempIndex, and any other flag stores 3 and 10 in currentPage and
        // totalPage.
        try {
            JSONObject jo = new JSONObject(data);
            if (jo.has("currentPage")) {
                int currentPageTemp = jo.getInt("currentPage");

                int totalPageTemp = jo.getInt("totalPage");

                pageView.setText("(" + currentPageTemp + "/" + totalPageTemp + ")");
                if (flag == 1) {
                    if (currentFile != null) {
                        currentFile.setTempIndex(currentPageTemp);
                    }
                } else {
                    currentPage = currentPageTemp;
                    totalPage = totalPageTemp;
                }
            }
            LogHelper.v(TAG, "setPage: " + data);
        } catch (JSONException e) {
        }
    }

    private void showFileList() {
        // Each call builds and shows a new dialog and overwrites fileDialog; the status bar is
        // hidden on the shown dialog's underlying window dialog.
        fileDialog = new FileListDialog(this, getActivity(), R.layout.dialog_room_userlist);
        fileDialog.build().show();
        DialogUtil.hideStatusBar(fileDialog.dialog, R.color.hd_main_color);
    }

    private void applyRightPageInfo(int flag, String data) {
        parsePageInfo(data, flag);
    }

    private void initViews() {
        // Needs rootView to be inflated first. It finds every view, wires the listeners,
        // configures and loads the WebView and registers for the join callback.
        webView = rootView.findViewById(R.id.white_paid_webview);
        webView.setModifyEnable(true);
        webView.setOnDoubleTouchListener(new WyWebView.OnDoubleTouchListener() {
            @Override
            public void onDoubleTap() {
                // While the toolbar is expanded and visible, a double tap does nothing, so every
                // panel stays as it is.
                if (expandImage.isSelected() && modifyLayout.getVisibility() != View.GONE) {
                    return;
                }
                panelVisible = !panelVisible;
                if (panelVisible) {
                    // Showing the panels again lets canModify decide the drawing toolbar instead
                    // of forcing it visible.
                    updateModifyVisibility();
                    titleLayout.setVisibility(View.VISIBLE);
                    lastButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                } else {
                    modifyLayout.clearAnimation();
                    modifyLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                    lastButton.clearAnimation();
                    lastButton.setVisibility(View.GONE);
                    nextButton.clearAnimation();
                    nextButton.setVisibility(View.GONE);
                    moreButton.clearAnimation();
                    // The more button is deselected as it hides, so it returns unselected.
                    moreButton.setSelected(false);
                    moreButton.setVisibility(View.GONE);
                }
            }
        });
        moreButton = rootView.findViewById(R.id.meeting_more);
        // Disabled until RoomActivity has joined the room.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RoomActivity) getActivity()).clickMore(v);
            }
        });
        modifyLayout = rootView.findViewById(R.id.wpaid_modify);
        clearButton = rootView.findViewById(R.id.wpaid_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WySdk.getInstance().js_clearDraw();
            }
        });
        titleLayout = rootView.findViewById(R.id.wpaid_title_ll);
        titleView = rootView.findViewById(R.id.wpaid_title);
        pageView = rootView.findViewById(R.id.wpaid_page);
        lastButton = rootView.findViewById(R.id.wpaid_last);
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "last" button turns pages with js_pageRight and the "next" button with
                // js_pageLeft. openMode is read at click time, so the reply updates file or
                // whiteboard state as appropriate.
                scrollPageRight(openMode);
            }
        });
        nextButton = rootView.findViewById(R.id.wpaid_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPageLeft(openMode);
            }
        });
        modifyBackButton = rootView.findViewById(R.id.wpaid_modify_back);
        modifyForwardButton = rootView.findViewById(R.id.wpaid_modify_forward);
        modifyBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WySdk.getInstance().js_undo();
            }
        });
        modifyForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WySdk.getInstance().js_redo();
            }
        });
        modifyChildLayout = rootView.findViewById(R.id.wpaid_modify_child);
        viewAnimation = new ViewAnimation(getActivity());
        viewAnimation.setView(modifyChildLayout);
        expandImage = rootView.findViewById(R.id.wpaid_expand_iv);
        expandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means expanded: ViewPager paging turns off, modification turns on in
                // both the view and the page, and modifyChildLayout grows from 0 to 100 dp over
                // 300. Deselecting reverses all three.
                boolean select = !expandImage.isSelected();
                expandImage.setSelected(select);
                ((RoomActivity) getActivity()).getViewPager().setEnableScroll(!select);
                setModifyEnabled(select);
                if (expandImage.isSelected()) {
                    viewAnimation.setChangeHeightAnim(0, DensityUtils.dpToPx(100), 300);
                } else {
                    viewAnimation.setChangeHeightAnim(DensityUtils.dpToPx(100), 0, 300);
                }
            }
        });
        pptButton = rootView.findViewById(R.id.wpaid_ppt_iv);
        pptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected ppt button turns modification off in the page, and deselecting turns
                // it back on.
                pptButton.setSelected(!pptButton.isSelected());
                WySdk.getInstance().js_modifyEnable(!pptButton.isSelected());
            }
        });
        // JavaScript must be on for both the page and the JSWhitePadInterface bridge. With no
        // caching, the page is fetched again on each load, and zoom works by gesture with the
        // on-screen controls hidden.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WhitePaidWebViewClient());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The page reaches JsBridge under the name JSWhitePadInterface; on API 17 and later, only
        // its @JavascriptInterface methods are callable from script.
        webView.addJavascriptInterface(new JsBridge(), "JSWhitePadInterface");
        // 5.0以上才需要设置 MIXED_CONTENT_COMPATIBILITY_MODE
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setDefaultTextEncodingName("utf_8");
        // Loaded once the client and the JS bridge are attached, so the page finds the bridge.
        webView.loadUrl(WySdk.getInstance().getApiUrl() + "/h5/phone.html");
        WySdk.getInstance().loadWebview(webView);
        // Registered here and removed in onDestroyView; onSuccess then sets the toolbar state.
        WySdk.getInstance().addjoinSuccessListener(this);
        sizeGroup = rootView.findViewById(R.id.wpaid_size_rg);
        colorGroup = rootView.findViewById(R.id.wpaid_color_rg);
        // Both groups share one handler, which tells them apart by view id.
        sizeGroup.setOnCheckedChangeListener(this);
        colorGroup.setOnCheckedChangeListener(this);
    }

    /**
     * 下一页
     */
    protected void scrollPageLeft(int flag) {
        // The page answers asynchronously with page JSON. flag is the openMode at click time, so
        // if the mode changes before the reply arrives, the result is still filed under the old
        // mode.
        WySdk.getInstance().js_pageLeft(result -> applyLeftPageInfo(flag, result));
    }

    protected void openWhiteBoard(int pageindex, int totalPage, boolean enableModify) {

        // Labels and page state change at once, while hiding the ppt button and the JS calls are
        // posted to pptButton's UI queue.
        titleView.setText(R.string.white_paid);
        pageView.setText("(" + pageindex + "/" + totalPage + ")");

        this.currentPage = pageindex;
        this.totalPage = totalPage;
        openMode = 0;

        this.currentPage = pageindex;
        this.totalPage = totalPage;
        // Clearing currentFile and setting openMode to 0 make reload reopen the whiteboard at this
        // page.
        currentFile = null;
        pptButton.post(new Runnable() {
            @Override
            public void run() {
                pptButton.clearAnimation();
                pptButton.setVisibility(View.GONE);
                // Modification is turned back on before the board opens, undoing a selected ppt
                // button left over from a dynamic PPT.
                WySdk.getInstance().js_modifyEnable(true);
                WySdk.getInstance().js_openWhiteBoard(pageindex, enableModify);
            }
        });

        LogHelper.i(TAG, "openWhitePaid: " + this.totalPage);
    }

    public void setLoadListener(LoadHtmlListener listener) {
        loadListener = listener;
    }

    protected void openFile(FileBean fileBean, boolean enableModify, int from) {
        // Opens at the file's tempIndex with defaults: startX "0", mode "page", and no startY,
        // line positions or line colour.
        openFileWithParams(fileBean, enableModify, from, "0", null, "page", null, null);
    }


    protected void openFileWithParams(FileBean fileBean, boolean enableModify, int from, String startX, String startY, String mode, String linePosArray, String lineColor) {
        JSONObject jo = new JSONObject();

        // swfpath is split at every dot. "abc.swf" gives prefix abc and suffix swf, and "a.b.c"
        // sends only a and b. A path with no dot, or a null path, throws at names[1] or names[0]
        // and is caught below.
        final String name = fileBean.getSwfpath();
        final String[] names = name == null ? null : name.split("\\.");

        // This update is posted whether or not the JSON below succeeds. A dynamic PPT
        // (isDynamicPPT 1) shows the ppt button and lets its selection decide modification; any
        // other file hides it and enables modification.
        pptButton.post(new Runnable() {
            @Override
            public void run() {
                if (fileBean.getIsDynamicPPT() == 1) {
                    pptButton.clearAnimation();
                    pptButton.setVisibility(View.VISIBLE);
                    WySdk.getInstance().js_modifyEnable(!pptButton.isSelected());
                } else {
                    pptButton.clearAnimation();
                    pptButton.setVisibility(View.GONE);
                    WySdk.getInstance().js_modifyEnable(true);
                }
            }
        });

        try {
            // Title and page label are set before the JSON is built, so they change even when a
            // bad swfpath stops the open.
            titleView.setText(fileBean.getFilename());
            pageView.setText("(" + fileBean.getTempIndex() + "/" + fileBean.getPagenum() + ")");
            jo.put("fileid", fileBean.getFileid());
            jo.put("prefix", names[0]);
            jo.put("suffix", names[1]);
            jo.put("pagenum", fileBean.getPagenum());
            WySdk.getInstance().js_openFile(jo.toString(), fileBean.getTempIndex(), enableModify, from, startX, startY, mode, linePosArray, lineColor);
            // currentFile and openMode change only after js_openFile is called, so a failed open
            // keeps the previous mode for reload and page turns.
            currentFile = fileBean;
            openMode = 1;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    protected void refreshFile(FileBean fileBean, boolean enableModify, boolean isFullSWF) {
        JSONObject jo = new JSONObject();
        try {

            // Unlike openFileWithParams, a null swfpath is accepted and only fileid is sent. A
            // path without a dot throws at names[1], is caught, and js_refreshFile is not called.
            String name = fileBean.getSwfpath();
            if (name != null) {
                LogHelper.v(TAG, "refreshFile: " + fileBean.getFilename());
                String[] names = name.split("\\.");
                jo.put("prefix", names[0]);
                jo.put("suffix", names[1]);
                jo.put("pagenum", fileBean.getPagenum());
            }

            jo.put("fileid", fileBean.getFileid());

            WySdk.getInstance().js_refreshFile(jo.toString(), enableModify, isFullSWF);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void setModifyEnabled(boolean enable) {
        // Keeps the native view's modify flag and the page's modification flag in step; the expand
        // button and onSuccess both go through here.
        webView.setModifyEnable(enable);
        WySdk.getInstance().js_modifyEnable(enable);
    }

    /**
     * 上一页
     */
    protected void scrollPageRight(int flag) {
        WySdk.getInstance().js_pageRight(result -> applyRightPageInfo(flag, result));
    }

    public void reload() {
        // File mode reopens currentFile at its stored tempIndex with modification on, or does
        // nothing when there is no current file. Whiteboard mode reopens at the saved currentPage
        // of totalPage.
        if (openMode == 1) {
            if (currentFile == null) {
                return;
            }
            openFile(currentFile, true, 0);
        } else {
            openWhiteBoard(currentPage, totalPage, true);
        }
    }

    protected void updateModifyVisibility() {
        // The drawing toolbar is VISIBLE exactly when canModify is true, and GONE otherwise.
        boolean enable = WySdk.getInstance().canModify() ? true : false;
        modifyLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checked id missing from both chains sends nothing.
        if (group.getId() == sizeGroup.getId()) {
            if (checkedId == R.id.wpaid_size_2) {
                WySdk.getInstance().js_setPaintSize(sizeValues[0]);
            } else if (checkedId == R.id.wpaid_size_5) {
                WySdk.getInstance().js_setPaintSize(sizeValues[1]);
            } else if (checkedId == R.id.wpaid_size_10) {
                WySdk.getInstance().js_setPaintSize(sizeValues[2]);
            } else if (checkedId == R.id.wpaid_size_15) {
                WySdk.getInstance().js_setPaintSize(sizeValues[3]);
            } else if (checkedId == R.id.wpaid_size_20) {
                WySdk.getInstance().js_setPaintSize(sizeValues[4]);
            }
        } else if (group.getId() == colorGroup.getId()) {
            // Colour ids map to colorValues indexes: white 0, red 1, yellow 2, blue 3, black 4.
            if (checkedId == R.id.wpaid_color_black) {
                WySdk.getInstance().js_setPaintColor(colorValues[4]);
            } else if (checkedId == R.id.wpaid_color_red) {
                WySdk.getInstance().js_setPaintColor(colorValues[1]);
            } else if (checkedId == R.id.wpaid_color_yellow) {
                WySdk.getInstance().js_setPaintColor(colorValues[2]);
            } else if (checkedId == R.id.wpaid_color_blue) {
                WySdk.getInstance().js_setPaintColor(colorValues[3]);
            } else if (checkedId == R.id.wpaid_color_white) {
                WySdk.getInstance().js_setPaintColor(colorValues[0]);
            }
        }
    }

    // Methods the page calls through JSWhitePadInterface. They run on a WebView background thread,
    // so those that touch views switch to the UI thread first.
    @SuppressLint("AddJavascriptInterface")
    @SuppressWarnings({"JavascriptInterface", "SameParameterValue"})
    private class JsBridge {

        private void handleSignal(boolean closeModified, String data) {
            // When closeModified is true, the raw JSON is forwarded as a notification first; local
            // parsing happens in either case.
            if (closeModified) {
                WySdk.getInstance().sendNotification(data, null);
            }

            try {
                JSONObject o = new JSONObject(data);
                // A message without name keeps the empty type and changes nothing locally.
                String signalType = "";
                if (o.has("name")) {
                    signalType = o.getString("name");
                }

                if ("openFile".equals(signalType)) {
                    Type type = new TypeToken<WyNotification<FileBody>>() {
                    }.getType();
                    WyNotification<FileBody> notification = new Gson().fromJson(data, type);
                    // Only the first file with a matching fileid gets the new tempIndex, so a
                    // later open of that file starts on the signalled page. If nothing matches,
                    // nothing changes.
                    for (FileBean fileBean : fileAdapter.getItems()) {
                        if (notification.getBody().getFileid().equals(fileBean.getFileid())) {
                            fileBean.setTempIndex(notification.getBody().getIndex());
                            return;
                        }
                    }
                } else if ("openWhiteBoard".equals(signalType)) {
                    // Whiteboard signals carry body.index and body.total, which replace the saved
                    // page state without touching the label. A missing key throws and is logged.
                    JSONObject body = o.getJSONObject("body");
                    int pageindex = body.getInt("index");
                    int totalPage = body.getInt("total");
                    currentPage = pageindex;
                    WhitePaidFragment.this.totalPage = totalPage;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void initCompleted() {
            // loadCompleted runs on the UI thread; if no listener is set, the call is dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadListener != null) {
                        loadListener.loadCompleted();
                    }
                }
            });
        }

        @JavascriptInterface
        public void pptSignalSend(String json) {
            LogHelper.i(TAG, "pptSignalSend: " + json);
            // PPT signals are forwarded only when the user can modify, while signalSend always
            // forwards.
            handleSignal(WySdk.getInstance().canModify(), json);
        }

        @JavascriptInterface
        public void signalSend(String json) {
            LogHelper.i(TAG, "signalSend: " + json);
            handleSignal(true, json);
        }


        @JavascriptInterface
        public void updateCurrentFilePage(String pageindex, String totalPage) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The label changes only in file mode, and values appear as the strings
                    // received, so "4" and "12" give (4/12).
                    if (openMode == 1) {
                        pageView.setText("(" + pageindex + "/" + totalPage + ")");
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as a fragment's root view must be; initViews relies on
        // rootView being set.
        rootView = inflater.inflate(R.layout.fragment_whitepaid, container, false);
        initViews();
        // 获取文件列表
        showFileList();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addjoinSuccessListener in initViews, so onSuccess is no longer delivered to
        // this fragment once its views are gone.
        WySdk.getInstance().removeJoinSuccessListener(this);
    }

    @Override
    public void onSuccess() {
        // The toolbar update is posted to modifyLayout, so it runs on the UI thread after the join
        // callback.
        meetingBean = ((RoomActivity) getActivity()).getMeeting();
        modifyLayout.post(new Runnable() {
            @Override
            public void run() {
                updateModifyVisibility();
                // Toolbar opens expanded for modifying users, with drawing on as after a tap on
                // expand.
                expandImage.setSelected(WySdk.getInstance().canModify());
                ((RoomActivity) getActivity()).getViewPager().setEnableScroll(!expandImage.isSelected());
                setModifyEnabled(expandImage.isSelected());
                if (expandImage.isSelected()) {
                    viewAnimation.setChangeHeightAnim(0, DensityUtils.dpToPx(100), 300);
                } else {
                    viewAnimation.setChangeHeightAnim(DensityUtils.dpToPx(100), 0, 300);
                }
            }
        });
    }

    @Override
    public void onFail(String s) {

    }


    private class WhitePaidWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load instead of proceeding.
            handler.cancel();
        }
    }
}
