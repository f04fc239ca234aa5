/*
 * Models one weekday for a schedule: its name, a number looked up from AppConstants, a selected
 * flag, and start and end times held as strings such as "13:00:00". The constructor and setDayText
 * both derive dayNumber from the name. Static helpers build the seven-day list, count the selected
 * days, find the last selected index, and split a time string into hour and minute.
 */
package co.valmera.app.data.model.days;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import constants.AppConstants;

public class Day implements Parcelable {

    private String dayText;
    private int dayNumber;
    private boolean isSelected;
    private String dayStartTime;
    private String dayEndTime;

    /**
     * Both the start and end times begin at this value, so a new Day has equal start and end times
     * until a setter changes them.
     */
    private final static String DEFAULT_TIME = "13:00:00";

    public Day(String dayText, boolean isSelected) {
        this.dayText = dayText;
        this.dayNumber = getDayNumberFromString(dayText);
        this.isSelected = isSelected;

        dayStartTime = DEFAULT_TIME;
        dayEndTime = DEFAULT_TIME;
    }

    /**
     * Compares the text, ignoring case, with each AppConstants.DayName string in turn and returns
     * the matching DayNumber. Text that matches none of them gives -1. A null dayText throws a
     * NullPointerException from equalsIgnoreCase.
     */
    private int getDayNumberFromString(String dayText) {
        if (dayText.equalsIgnoreCase(AppConstants.DayName.SUNDAY.getDayString())) {
            return AppConstants.DayNumber.SUNDAY.getDayNumber();
        } else if (dayText.equalsIgnoreCase(AppConstants.DayName.MONDAY.getDayString())) {
            return AppConstants.DayNumber.MONDAY.getDayNumber();
        } else if (dayText.equalsIgnoreCase(AppConstants.DayName.TUESDAY.getDayString())) {
            return AppConstants.DayNumber.TUESDAY.getDayNumber();
        } else if (dayText.equalsIgnoreCase(AppConstants.DayName.WEDNESDAY.getDayString())) {
            return AppConstants.DayNumber.WEDNESDAY.getDayNumber();
        } else if (dayText.equalsIgnoreCase(AppConstants.DayName.THURSDAY.getDayString())) {
            return AppConstants.DayNumber.THURSDAY.getDayNumber();
        } else if (dayText.equalsIgnoreCase(AppConstants.DayName.FRIDAY.getDayString())) {
            return AppConstants.DayNumber.FRIDAY.getDayNumber();
        } else if (dayText.equalsIgnoreCase(AppConstants.DayName.SATURDAY.getDayString())) {
            return AppConstants.DayNumber.SATURDAY.getDayNumber();
        }
        return -1;
    }

    public String getDayEndTime() {
        return dayEndTime;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public String getDayStartTime() {
        return dayStartTime;
    }

    public String getDayText() {
        return dayText;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setDayEndTime(String dayEndTime) {
        this.dayEndTime = dayEndTime;
    }

    /**
     * Sets the number without touching dayText, so after this call the number may no longer match
     * the name.
     */
    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public void setDayStartTime(String dayStartTime) {
        this.dayStartTime = dayStartTime;
    }

    public void setDayText(String dayText) {
        this.dayText = dayText;
        // Keeps dayNumber in step with the new name. A name that is not recognised sets it to -1.
        this.dayNumber = getDayNumberFromString(dayText);
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Returns a new list in which index 0 is Monday and index 6 is Sunday, each day with the same
     * selected flag. These indexes do not depend on the numbers that AppConstants gives the days.
     */
    public static ArrayList<Day> getDaysList(boolean isSelected) {
        ArrayList<Day> daysList = new ArrayList<>();
        daysList.add(new Day(AppConstants.DayName.MONDAY.getDayString(), isSelected));
        daysList.add(new Day(AppConstants.DayName.TUESDAY.getDayString(), isSelected));
        daysList.add(new Day(AppConstants.DayName.WEDNESDAY.getDayString(), isSelected));
        daysList.add(new Day(AppConstants.DayName.THURSDAY.getDayString(), isSelected));
        daysList.add(new Day(AppConstants.DayName.FRIDAY.getDayString(), isSelected));
        daysList.add(new Day(AppConstants.DayName.SATURDAY.getDayString(), isSelected));
        daysList.add(new Day(AppConstants.DayName.SUNDAY.getDayString(), isSelected));
        return daysList;
    }

    public static int getSelectedDaysCount(ArrayList<Day> daysList) {
        int selectedDaysCount = 0;
        for (Day day : daysList) {
            if (day.isSelected()) {
                selectedDaysCount++;
            }
        }
        return selectedDaysCount;
    }

    /**
     * Overwrites the index on each selected day, so the result is the highest selected index. An
     * empty list or one with no day selected returns 0, the same as a list where only the first
     * day is selected.
     */
    public static int getLastSelectedDayIndex(ArrayList<Day> daysList) {
        int lastSelectedDayIndex = 0;
        for (int i = 0; i < daysList.size(); i++) {
            if (daysList.get(i).isSelected()) {
                lastSelectedDayIndex = i;
            }
        }
        return lastSelectedDayIndex;
    }

    /**
     * Takes the first two characters after trimming, so "13:00:00" gives 13. The hour must be
     * zero-padded, because "9:30" yields "9:" and parseInt throws a NumberFormatException.
     */
    public static int getHour(String dayTime) {
        return Integer.parseInt(dayTime.trim().substring(0, 2));
    }

    /**
     * Takes the characters at positions 3 and 4, so "13:45:00" gives 45. A trimmed string shorter
     * than five characters throws a StringIndexOutOfBoundsException.
     */
    public static int getMinute(String dayTime) {
        return Integer.parseInt(dayTime.trim().substring(3, 5));
    }

    /**
     * Must read in the same order and with the same types as writeToParcel. The boolean travels as
     * a byte, with any nonzero value meaning selected.
     */
    public Day(Parcel in) {
        dayText = in.readString();
        dayNumber = in.readInt();
        isSelected = in.readByte() != 0;
        dayStartTime = in.readString();
        dayEndTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dayText);
        dest.writeInt(dayNumber);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(dayStartTime);
        dest.writeString(dayEndTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Day> CREATOR = new Creator<Day>() {
        @Override
        public Day createFromParcel(Parcel in) {
            return new Day(in);
        }

        @Override
        public Day[] newArray(int size) {
            return new Day[size];
        }
    };
}
