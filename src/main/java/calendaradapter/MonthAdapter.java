package calendaradapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.Calendar;

import date.CalendarDate;
import info.emm.weiyicloud.meeting.R;

/**
 * Pages of a calendar pager around a focused day. In month mode each page is a month (six rows,
 * Sunday first); in week mode each page is one week, drawn in the row the calendar collapsed to.
 */
public class MonthAdapter extends PagerAdapter {
    public static final int ROWS = 6;
    /**
     * The focus sits on the middle page, 500, leaving about 500 pages to page through on either
     * side.
     */
    private static final int PAGES = 1000;

    private final Context context;
    private final SparseArray<DayPage> pages = new SparseArray<>();
    /** The focused day, shown on page anchorPosition. */
    private CalendarDate anchor;
    private int anchorPosition = PAGES / 2;
    private int primary = PAGES / 2;
    private boolean weekMode;
    private int weekRow;

    public MonthAdapter(Context context, CalendarDate focus) {
        this.context = context;
        this.anchor = focus;
    }

    @Override
    public int getCount() {
        return PAGES;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        DayPage page = new DayPage(context);
        bind(page, position);
        container.addView(page);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        pages.remove(position);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page in view. Mode switches re-anchor on it so the visible page does not jump.
        primary = position;
    }

    /** Pages by week from here on, starting with the week in the given row of the current month. */
    public void switchToWeek(int row) {
        if (weekMode) return;
        // This is the month now in view, as primary pages away from the anchor's month.
        CalendarDate month = anchor.addMonths(primary - anchorPosition);
        Calendar first = firstOfMonth(month.year, month.month);
        // These are the blank cells before day 1: 0 when the month starts on Sunday, up to 6 for
        // Saturday.
        int lead = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // This is the first day of the chosen row, clamped to the month. With lead 3, row 0 gives
        // -2, so 1. With lead 0, row 5 of a 30-day month gives 36, so 30.
        int day = Math.max(1, Math.min(row * 7 - lead + 1, first.getActualMaximum(Calendar.DAY_OF_MONTH)));
        anchor = new CalendarDate(month.year, month.month, day);
        // Weeks are counted from the current page from now on, so position minus anchorPosition is
        // a week offset.
        anchorPosition = primary;
        weekRow = row;
        weekMode = true;
        // Pages already created are rebound in place, because the pager keeps them.
        refresh();
    }

    /** Pages by month again, starting with the month of the current week. */
    public void switchToMonth() {
        if (!weekMode) return;
        anchor = anchor.addWeeks(primary - anchorPosition);
        anchorPosition = primary;
        weekMode = false;
        refresh();
    }

    /** The row of the focused week on the current page (the first row on months paged to). */
    public int getRowIndex() {
        if (weekMode) return weekRow;
        // A month paged to, away from the focus, collapses on its first row.
        if (primary != anchorPosition) return 0;
        Calendar first = firstOfMonth(anchor.year, anchor.month);
        // Row = (lead + day - 1) / 7. With lead 3 and day 15 that is 17 / 7 = 2.
        return (first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + anchor.day - 1) / 7;
    }

    private void refresh() {
        for (int i = 0; i < pages.size(); i++) bind(pages.valueAt(i), pages.keyAt(i));
    }

    private void bind(DayPage page, int position) {
        // A zero marks a blank cell; DayPage skips it.
        int[] days = new int[ROWS * 7];
        if (weekMode) {
            CalendarDate date = anchor.addWeeks(position - anchorPosition);
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(date.year, date.month - 1, date.day);
            // This steps back to the week's Sunday, since DAY_OF_WEEK counts Sunday as 1. A
            // Wednesday (4) moves back 3 days.
            day.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
            for (int i = 0; i < 7; i++) {
                // Only the collapsed row is filled and the other rows stay blank. A week crossing
                // a month end shows the other month's day numbers.
                days[weekRow * 7 + i] = day.get(Calendar.DAY_OF_MONTH);
                day.add(Calendar.DATE, 1);
            }
        } else {
            CalendarDate month = anchor.addMonths(position - anchorPosition);
            Calendar first = firstOfMonth(month.year, month.month);
            int lead = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            int length = first.getActualMaximum(Calendar.DAY_OF_MONTH);
            // At most 6 + 31 = 37 cells are used, within the 42 cells of six rows.
            for (int d = 1; d <= length; d++) days[lead + d - 1] = d;
        }
        page.setDays(days);
    }

    private static Calendar firstOfMonth(int year, int month) {
        Calendar first = Calendar.getInstance();
        // clear() drops the current time fields. Months here run 1–12, while Calendar's run 0–11.
        first.clear();
        first.set(year, month - 1, 1);
        return first;
    }

    /** One page: the day numbers in a 7 x ROWS grid, blank cells left empty. */
    static final class DayPage extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int[] days = new int[0];

        DayPage(Context context) {
            super(context);
            paint.setColor(context.getResources().getColor(R.color.calendar_day_text, null));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        void setDays(int[] days) {
            this.days = days;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cellWidth = getWidth() / 7f;
            float cellHeight = getHeight() / (float) ROWS;
            paint.setTextSize(cellHeight / 3);
            for (int i = 0; i < days.length; i++) {
                if (days[i] == 0) continue;
                float x = (i % 7 + 0.5f) * cellWidth;
                float y = (i / 7 + 0.5f) * cellHeight - (paint.ascent() + paint.descent()) / 2;
                canvas.drawText(String.valueOf(days[i]), x, y, paint);
            }
        }
    }
}
