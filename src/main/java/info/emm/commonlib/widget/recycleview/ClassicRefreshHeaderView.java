/*
 * A refresh header view for a list. On construction it inflates its layout into itself, keeps
 * references to the arrow, success icon, progress bar and text, and preloads the up and down
 * rotation animations; nothing in it changes their state yet.
 */
package info.emm.commonlib.widget.recycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.emm.weiyicloud.meeting.R;

public class ClassicRefreshHeaderView extends RelativeLayout {

    private ImageView arrowImage;
    private ImageView successImage;
    private ProgressBar progressBar;
    private TextView refreshText;

    private boolean refreshing = false;

    private Animation rotateUpAnim;
    private Animation rotateDownAnim;

    public ClassicRefreshHeaderView(Context context) {
        this(context, null);
    }

    public ClassicRefreshHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here; inflate attaches the layout as children of this RelativeLayout,
     * so the findViewById lookups that follow must come after it.
     */
    public ClassicRefreshHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_irecyclerview_classic_refresh_header_view, this);
        refreshText = findViewById(R.id.tvRefresh);
        arrowImage = findViewById(R.id.ivArrow);
        successImage = findViewById(R.id.ivSuccess);
        progressBar = findViewById(R.id.progressbar);
        rotateUpAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_up);
        rotateDownAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_down);

    }


}
