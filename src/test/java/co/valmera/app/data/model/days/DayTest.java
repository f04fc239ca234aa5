package co.valmera.app.data.model.days;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;

/** A batch's weekdays: the week from Monday, the day's number from its name, the times read. */
public class DayTest {

    @Test
    public void theWeekRunsFromMondayAndEachDayIsNumberedFromItsName() {
        ArrayList<Day> week = Day.getDaysList(false);
        assertEquals(7, week.size());
        assertEquals(Calendar.MONDAY, week.get(0).getDayNumber());
        assertEquals(Calendar.SUNDAY, week.get(6).getDayNumber());
        assertEquals(Calendar.FRIDAY, new Day("friday", true).getDayNumber());
        assertEquals(-1, new Day("Holiday", true).getDayNumber());

        week.get(2).setSelected(true);
        week.get(4).setSelected(true);
        assertEquals(2, Day.getSelectedDaysCount(week));
        assertEquals(4, Day.getLastSelectedDayIndex(week));
        assertEquals(9, Day.getHour("09:30:00"));
        assertEquals(30, Day.getMinute(" 09:30:00"));
    }
}
