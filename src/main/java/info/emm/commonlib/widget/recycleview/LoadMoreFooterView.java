/*
 * A list footer that shows one of three child views (loading, error or end), or none, according to
 * a Status value. setStatus stores the value and at once recomputes every child's visibility, and
 * the constructor starts in GONE so nothing shows until a caller sets a status. Tapping the error
 * view hands this footer to the registered retry listener, which can start a new load and set the
 * status again.
 */
package info.emm.commonlib.widget.recycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import info.emm.weiyicloud.meeting.R;

public class LoadMoreFooterView extends FrameLayout {

    private View loadingView;
    private View errorView;
    private View theEndView;
    private Status status;
    private OnRetryListener retryListener;

    public LoadMoreFooterView(Context context) {
        this(context, null);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing true makes the inflated views children of this FrameLayout, so the lookups that
        // follow find them under this view.
        LayoutInflater.from(context).inflate(R.layout.layout_irecyclerview_load_more_footer_view, this, true);
        loadingView = findViewById(R.id.loadingView);
        errorView = findViewById(R.id.errorView);
        theEndView = findViewById(R.id.theEndView);
        errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener registered, taps on the error view do nothing.
                if (retryListener != null) {
                    retryListener.onRetry(LoadMoreFooterView.this);
                }
            }
        });
        setStatus(Status.GONE);
    }

    /**
     * Each branch sets all three children, so at most one is visible and nothing from an earlier
     * status stays shown; status must be non-null, since a switch on a null enum throws
     * NullPointerException.
     */
    private void updateViewVisibility() {
        switch (status) {
            case GONE:
                loadingView.setVisibility(GONE);
                errorView.setVisibility(GONE);
                theEndView.setVisibility(GONE);
                break;

            case LOADING:
                loadingView.setVisibility(VISIBLE);
                errorView.setVisibility(GONE);
                theEndView.setVisibility(GONE);
                break;

            case ERROR:
                loadingView.setVisibility(GONE);
                errorView.setVisibility(VISIBLE);
                theEndView.setVisibility(GONE);
                break;

            case THE_END:
                loadingView.setVisibility(GONE);
                errorView.setVisibility(GONE);
                theEndView.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }

    public void setStatus(Status newStatus) {
        status = newStatus;
        updateViewVisibility();
    }

    public enum Status {
        GONE,
        LOADING,
        ERROR,
        THE_END
    }

    public interface OnRetryListener {
        void onRetry(LoadMoreFooterView view);
    }
}
