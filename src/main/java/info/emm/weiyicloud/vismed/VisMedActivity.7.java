package info.emm.weiyicloud.vismed;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.util.Rational;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ThumbnailAdapter;

import audio.AudioCapture;

import audioroute.AudioRouteManager;

import callback.ChannelListener;
import callback.SurfaceMenuListener;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.widget.WySurface;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that arranges the meeting's video surfaces into a main view with thumbnails or a grid,
 * and drives the mark button, picture-in-picture actions and cutout-aware toolbar placement.
 */
public class VisMedActivity extends AppCompatActivity implements WyObserver
        , MessageObserver, StreamObserver, ChairmanControlListenner,
        ChannelListener, SurfaceMenuListener, CameraCtrlObserver,
        ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener, AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {


    //UI
    private RecyclerView thumbnailList;
    private RelativeLayout mainVideoContainer;
    private ImageView expandIcon;
    private ImageView cameraIcon;
    private ImageView bottomToggle;
    private ImageView horizontalNextArrow;
    private TextView interactButton;
    private LinearLayout toolbarLayout;
    private LinearLayout contentLayout3;
    private TextView infoText;
    private RelativeLayout fullScreenContainer;
    private RelativeLayout contentLayout;
    private View overlayView;
    private RelativeLayout tipLayout;
    private ImageView bottomMoreButton;
    private ImageView handIcon;
    private ImageView bottomMoreIndicator;
    RelativeLayout bottomBar;
    private RelativeLayout bottomBar2;
    private LinearLayout bottomLayout;
    private ImageView exitButton;
    private ImageView fullscreenOrientButton;



    private PopupWindow messagePopup;
    private PopupWindow floatPopup;
    private FloatView floatView;

    private WindowManager windowManager;

    String deviceId;


    private boolean audioEnabled = true;

    private LinearLayoutManager smallVideoLayoutManager;



    private boolean freeMark = false;

    private List<WySurface> surfaces = new ArrayList<>();

    // 0: main video with thumbnail list, otherwise grid layout
    private int layoutMode2 = 0;


    private boolean isFullscreen = false;

    private ThumbnailAdapter thumbnailAdapter;


    private String interactDeviceId = "";



    private String backupSerial;

    private String pendingValue;

    private String cachedValue;


    private boolean checkPassword = true;

    private void updateMarkButton() {
        Drawable[] drawables = interactButton.getCompoundDrawables();
        // Index 1 of getCompoundDrawables() is the top drawable; the cast assumes the button's top
        // drawable is a LevelListDrawable. Levels used: 0 greyed out, 1 available, 2 active.
        LevelListDrawable leftDrawable = (LevelListDrawable) drawables[1];
        // With no surfaces, marking is unavailable, so the button is greyed and nothing else is
        // touched. This early return also keeps surfaces.get(0) below from failing on an empty
        // list.
        if (surfaces.size() < 1) {
            leftDrawable.setLevel(0);
            interactButton.setBackgroundResource(R.color.transparent);
            interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_gray_color));
            return;
        }

        if(layoutMode2==1){
            // Marking is offered only when a device id is set for interaction or free marking is
            // on; otherwise the grid shows the greyed state.
            if(interactDeviceId.length()<=0&&!freeMark){
                leftDrawable.setLevel(0);
                interactButton.setBackgroundResource(R.color.transparent);
                interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_gray_color));
                return;
            }
            // In grid mode, every surface except the whiteboard gets marking enabled, not just the
            // first one.
            if(interactButton.isSelected()) {
                leftDrawable.setLevel(2);
                interactButton.setBackgroundResource(R.drawable.vis_shape_rectangle_white_r9);
                interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_color));
                for (int i = 0; i < this.surfaces.size(); i++) {
                    if (!this.surfaces.get(i).getDeviceId().equals("whiteboard")) {
                        this.surfaces.get(i).enableDrawVideoMark();
                    }
                }
            }else {
                leftDrawable.setLevel(1);
                interactButton.setBackgroundResource(R.color.transparent);
                interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_color));
            }
        }else{
            // pubId is read but not used further in this method.
            String pubId=this.surfaces.get(0).getDeviceId();
            // Main-video mode: surface 0 is the main video, and only it may take marks while the
            // thumbnails are switched off.
            if (interactDeviceId.length() > 0 || freeMark) {
                boolean isSelected = interactButton.isSelected();
                if (isSelected) {
                    leftDrawable.setLevel(2);
                    interactButton.setBackgroundResource(R.drawable.vis_shape_rectangle_white_r9);
                    interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_color));

                    // only the main video can be marked, the whiteboard never
                    if(!this.surfaces.get(0).getDeviceId().equals("whiteboard")){
                        this.surfaces.get(0).enableDrawVideoMark();
                    }

                    for (int i = 1; i < this.surfaces.size(); i++) {
                        this.surfaces.get(i).disableDrawVideoMark();
                    }

                } else {
                    leftDrawable.setLevel(1);
                    interactButton.setBackgroundResource(R.color.transparent);
                    interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_color));
                }
            }else{
                leftDrawable.setLevel(0);
                interactButton.setBackgroundResource(R.color.transparent);
                interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_gray_color));
                // When marking is no longer allowed but the button is still selected, every
                // surface's marking is cleared so none stays drawable.
                boolean isSelected = interactButton.isSelected();
                if (isSelected) {
                    for (WySurface surface : this.surfaces) {
                        surface.disableDrawVideoMark();
                    }
                }
            }
        }
    }



    /**
     * Returns null below API 26, because PictureInPictureParams and RemoteAction only exist from
     * Android O on.
     */
    private PictureInPictureParams createPipParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Icon audioIcon = Icon.createWithResource(this,
                    WySdk.getInstance().hasmAudio()? R.drawable.vis_selector_audio_select:R.drawable.vis_selector_audio);
            // The request code is 0 or 1 depending on the audio state, so the two variants map to
            // different PendingIntents even though the Intent is the same.
            final PendingIntent audioPendingIntent = PendingIntent.getBroadcast(
                    VisMedActivity.this, WySdk.getInstance().hasmAudio()?0:1,
                    new Intent("PIP_AUDIO_CONTROL"), PendingIntent.FLAG_IMMUTABLE);
            final RemoteAction audioAction = new RemoteAction( audioIcon,  "",  "",  audioPendingIntent);
            ArrayList<RemoteAction> actions = new ArrayList<>();
            actions.add(audioAction);
            // Picture-in-picture window ratio follows the landscape flag: 16:9 when true, 9:16
            // otherwise.
            Rational rational = landscape ? new Rational(16,9) : new Rational(9,16);
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setActions(actions)
                    .setAspectRatio(rational)
                    .build();
            return params;
        } else {
            return null;
        }
    }


    // Rebuilds the video area for the current layout mode and number of surfaces
    private void layoutVideos() {

        // The full-screen view is left first, so every surface can be placed again from a known
        // state.
        exitFullscreen(false);

        updateMarkButton();
        // Each surface is detached from its current parent before being added again; addView fails
        // on a view that already has a parent.
        for (int i = 0; i < this.surfaces.size(); i++) {
            WySurface surface = this.surfaces.get(i);
            ViewGroup parent = (ViewGroup) surface.getParent();
            if (parent != null) {
                parent.removeView(surface);
            }
            surface.setVisibility(View.VISIBLE);
            surface.setZOrder(1);
            surface.resetScale();
        }
        if(this.surfaces.size()>0) {
            // The first surface is the main video and is given z-order 0, while all the others get
            // 1.
            this.surfaces.get(0).setZOrder(0);
        }
        contentLayout.setVisibility(View.GONE);

        handIcon.setVisibility(View.GONE);
        horizontalNextArrow.setVisibility(View.GONE);
        bottomMoreButton.setVisibility(View.GONE);
        bottomMoreIndicator.setVisibility(View.GONE);

        if (layoutMode2 == 0) {
            int videoCount = this.surfaces.size();

            RelativeLayout.LayoutParams lp;
            if (videoCount == 0) {
                expandIcon.setVisibility(View.VISIBLE);
                cameraIcon.setVisibility(View.GONE);
                bottomToggle.setVisibility(View.GONE);
                this.mainVideoContainer.setVisibility(View.GONE);
                thumbnailList.setVisibility(View.GONE);
                thumbnailAdapter.notifyDataSetChanged();
            } else if (videoCount == 1) {
                cameraIcon.setVisibility(View.GONE);
                bottomToggle.setVisibility(View.GONE);

                thumbnailList.setVisibility(View.GONE);
                thumbnailAdapter.notifyDataSetChanged();

                this.mainVideoContainer.setVisibility(View.VISIBLE);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((RelativeLayout) this.mainVideoContainer).addView(this.surfaces.get(0), lp);
                // -1 asks the main video for its full resolution; thumbnails below ask for level
                // 2.
                applyWishResolution(this.surfaces.get(0), -1);
            } else {
                // A vertical contentLayout3 means portrait, with thumbnails in a horizontal strip
                // below. When there are more than five surfaces, the "more" controls appear for
                // the strip that does not fit.
                if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
                    cameraIcon.setVisibility(View.GONE);
                    bottomToggle.setVisibility(View.VISIBLE);
                    if (surfaces.size() > 5) {
                        bottomMoreButton.setVisibility(View.VISIBLE);
                        bottomMoreIndicator.setVisibility(View.VISIBLE);
                    }

                } else {
                    cameraIcon.setVisibility(View.VISIBLE);
                    bottomToggle.setVisibility(View.GONE);
                    if (surfaces.size() > 5) {
                        handIcon.setVisibility(View.VISIBLE);
                        horizontalNextArrow.setVisibility(View.VISIBLE);
                    }
                }

                this.mainVideoContainer.setVisibility(View.VISIBLE);
                thumbnailList.setVisibility(View.VISIBLE);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((RelativeLayout) this.mainVideoContainer).addView(this.surfaces.get(0), lp);
                thumbnailAdapter.notifyDataSetChanged();
                applyWishResolution(this.surfaces.get(0), -1);
                for (int i = 1; i < this.surfaces.size(); i++) {
                    applyWishResolution(this.surfaces.get(i), 2);
                }

            }

        } else {

            int videoCount = this.surfaces.size();
            expandIcon.setVisibility(View.GONE);
            cameraIcon.setVisibility(View.GONE);
            bottomToggle.setVisibility(View.GONE);
            this.mainVideoContainer.setVisibility(View.GONE);
            thumbnailList.setVisibility(View.GONE);

            // The container's size is read during layout; it is 0 if the container has not been
            // measured yet, and then every margin below comes out as 0.
            int max_w= fullScreenContainer.getWidth();
            int max_h=fullScreenContainer.getHeight();

            // grid: each surface fills the container and is placed by its margins
            RelativeLayout.LayoutParams lp;
            // Counts above 11 match no case, so those surfaces are detached but never added to the
            // grid.
            switch (videoCount) {
                case 0:
                    expandIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    this.fullScreenContainer.addView(this.surfaces.get(0), lp);
                    applyWishResolution(this.surfaces.get(0), -1);
                    break;
                case 2:
                    for (int i = 0; i < 2; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        lp.setMargins((max_w/2)*i, 0, (max_w/2)*(1-i), 0);
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), -1);
                    }
                    break;
                case 3:
                    for (int i = 0; i < 3; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);;
                        if (i == 0) {
                            lp.setMargins(0, 0, 0, max_h/2);
                        } else {
                            // Three videos: surface 0 fills the top half, and surfaces 1 and 2
                            // split the bottom half at max_w/2.
                            lp.setMargins((i - 1) * max_w/2, max_h/2, (2 - i) * max_w/2, 0);
                        }

                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), -1);
                    }
                    break;
                case 4:
                    for (int i = 0; i < 4; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 2) {
                            lp.setMargins((max_w/2) *i, 0, (max_w/2) *(1 - i), max_h/2);
                        } else {
                            lp.setMargins((max_w/2) * (i - 2), max_h/2, (max_w/2) * (3 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        // From four videos on, each tile is smaller, so level 1 is requested;
                        // seven or more use level 2.
                        applyWishResolution(this.surfaces.get(i), 1);
                    }
                    break;
                case 5:
                    for (int i = 0; i < 5; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 2) {
                            lp.setMargins((max_w/2) * i, 0, (max_w/2) * (1 - i), max_h/2);
                        } else {
                            // Five videos: two tiles on top, three below. With max_w=900, the
                            // bottom tiles start at x=0, 300 and 600.
                            lp.setMargins((max_w/3) * (i - 2), max_h/2, (max_w/3)  * (4 - i), 0);
                        }

                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), 1);
                    }
                    break;
                case 6:
                    for (int i = 0; i < 6; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 3) {
                            lp.setMargins((max_w/3) * i, 0, (max_w/3) * (2 - i), max_h/2);
                        } else {
                            lp.setMargins((max_w/3) * (i - 3), max_h/2,(max_w/3)* (5 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), 1);
                    }
                    break;
                case 7:
                    for (int i = 0; i < 7; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 2) {
                            // From seven videos on, there are three rows of height max_h/3. Seven
                            // is arranged as 2+2+3 and eight as 2+3+3.
                            lp.setMargins((max_w/2) * i, 0, (max_w/2) * (1 - i), max_h/3*2);
                        } else if (i < 4) {
                            lp.setMargins((max_w/2) * (i - 2), max_h/3, (max_w/2) * (3 - i), max_h/3);
                        } else {
                            lp.setMargins((max_w/3)  * (i - 4), max_h/3* 2, (max_w/3) * (6 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), 2);
                    }
                    break;
                case 8:
                    for (int i = 0; i < 8; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 2) {
                            lp.setMargins((max_w/2) * i, 0, (max_w/2) * (1 - i), max_h/3*2);
                        } else if (i < 5) {
                            lp.setMargins((max_w/3) * (i - 2), max_h/3, (max_w/3) * (4 - i), max_h/3);
                        } else {
                            lp.setMargins((max_w/3) * (i - 5), max_h/3* 2,(max_w/3) * (7 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), 2);
                    }
                    break;
                case 9:
                    for (int i = 0; i < 9; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 3) {
                            lp.setMargins((max_w/3) * i, 0, (max_w/3) * (2 - i), max_h/3*2);
                        } else if (i < 6) {
                            lp.setMargins((max_w/3) * (i - 3), max_h/3, (max_w/3) * (5 - i), max_h/3);
                        } else {
                            lp.setMargins((max_w/3) * (i - 6), max_h/3* 2, (max_w/3) * (8 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), 2);
                    }
                    break;
                case 10:
                    for (int i = 0; i < 10; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 3) {
                            lp.setMargins((max_w/3) * i, 0, (max_w/3) * (2 - i), max_h/3*2);
                        } else if (i < 6) {
                            lp.setMargins((max_w/3) * (i - 3), max_h/3, (max_w/3) * (5 - i), max_h/3);
                        } else {
                            // Ten videos: 3+3+4, with the bottom row in quarters. Eleven is 3+4+4.
                            lp.setMargins((max_w/4) * (i - 6), max_h/3* 2, (max_w/4) * (9 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), 2);
                    }
                    break;
                case 11:
                    for (int i = 0; i < 11; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 3) {
                            lp.setMargins((max_w/3) * i, 0, (max_w/3) * (2 - i), max_h/3*2);
                        } else if (i < 7) {
                            lp.setMargins((max_w/4) * (i - 3), max_h/3, (max_w/4) * (6 - i), max_h/3);
                        } else {
                            lp.setMargins((max_w/4) * (i - 7),max_h/3* 2, (max_w/4) * (10 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), 2);
                    }
                    break;

            }
        }
        // The thumbnail list is refreshed last, after the surfaces have been placed in their new
        // containers.
        refreshThumbnails();
    }

    private void hideFloatView(){
        // windowManager is used as the marker that the float view was set up; before that,
        // floatView is not touched.
        if(windowManager==null){
            return;
        }
        floatView.setVisibility(View.GONE);

    }


    /**
     * Sizes the side panel, video area and popups for the screen's aspect ratio.
     */
    private void applyLayoutParams() {

        // The aspect ratio decides the layout. For example, 1920x1080 gives 1.78, which is above
        // 1.75 and counts as landscape; 1600x1200 gives 1.33 and counts as portrait.
        float width = this.getResources().getDisplayMetrics().widthPixels;
        float height = this.getResources().getDisplayMetrics().heightPixels;

        float aspectRatio = width / height;


        LinearLayout.LayoutParams contentParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        // On this device model the side panel gets weight 0.6 instead of 1.0.
        if(android.os.Build.MODEL.equals("RK3588S2")){
            contentParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f);
        }
        LinearLayout.LayoutParams contentParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        LinearLayout.LayoutParams contentParams3 = null;
        LinearLayout.LayoutParams containerParams = null;
        // These device models always take the portrait branch, whatever their aspect ratio.
        if (aspectRatio > 1.75f && !Build.MODEL.equals("I-5310") && !Build.MODEL.equals("I-5320") && !Build.MODEL.equals("I-5210")) {
            // Landscape mode
            contentParams3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 10f);
            containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 14.0f);

            // While in full screen, orientation changes are skipped here so the full-screen
            // arrangement is not disturbed.
            if (!isFullscreen) {
                contentLayout3.setOrientation(LinearLayout.HORIZONTAL);
                smallVideoLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            }
            // In landscape, popups are 7/19 of the screen width; for example, 1920 gives 707 px.
            this.messagePopup.setWidth((int) (width * 7.0f / 19.0f));
            this.floatPopup.setWidth((int) (width * 7.0f / 19.0f));
        } else {
            // Portrait mode
            contentParams3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 14f);
            containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 22.0f);

            if (!isFullscreen) {
                contentLayout3.setOrientation(LinearLayout.VERTICAL);
                smallVideoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            }

            // In portrait, popups are 5/14 of the width; for example, 1200 gives 428 px.
            this.messagePopup.setWidth((int) (width * 5.0f / 14.0f));
            this.floatPopup.setWidth((int) (width * 5.0f / 14.0f));
        }


        this.bottomBar.setLayoutParams(contentParams1);
        this.bottomLayout.setLayoutParams(contentParams3);
        this.bottomBar2.setLayoutParams(contentParams2);
        this.fullScreenContainer.setLayoutParams(containerParams);



        // DisplayCutout requires API 28; on older devices no inset listener is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            toolbarLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (displayCutout != null) {
                        // keep the toolbar clear of the display cutout
                        if (displayCutout.getSafeInsetLeft() > 0) {
                            firstVisible = displayCutout.getSafeInsetLeft();
                            RelativeLayout.LayoutParams rightLayout = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                            rightLayout.width = 0;
                            overlayView.setLayoutParams(rightLayout);

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
                            layoutParams.leftMargin = firstVisible;
                            layoutParams.rightMargin = 0;
                            toolbarLayout.setLayoutParams(layoutParams);
                        } else if (displayCutout.getSafeInsetRight() > 0) {
                            firstVisible = displayCutout.getSafeInsetRight();
                            RelativeLayout.LayoutParams rightLayout = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                            rightLayout.width = firstVisible;
                            overlayView.setLayoutParams(rightLayout);

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
                            layoutParams.leftMargin = 0;
                            layoutParams.rightMargin = firstVisible;
                            toolbarLayout.setLayoutParams(layoutParams);
                        }
                    }

                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) tipLayout.getLayoutParams();
                    // The tip and info views are kept clear of both the side panel and the cutout
                    // overlay. This runs on every insets pass, cutout or not.
                    layoutParams2.rightMargin = bottomBar.getWidth() + overlayView.getWidth();
                    tipLayout.setLayoutParams(layoutParams2);


                    RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) infoText.getLayoutParams();
                    layoutParams3.rightMargin = bottomBar.getWidth() + overlayView.getWidth();
                    infoText.setLayoutParams(layoutParams3);

                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
            });
        }



        // Navigation visibility is only updated outside full screen, which controls its own
        // visibility.
        if (!isFullscreen) {
            updateNavigationVisibility();
        }
    }

    private void removeLayoutListener() {
        View decorView = null;
        // Either the window or its decor view may be absent during teardown, so both are checked
        // before the listener is removed.
        if (this.getWindow() != null) {
            decorView = this.getWindow().getDecorView();
        }

        if (decorView != null) {
            decorView.removeOnLayoutChangeListener(layoutChangeListener);
        }
        if (this.fullscreenOrientButton != null) {
            this.fullscreenOrientButton.setVisibility(View.GONE);
        }
    }

    /**
     * This is final and must be assigned in a constructor or initializer; it is removed in
     * removeLayoutListener.
     */
    private final View.OnLayoutChangeListener layoutChangeListener;

    /**
     * This holds the last cutout safe inset in pixels, taken from the left or right side,
     * whichever is non-zero.
     */
    private int firstVisible;

    private void focusFirstShare() {
        // first surface of view type 2
        int index=-1;
        for(int i=0;i<this.surfaces.size();i++){
            if(this.surfaces.get(i).getViewType()==2){
                index=i;
                break;
            }
        }
        // Only the first surface of view type 2 is removed. If there is none, only the preview is
        // refreshed.
        if (index>-1) {
            removeSurface(index);
        }
        refreshPreview();
    }

    private boolean cameraReady;

    // picture-in-picture aspect ratio: 16:9 when true, 9:16 otherwise
    private boolean landscape;



}
