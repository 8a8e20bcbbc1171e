/*
 * Checks that LoadMoreFooterView shows only the view for its current status and hides the others,
 * starting with all three gone before any status is set. It also checks that a click on the error
 * view calls the retry listener with the footer itself. Listener calls are collected in a list so
 * their count and argument can still be checked after the status has moved on.
 */
package info.emm.commonlib.widget.recycleview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import info.emm.weiyicloud.meeting.R;

/** The footer shows one view per status and retries from its error view. */
@RunWith(RobolectricTestRunner.class)
public class RefreshViewsTest {

    @Test
    public void footerShowsOneViewPerStatusAndRetriesFromItsErrorView() {
        Context context = RuntimeEnvironment.getApplication();
        LoadMoreFooterView footer = new LoadMoreFooterView(context);
        View loading = footer.findViewById(R.id.loadingView);
        View error = footer.findViewById(R.id.errorView);
        View end = footer.findViewById(R.id.theEndView);
        List<LoadMoreFooterView> retried = new ArrayList<>();
        // Each retry call appends the footer it was given, so the list's size counts the retries.
        footer.setOnRetryListener(retried::add);

        assertVisible(footer);
        footer.setStatus(LoadMoreFooterView.Status.LOADING);
        assertVisible(footer, loading);
        footer.setStatus(LoadMoreFooterView.Status.ERROR);
        assertVisible(footer, error);
        // This click, made while in ERROR, is the only retry; switching to THE_END afterwards must
        // not add another.
        error.performClick();
        footer.setStatus(LoadMoreFooterView.Status.THE_END);
        assertVisible(footer, end);
        assertEquals(1, retried.size());
        assertSame(footer, retried.get(0));
    }

    /**
     * Checks the three status views: each must be VISIBLE if it is among shown, compared by
     * identity, and GONE otherwise. With no shown views, all three must be GONE.
     */
    private static void assertVisible(LoadMoreFooterView footer, View... shown) {
        int[] ids = {R.id.loadingView, R.id.errorView, R.id.theEndView};
        for (int id : ids) {
            View view = footer.findViewById(id);
            boolean expected = false;
            for (View s : shown) expected |= s == view;
            assertEquals(expected ? View.VISIBLE : View.GONE, view.getVisibility());
        }
    }
}
