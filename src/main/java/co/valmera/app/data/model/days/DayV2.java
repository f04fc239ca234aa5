package co.valmera.app.data.model.days;

import java.io.Serializable;
import java.util.ArrayList;

/** A weekday picked for a weekly class (0 Sunday to 6 Saturday) with its class times. */
public class DayV2 implements Serializable {

    /** One class time of the day (HH:mm:ss). */
    public static class DayTiming implements Serializable {
        private String dayStartTime;
        private String dayEndTime;

        public DayTiming(String dayStartTime, String dayEndTime) {
            this.dayStartTime = dayStartTime;
            this.dayEndTime = dayEndTime;
        }

        public String getDayStartTime() {
            return dayStartTime;
        }

        public void setDayStartTime(String dayStartTime) {
            this.dayStartTime = dayStartTime;
        }

        public String getDayEndTime() {
            return dayEndTime;
        }

        public void setDayEndTime(String dayEndTime) {
            this.dayEndTime = dayEndTime;
        }
    }

    private final String dayText;
    private final int dayNumber;
    private final boolean isSelected;
    private final ArrayList<DayTiming> timingList = new ArrayList<>();

    public DayV2(String dayText, int dayNumber, boolean isSelected) {
        this.dayText = dayText;
        this.dayNumber = dayNumber;
        this.isSelected = isSelected;
        // A new day starts with one class time, which the pickers then set.
        timingList.add(new DayTiming("10:00:00", "11:00:00"));
    }

    public String getDayText() {
        return dayText;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public ArrayList<DayTiming> getTimingList() {
        return timingList;
    }
}
