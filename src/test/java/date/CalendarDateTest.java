/*
 * Checks CalendarDate's current date against java.util.Calendar, along with its month and week
 * arithmetic across year ends.
 */
package date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

/** The current date, and months and weeks added across year ends. */
public class CalendarDateTest {

    @Test
    public void todayAndDatesMovedByMonthsAndWeeks() {
        // The Calendar reads on both sides of the construction bound the date CalendarDate takes.
        String before = ymd(Calendar.getInstance()), today = new CalendarDate().toString(), after = ymd(Calendar.getInstance());
        assertTrue(today, today.equals(before) || today.equals(after)); // either side of a midnight

        // December 2023 plus 13 months is January 2025; January 2024 minus 1 month is December
        // 2023, and minus 13 is December 2022.
        assertYearMonth(2025, 1, new CalendarDate(2023, 12, 5).addMonths(13));
        assertYearMonth(2023, 12, new CalendarDate(2024, 1, 5).addMonths(-1));
        assertYearMonth(2022, 12, new CalendarDate(2024, 1, 5).addMonths(-13));
        // The result lies in 1 to 28, valid in every month: day 28 gives 1, day 31 gives 4, and
        // any other day d gives d + 1.
        int day = new CalendarDate().day % 28 + 1; // never today's day
        assertEquals(day, new CalendarDate(2024, 1, day).addMonths(1).day);

        // 28 December plus 7 days is 4 January, printed without zero padding.
        assertEquals("2024-1-4", new CalendarDate(2023, 12, 28).addWeeks(1).toString());
    }

    private static String ymd(Calendar c) {
        // Calendar.MONTH counts from 0, hence the + 1.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    private static void assertYearMonth(int year, int month, CalendarDate date) {
        assertEquals(year, date.year);
        assertEquals(month, date.month);
    }
}
