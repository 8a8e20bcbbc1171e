package info.emm.weiyicloud.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import drawable.RoundedBackgroundDrawable;

import app.meeting.LogHelper;
import app.meeting.MeetingManager;

import app.util.DensityUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import viewholder.ViewHolder;

import app.gesture.ChannelListener;
import app.gesture.SurfaceMenuListener;
import app.gesture.SurfaceTouchListener;

import info.emm.commonlib.widget.ZoomImageButton;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.KeyDownListener;
import info.emm.weiyicloud.listerner.LoadHtmlListener;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.FileBean;
import info.emm.weiyicloud.model.VideoMarkBean;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.vismed.view.VideoMarkWebView;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import rtc.ResultCallback;
import video.VideoStream;
import rtc.WyError;

import listadapter.MultiItemAdapter;

import rtc.RemoteStream;
import rtc.Subscription;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;

import selection.ItemSelection;

public class WySurface extends RelativeLayout implements WyRenderer.RenderListener {
    /**
     * Resolution levels LOW, MIDDLE and ORIGINAL are stored in DeviceInfo as the wished and
     * applied values; ORIGINAL is also the starting value of both.
     */
    public static final int LOW = 2;
    public static final int MIDDLE = 1;
    public static final int ORIGINAL = -1;// 清晰度
    /**
     * View types SCREEN, USBVIDEO, VIDEO and WHITEBOARD are compared with viewType; SCREEN and
     * MIDDLE share the value 1, so the two groups must not be mixed.
     */
    public static final int SCREEN = 1;

    public static final int USBVIDEO = 4;

    public static final int VIDEO = 0;
    public static final int WHITEBOARD = 2;// 窗口类型
    private LinearLayout clearLayout;
    private LinearLayout colorLayout;
    private LinearLayout curveLayout;
    private LinearLayout lineLayout;
    private LinearLayout sizeLayout;
    private ViewGroup closeLayout;
    private ImageView colorImage;
    private ImageView closeButton;
    private ListPopupWindow colorPopup;
    private ImageView controlButton;
    private ListPopupWindow sizePopup;
    private View dragBorder;
    private View dragSwapMask;
    private SurfaceMenuListener surfaceMenuListener;
    private TextView pageText;
    private ViewGroup controlStatusLayout;
    private LoadHtmlListener loadListener;
    private LinearLayout modifyLayout;
    private ChannelListener markTool;
    private LinearLayout enableLayout;
    private SurfaceTouchListener zoomTouchListener;
    private TextView nameText;
    private TextView stateText;
    private boolean meetingUiStyle;
    private ImageView audioIcon;
    private ImageView roleIcon;
    private ViewGroup screenShareGroup;
    private KeyDownListener centerKeyListener;
    private ViewGroup nameWrapLayout;
    private ViewGroup loadingLayout;
    private ProgressBar loadingProgress;
    private ImageView loadingGif;
    private ImageView loadingImage;
    private TextView loadingText;
    private AnimationDrawable loadingAnimation;
    private ViewGroup videoDisabledMask;
    private ViewGroup videoAvatarContainer;
    private TextView avatarText;
    private ImageView avatarImage;
    private ViewGroup videoInfoLayout;
    private ImageView audioDisabledIcon;
    private TextView videoNameText;
    private ImageView roleDisabledIcon;
    private RadioGroup modeRadioGroup;
    private ViewGroup boardLayout;
    private ViewGroup screenLayout;
    private RadioButton screenRadio;
    private RadioButton fileRadio;
    /**
     * Virtual USB mouse position in video-frame pixels; reset to the frame centre when USB control
     * starts and moved by touch-pad deltas, never below zero.
     */
    private float cursorX;
    private ZoomImageButton lastButton;
    private RadioButton boardRadio;
    private float cursorY;
    private ZoomImageButton nextButton;

    private RadioButton checkedRadio;
    /**
     * Set by recoverRendererAfterFloat and cleared only once reattachRenderer finds the tile shown
     * and visible; setVisibility checks it again when the tile becomes visible.
     */
    private boolean pendingReattach;
    /**
     * Makes destroy run once and stops stopRender from touching the loading layer after the
     * WebViews are gone.
     */
    private boolean destroyed;
    /**
     * File last opened on the whiteboard; refreshData and a press on the file radio reopen it, and
     * in file mode page results update its temp index.
     */
    private FileBean currentFile;
    /**
     * Paint colour shown on the colour swatch; starts as the last entry of colorOptions.
     */
    private String currentColor;

    private ImageView sizeImage;
    private TextView lineText;
    private ImageView lineImage;
    private TextView curveText;
    private ImageView curveImage;
    private ViewGroup screenShareInfoLayout;
    private TextView screenShareText;
    private ViewGroup ptzControlLayout;
    private Button ptzLeftButton;
    private Button ptzUpButton;
    private Button ptzDownButton;
    private Button ptzRightButton;
    private Button ptzZoomInButton;
    private Button ptzZoomOutButton;
    private Button ptzCenterButton;
    private Button ptzPreset1Button;
    private Button ptzPreset2Button;
    private Button ptzPreset3Button;
    private Button ptzPresetSetButton;
    private ViewGroup usbControlLayout;
    private UsbRemoteControlView usbRemoteControlView;
    private UsbRemoteTouchPadView usbTouchPad;
    protected int screenWidth;
    protected int screenHeight;
    private WyRenderer renderer;

    /**
     * Null until setDeviceBean; getDeviceId, getWishResotionType, resolutionType,
     * setResolutionType and equals dereference it without a check.
     */
    private DeviceInfo deviceInfo;
    /**
     * Chosen at construction to pick the inflated layout; setViewType can change it later without
     * inflating again.
     */
    private int viewType;
    private WyWebView whiteboardWebView;
    private LinearLayout titleLayout;
    private TextView titleText;

    // 视频标注 WebView
    private VideoMarkWebView videoMarkWebView;
    /**
     * Whiteboard page and page count, restored by openCurrentWhitePaid and refreshData; updated by
     * page results outside file mode and by openWhiteBoard signals.
     */
    protected int whiteboardIndex = 1;
    protected int whiteboardTotal = 1;
    /**
     * Which content the whiteboard shows: 0 for the board, 1 for a file, 2 after setTitle for
     * screen share. Page requests capture it, refreshData branches on it, and the file page bridge
     * only writes the page text when it is 1.
     */
    private int paidMode = 0;

    /**
     * Colour choices for the pen popup; the last entry is the default pen colour and the fill of
     * every size dot.
     */
    String[] colorOptions = {"#FFFFFF", "#FF0000", "#FFFF00", "#0000FF", "#000000"};

    /**
     * Pen sizes; each value is both the dp size of its preview dot and the size sent to
     * js_setPaintSize.
     */
    Integer[] sizeOptions = {2, 5, 10, 15, 20};
    /**
     * Previous frame total passed to getStateFrames, used to turn a running total into a per-call
     * delta.
     */
    private long lastStateFrames = 0;
    private long framesDropped = 0;
    private String title = "";
    private boolean modifyAllowed = true;
    private boolean screenOpen = false;

    /**
     * Mark page state: markLoaded is set when the page reports initCompleted, frameChanged once
     * the renderer has a frame, and markInited after initVideoMark has pushed its setup; most
     * calls into videoMarkWebView wait for markInited.
     */
    private boolean markInited = false;
    private boolean frameChanged = false;
    private boolean markLoaded = false;
    /**
     * True while the local user is drawing marks on this tile; it blocks the long-press menu and
     * makes initVideoMark re-apply the pen tool after a page reload.
     */
    private boolean markEnabled = false;
    private boolean videoPaused = false;
    /**
     * Keeps the draw-setup notification to one per drawing session; stopDrawMark clears it.
     */
    private boolean markSent = false;
    /**
     * Set by setVideoDeviceId from the device id; switches onRender to the waiting animation and
     * text instead of the spinner.
     */
    private boolean rtmpStream = false;
    /**
     * Only changed in meeting UI style; picks the speaking audio icon while audio is on.
     */
    private boolean speaking = false;
    private boolean pipStyle = false;
    /**
     * True while this tile sends PTZ or USB control for the remote device; toggled by the control
     * button and cleared by stopControl.
     */
    private boolean controlling = false;
    /**
     * Frame size the mark page was set up with; zero until initVideoMark applies and reset on
     * every HTML reload. frameChanged compares it with new frames to catch an orientation flip.
     */
    private int appliedVideoWidth = 0;
    private int appliedVideoHeight = 0;
    /**
     * Last cursor report from setLastCursorPos; only the width is read back, as the video width
     * for mouse events when non-zero.
     */
    private int lastMouseX = 0;
    private int lastMouseY = 0;
    private int lastMouseWidth = 0;
    /**
     * Child that received the current USB gesture's ACTION_DOWN; later events of the gesture go to
     * it until UP or CANCEL.
     */
    private View touchedView;
    private String logTag = WySurface.class.getSimpleName();

    /**
     * Byte counter held for outside callers through getLastBytes and setLastBytes; the tile itself
     * never changes it.
     */
    private BigInteger lastBytes = BigInteger.valueOf(0);

    /**
     * Guards the writes of currentFile and paidMode when a file or the whiteboard is opened.
     */
    private Object stateLock = new Object();

    // 加载中时延后应用期望分辨率
    private Runnable resolutionRunnable = new Runnable() {
        @Override
        public void run() {
            // While the loading layer is up the stream has not started rendering, so the task
            // re-posts itself every 500 ms instead of applying; removeCallbacks in
            // preferWishResolution and setWishResolutionType ends the loop.
            if (loadingLayout.getVisibility() != GONE) {
                postDelayed(resolutionRunnable, 500);
                return;
            }
            // The stream bean is keyed by this device id; a local user has none. Without an
            // attached subscription nothing is sent.
            WyStreamBean bean = getUser() instanceof RemoteUser ? ((RemoteUser) getUser()).getRemoteVideoMap().get(getDeviceId()) : null;
            RemoteStream remoteStream = null;
            Subscription subscription = null;
            if (bean != null && bean.attachedRemoteVideo()) {
                subscription = bean.getSubscription();
                remoteStream = bean.getRemoteStream();
            }
            // The SDK picks a size for the stream and the wished level; the array holds width,
            // height and frame rate in that order. Afterwards the wished level becomes the applied
            // one, so a later setWishResolutionType with the same value does not schedule again.
            if (remoteStream != null && subscription != null) {
                Subscription.ResolutionUpdate options = new Subscription.ResolutionUpdate();
                int[] suitedResolution = WySdk.getInstance().getSuitedResolution(remoteStream, getWishResotionType());
                options.width = suitedResolution[0];
                options.height = suitedResolution[1];
                options.frameRate = suitedResolution[2];
                String deviceId = getLogDeviceId();
                // With suitedResolution {1280, 720, 15} this log text reads 1280x720@15; deviceId
                // and size are captured for the callbacks below.
                String size = suitedResolution[0] + "x" + suitedResolution[1] + "@" + suitedResolution[2];
                LogHelper.e("SubTrace", "res apply deviceId=" + deviceId + " wish=" + getWishResotionType() + " size=" + size + " loading=" + isLoadingVisible());
                WySdk.getInstance().videoUpdateOptions(subscription, options, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        LogHelper.e("SubTrace", "res ok deviceId=" + deviceId + " size=" + size);
                    }

                    @Override
                    public void onError(WyError error) {
                        LogHelper.e("SubTrace", "res fail deviceId=" + deviceId + " size=" + size + " " + (error != null ? error.message : ""));
                    }
                });
                // Recorded as soon as the update is sent, without waiting for onSuccess or
                // onError.
                bean.setTargetResolution(suitedResolution[0], suitedResolution[1]);
                bean.setAppliedResolution(suitedResolution[0], suitedResolution[1]);
                setResolutionType(getWishResotionType());
                return;
            }
            // With no attached subscription only a wish for ORIGINAL is logged; the applied level
            // stays as it was, so calling setWishResolutionType again with the same wish schedules
            // another attempt.
            if (getWishResotionType() == ORIGINAL) {
                LogHelper.e("SubTrace", "res abort no sub deviceId=" + getLogDeviceId() + " loading=" + isLoadingVisible());
            }
        }
    };


    public WySurface(Context context) {
        super(context);
        initViews(context, 0);
    }

    public WySurface(Context context, int type) {
        super(context);
        initViews(context, type);
    }

    public WySurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, 0);
    }

    public WySurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, 0);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast: 3 dp at density 1.5 is 4.5,
     * plus 0.5 is 5.0, giving 5 instead of the truncated 4.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Builds a filled oval sizeDp square in the given colour; Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, and the callers here pass entries of
     * colorOptions.
     */
    private GradientDrawable createColorDot(String color, int sizeDp) {
        int size = DensityUtils.dpToPx(sizeDp);
        int colorValue = Color.parseColor(color);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(colorValue);
        drawable.setSize(size, size);
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    /**
     * Takes the first char of the value for the avatar letter; null or empty gives a question
     * mark.
     */
    private String firstLetter(String value) {
        if (TextUtils.isEmpty(value)) {
            return "?";
        }
        return value.substring(0, 1);
    }

    /**
     * Needs colorLayout and colorImage already looked up; the click opens colorPopup, which
     * initPopups creates later in initViews, before any click can arrive.
     */
    private void setupColors() {
        currentColor = colorOptions[colorOptions.length - 1];// 默认值
        GradientDrawable drawable = createColorSwatch(currentColor);
        colorImage.setImageDrawable(drawable);
        colorLayout.setOnClickListener(v -> colorPopup.show());
    }

    /**
     * Builds a videoRemark draw notification by string concatenation, tagging it with this tile's
     * user and device and the local user id, then routes it through handleWpaidSignal with send
     * true so it goes to the other participants. The tile's user must be set.
     */
    private void sendRemarkSetup() {
        String signal = "{\"name\":\"videoRemark\",\"toID\":\"others\",\"id\":\"\",\"body\":{\"type\":\"draw\",\"isRemark\":true,\"userId\":\"" + deviceInfo.getUser().getUserId() + "\",\"videoDeviceId\":\"" + deviceInfo.getDeviceId() + "\",\"cUserId\":\"" + WySdk.getInstance().getLocalUser().getUserId() + "\"},\"opt\":\"send\"}";
        handleWpaidSignal(true, signal);
    }

    /**
     * Applies the touch-pad delta 1:1 and clamps only at zero, so there is no upper bound at the
     * frame size. Example: cursor (640, 360) with delta (-700, 10) becomes (0, 370), which is sent
     * with the frame width and the relative_1 mode tag.
     */
    private void moveVirtualCursor(float dx, float dy) {
        int videoWidth = getVideoWidthForMouse();
        float beforeX = cursorX;
        float beforeY = cursorY;
        cursorX += dx * 1.0f;
        cursorY += dy * 1.0f;
        cursorX = Math.max(0f, cursorX);
        cursorY = Math.max(0f, cursorY);
        int mouseX = Math.round(cursorX);
        int mouseY = Math.round(cursorY);
        LogHelper.i("UsbRemoteTouch", "sendMove touchDelta=(" + dx + "," + dy + ") cursorBefore=(" + beforeX + "," + beforeY + ") cursorAbs=(" + mouseX + "," + mouseY + ") videoWidth=" + videoWidth + " mode=relative_1");
        MeetingManager.getInstance().sendMouseEvent(new String[]{}, "mouseMove", "0x00", getUser().getUserId(), getDeviceId(), mouseX, mouseY, videoWidth, "", "relative_1");
    }

    /**
     * Sizes the avatar circle at 42 dp in compact tiles and 60 dp otherwise. In meeting style the
     * name row hides only for a PiP-style tile, elsewhere only when compact; the top bar is shown
     * only in the meeting PiP case.
     */
    private void updateDisabledAvatarLayout(int width, int height) {
        if (videoAvatarContainer == null) {
            return;
        }
        boolean compact = shouldUseCompactLayout(width, height);
        int size = DensityUtils.dpToPx(compact ? 42 : 60);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoAvatarContainer.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        boolean meetingPipCompact = meetingUiStyle && pipStyle;
        boolean showName = meetingUiStyle ? !meetingPipCompact : !compact;
        if (videoInfoLayout != null) {
            videoInfoLayout.setVisibility(showName ? VISIBLE : GONE);
        }
        videoNameText.setVisibility(showName ? VISIBLE : GONE);
        if (meetingUiStyle && screenShareGroup != null) {
            screenShareGroup.setVisibility(meetingPipCompact ? VISIBLE : GONE);
        }
        // With the name row shown, the avatar is lifted by half the row height plus 6 dp so avatar
        // and name sit centred together; before the first layout the row height is zero, so it is
        // measured against the tile width. A 40 px row at density 2 gives (40 + 12) / 2 = 26 px.
        if (showName) {
            int textHeight = videoInfoLayout != null ? videoInfoLayout.getHeight() : 0;
            if (textHeight <= 0 && width > 0 && videoInfoLayout != null) {
                videoInfoLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                textHeight = videoInfoLayout.getMeasuredHeight();
            }
            layoutParams.bottomMargin = (textHeight + DensityUtils.dpToPx(6.0f)) / 2;
        } else {
            layoutParams.bottomMargin = 0;
        }
        videoAvatarContainer.setLayoutParams(layoutParams);
        float textSize = compact ? 16.f : 26.f;// 如果窗口较小，则缩小
        avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        videoNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, meetingUiStyle ? 13.f : 14.f);
    }

    /**
     * Two surfaces are equal when their device ids and view types match; hashCode hashes
     * deviceInfo alone, which keeps equal surfaces hashing alike. equals needs deviceInfo set on
     * both.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WySurface wySurface = (WySurface) obj;
        return deviceInfo.equals(wySurface.deviceInfo) && viewType == wySurface.viewType;
    }

    /**
     * Handles js_pageLeft results; it and dispatchPageEventIndexed both forward to applyPageInfo
     * with the captured mode.
     */
    private void dispatchPageEvent(int mode, String result) {
        applyPageInfo(result, mode);
    }

    /**
     * Runs from every constructor. The whiteboard type inflates the board layout and sets up its
     * toolbar, popups and board WebView; every type then sets up the mark WebView, renderer,
     * loading and disabled layers, long-press menu and remote-control panels, so both layouts must
     * provide all of those views.
     */
    private void initViews(Context context, int type) {
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        viewType = type;
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        if (type == WHITEBOARD) {
            view = inflater.inflate(R.layout.hd_meeting_white_board, (ViewGroup) this, true);
            titleLayout = view.findViewById(R.id.hd_wpaid_title_ll);
            titleText = view.findViewById(R.id.hd_wpaid_title);
            pageText = view.findViewById(R.id.hd_wpaid_page);
            modifyLayout = view.findViewById(R.id.hd_meeting_modify);
            modeRadioGroup = view.findViewById(R.id.hd_wpaid_radigroup);
            screenRadio = view.findViewById(R.id.hd_wpaid_screen_rb);
            fileRadio = view.findViewById(R.id.hd_wpaid_file_rb);
            boardRadio = view.findViewById(R.id.hd_wpaid_board_rb);
            // Board is the default mode; closeScreenView re-checks whichever radio was last chosen
            // by a press or by openWhitePaid.
            checkedRadio = boardRadio;
            boardLayout = view.findViewById(R.id.hd_wpaid_board);
            screenLayout = view.findViewById(R.id.hd_wpaid_screen);

            lastButton = view.findViewById(R.id.hd_wpaid_last);
            View undo = view.findViewById(R.id.hd_wpaid_undo);
            View redo = view.findViewById(R.id.hd_wpaid_redo);
            enableLayout = view.findViewById(R.id.hd_wpaid_enable);
            View enableIv = view.findViewById(R.id.hd_wpaid_enable_iv);
            View enableTv = view.findViewById(R.id.hd_wpaid_enable_tv);

            // Undo and redo go through the SDK's page calls rather than to this WebView directly.
            undo.setOnClickListener(v -> WySdk.getInstance().js_undo()); redo.setOnClickListener(v -> WySdk.getInstance().js_redo());
            // A selected layout means modifying is off: js_modifyEnable receives the inverse, and
            // the icon and label copy the layout's state.
            enableLayout.setOnClickListener(v -> {
                enableLayout.setSelected(!enableLayout.isSelected());
                enableIv.setSelected(enableLayout.isSelected());
                enableTv.setSelected(enableLayout.isSelected());
                WySdk.getInstance().js_modifyEnable(!enableLayout.isSelected());
            });
            // Only the screen branch reacts to programmatic checks. The file and board branches
            // return unless the radio is being pressed, so setChecked calls in openFile2White and
            // openWhitePaid do not reopen content and loop back into themselves.
            modeRadioGroup.setOnCheckedChangeListener((group, checkId) -> {
                if (checkId == R.id.hd_wpaid_screen_rb) {
                    screenLayout.setVisibility(VISIBLE);
                    boardLayout.setVisibility(GONE);
                    // setTitle empties the page text and sets paidMode to 2, using the title saved
                    // by the last setTitle call.
                    setTitle(title);
                } else {
                    if (checkId == R.id.hd_wpaid_file_rb) {
                        if (!fileRadio.isPressed()) {
                            return;
                        }
                        screenLayout.setVisibility(GONE);
                        boardLayout.setVisibility(VISIBLE);
                        openFile2White(currentFile, WySdk.getInstance().canModify());
                        checkedRadio = fileRadio;
                    } else if (checkId == R.id.hd_wpaid_board_rb) {
                        if (!boardRadio.isPressed()) {
                            return;
                        }
                        screenLayout.setVisibility(GONE);
                        boardLayout.setVisibility(VISIBLE);
                        openWhitePaid(whiteboardIndex, whiteboardTotal, WySdk.getInstance().canModify());
                        checkedRadio = boardRadio;
                    } else {
                        return;
                    }
                }
            });
            // The last button requests the right page and the next button the left page; each
            // passes paidMode so the result updates the file's page or the board's counters.
            lastButton.setOnClickListener(v -> requestRightPage(paidMode));

            nextButton = view.findViewById(R.id.hd_wpaid_next);
            nextButton.setOnClickListener(v -> requestLeftPage(paidMode));

            clearLayout = view.findViewById(R.id.hd_wpaid_clear);
            clearLayout.setOnClickListener(v -> WySdk.getInstance().js_clearDraw());

            colorLayout = view.findViewById(R.id.hd_wpaid_color);
            colorImage = view.findViewById(R.id.hd_wpaid_color_iv);
            setupColors();
            lineLayout = view.findViewById(R.id.hd_wpaid_line);
            lineText = view.findViewById(R.id.hd_wpaid_line_tv);
            lineImage = view.findViewById(R.id.hd_wpaid_line_iv);
            // Line selects paint type 1 and curve type 0; curve starts selected above.
            lineLayout.setOnClickListener(v -> selectPaintType(false, 1));

            curveLayout = view.findViewById(R.id.hd_wpaid_curve);
            curveText = view.findViewById(R.id.hd_wpaid_curve_tv);
            curveImage = view.findViewById(R.id.hd_wpaid_curve_iv);
            curveText.setSelected(true);

            curveImage.setSelected(true);
            curveLayout.setOnClickListener(v -> selectPaintType(true, 0));

            sizeLayout = view.findViewById(R.id.hd_wpaid_size);
            sizeImage = view.findViewById(R.id.hd_wpaid_size_iv);
            // The size dot starts in the default colour at 5 dp, matching the second entry of
            // sizeOptions.
            sizeImage.setImageDrawable(createColorDot(currentColor, 5));
            sizeLayout.setOnClickListener(v -> sizePopup.show());

            whiteboardWebView = view.findViewById(R.id.hd_wpaid_webview);
            whiteboardWebView.getSettings().setJavaScriptEnabled(true);
            whiteboardWebView.getSettings().setSupportZoom(false);
            whiteboardWebView.getSettings().setBuiltInZoomControls(false);
            whiteboardWebView.getSettings().setDisplayZoomControls(false);
            whiteboardWebView.setHorizontalScrollBarEnabled(false);
            whiteboardWebView.setVerticalScrollBarEnabled(false);
            whiteboardWebView.getSettings().setUseWideViewPort(true);
            whiteboardWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            whiteboardWebView.getSettings().setLoadWithOverviewMode(true);
            if (Build.VERSION.SDK_INT >= 21) {
                // Mode 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, so http resources load inside
                // an https page.
                whiteboardWebView.getSettings().setMixedContentMode(0);
            }
            // No cache and a hardware layer; each load fetches the page fresh from the server.
            whiteboardWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            whiteboardWebView.setDrawingCacheEnabled(false);
            whiteboardWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            whiteboardWebView.getSettings().setDefaultTextEncodingName("utf_8");
            whiteboardWebView.getSettings().setDomStorageEnabled(true);
            whiteboardWebView.setWebViewClient(new RetryWebViewClient());
            // The board page loads from the SDK API URL under /h5/phone.html and calls back into
            // this tile through the JSWhitePadInterface name.
            whiteboardWebView.loadUrl(WySdk.getInstance().getApiUrl() + "/h5/phone.html");

            whiteboardWebView.addJavascriptInterface(new WhiteboardJsBridge(), "JSWhitePadInterface");
            whiteboardWebView.setModifyEnable(true);
            // initPopups anchors to colorLayout and sizeLayout, so it runs after both are looked
            // up.
            initPopups();
        } else {
            view = inflater.inflate(R.layout.vis_surface, (ViewGroup) this, true);
        }

        // 视频标注 WebView 初始化
        videoMarkWebView = view.findViewById(R.id.video_mark_webview);
        // Transparent so the video under the mark overlay stays visible.
        videoMarkWebView.setBackgroundColor(Color.TRANSPARENT);
        // 可调试构建中开启 Chrome DevTools 远程调试（chrome://inspect）
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        videoMarkWebView.getSettings().setJavaScriptEnabled(true);
        videoMarkWebView.getSettings().setSupportZoom(false);
        videoMarkWebView.getSettings().setBuiltInZoomControls(false);
        videoMarkWebView.getSettings().setDisplayZoomControls(false);
        videoMarkWebView.setHorizontalScrollBarEnabled(false);
        videoMarkWebView.setVerticalScrollBarEnabled(false);
        videoMarkWebView.getSettings().setUseWideViewPort(true);
        videoMarkWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        videoMarkWebView.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= 21)
            videoMarkWebView.getSettings().setMixedContentMode(0);
        videoMarkWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        videoMarkWebView.setDrawingCacheEnabled(false);
        videoMarkWebView.getSettings().setDefaultTextEncodingName("utf_8");
        videoMarkWebView.getSettings().setDomStorageEnabled(true);
        videoMarkWebView.setWebViewClient(new RetryWebViewClient());
        // Each WebView gets its own RetryWebViewClient, so their retry counts are separate.
        videoMarkWebView.addJavascriptInterface(new VideoMarkJsBridge(), "JSVideoMarkInterface");

        // Posted so a setMeetingUiStyle call made right after construction can load its template
        // first; htmlLoading then stops this default load, and the page is never loaded twice
        // here.
        post(() -> {
            if (!htmlLoading) {
                loadRemarkHtml();
            }
        });

        renderer = view.findViewById(R.id.weiyi_surface);
        // The tile receives onRender, startRender, stopRender and frameChanged from this renderer.
        renderer.setRenderListenner(this);

        loadingLayout = view.findViewById(R.id.surface_loading);
        loadingProgress = view.findViewById(R.id.surface_loading_progress);
        loadingGif = view.findViewById(R.id.surface_loading_gif);
        loadingImage = view.findViewById(R.id.surface_loading_image);
        loadingText = view.findViewById(R.id.surface_loading_text);
        // The loading image's drawable must be an AnimationDrawable in the layout, or this cast
        // throws.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        videoDisabledMask = view.findViewById(R.id.video_disabled_mask);
        videoAvatarContainer = view.findViewById(R.id.video_disabled_avatar_container);
        avatarText = view.findViewById(R.id.video_disabled_avatar);
        avatarImage = view.findViewById(R.id.video_disabled_avatar_img);
        videoInfoLayout = view.findViewById(R.id.video_disabled_info);
        audioDisabledIcon = view.findViewById(R.id.video_disabled_audio);
        videoNameText = view.findViewById(R.id.video_disabled_name);
        roleDisabledIcon = view.findViewById(R.id.video_disabled_role);
        nameText = view.findViewById(R.id.surface_name);
        stateText = view.findViewById(R.id.surface_state);
        roleIcon = view.findViewById(R.id.surface_role);
        audioIcon = view.findViewById(R.id.surface_audio);
        screenShareInfoLayout = view.findViewById(R.id.meeting_screen_share_info);
        screenShareText = view.findViewById(R.id.meeting_screen_share_text);
        audioIcon.setSelected(false);
        closeLayout = view.findViewById(R.id.video_close_layout);
        dragBorder = view.findViewById(R.id.video_drag_border);
        dragSwapMask = view.findViewById(R.id.video_drag_swap_mask);
        controlStatusLayout = view.findViewById(R.id.video_control_status_layout);
        closeButton = view.findViewById(R.id.video_close_button);
        controlButton = view.findViewById(R.id.video_control_button);
        // Tapping the menu backdrop dismisses it and restores the zoom listener that
        // showLongPressMenu detached; super skips the override, which would cast and store the
        // listener again.
        closeLayout.setOnClickListener(v -> {
            closeLayout.setVisibility(GONE);
            WySurface.super.setOnTouchListener(zoomTouchListener);
        });
        // Close hides the menu, restores touch, then reports this tile's user and device to the
        // menu listener.
        closeButton.setOnClickListener(v -> {
            closeLayout.setVisibility(GONE);
            WySurface.super.setOnTouchListener(zoomTouchListener);
            if (surfaceMenuListener != null) {
                surfaceMenuListener.onClose(getUser(), getDeviceId());
            }
        });
        // Toggles remote control. A USB device gets the USB panel, a remote-video init and a
        // centred virtual cursor; any other control type gets the PTZ panel and an init command.
        // Every toggle ends with sendVideoControl carrying the new state.
        controlButton.setOnClickListener(v -> {
            closeLayout.setVisibility(GONE);
            WySurface.super.setOnTouchListener(zoomTouchListener);
            controlling = !controlling;
            controlButton.setSelected(controlling);
            if (controlling) {
                controlStatusLayout.setVisibility(VISIBLE);
                // Only the exact string USB selects the USB path; any other type takes the PTZ
                // path.
                if (getUser().getControlType(getDeviceId()).equals("USB")) {
                    // tapMode tells the zoom listener how to treat touches: 0 is none, 1 is
                    // USB, 2 is PTZ.
                    zoomTouchListener.tapMode = 1;
                    usbControlLayout.setVisibility(VISIBLE);
                    MeetingManager.getInstance().initRemoteVideo(getUser().getUserId(), getDeviceId());
                    resetVirtualCursor();

                } else {
                    zoomTouchListener.tapMode = 2;
                    ptzControlLayout.setVisibility(VISIBLE);
                    MeetingManager.getInstance().sendPtzControl("init", getUser().getUserId(), getDeviceId(), getUser().getPtzId(getDeviceId()));
                }
            } else {
                zoomTouchListener.tapMode = 0;
                controlStatusLayout.setVisibility(GONE);
                usbControlLayout.setVisibility(GONE);
                ptzControlLayout.setVisibility(GONE);
            }
            MeetingManager.getInstance().sendVideoControl(controlling, getUser().getUserId(), getDeviceId());
        });

        ptzControlLayout = view.findViewById(R.id.video_ptz_control_button_layout);
        ptzLeftButton = view.findViewById(R.id.video_ptz_control_btn_left);
        ptzUpButton = view.findViewById(R.id.video_ptz_control_btn_up);
        ptzDownButton = view.findViewById(R.id.video_ptz_control_btn_down);
        ptzRightButton = view.findViewById(R.id.video_ptz_control_btn_right);
        ptzZoomInButton = view.findViewById(R.id.video_ptz_control_btn_zoom_in);
        ptzZoomOutButton = view.findViewById(R.id.video_ptz_control_btn_zoom_out);
        ptzCenterButton = view.findViewById(R.id.video_ptz_control_btn_center);
        ptzPreset1Button = view.findViewById(R.id.video_ptz_control_btn_set_preset1);
        ptzPreset2Button = view.findViewById(R.id.video_ptz_control_btn_set_preset2);
        ptzPreset3Button = view.findViewById(R.id.video_ptz_control_btn_set_preset3);
        ptzPresetSetButton = view.findViewById(R.id.video_ptz_control_btn_preset_set);

        // Hold-to-move buttons: ACTION_DOWN sends the direction or zoom command, UP or CANCEL
        // sends stop or zoomStop, and any other action returns before sending. Returning false
        // leaves the button's own pressed-state handling running.
        View.OnTouchListener ptzTouchListener = (v, event) -> {
            int viewId = v.getId();
            String command = "";

            if (viewId == R.id.video_ptz_control_btn_left) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    command = "left";
                } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return false;
                } else {
                    command = "stop";
                }
            } else if (viewId == R.id.video_ptz_control_btn_up) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    command = "up";
                } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return false;
                } else {
                    command = "stop";
                }
            } else if (viewId == R.id.video_ptz_control_btn_down) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    command = "down";
                } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return false;
                } else {
                    command = "stop";
                }
            } else if (viewId == R.id.video_ptz_control_btn_right) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    command = "right";
                } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return false;
                } else {
                    command = "stop";
                }
            } else if (viewId == R.id.video_ptz_control_btn_zoom_in) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    command = "zoomIn";
                } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return false;
                } else {
                    command = "zoomStop";
                }
            } else if (viewId == R.id.video_ptz_control_btn_zoom_out) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    command = "zoomOut";
                } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return false;
                } else {
                    command = "zoomStop";
                }
            } else {
                return false;
            }

            MeetingManager.getInstance().sendPtzControl(command, getUser().getUserId(), getDeviceId(), getUser().getPtzId(getDeviceId()));

            return false;
        };
        // Tap buttons: center is sent as is, the three presets send set or call depending on
        // whether the preset-set button is selected, and the preset-set button only flips that
        // selection without sending.
        View.OnClickListener ptzClickListener = v -> {
            String command = "";
            int viewId = v.getId();
            if (viewId == R.id.video_ptz_control_btn_center) {
                command = "center";

            } else if (viewId == R.id.video_ptz_control_btn_set_preset1) {
                if (ptzPresetSetButton.isSelected()) {
                    command = "setPreset1";
                } else {
                    command = "callPreset1";
                }
            } else if (viewId == R.id.video_ptz_control_btn_set_preset2) {
                if (ptzPresetSetButton.isSelected()) {
                    command = "setPreset2";
                } else {
                    command = "callPreset2";
                }
            } else if (viewId == R.id.video_ptz_control_btn_set_preset3) {
                if (ptzPresetSetButton.isSelected()) {
                    command = "setPreset3";
                } else {
                    command = "callPreset3";
                }
            } else {
                // 预置位设置按钮切换“设置/调用”模式
                if (viewId == R.id.video_ptz_control_btn_preset_set) {
                    ptzPresetSetButton.setSelected(!ptzPresetSetButton.isSelected());
                }
                return;
            }
            MeetingManager.getInstance().sendPtzControl(command, getUser().getUserId(), getDeviceId(), getUser().getPtzId(getDeviceId()));
        };

        ptzLeftButton.setOnTouchListener(ptzTouchListener);
        ptzUpButton.setOnTouchListener(ptzTouchListener);
        ptzDownButton.setOnTouchListener(ptzTouchListener);
        ptzRightButton.setOnTouchListener(ptzTouchListener);
        ptzZoomInButton.setOnTouchListener(ptzTouchListener);
        ptzZoomOutButton.setOnTouchListener(ptzTouchListener);
        ptzCenterButton.setOnClickListener(ptzClickListener);
        ptzPreset1Button.setOnClickListener(ptzClickListener);
        ptzPreset2Button.setOnClickListener(ptzClickListener);
        ptzPreset3Button.setOnClickListener(ptzClickListener);
        ptzPresetSetButton.setOnClickListener(ptzClickListener);

        // initUsbRemote needs the touch pad and control panel found first; init then runs with the
        // SDK's root EGL context.
        usbControlLayout = view.findViewById(R.id.video_usb_control_button_layout);
        usbRemoteControlView = view.findViewById(R.id.video_usb_remote_control);
        usbTouchPad = view.findViewById(R.id.video_usb_remote_touch_pad);
        initUsbRemote();
        init();
    }

    /**
     * Moves the audio icon and name into one horizontal LinearLayout inside the top bar so they
     * share a rounded background, then styles both. A repeat call reuses the stored wrapper
     * instead of nesting again. The top bar is kept as screenShareGroup, which the disabled mask
     * and PiP layout show and hide.
     */
    private void wrapToolbar(ViewGroup topLayout) {
        if (topLayout == null) {
            return;
        }
        screenShareGroup = topLayout;
        if (nameWrapLayout != null) {
            styleToolbar(topLayout, nameWrapLayout);
            return;
        }
        // 把 audioIcon 和 nameText 放到新容器中
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.CENTER_VERTICAL);// 垂直居中对齐
        // Each child moves only while it still sits directly in the top bar; removeView comes
        // first because a view can have one parent only.
        if (audioIcon != null && audioIcon.getParent() == topLayout) {
            topLayout.removeView(audioIcon);
            wrap.addView(audioIcon);
        }
        if (nameText.getParent() == topLayout) {
            topLayout.removeView(nameText);
            wrap.addView(nameText);
        }
        topLayout.addView(wrap);
        nameWrapLayout = wrap;
        styleToolbar(topLayout, wrap);
    }

    /**
     * Drops the bar's own background and padding and gives bar and wrapper a 20 dp height; the
     * wrapper's 4 dp and 6 dp side padding is what updateNameMaxWidth subtracts.
     */
    private void styleToolbar(ViewGroup topLayout, ViewGroup wrap) {
        topLayout.setBackground(null);
        topLayout.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams topParams = topLayout.getLayoutParams();
        if (topParams != null) {
            topParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            topParams.height = dpToPx(20);
            topLayout.setLayoutParams(topParams);
        }
        wrap.setBackground(new RoundedBackgroundDrawable(getContext()));
        wrap.setPadding(dpToPx(4), 0, dpToPx(6), 0);
        ViewGroup.LayoutParams wrapParams = wrap.getLayoutParams();
        if (wrapParams == null) {
            wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(20));
        } else {
            wrapParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapParams.height = dpToPx(20);
        }
        wrap.setLayoutParams(wrapParams);
        updateNameMaxWidth();
    }

    /**
     * Detaches the WebView from its parent before destroy and swallows any throwable from either
     * step so teardown carries on.
     */
    private static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
        } catch (Throwable ignored) {
        }
        try {
            webView.destroy();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends a button or wheel event at position 0,0 with the relative_1 mode and a command frame
     * built from the button and wheel bytes. A null or empty wheel counts as 0 in the frame and is
     * sent as an empty string. Example: left press passes 0x01 and null, giving frame bytes 1 and
     * 0.
     */
    private void sendMouseCommand(String command, String button, String wheel) {
        int width = getVideoWidthForMouse();
        String[] commandFrame = buildCommandFrame(Integer.decode(button), (wheel == null || wheel.isEmpty()) ? 0 : Integer.decode(wheel));
        if (wheel == null) {
            wheel = "";
        }
        MeetingManager.getInstance().sendMouseEvent(commandFrame, command, button, getUser().getUserId(), getDeviceId(), 0, 0, width, wheel, "relative_1");
    }

    /**
     * Picks off, speaking or plain audio and copies the choice to the disabled-mask icon; clearing
     * the colour filter first removes any tint so the drawable shows as drawn.
     */
    private void updateAudioIcon(boolean audioOn) {
        audioIcon.clearColorFilter();
        int icon;
        if (!audioOn) {
            icon = R.drawable.mu_ic_audio_off;
        } else {
            icon = speaking ? R.drawable.mu_ic_audio_speaking : R.drawable.mu_ic_audio;
        }
        audioIcon.setImageResource(icon);// 视频禁用蒙版里也要同步更新音频图标
        if (audioDisabledIcon != null) {
            audioDisabledIcon.setImageResource(icon);
        }
    }

    /**
     * Selects the curve or line controls in the toolbar and sends the paint type to the board
     * page.
     */
    private void selectPaintType(boolean curve, int paintType) {
        curveText.setSelected(curve);
        curveImage.setSelected(curve);
        lineText.setSelected(!curve);
        lineImage.setSelected(!curve);
        WySdk.getInstance().js_setPaintType(paintType);
    }

    /**
     * Logs the signal, sends it as a notification when send is true, then reads its name: openFile
     * goes to the load listener, openWhiteBoard updates whiteboardIndex from the body, any other
     * name is ignored. Malformed JSON only prints a stack trace, after the notification has
     * already gone out.
     */
    private void handleWpaidSignal(boolean send, String signal) {
        LogHelper.i(logTag, "WpaidSend: " + signal);
        if (send) {
            WySdk.getInstance().sendNotification(signal, null);
        }
        try {
            JSONObject json = new JSONObject(signal);
            String name = json.has("name") ? json.getString("name") : "";
            if ("openFile".equals(name)) {
                if (loadListener != null) {
                    loadListener.openFile(signal);
                }
            } else if ("openWhiteBoard".equals(name)) {
                JSONObject body = json.getJSONObject("body");
                int index = body.getInt("index");
                // Reading total makes a body without it throw, so updating the index needs both
                // fields present.
                body.getInt("total");
                whiteboardIndex = index;
                return;
            } else {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Hit test in screen coordinates against a visible view's bounds, edges inclusive; null, gone
     * or invisible views never match.
     */
    private static boolean isPointInView(View view, float x, float y) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float left = location[0];
        float top = location[1];
        return x >= left && x <= left + view.getWidth() && y >= top && y <= top + view.getHeight();
    }

    private GradientDrawable createColorSwatch(String color) {
        return createColorDot(color, 15);
    }

    /**
     * Builds two 50 dp list popups anchored under their toolbar items. Picking a colour updates
     * currentColor, the swatch and the page's pen colour; picking a size updates the size dot and
     * the page's pen size. Size dots always use the last colour option rather than currentColor.
     */
    private void initPopups() {
        ItemSelection<String> colorItemSelection = new ItemSelection<>();
        MultiItemAdapter<String> colorAdapter = new MultiItemAdapter<String>(getContext(), Arrays.asList(colorOptions), colorItemSelection) {
            @Override
            public void convert(ViewHolder viewHolder, String item, int position) {
                ImageView imageView = (ImageView) viewHolder.getView(R.id.item_pop_image);
                GradientDrawable colorSwatch = createColorSwatch(item);
                imageView.setImageDrawable(colorSwatch);
            }
        };
        colorPopup = new ListPopupWindow(getContext());
        colorPopup.setAdapter(colorAdapter);
        colorPopup.setWidth(DensityUtils.dpToPx(50.0f));
        colorPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        colorPopup.setAnchorView(colorLayout);
        colorPopup.setOnItemClickListener((parent, itemView, pos, id) -> {
            currentColor = colorOptions[pos];
            colorImage.setImageDrawable(createColorSwatch(currentColor));
            WySdk.getInstance().js_setPaintColor(currentColor);
            colorPopup.dismiss();
        });


        ItemSelection<Integer> sizeItemSelection = new ItemSelection<>();
        MultiItemAdapter<Integer> sizeAdapter = new MultiItemAdapter<Integer>(getContext(), Arrays.asList(sizeOptions), sizeItemSelection) {
            @Override
            public void convert(ViewHolder viewHolder, Integer item, int position) {
                ImageView imageView = (ImageView) viewHolder.getView(R.id.item_pop_image);
                GradientDrawable drawable = createColorDot(colorOptions[colorOptions.length - 1], item);
                imageView.setImageDrawable(drawable);
            }
        };
        sizePopup = new ListPopupWindow(getContext());
        sizePopup.setAdapter(sizeAdapter);
        sizePopup.setWidth(DensityUtils.dpToPx(50.0f));
        sizePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        sizePopup.setAnchorView(sizeLayout);
        sizePopup.setOnItemClickListener((parent, itemView, pos, id) -> {
            sizeImage.setImageDrawable(createColorDot(colorOptions[colorOptions.length - 1], sizeOptions[pos]));
            WySdk.getInstance().js_setPaintSize(sizeOptions[pos]);
            sizePopup.dismiss();
        });
    }

    /**
     * Asks the page to turn left; the mode is captured when the request is made, so a mode change
     * before the callback does not change how the result is applied.
     */
    private void requestLeftPage(int mode) {
        WySdk.getInstance().js_pageLeft(result -> dispatchPageEvent(mode, result));
    }

    private void dispatchPageEventIndexed(int mode, String result) {
        applyPageInfo(result, mode);
    }

    /**
     * Parses a page callback; when currentPage is present it shows (current/total) and in mode 1
     * stores the page on the open file, in every other mode, including 2, stores index and total
     * for the board. Results without currentPage are only logged, and bad JSON is dropped.
     */
    private void applyPageInfo(String result, int mode) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.has("currentPage")) {
                int currentPage = json.getInt("currentPage");
                int totalPage = json.getInt("totalPage");
                pageText.setText("(" + currentPage + "/" + totalPage + ")");
                if (mode == 1) {
                    if (currentFile != null) {
                        currentFile.setTempIndex(currentPage);
                    }
                } else {
                    whiteboardIndex = currentPage;
                    whiteboardTotal = totalPage;
                }
            }
            LogHelper.i(logTag, "js_setPage: " + result);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Builds an 11-entry frame of hex strings: six fixed entries, the low byte of first, two zero
     * entries, the low byte of second and a checksum byte. The checksum is ((first + 269) & 0xFF)
     * + second, masked to one byte; for first 1 and second 0 that is 270 & 0xFF = 14, so the last
     * entry is 0x0e.
     */
    private static String[] buildCommandFrame(int first, int second) {
        int checksum = (((((first & 0xFF) + 269) & 0xFF) + 0) & 0xFF) + (second & 0xFF);
        return new String[]{"0x57", "0xAB", "0x00", "0x05", "0x05", "0x01", String.format("0x%02x", first & 0xFF), "0x00", "0x00", String.format("0x%02x", second & 0xFF), String.format("0x%02x", checksum & 0xFF)};
    }

    /**
     * Touch-pad moves drive the virtual cursor; dragging the control panel moves the floating
     * panel by translation, and its buttons send mouse down, up and wheel commands. Both releases
     * send mouseUp with button 0x00, and the wheel sends 0xFF forward and 0x01 backward.
     */
    private void initUsbRemote() {
        usbTouchPad.setListener(new UsbRemoteTouchPadView.TouchPadListener() {
            @Override
            public void onMove(float dx, float dy) {
                moveVirtualCursor(dx, dy);
            }
        });
        usbRemoteControlView.setListener(new UsbRemoteControlView.RemoteControlListener() {
            @Override
            public void onScrollForward() {
                sendMouseCommand("mouseWheel", "0x00", "0xFF");
            }

            @Override
            public void onMove(float dx, float dy) {
                usbControlLayout.setTranslationX(usbControlLayout.getTranslationX() + dx);
                usbControlLayout.setTranslationY(usbControlLayout.getTranslationY() + dy);
            }

            @Override
            public void onRightReleased() {
                sendMouseCommand("mouseUp", "0x00", null);
            }

            @Override
            public void onLeftReleased() {
                sendMouseCommand("mouseUp", "0x00", null);
            }

            @Override
            public void onRightPressed() {
                sendMouseCommand("mouseDown", "0x02", null);
            }

            @Override
            public void onScrollBackward() {
                sendMouseCommand("mouseWheel", "0x00", "0x01");
            }

            @Override
            public void onLeftPressed() {
                sendMouseCommand("mouseDown", "0x01", null);
            }
        });
    }

    private void requestRightPage(int mode) {
        WySdk.getInstance().js_pageRight(result -> dispatchPageEventIndexed(mode, result));
    }

    /**
     * Shows the name's first letter in place of the avatar image.
     */
    private void showAvatarText(String name) {
        avatarImage.setVisibility(GONE);
        avatarText.setVisibility(VISIBLE);
        avatarText.setText(firstLetter(name));
    }

    /**
     * True when second exceeds first; callers pass width then height, so isGreater(w, h) is true
     * for a frame taller than wide. 640 by 480 gives false, 480 by 640 gives true.
     */
    private static boolean isGreater(int first, int second) {
        return second > first;
    }

    /**
     * Sets up the mark page once per HTML load, and only after the page has loaded, a frame has
     * arrived and a user is set; it is called from both of those events, so whichever comes last
     * does the work. It then replays cached data, re-applies drawing mode, pause state and both
     * property sets, and records the frame size used.
     */
    private void initVideoMark() {
        int frameWidth = renderer != null ? renderer.getFrameWidth() : 0;
        int frameHeight = renderer != null ? renderer.getFrameHeight() : 0;
        if (markInited) {
            android.util.Log.i("VideoMarkRes", "initSkipped alreadyInited deviceId=" + getLogDeviceId() + " currentFrame=" + frameWidth + "x" + frameHeight + " appliedMark=" + appliedVideoWidth + "x" + appliedVideoHeight);
            return;
        }
        WyUser user = deviceInfo.getUser();
        android.util.Log.i("VideoMarkRes", "initCheck deviceId=" + getLogDeviceId() + " frame=" + frameWidth + "x" + frameHeight + " frameChanged=" + frameChanged + " markLoaded=" + markLoaded + " userReady=" + (user != null));
        if (user != null && frameChanged && markLoaded) {
            String myUserId = WySdk.getInstance().getLocalUser().getUserId();
            android.util.Log.i("VideoMarkRes", "initApply deviceId=" + getLogDeviceId() + " frame=" + frameWidth + "x" + frameHeight + " rotation=" + renderer.getFrameRotation() + " meetingUiStyle=" + meetingUiStyle);
            // The page is sized to the current frame so stored marks line up with the video.
            videoMarkWebView.initRemark(user.getUserId(), deviceInfo.getDeviceId(), frameWidth, frameHeight, myUserId);
            // 恢复 SDK 端缓存的标注数据
            java.util.List<VideoMarkBean> marks = user.getVideoMarkInitData(getDeviceId());
            // Init data is replayed before ordinary stroke data, so a page loaded late shows the
            // same marks as one that saw them live; both loops need non-null lists.
            for (final VideoMarkBean mark : marks) {
                videoMarkWebView.processInitRemark(mark.getMarkData());
            }
            java.util.List<VideoMarkBean> lines = user.getVideoMarkData(getDeviceId());
            for (final VideoMarkBean line : lines) {
                videoMarkWebView.processRemark(line.getMarkData());
            }
            // Drawing is re-enabled only while the camera shown here is enabled, the same test
            // enableDrawVideoMark uses.
            if (markEnabled && isVideoEnabled()) {
                if (markTool != null && markTool.getSetting("settings") != null) {
                    videoMarkWebView.setTool(markTool.getSetting("settings"));
                }
                videoMarkWebView.enableRemark();
            }
            if (videoPaused) {
                videoMarkWebView.setVideoMarkPauseStatus(videoPaused);
            }
            // User properties go with false and chairman properties with true, the same flags the
            // two updateProperties overloads use.
            videoMarkWebView.updateProperties(getUser().getProperties(), false);
            videoMarkWebView.updateProperties(MeetingManager.getInstance().getChairmanProperties(), true);
            appliedVideoWidth = frameWidth;
            appliedVideoHeight = frameHeight;
            markInited = true;
        }
    }

    /**
     * Compact when the tile sits in a RecyclerView, the activity is in picture-in-picture, the
     * renderer's z-order is 1, or the shorter side is under 120 dp. A 300 by 200 px tile at
     * density 2 has a 100 dp short side and is compact; a zero size is not.
     */
    private boolean shouldUseCompactLayout(int width, int height) {
        if (isInRecyclerView()) {
            return true;
        }
        if (isInPipMode()) {
            return true;
        }
        if (getZOrder() == 1) {
            return true;
        }
        if (width > 0 && height > 0) {
            float density = getResources().getDisplayMetrics().density;
            float minSide = Math.min(width, height) / density;
            return minSide < 120;
        }
        return false;
    }

    /**
     * Walks the ContextWrapper chain to the hosting Activity; before API 24, or with no Activity
     * in the chain, picture-in-picture counts as off.
     */
    private boolean isInPipMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).isInPictureInPictureMode();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }

    /**
     * Walks every ancestor, so a tile nested at any depth inside a RecyclerView item counts.
     */
    private boolean isInRecyclerView() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof RecyclerView) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Relayouts now and again from a posted task, so a size that settles only after the current
     * pass is also picked up.
     */
    private void relayoutContainer() {
        forceLayoutForContainerResize();
        post(this::forceLayoutForContainerResize);
    }

    private String getLogDeviceId() {
        return deviceInfo != null ? deviceInfo.getDeviceId() : "unset";
    }

    /**
     * Falls back to 720 while the renderer has no frame.
     */
    private int getVideoHeightForMouse() {
        int frameHeight = renderer.getFrameHeight();
        return frameHeight > 0 ? frameHeight : 720;
    }

    /**
     * Prefers the width last given to setLastCursorPos, then the frame width, then 1280.
     */
    private int getVideoWidthForMouse() {
        int mouseWidth = lastMouseWidth == 0 ? renderer.getFrameWidth() : lastMouseWidth;
        return mouseWidth > 0 ? mouseWidth : 1280;
    }

    /**
     * Set when any mark page load starts and never cleared, so the posted default load in
     * initViews runs only if nothing loaded first.
     */
    private boolean htmlLoading = false;

    /**
     * Reloading resets the mark flags and applied frame size so initVideoMark runs again once the
     * new page reports ready; meeting UI style picks the second template.
     */
    private void loadRemarkHtml() {
        if (videoMarkWebView == null) {
            return;
        }
        htmlLoading = true;
        markLoaded = false;
        markInited = false;
        appliedVideoWidth = 0;
        appliedVideoHeight = 0;
        String template = meetingUiStyle ? "remarkV2.html" : "remark.html";
        android.util.Log.i("VideoMarkRes", "loadHtml deviceId=" + getLogDeviceId() + " page=" + template);
        videoMarkWebView.loadUrl(WySdk.getInstance().getApiUrl() + "/h5/" + template);
    }

    /**
     * Centres the cursor: a 1280 by 720 frame starts it at (640, 360).
     */
    private void resetVirtualCursor() {
        int videoWidth = getVideoWidthForMouse();
        int videoHeight = getVideoHeightForMouse();
        cursorX = videoWidth / 2f;
        cursorY = videoHeight / 2f;
        LogHelper.i("UsbRemoteTouch", "resetVirtualCursor local=(" + cursorX + "," + cursorY + ") frame=(" + videoWidth + "x" + videoHeight + ")");
    }

    /**
     * Recovers only when the tile is really on screen; otherwise the flag stays set for
     * setVisibility or the delayed retry.
     */
    private void reattachRenderer() {
        if (!pendingReattach || renderer == null) {
            return;
        }
        if (isShown() && getVisibility() == VISIBLE) {
            pendingReattach = false;
            renderer.recoverRender(getLogDeviceId());
        }
    }

    /**
     * Meeting style only. Caps the name width at the tile width minus the wrapper padding (4 and 6
     * dp), 16 dp for an audio icon that is not gone, 20 dp for a visible role badge and the name's
     * own 3 and 2 dp padding, with a 24 dp floor. A 100 dp tile with both icons leaves 100 - 10 -
     * 16 - 20 - 5 = 49 dp.
     */
    private void updateNameMaxWidth() {
        if (!meetingUiStyle || nameText == null) {
            return;
        }
        nameText.setMaxLines(1);
        nameText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        int width = getWidth();
        if (width <= 0) {
            return;
        }
        int reserved = dpToPx(4) + dpToPx(6);
        if (audioIcon != null && audioIcon.getVisibility() != GONE) {
            reserved += dpToPx(16);
        }
        if (roleIcon != null && roleIcon.getVisibility() == VISIBLE) {
            reserved += dpToPx(20);
        }
        int available = width - reserved - dpToPx(3) - dpToPx(2);
        if (available < dpToPx(24)) {
            available = dpToPx(24);
        }
        nameText.setMaxWidth(available);
    }

    /**
     * Adds or removes one fixed mosaic area with id 1 at position 0.5, 0.5 and size 0.25, 0.25 in
     * the renderer's area units.
     */
    public void addMosaicTest(boolean enable) {
        if (enable) {
            renderer.addMosaicArea("1", 0.5f, 0.5f, 0.25f, 0.25f);
        } else {
            renderer.removeMosaicArea("1");
        }
    }

    /**
     * Forwards the signal to a set-up page, then drops cached marks from this tile's user: all but
     * those of excludeUserId when it is non-empty, otherwise all of them. excludeUserId must not
     * be null.
     */
    public void cancelAllVideoMark(String signal, String excludeUserId) {
        if (markInited) {
            videoMarkWebView.processRemark(signal);
        }
        if (getUser() == null) {
            return;
        }
        if (excludeUserId.length() > 0) {
            getUser().removeAllVideoMarkDataExclude(excludeUserId);
        } else {
            getUser().removeAllVideoMarkData();
        }
    }

    /**
     * Draws the disabled mask, not the video, into a new bitmap scaled by scale; a non-positive
     * scale falls back to 1 and each side is at least 1 px. A 200 by 150 mask at 0.5 gives 100 by
     * 75. Returns null when the mask is hidden or not laid out.
     */
    public Bitmap captureVideoDisabledMaskBitmap(float scale) {
        if (!isVideoDisabledMaskVisible()) {
            return null;
        }
        int width = videoDisabledMask.getWidth();
        int height = videoDisabledMask.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        float safeScale = scale > 0f ? scale : 1f;
        int bitmapWidth = Math.max(1, Math.round(width * safeScale));
        int bitmapHeight = Math.max(1, Math.round(height * safeScale));
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (safeScale != 1f) {
            canvas.scale(safeScale, safeScale);
        }
        videoDisabledMask.draw(canvas);
        return bitmap;
    }

    /**
     * Like cancelAllVideoMark with no user excluded.
     */
    public void clearAllVideoMark(String signal) {
        if (markInited) {
            videoMarkWebView.processRemark(signal);
        }
        if (getUser() == null) {
            return;
        }
        getUser().removeAllVideoMarkData();
    }

    public void clearDragVisualState() {
        setDragVisualState(false, false);
    }

    public void clearImage() {
        if (renderer != null) {
            renderer.clearSurface();
        }
    }

    /**
     * Whiteboard only. Hides the screen area and renderer, returns to the board layout and
     * re-checks the last content radio, whose listener ignores the check because nothing is
     * pressed. Clearing the mark flags makes a later screen share wait for a new frame before
     * setting up marks.
     */
    public void closeScreenView() {
        screenRadio.setVisibility(GONE);
        renderer.setVisibility(GONE);
        screenLayout.setVisibility(GONE);
        boardLayout.setVisibility(VISIBLE);
        checkedRadio.setChecked(true);
        screenOpen = false;
        markInited = false;
        frameChanged = false;
    }

    /**
     * Runs once. Clearing markInited and markLoaded first makes every guarded mark call skip the
     * WebView that is nulled below.
     */
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        markInited = false;
        markLoaded = false;

        destroyWebView(whiteboardWebView);
        whiteboardWebView = null;

        destroyWebView(videoMarkWebView);
        videoMarkWebView = null;
    }

    /**
     * Restores the zoom listener removed by enableDrawVideoMark and stops drawing on a set-up
     * page; super leaves the stored listener reference as it is.
     */
    public void disableDrawVideoMark() {
        super.setOnTouchListener(zoomTouchListener);
        markEnabled = false;
        if (markInited) {
            videoMarkWebView.disableRemark();
        }
    }

    /**
     * Reports a D-pad centre press to the listener on key down and still passes every event on, so
     * focus movement and default key handling keep working.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            Log.e(logTag, "dispatchKeyEvent: ");
            if (KeyEvent.KEYCODE_DPAD_CENTER == keyEvent.getKeyCode()) {
                Log.e(logTag, "dispatchKeyEvent: 1");
                if (centerKeyListener != null) {
                    centerKeyListener.onCenterKeyDown(this);
                }
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Routes a touch from an outer handler into the USB panel while it is visible. ACTION_DOWN
     * picks the touch pad or the control panel by screen position and returns false when neither
     * is hit; later events go to that same child. Each event is copied, moved into the child's
     * coordinates from its raw position, dispatched and recycled. Returns true while a gesture is
     * owned.
     */
    public boolean dispatchUsbControlTouch(MotionEvent event) {
        if (usbControlLayout == null || usbControlLayout.getVisibility() != VISIBLE) {
            return false;
        }
        int action = event.getActionMasked();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isPointInView(usbTouchPad, rawX, rawY)) {
                touchedView = usbTouchPad;
            } else if (isPointInView(usbRemoteControlView, rawX, rawY)) {
                touchedView = usbRemoteControlView;
            } else {
                touchedView = null;
                return false;
            }
            LogHelper.i("UsbRemoteTouch", "dispatch DOWN target=" + (touchedView == usbTouchPad ? "touchPad" : "controlPanel") + " raw=(" + rawX + "," + rawY + ")");
        } else if (touchedView == null) {
            return false;
        }
        MotionEvent child;
        float childX;
        float childY;
        child = MotionEvent.obtain(event);
        int[] loc = new int[2];
        touchedView.getLocationOnScreen(loc);
        // Example: raw (500, 900) over a child whose screen origin is (400, 800) gives child-local
        // (100, 100).
        childX = rawX - loc[0];
        childY = rawY - loc[1];
        child.setLocation(childX, childY);
        if (action == MotionEvent.ACTION_MOVE) {
            LogHelper.i("UsbRemoteTouch", "dispatch MOVE target=" + (touchedView == usbTouchPad ? "touchPad" : "controlPanel") + " raw=(" + rawX + "," + rawY + ") child=(" + childX + "," + childY + ") viewLoc=(" + loc[0] + "," + loc[1] + ") viewSize=(" + touchedView.getWidth() + "x" + touchedView.getHeight() + ")");
        }
        touchedView.dispatchTouchEvent(child);
        child.recycle();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            LogHelper.i("UsbRemoteTouch", "dispatch END action=" + action + " target=" + (touchedView == usbTouchPad ? "touchPad" : "controlPanel"));
            touchedView = null;
        }
        return true;
    }

    /**
     * Draws the signal on a set-up page and always caches it on the user, so a page loaded later
     * replays it in initVideoMark; a clearAll type instead drops that user's cached marks. type
     * must not be null.
     */
    public void drawVideoMark(String signal, String type, String userId) {
        if (markInited) {
            videoMarkWebView.processRemark(signal);
        }
        if (getUser() == null) {
            return;
        }
        if (type.equals("clearAll")) {
            getUser().removeVideoMarkData(userId);
        } else {
            getUser().addVideoMarkData(getDeviceId(), userId, signal);
        }
    }

    /**
     * Same for init data, which initVideoMark replays before stroke data.
     */
    public void drawVideoMark0(String signal, String userId) {
        if (markInited) {
            videoMarkWebView.processInitRemark(signal);
        }
        if (getUser() == null) {
            return;
        }
        getUser().addVideoMarkInitData(getDeviceId(), userId, signal);
    }

    /**
     * Starts local drawing. A synthetic ACTION_CANCEL ends any pinch or pan the zoom listener has
     * in progress before touch goes to the mark overlay, and the long-press menu is hidden. The
     * page is enabled now only if set up; otherwise initVideoMark enables it later because
     * markEnabled is set.
     */
    public void enableDrawVideoMark() {
        markEnabled = true;
        if (zoomTouchListener != null) {
            MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            zoomTouchListener.onTouch(this, cancelEvent);
            cancelEvent.recycle();
        }
        if (closeLayout != null) {
            closeLayout.setVisibility(GONE);
        }
        // Calls super directly. The override below casts its argument and calls
        // setCameraZoomEnabled on it, which fails for null.
        super.setOnTouchListener(null);
        if (markInited && isVideoEnabled()) {
            if (markTool != null && markTool.getSetting("settings") != null) {
                videoMarkWebView.setTool(markTool.getSetting("settings"));
            }
            videoMarkWebView.enableRemark();
        }
        if (!markSent) {
            sendRemarkSetup();
            markSent = true;
        }
    }

    /**
     * Only a shown, visible tile asks the renderer to relayout; a hidden tile is retried from
     * onSizeChanged, frameChanged or setVisibility.
     */
    public void forceLayoutForContainerResize() {
        if (!isShown() || getVisibility() != VISIBLE) {
            android.util.Log.i("MuAspect", "surface.forceRelayout SKIP deviceId=" + getLogDeviceId() + " shown=" + isShown() + " vis=" + getVisibility() + " tile=" + getWidth() + "x" + getHeight());
            return;
        }
        android.util.Log.i("MuAspect", "surface.forceRelayout deviceId=" + getLogDeviceId() + " tile=" + getWidth() + "x" + getHeight() + " frame=" + (renderer != null ? renderer.getFrameWidth() + "x" + renderer.getFrameHeight() + "@" + renderer.getFrameRotation() : "null"));
        if (renderer != null) {
            renderer.forceRelayout();
        }
    }

    /**
     * Renderer callback for a frame size or rotation change. Marks a frame as present, reloads the
     * mark page if the frame's shape no longer matches the one the page was set up for, then tries
     * mark setup and a relayout.
     */
    @Override
    public void frameChanged() {
        frameChanged = true;
        int frameWidth = renderer.getFrameWidth();
        int frameHeight = renderer.getFrameHeight();
        int rotation = renderer.getFrameRotation();
        // For rotation 0 or 180 the frame counts as portrait when height exceeds width; for 90 or
        // 270 the test flips, so 640 by 480 at rotation 90 counts as portrait. Used only in the
        // log line.
        boolean naturalPortrait = (rotation % 180 == 0) ? isGreater(frameWidth, frameHeight) : isGreater(frameHeight, frameWidth);
        android.util.Log.i("MuAspect", "surface.frameChanged deviceId=" + getLogDeviceId() + " viewType=" + viewType + " frame=" + frameWidth + "x" + frameHeight + " rotation=" + rotation + " displayOrient=" + (naturalPortrait ? "P" : "L") + " tile=" + getWidth() + "x" + getHeight() + " shown=" + isShown() + " vis=" + getVisibility() + " meetingUi=" + meetingUiStyle);
        android.util.Log.i("VideoMarkRes", "frameChanged deviceId=" + getLogDeviceId() + " viewType=" + viewType + " frame=" + frameWidth + "x" + frameHeight + " rotation=" + renderer.getFrameRotation() + " markLoaded=" + markLoaded + " markInited=" + markInited + " markInit=" + appliedVideoWidth + "x" + appliedVideoHeight);
        if (markInited && frameWidth > 0 && frameHeight > 0 && appliedVideoWidth > 0 && appliedVideoHeight > 0) {
            boolean currentLandscape = isGreater(frameWidth, frameHeight);
            boolean markLandscape = isGreater(appliedVideoWidth, appliedVideoHeight);
            // Square frames on either side are left out, so 480 by 480 never triggers a reload.
            // Marks set up at 640 by 480 followed by a 480 by 640 frame do, and the reload clears
            // markInited so initVideoMark below waits for the new page.
            if (currentLandscape != markLandscape && frameWidth != frameHeight && appliedVideoWidth != appliedVideoHeight) {
                android.util.Log.i("VideoMarkRes", "orientationChanged reloadHtml deviceId=" + getLogDeviceId() + " from=" + appliedVideoWidth + "x" + appliedVideoHeight + " to=" + frameWidth + "x" + frameHeight);
                loadRemarkHtml();
            }
        }
        initVideoMark();
        forceLayoutForContainerResize();
    }

    public String getDeviceId() {
        return deviceInfo.getDeviceId();
    }

    public String getDisplayName() {
        return nameText != null && nameText.getText() != null ? nameText.getText().toString() : "";
    }

    public long getFramesDropped() {
        return framesDropped;
    }

    public BigInteger getLastBytes() {
        return lastBytes;
    }

    public View getPtzControlLayout() {
        return ptzControlLayout;
    }

    /**
     * Returns frames since the previous call and remembers the new total; a total that went
     * backwards gives 0. Totals 100 then 130 give 30; then 20 gives 0 and makes 20 the new base.
     */
    public long getStateFrames(long frames) {
        long delta = frames - lastStateFrames;
        lastStateFrames = frames;
        return delta < 0 ? 0 : delta;
    }

    public WyRenderer getSurface() {
        return renderer;
    }

    public SurfaceHolder getSurfaceHolder() {
        return renderer.getSurfaceViewRenderer().getHolder();
    }

    public View getUsbControlLayout() {
        return usbControlLayout;
    }

    /**
     * Null-safe, unlike getDeviceId, which needs deviceInfo set.
     */
    public WyUser getUser() {
        if (deviceInfo == null) {
            return null;
        }
        return deviceInfo.getUser();
    }

    public int getViewType() {
        return viewType;
    }

    public WyWebView getWebView() {
        return whiteboardWebView;
    }

    /**
     * The wished level stays as set until the resolution task copies it to the applied level
     * through setResolutionType.
     */
    public int getWishResotionType() {
        return deviceInfo.getWishResolution();
    }

    public int getZOrder() {
        return renderer != null ? renderer.getZOrder() : 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceInfo);
    }

    public void hideCurrentFile() {
        fileRadio.setVisibility(GONE);
    }

    /**
     * Fetches the SDK's shared EGL context and passes it to the overload below.
     */
    public void init() {
        init(WySdk.getInstance().getRootEglBase().getEglBaseContext());
    }

    public void init(EglBase.Context eglBaseContext) {
    }

    /**
     * Audio state is read back from the icon's selected flag, set by setAudioState.
     */
    public boolean isAudioOpen() {
        return audioIcon != null && audioIcon.isSelected();
    }

    public boolean isDrawVideoMarkEnabled() {
        return markEnabled;
    }

    public boolean isLoadingVisible() {
        return loadingLayout != null && loadingLayout.getVisibility() == VISIBLE;
    }

    public boolean isLocal() {
        return deviceInfo != null && deviceInfo.isLocalDevice();
    }

    public boolean isMeetingSpeaking() {
        return speaking;
    }

    public boolean isMeetingUiStyle() {
        return meetingUiStyle;
    }

    public boolean isRoleIconVisible() {
        return roleIcon != null && roleIcon.getVisibility() == VISIBLE;
    }

    /**
     * Counts as screen share by view type or by a device id ending in -screen; deviceInfo must be
     * set when the type is not SCREEN.
     */
    public boolean isScreenShareSurface() {
        if (viewType == SCREEN) {
            return true;
        }
        String deviceId = getDeviceId();
        return deviceId != null && deviceId.endsWith("-screen");
    }

    public boolean isVideoControlled() {
        return controlling;
    }

    public boolean isVideoDisabledMaskVisible() {
        return videoDisabledMask != null && videoDisabledMask.getVisibility() == VISIBLE;
    }

    /**
     * Looks only at the user's first camera: when it is this tile's device its enabled flag
     * decides, and in every other case, including no user or no cameras, video counts as enabled.
     */
    public boolean isVideoEnabled() {
        WyUser user = getUser();
        if (user != null) {
            List<CameraBean> camerasForName = user.getCamerasForName();
            if (camerasForName != null && camerasForName.size() > 0 && camerasForName.get(0).getVideoDeviceId().equals(getDeviceId())) {
                return camerasForName.get(0).isEnabled();
            }
        }
        return true;
    }

    /**
     * A mask that is visible on attach is re-laid out from a posted task, once the tile has a
     * size.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (videoDisabledMask != null && videoDisabledMask.getVisibility() == VISIBLE) {
            post(this::refreshVideoDisabledMaskLayout);
        }
    }

    /**
     * Leaving the window hides the long-press menu, gives touch back to the zoom listener and ends
     * any remote-control session, which also notifies the far side.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeLayout.setVisibility(GONE);
        super.setOnTouchListener(zoomTouchListener);
        stopControl();
    }

    /**
     * Renderer callback that picks what the loading layer shows: for an rtmp stream the waiting
     * image and text with a running animation, otherwise the GIF in meeting style or the progress
     * spinner.
     */
    @Override
    public void onRender() {
        Log.i("MuVideo", "onRender deviceId=" + getDeviceId() + " nick=" + (getUser() != null ? getUser().getNickName() : null) + " attached=" + isAttachedToWindow() + " loadingWas=" + (loadingLayout != null ? loadingLayout.getVisibility() : -1) + " hash=" + hashCode());
        if (rtmpStream) {
            loadingImage.setVisibility(VISIBLE);
            loadingText.setVisibility(VISIBLE);
            loadingProgress.setVisibility(View.INVISIBLE);
            if (loadingGif != null) {
                loadingGif.setVisibility(GONE);
            }
            if (!loadingAnimation.isRunning()) {
                loadingAnimation.start();
            }
        } else {
            loadingImage.setVisibility(View.INVISIBLE);
            loadingText.setVisibility(View.INVISIBLE);
            if (meetingUiStyle && loadingGif != null) {
                loadingProgress.setVisibility(View.INVISIBLE);
                loadingGif.setVisibility(VISIBLE);
            } else {
                loadingProgress.setVisibility(VISIBLE);
                if (loadingGif != null) {
                    loadingGif.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Redoes the avatar layout whenever the mask is visible, the name width only when the width
     * changed, and the renderer relayout only for a real size change of a visible tile.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        if (videoDisabledMask != null && videoDisabledMask.getVisibility() == VISIBLE) {
            updateDisabledAvatarLayout(width, height);
        }
        if (width != oldw) {
            updateNameMaxWidth();
        }
        if (width <= 0 || height <= 0 || (width == oldw && height == oldh)) {
            return;
        }
        if (getVisibility() != VISIBLE || !isShown()) {
            return;
        }
        forceLayoutForContainerResize();
    }

    public void openCurrentWhitePaid(boolean canModify) {
        openWhitePaid(whiteboardIndex, whiteboardTotal, canModify);
    }

    /**
     * Shorthand with flag 0, flag value "0", open type page and null source and extras.
     */
    public void openFile2White(FileBean fileBean, boolean canModify) {
        openFile2White(fileBean, canModify, 0, "0", null, "page", null, null);
    }

    /**
     * Shows and checks the file radio, whose listener ignores the check because nothing is
     * pressed, shows the dynamic toggle only for a dynamic PPT, fills title and page text, and
     * sends the file to the page. currentFile and file mode are stored only after the page call
     * returns. A null file does nothing.
     */
    public void openFile2White(FileBean fileBean, boolean canModify, int flag, String flagValue, String source, String openType, String extra, String extraData) {
        if (fileBean == null) {
            return;
        }
        if (fileRadio.getVisibility() != VISIBLE) {
            fileRadio.setVisibility(VISIBLE);
        }
        if (!fileRadio.isChecked()) {
            fileRadio.setChecked(true);
        }
        JSONObject json = new JSONObject();
        // Re-sends the current modify switch so the new file opens with it.
        WySdk.getInstance().js_modifyEnable(!enableLayout.isSelected());
        enableLayout.setVisibility(fileBean.getIsDynamicPPT() == 1 ? VISIBLE : GONE);
        try {
            titleText.setText(fileBean.getFilename());
            pageText.setText("(" + fileBean.getTempIndex() + "/" + fileBean.getPagenum() + ")");
            // The storage path is split on dots. "doc.pdf" gives prefix "doc" and suffix "pdf". A
            // path with no dot throws IndexOutOfBounds and a null path NullPointerException; both
            // are caught, and the file is not opened. A path with more dots uses only its first
            // two parts.
            String[] nameParts = fileBean.getSwfpath().split("\\.");
            json.put("fileid", fileBean.getFileid());
            json.put("prefix", nameParts[0]);
            json.put("suffix", nameParts[1]);
            json.put("pagenum", fileBean.getPagenum());
            WySdk.getInstance().js_openFile(json.toString(), fileBean.getTempIndex(), canModify, flag, flagValue, source, openType, extra, extraData);
            synchronized (this.stateLock) {
                currentFile = fileBean;
                paidMode = 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whiteboard only. Checking the screen radio runs the listener's screen branch even without a
     * press; screenOpen lets setVisibility show the renderer along with the tile.
     */
    public void openScreenView() {
        screenRadio.setVisibility(VISIBLE);
        renderer.setVisibility(VISIBLE);
        screenLayout.setVisibility(VISIBLE);
        boardLayout.setVisibility(GONE);
        screenRadio.setChecked(true);
        setTitle(title);
        screenOpen = true;
    }

    /**
     * Makes board the checked mode if it is not yet, again without the listener reopening
     * anything, shows (index/total), hides the dynamic toggle, turns modify on in the page and
     * opens page index. Board mode is stored under stateLock.
     */
    public void openWhitePaid(int index, int total, boolean canModify) {
        if (!boardRadio.isChecked()) {
            boardRadio.setChecked(true);
            screenLayout.setVisibility(GONE);
            boardLayout.setVisibility(VISIBLE);
            checkedRadio = boardRadio;
        }
        titleText.setText(R.string.white_paid);
        pageText.setText("(" + index + "/" + total + ")");
        whiteboardIndex = index;
        whiteboardTotal = total;
        enableLayout.setVisibility(GONE);
        WySdk.getInstance().js_modifyEnable(true);
        WySdk.getInstance().js_openWhiteBoard(index, canModify);
        synchronized (this.stateLock) {
            paidMode = 0;
        }
        LogHelper.i(logTag, "openWhitePaid:  whitePaidIndex: " + whiteboardIndex + "  _wpaidTotal:  " + whiteboardTotal);
    }

    /**
     * Key-driven paging: focus moves to the matching button before the same request that button
     * makes, pageLeft with next and pageRight with last.
     */
    public void pageLeft() {
        if (nextButton != null) {
            nextButton.requestFocus();
        }
        requestLeftPage(paidMode);
    }

    public void pageRight() {
        if (lastButton != null) {
            lastButton.requestFocus();
        }
        requestRightPage(paidMode);
    }

    /**
     * Stores the wish and cancels a pending apply without scheduling a new one, leaving the
     * applied level as it was.
     */
    public void preferWishResolution(int type) {
        deviceInfo.setWishResolution(type);
        removeCallbacks(resolutionRunnable);
    }

    /**
     * Tries at once; if the tile is not on screen yet it tries once more after 300 ms, and
     * setVisibility tries again when the tile turns visible.
     */
    public void recoverRendererAfterFloat() {
        pendingReattach = true;
        reattachRenderer();
        if (pendingReattach) {
            postDelayed(this::reattachRenderer, 300);
        }
    }

    /**
     * Reopens what file or board mode last showed, with the current modify right; in screen mode 2
     * it does nothing.
     */
    public void refreshData() {
        if (paidMode == 1) {
            openFile2White(currentFile, WySdk.getInstance().canModify());
        } else if (paidMode == 0) {
            openWhitePaid(whiteboardIndex, whiteboardTotal, WySdk.getInstance().canModify());
        }
    }

    /**
     * Builds the same file JSON as openFile2White and asks the page to refresh it. A null storage
     * path leaves out prefix, suffix and page count and sends only the id; a path without a dot
     * throws IndexOutOfBounds, which is caught, and nothing is sent. fileBean must not be null.
     */
    public void refreshFile(FileBean fileBean, boolean canModify, boolean refreshAll) {
        JSONObject json = new JSONObject();
        try {
            String swfpath = fileBean.getSwfpath();
            if (swfpath != null) {
                LogHelper.i(logTag, "js_refreshFile: " + fileBean.getFilename());
                String[] nameParts = swfpath.split("\\.");
                json.put("prefix", nameParts[0]);
                json.put("suffix", nameParts[1]);
                json.put("pagenum", fileBean.getPagenum());
            }
            json.put("fileid", fileBean.getFileid());
            WySdk.getInstance().js_refreshFile(json.toString(), canModify, refreshAll);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void refreshVideoDisabledMaskLayout() {
        if (videoDisabledMask != null && videoDisabledMask.getVisibility() == VISIBLE) {
            updateDisabledAvatarLayout(getWidth(), getHeight());
        }
    }

    public void release() {
        // do nothing
    }

    /**
     * Acts only on a set-up page; nothing is cached for a later reload.
     */
    public void removeAllRtmpMosic() {
        if (markInited) {
            videoMarkWebView.removeAllRtmpMosaic();
        }
    }

    public void removeSelfVideoMark() {
        if (markInited) {
            videoMarkWebView.clearRemark();
        }
    }

    /**
     * Removes a remote user's marks from the page and the cache; a chairman's removal clears every
     * cached mark, anyone else's only their own.
     */
    public void removeVideoMark(RemoteUser remoteUser) {
        if (markInited) {
            videoMarkWebView.removeRemark(remoteUser.getUserId(), remoteUser.isChainMan());
        }
        if (getUser() == null) {
            return;
        }
        if (remoteUser.isChainMan()) {
            getUser().removeAllVideoMarkData();
        } else {
            getUser().removeVideoMarkData(remoteUser.getUserId());
        }
    }


    /**
     * Passing null detaches the stream from the renderer; renderVideoStream skips null, so this is
     * the way to clear it.
     */
    public void removeVideoStream() {
        if (renderer != null) {
            renderer.setVideoStream(null);
        }
    }

    public void renderVideoStream(VideoStream videoStream) {
        Log.i("MuVideo", "renderVideoStream deviceId=" + getDeviceId() + " nick=" + (getUser() != null ? getUser().getNickName() : null) + " stream=" + (videoStream != null) + " attached=" + isAttachedToWindow() + " loading=" + isLoadingVisible() + " hash=" + hashCode());
        if (renderer != null && videoStream != null) {
            renderer.setVideoStream(videoStream);
        }
    }

    public void resetScale() {
        if (zoomTouchListener != null) {
            zoomTouchListener.resetTransform();
        }
    }

    /**
     * Returns the applied level, not the wished one.
     */
    public int resolutionType() {
        return deviceInfo.getAppliedResolution();
    }

    public void setAllowPanAtMinZoom(boolean allow) {
        if (zoomTouchListener != null) {
            zoomTouchListener.setClampBounds(allow);
        }
    }

    /**
     * The audio icon shows only on VIDEO and USBVIDEO tiles. Its selected flag stores the state
     * that isAudioOpen reads, and meeting style also swaps the drawable.
     */
    public void setAudioState(boolean open) {
        if (audioIcon != null && (viewType == VIDEO || viewType == USBVIDEO)) {
            audioIcon.setVisibility(VISIBLE);
            audioIcon.setSelected(open);
            if (meetingUiStyle) {
                updateAudioIcon(open);
            }
        } else {
            audioIcon.setVisibility(GONE);
        }
    }

    public void setCenterKeyDownListener(KeyDownListener keyDownListener) {
        this.centerKeyListener = keyDownListener;
    }

    /**
     * The argument is kept as initialId; the device id that getDeviceId returns stays null until
     * setVideoDeviceId.
     */
    public void setDeviceBean(String id) {
        deviceInfo = new DeviceInfo(id);
    }

    /**
     * The border shows while dragging or as swap target, the swap mask only as swap target.
     */
    public void setDragVisualState(boolean dragging, boolean swapTarget) {
        if (dragBorder != null) {
            dragBorder.setVisibility((dragging || swapTarget) ? VISIBLE : GONE);
        }
        if (dragSwapMask != null) {
            dragSwapMask.setVisibility(swapTarget ? VISIBLE : GONE);
        }
    }

    public void setEnableHardwareScaler(boolean enable) {
    }

    public void setEnableScale(boolean enable) {
        if (zoomTouchListener != null) {
            zoomTouchListener.setScaleEnabled(enable);
        }
    }

    public void setFramesDropped(long framesDropped) {
        this.framesDropped = framesDropped;
    }

    public void setHardwareScalerEnabled(boolean enabled) {
        if (renderer != null) {
            renderer.setHardwareScalerEnabled(enabled);
        }
    }

    public void setLastBytes(BigInteger bigInteger) {
        lastBytes = bigInteger;
    }

    /**
     * Only the width is read back, by getVideoWidthForMouse; a width of 0 makes it use the frame
     * width again.
     */
    public void setLastCursorPos(int x, int y, int width) {
        lastMouseX = x;
        lastMouseY = y;
        lastMouseWidth = width;
    }

    public void setLoadSuccessListener(LoadHtmlListener loadHtmlListener) {
        loadListener = loadHtmlListener;
    }

    public void setMarkToolListener(ChannelListener markToolListener) {
        markTool = markToolListener;
    }

    /**
     * In meeting style a PiP tile drops the 1 px inset on itself and on surface_parent, and a
     * visible mask is redone because PiP hides its name row.
     */
    public void setMeetingPipStyle(boolean pip) {
        pipStyle = pip;
        if (meetingUiStyle) {
            int padding = pip ? 0 : 1;
            setPadding(padding, padding, padding, padding);
            View surfaceParent = findViewById(R.id.surface_parent);
            if (surfaceParent != null) {
                surfaceParent.setPadding(padding, padding, padding, padding);
            }
        }
        if (videoDisabledMask != null && videoDisabledMask.getVisibility() == VISIBLE) {
            updateDisabledAvatarLayout(getWidth(), getHeight());
        }
    }

    /**
     * Meeting style only: sizes the rtmp waiting image at 76 or 92 dp, turns off auto-sizing so
     * the fixed 13 or 14 sp text size holds, and sets the waiting message.
     */
    public void setMeetingRtmpWaitingCompact(boolean compact) {
        if (!meetingUiStyle || loadingImage == null || loadingText == null) {
            return;
        }
        int imageSize = dpToPx(compact ? 76 : 92);
        ViewGroup.LayoutParams imageParams = loadingImage.getLayoutParams();
        imageParams.width = imageSize;
        imageParams.height = imageSize;
        loadingImage.setLayoutParams(imageParams);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(loadingText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
        ViewGroup.LayoutParams textParams = loadingText.getLayoutParams();
        textParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        textParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        loadingText.setLayoutParams(textParams);
        loadingText.setText(R.string.mu_waiting_device_signal);
        loadingText.setTextColor(Color.rgb(189, 189, 189));
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 13.f : 14.f);
    }

    /**
     * Shows the info row only in meeting style with non-empty text; otherwise clears the text and
     * hides the row.
     */
    public void setMeetingScreenShareInfo(String info) {
        if (screenShareInfoLayout == null || screenShareText == null) {
            return;
        }
        boolean visible = meetingUiStyle && !android.text.TextUtils.isEmpty(info);
        screenShareText.setText(visible ? info : "");
        screenShareInfoLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Turning the style on reloads the mark page with the meeting template; turning it off only
     * clears the flag and leaves restyled views as they are. While on, each call recolours
     * backgrounds, swaps the loading visuals, restyles name, audio and role views and wraps name
     * and audio into one pill, without reloading again.
     */
    public void setMeetingUiStyle(boolean enabled) {
        boolean enabledNow = enabled && !meetingUiStyle;
        meetingUiStyle = enabled;
        if (enabledNow) {
            loadRemarkHtml();
        }
        if (!enabled) {
            return;
        }
        int background = getResources().getColor(R.color.mu_tile_empty);
        setBackgroundColor(background);
        if (renderer != null) {
            renderer.setBackgroundColor(background);
        }
        if (loadingLayout != null) {
            loadingLayout.setBackgroundColor(background);
        }
        if (loadingGif != null) {
            loadingProgress.setVisibility(View.INVISIBLE);
            loadingGif.setVisibility(VISIBLE);
            Glide.with(this).asGif().load(R.drawable.mu_video_loading).into(loadingGif);
        }
        if (loadingImage != null) {
            // The old animation stops before its drawable is replaced, and the field is re-read so
            // later start and stop calls act on the new one.
            if (loadingAnimation != null && loadingAnimation.isRunning()) {
                loadingAnimation.stop();
            }
            loadingImage.setImageResource(R.drawable.mu_rtmp_stream_wait_anim);
            loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        }
        setMeetingRtmpWaitingCompact(false);
        if (stateText != null) {
            stateText.setVisibility(GONE);
        }
        if (roleIcon != null) {
            roleIcon.setImageResource(R.drawable.mu_ic_host_white);
            roleIcon.setBackgroundResource(R.drawable.mu_bg_host_badge);
            roleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            roleIcon.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
            ViewGroup.LayoutParams roleParams = roleIcon.getLayoutParams();
            roleParams.width = dpToPx(20);
            roleParams.height = dpToPx(20);
            roleIcon.setLayoutParams(roleParams);
        }
        if (nameText != null) {
            nameText.setBackground(null);
            nameText.setPadding(dpToPx(3), 0, dpToPx(2), 0);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            nameText.setTextColor(Color.WHITE);
            nameText.setIncludeFontPadding(false);
            nameText.setGravity(Gravity.CENTER_VERTICAL);
            nameText.setMaxLines(1);
            nameText.setEllipsize(android.text.TextUtils.TruncateAt.END);
            nameText.setVisibility(VISIBLE);
            ViewGroup.LayoutParams nameParams = nameText.getLayoutParams();
            nameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            nameParams.height = dpToPx(20);
            nameText.setLayoutParams(nameParams);
        }
        if (audioIcon != null) {
            audioIcon.setVisibility(VISIBLE);
            audioIcon.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams iconParams = audioIcon.getLayoutParams();
            iconParams.width = dpToPx(16);
            iconParams.height = dpToPx(16);
            audioIcon.setLayoutParams(iconParams);
            updateAudioIcon(audioIcon.isSelected());
        }
        if (audioDisabledIcon != null) {
            audioDisabledIcon.setVisibility(VISIBLE);
        }
        if (videoNameText != null) {
            videoNameText.setPadding(0, 0, 0, 0);
            videoNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) videoNameText.getLayoutParams();
            nameParams.setMarginStart(dpToPx(3));
            videoNameText.setLayoutParams(nameParams);
        }
        if (roleDisabledIcon != null) {
            roleDisabledIcon.setVisibility(roleIcon != null && roleIcon.getVisibility() == VISIBLE ? VISIBLE : GONE);
        }
        // On a repeat call the wrapper's parent is used, since after the first wrap the name no
        // longer sits directly in the top bar.
        if (nameText != null && nameText.getParent() instanceof ViewGroup) {
            ViewGroup topLayout = (ViewGroup) nameText.getParent();
            wrapToolbar(nameWrapLayout != null ? (ViewGroup) nameWrapLayout.getParent() : topLayout);
        }
    }

    public void setMirror(boolean mirror) {
        if (renderer != null) {
            renderer.setMirror(mirror);
        }
    }

    /**
     * Editing needs both the SDK right and the visible flag; the flag is saved alone so
     * updateModifyVisibility can re-check the right later. Toolbar and page buttons follow the
     * combined value, the mode radios follow only the flag, and the page's modify switch is sent
     * again.
     */
    public void setModifyVisibility(boolean visible) {
        boolean visibility = WySdk.getInstance().canModify() && visible;
        modifyAllowed = visible;
        whiteboardWebView.getSettings().setSupportZoom(visibility);
        whiteboardWebView.setEnabled(visibility);
        whiteboardWebView.setModifyEnable(visibility);
        if (modifyLayout.getVisibility() != (visibility ? VISIBLE : GONE)) {
            modifyLayout.setVisibility(visibility ? VISIBLE : GONE);
            nextButton.setVisibility(visibility ? VISIBLE : GONE);
            lastButton.setVisibility(visibility ? VISIBLE : GONE);
        }
        WySdk.getInstance().js_modifyEnable(!enableLayout.isSelected());
        if (modeRadioGroup.getVisibility() != (visible ? VISIBLE : GONE)) {
            modeRadioGroup.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Also refreshes the disabled mask, which takes its name from this text.
     */
    public void setName(String name) {
        nameText.setText(name);
        nameText.setVisibility(VISIBLE);
        updateNameMaxWidth();
        updateVideoDisabledMask();
    }

    /**
     * Every listener passed here must be a SurfaceTouchListener, or null to clear it. It is kept so
     * the surface can restore it after long-press menus and drawing mode. Internal code that must
     * detach it calls super instead.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        super.setOnTouchListener(onTouchListener);
        zoomTouchListener = (SurfaceTouchListener) onTouchListener;
        if (zoomTouchListener != null) {
            zoomTouchListener.setCameraZoomEnabled(isLocal());
        }
    }

    /**
     * Stores the applied level that setWishResolutionType compares against.
     */
    public void setResolutionType(int type) {
        deviceInfo.setAppliedResolution(type);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        if (renderer != null) {
            renderer.setScalingType(scalingType);
        }
    }

    /**
     * Ignored outside meeting style, so speaking state is not tracked there.
     */
    public void setSpeaking(boolean speaking) {
        if (audioIcon == null || !meetingUiStyle) {
            return;
        }
        this.speaking = speaking;
        updateAudioIcon(audioIcon.isSelected());
    }

    public void setSurfaceMenuListener(SurfaceMenuListener surfaceMenuListener) {
        this.surfaceMenuListener = surfaceMenuListener;
    }

    /**
     * Used for screen share: shows and saves the title, empties the page text and sets mode 2; the
     * saved title is reused when the screen radio is checked again.
     */
    public void setTitle(String title) {
        titleText.setText(title);
        this.title = title;
        pageText.setText("");
        paidMode = 2;
    }

    /**
     * Sets title, page text and mode in one call for outside callers.
     */
    public void setTitle(String title, String page, int mode) {
        titleText.setText(title);
        pageText.setText(page);
        paidMode = mode;
    }

    /**
     * Attaches the user, shows the nickname, shows the role badge for a chairman or speaker and,
     * for a secondary camera, swaps in that camera's name; the first camera entry is skipped, so
     * the main camera keeps the nickname. The badge is never hidden here, and deviceInfo must be
     * set.
     */
    public void setUser(WyUser wyUser) {
        if (wyUser == null) {
            return;
        }
        if (deviceInfo != null) {
            deviceInfo.setUser(wyUser);
        }
        setName(wyUser.getNickName());
        if (wyUser.isChainMan() || wyUser.isSpeaker()) {
            showRoleIcon(true);
        }
        if (deviceInfo.getUser() != null && deviceInfo.getUser().getCamerasForName() != null) {
            List<CameraBean> camerasForName = deviceInfo.getUser().getCamerasForName();
            if (camerasForName.size() > 1) {
                for (int i = 1; i < camerasForName.size(); i++) {
                    if (camerasForName.get(i).getVideoDeviceId().equals(deviceInfo.deviceId)) {
                        setName(camerasForName.get(i).getCameraName());
                        break;
                    }
                }
            }
        }
        updateVideoDisabledMask();
    }

    /**
     * The device id drives equality, hashing and stream lookups; an id containing the rtmp marker
     * string flags the tile as an rtmp stream for onRender.
     */
    public void setVideoDeviceId(String deviceId) {
        deviceInfo.setDeviceId(deviceId);
        rtmpStream = deviceId.contains("rtmptt");
    }

    /**
     * Stored so initVideoMark can apply the pause state again after a page reload.
     */
    public void setVideoPauseStatus(boolean paused) {
        videoPaused = paused;
        if (markInited) {
            videoMarkWebView.setVideoMarkPauseStatus(paused);
        }
    }

    public void setViewType(int type) {
        viewType = type;
    }

    /**
     * Forwards visibility to the renderer, except that a whiteboard keeps it gone unless screen
     * share is open. becameVisible is taken before super changes state, so only a real switch to
     * visible posts a pending renderer recovery and, for screen tiles, the two-pass relayout.
     */
    @Override
    public void setVisibility(int visibility) {
        boolean becameVisible = visibility == VISIBLE && getVisibility() != VISIBLE;
        if (viewType == WHITEBOARD) {
            renderer.clearAnimation();
            if (!screenOpen) {
                if (renderer.getVisibility() == VISIBLE) {
                    renderer.setVisibility(GONE);
                }
            } else {
                renderer.setVisibility(visibility);
            }
        } else if (renderer != null) {
            renderer.setVisibility(visibility);
        }
        super.setVisibility(visibility);
        if (becameVisible && pendingReattach) {
            post(this::reattachRenderer);
        }
        if (becameVisible && viewType == SCREEN) {
            post(this::relayoutContainer);
        }
    }

    /**
     * Stores the wish; if it already equals the applied level any pending apply is cancelled,
     * otherwise the apply task is scheduled 500 ms out.
     */
    public void setWishResolutionType(int type) {
        int before = getWishResotionType();
        deviceInfo.setWishResolution(type);
        if (resolutionType() == getWishResotionType()) {
            removeCallbacks(resolutionRunnable);
            if (type == ORIGINAL && isLoadingVisible()) {
                LogHelper.e("SubTrace", "res skip already original deviceId=" + getLogDeviceId() + " appliedType=" + resolutionType());
            }
            return;
        }
        LogHelper.e("SubTrace", "res schedule deviceId=" + getLogDeviceId() + " " + before + "->" + type + " loading=" + isLoadingVisible());
        postDelayed(resolutionRunnable, 500);
    }

    /**
     * Z-order 1 makes the layout compact, so a visible mask is redone.
     */
    public void setZOrder(int order) {
        if (renderer != null) {
            renderer.setZOrder(order);
        }
        if (videoDisabledMask != null && videoDisabledMask.getVisibility() == VISIBLE) {
            updateDisabledAvatarLayout(getWidth(), getHeight());
        }
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }

    public void setZOrderOnTop(boolean onTop) {
        // do nothing
    }

    /**
     * Not for whiteboards, screen share or while drawing. Shows the close menu, shows the control
     * button only when allowed and the device has a control type, and detaches touch through super
     * so the stored zoom listener survives for restoring.
     */
    public void showLongPressMenu(boolean showControl) {
        if (viewType == WHITEBOARD || isScreenShareSurface() || markEnabled) {
            return;
        }
        closeLayout.setVisibility(VISIBLE);
        if (!showControl || getUser().getControlType(getDeviceId()).isEmpty()) {
            controlButton.setVisibility(GONE);
        } else {
            controlButton.setVisibility(VISIBLE);
        }
        super.setOnTouchListener(null);
    }

    /**
     * Also updates the disabled-mask badge and the name width, since a visible badge takes 20 dp
     * of the pill in meeting style.
     */
    public void showRoleIcon(boolean show) {
        ImageView imageView = roleIcon;
        if (show) {
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }
        if (roleDisabledIcon != null) {
            roleDisabledIcon.setVisibility(show ? VISIBLE : GONE);
        }
        updateNameMaxWidth();
    }


    /**
     * Renderer callback for the first frame: hides the loading layer, shows the mark overlay and
     * stops the waiting animation.
     */
    @Override
    public void startRender() {
        Log.i("MuVideo", "startRender HIDE_LOADING deviceId=" + getDeviceId() + " nick=" + (getUser() != null ? getUser().getNickName() : null) + " attached=" + isAttachedToWindow() + " hash=" + hashCode());
        loadingLayout.setVisibility(GONE);
        // 画面开始渲染后显示视频标注 WebView
        if (videoMarkWebView != null) {
            videoMarkWebView.setVisibility(VISIBLE);
        }
        if (loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
    }


    /**
     * Undoes everything the control button turned on, including the dragged USB panel offset and
     * any half-routed USB gesture, and notifies the far side; does nothing when not controlling.
     */
    public void stopControl() {
        if (controlling) {
            controlling = false;
            controlButton.setSelected(false);
            zoomTouchListener.tapMode = 0;
            controlStatusLayout.setVisibility(GONE);
            usbControlLayout.setVisibility(GONE);
            usbControlLayout.setTranslationX(0);
            usbControlLayout.setTranslationY(0);
            touchedView = null;
            ptzControlLayout.setVisibility(GONE);
            MeetingManager.getInstance().sendVideoControl(controlling, getUser().getUserId(), getDeviceId());
        }
    }

    public void stopDrawMark() {
        markSent = false;
    }

    /**
     * Renderer callback when frames stop: shows loading again and hides the mark overlay while
     * keeping its layout; skipped after destroy.
     */
    @Override
    public void stopRender() {
        if (destroyed) {
            return;
        }
        loadingLayout.setVisibility(VISIBLE);
        if (videoMarkWebView != null) {
            videoMarkWebView.setVisibility(INVISIBLE);
        }
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
    }


    /**
     * Called when camera state may have changed: refreshes the mask, then while drawing on a
     * set-up page turns the page's drawing on or off to follow isVideoEnabled.
     */
    public void updateDrawVideoMarkStatus() {
        updateVideoDisabledMask();
        if (!markInited) {
            return;
        }
        if (!markEnabled) {
            return;
        }
        if (isVideoEnabled()) {
            if (markTool != null && markTool.getSetting("settings") != null) {
                videoMarkWebView.setTool(markTool.getSetting("settings"));
            }
            videoMarkWebView.enableRemark();
        } else {
            videoMarkWebView.disableRemark();
        }
    }

    public void updateModifyVisibility() {
        setModifyVisibility(modifyAllowed);
    }

    /**
     * Sends this tile user's properties with false; the string overload sends the given properties
     * with true, as initVideoMark does for the chairman's.
     */
    public void updateProperties() {
        if (markInited) {
            videoMarkWebView.updateProperties(getUser().getProperties(), false);
        }
    }

    public void updateProperties(String properties) {
        if (markInited) {
            videoMarkWebView.updateProperties(properties, true);
        }
    }

    /**
     * State text shows only in the classic style; setMeetingUiStyle hides it.
     */
    public void updateState(String state) {
        if (meetingUiStyle) {
            return;
        }
        stateText.setText(state);
        stateText.setVisibility(VISIBLE);
    }

    /**
     * Shows the disabled mask when the camera is off and a user is set, otherwise hides it and, in
     * meeting style, shows the top bar again. The mask uses the on-screen name, falling back to
     * the nickname, and an avatar: a letter when there is no http URL or loading fails, a circular
     * image once it loads while video is still off.
     */
    public void updateVideoDisabledMask() {
        if (videoDisabledMask == null) {
            return;
        }
        if (isVideoEnabled()) {
            videoDisabledMask.setVisibility(GONE);
            if (meetingUiStyle && screenShareGroup != null) {
                screenShareGroup.setVisibility(VISIBLE);
            }
            return;
        }
        WyUser user = getUser();
        if (user == null) {
            videoDisabledMask.setVisibility(GONE);
            if (meetingUiStyle && screenShareGroup != null) {
                screenShareGroup.setVisibility(VISIBLE);
            }
            return;
        }
        String name = nameText != null && !TextUtils.isEmpty(nameText.getText()) ? nameText.getText().toString() : user.getNickName();
        if (TextUtils.isEmpty(name)) {
            name = user.getNickName();
        }
        videoNameText.setText(name);
        videoDisabledMask.setVisibility(VISIBLE);
        updateDisabledAvatarLayout(getWidth(), getHeight());
        String avatarUrl = user.hasValidAvatarUrl() ? user.getAvatarUrl() : "";
        if (TextUtils.isEmpty(avatarUrl) || !avatarUrl.startsWith("http")) {
            showAvatarText(name);
            return;
        }
        String displayName = name;
        // onResourceReady returns false so Glide still delivers the bitmap to the target;
        // onLoadFailed returns true after showing the letter, so the target gets no failure
        // callback.
        Glide.with(getContext()).asBitmap().load(avatarUrl).centerCrop().listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                showAvatarText(displayName);
                return true;
            }
        }).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                // Re-checked on arrival because the camera may have come back on during the load.
                if (!isVideoEnabled()) {
                    RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    rounded.setCircular(true);
                    avatarImage.setImageDrawable(rounded);
                    avatarImage.setVisibility(VISIBLE);
                    avatarText.setVisibility(GONE);
                }
            }

            @Override
            public void onLoadCleared(Drawable drawable) {
            }
        });
    }

    /**
     * Per-tile device record: id, user, and wished and applied resolution levels, both starting at
     * ORIGINAL. Equality and hashing use the device id only, so the id must be set before equals
     * is called.
     */
    private class DeviceInfo {
        private String deviceId;
        private int appliedResolution;
        private int wishResolution;
        private WyUser user;
        private String initialId;

        private DeviceInfo(String id) {
            appliedResolution = ORIGINAL;
            wishResolution = ORIGINAL;
            initialId = id;
        }

        private String getDeviceId() {
            return deviceId;
        }

        private void setAppliedResolution(int resolution) {
            appliedResolution = resolution;
        }

        private void setUser(WyUser user) {
            this.user = user;
        }

        private void setDeviceId(String id) {
            deviceId = id;
        }

        private WyUser getUser() {
            return user;
        }

        private void setWishResolution(int wishResolution) {
            this.wishResolution = wishResolution;
        }

        private int getWishResolution() {
            return wishResolution;
        }

        /**
         * Asks MeetingManager about the current device id.
         */
        private boolean isLocalDevice() {
            return MeetingManager.getInstance().isLocalDevice(deviceId);
        }

        private int getAppliedResolution() {
            return appliedResolution;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            DeviceInfo deviceInfo = (DeviceInfo) obj;
            return deviceId.equals(deviceInfo.deviceId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceId);
        }
    }

    /**
     * Retries a failed main-frame load up to 3 times, and the count resets after a page finishes
     * without a main-frame error.
     * Certificate errors are always cancelled, never continued.
     */
    private class RetryWebViewClient extends WebViewClient {
        /**
         * retryCount counts reloads since the last clean finish; loadFailed marks that the current
         * load hit a main-frame error.
         */
        private int retryCount = 0;
        private boolean loadFailed = false;

        /**
         * A finish after an error keeps the count; only a clean finish resets it, and the flag is
         * then cleared for the next load.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (!loadFailed) {
                retryCount = 0;// 加载成功时重置计数
            }
            loadFailed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource errors are ignored. After three retries further main-frame errors leave
            // the page as it is until a clean finish resets the count.
            if (!request.isForMainFrame()) {
                return;
            }
            loadFailed = true;
            if (retryCount < 3) {
                retryCount++;
                view.reload();// 重新加载页面
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            sslErrorHandler.cancel();
        }
    }

    /**
     * Methods the board page calls as JSWhitePadInterface; they run on a WebView background
     * thread, and only the page-text update is posted to the UI thread.
     */
    private class WhiteboardJsBridge {
        @JavascriptInterface
        public void initCompleted() {
            LogHelper.i(logTag, "initCompleted: ");
            if (loadListener != null) {
                loadListener.loadCompleted();
            }
        }

        @JavascriptInterface
        public void pptSignalSend(String signal) {
            handleWpaidSignal(WySdk.getInstance().canModify(), signal);
        }

        @JavascriptInterface
        public void signalSend(String signal) {
            handleWpaidSignal(true, signal);
        }

        @JavascriptInterface
        public void updateCurrentFilePage(String current, String total) {
            post(() -> {
                if (paidMode == 1) {
                    pageText.setText("(" + current + "/" + total + ")");
                }
            });
        }
    }

    // --- Video Mark JS Bridge ---
    private class VideoMarkJsBridge {
        /**
         * Methods the mark page calls as JSVideoMarkInterface on a WebView background thread;
         * mosaic and frame requests go straight to the renderer from that thread, while load
         * completion and exit are posted to the UI thread.
         */
        @JavascriptInterface
        public void addMosaic(String data) {
            // The data needs id, x, y, w and h; a missing field only prints a stack trace and adds
            // nothing.
            try {
                JSONObject json = new JSONObject(data);
                String id = json.getString("id");
                float x = (float) json.getDouble("x");
                float y = (float) json.getDouble("y");
                float w = (float) json.getDouble("w");
                float h = (float) json.getDouble("h");
                renderer.addMosaicArea(id, x, y, w, h);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void exitRemark() {
            post(() -> {
                if (markTool != null) {
                    markTool.onExitRemark();
                }
            });
        }

        @JavascriptInterface
        public void getVideoFrame() {
            // Hands the page the renderer's current frame as Base64.
            videoMarkWebView.setVideoFrame(renderer.getFrameBase64());
        }

        @JavascriptInterface
        public void initCompleted() {
            LogHelper.i(logTag, "video mark loaded: ");
            // Posted so markLoaded and initVideoMark run on the UI thread alongside frameChanged.
            post(() -> {
                markLoaded = true;
                initVideoMark();
            });
        }

        @JavascriptInterface
        public void moveMosaic(String data) {
            try {
                JSONObject json = new JSONObject(data);
                String id = json.getString("id");
                float x = (float) json.getDouble("x");
                float y = (float) json.getDouble("y");
                float w = (float) json.getDouble("w");
                float h = (float) json.getDouble("h");
                renderer.updateMosaicArea(id, x, y, w, h);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void removeMosaic() {
            renderer.clearMosaicAreas();
        }

        @JavascriptInterface
        public void sendRemark(String signal) {
            handleWpaidSignal(true, signal);
        }

        @JavascriptInterface
        public void setTool(String settings) {
            // Saves the page's tool settings, which enabling drawing later sends back to the page.
            if (markTool != null) {
                markTool.saveSetting("settings", settings);
            }
        }
    }
}
