package date;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

/** The current date, and months and weeks added across year ends. */
public class CalendarDateTest {

    @Test
    public void todayAndDatesMovedByMonthsAndWeeks() {
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH),
                new CalendarDate().toString());

        assertYearMonth(2024, 2, new CalendarDate(2023, 11, 5).addMonths(3));
        assertYearMonth(2025, 1, new CalendarDate(2023, 12, 5).addMonths(13));
        assertYearMonth(2023, 12, new CalendarDate(2024, 1, 5).addMonths(-1));
        assertYearMonth(2022, 12, new CalendarDate(2024, 1, 5).addMonths(-13));
        assertYearMonth(2023, 1, new CalendarDate(2024, 3, 5).addMonths(-14));

        assertEquals("2024-1-4", new CalendarDate(2023, 12, 28).addWeeks(1).toString());
        assertEquals("2023-12-28", new CalendarDate(2024, 1, 4).addWeeks(-1).toString());
    }

    private static void assertYearMonth(int year, int month, CalendarDate date) {
        assertEquals(year, date.year);
        assertEquals(month, date.month);
    }
}
