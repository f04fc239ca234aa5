/*
 * Gson fills a test's batch results from the JSON keys in each @SerializedName. Response is the
 * outer object whose data holds this BatchStats, and TestDetails, with its Marks, nests inside it.
 * Numeric keys that are missing stay 0, and the three list getters return an empty list instead of
 * null.
 */
package co.valmera.app.data.model.tests.stats;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.notices.history.Attachment;

/**
 * A test's results in its batch (v2/tests/{batchTestId}/stats): how many students it is for and
 * how many have marks, the average and highest marks, each student's marks, and which students
 * it was given to.
 */
public class BatchStats {

    @SerializedName("totalStudents")
    private int totalStudents;

    @SerializedName("appearedStudents")
    private int appearedStudents;

    @SerializedName("maxMarks")
    private double maxMarks;

    @SerializedName("averageMarks")
    private double averageMarks;

    @SerializedName("highestMarks")
    private double highestMarks;

    /**
     * Kept as the raw int the backend sends, and 0 when the key is missing; callers compare it
     * themselves.
     */
    @SerializedName("isEditable")
    private int isEditable;

    @SerializedName("isAllSelected")
    private int isAllSelected;

    @SerializedName("selectedStudentsIds")
    private ArrayList<Integer> selectedStudentsIds;

    @SerializedName("unselectedStudentsIds")
    private ArrayList<Integer> unselectedStudentsIds;

    @SerializedName("students")
    private ArrayList<StudentMarks> students;

    @SerializedName("testDetails")
    private TestDetails testDetails;

    public int getTotalStudents() {
        return totalStudents;
    }

    public int getAppearedStudents() {
        return appearedStudents;
    }

    public double getMaxMarks() {
        return maxMarks;
    }

    public double getAverageMarks() {
        return averageMarks;
    }

    public double getHighestMarks() {
        return highestMarks;
    }

    public int getIsEditable() {
        return isEditable;
    }

    public int getIsAllSelected() {
        return isAllSelected;
    }

    /**
     * When the key is missing, each call makes a new empty list that is never stored, so anything
     * added to it is lost. A list that Gson filled is returned as is, and changes to it persist.
     */
    public ArrayList<Integer> getSelectedStudentsIds() {
        return selectedStudentsIds == null ? new ArrayList<>() : selectedStudentsIds;
    }

    public ArrayList<Integer> getUnselectedStudentsIds() {
        return unselectedStudentsIds == null ? new ArrayList<>() : unselectedStudentsIds;
    }

    /**
     * Same null rule. When Gson filled the list, setMarks on one of its StudentMarks changes the
     * object this BatchStats holds.
     */
    public ArrayList<StudentMarks> getStudents() {
        return students == null ? new ArrayList<>() : students;
    }

    /**
     * Null when the body has no testDetails key; unlike the list getters, no default stands in.
     */
    public TestDetails getTestDetails() {
        return testDetails;
    }

    /** A practice paper's details: its questions, marks per answer and files. */
    public static class TestDetails {

        @SerializedName("numberOfQuestions")
        private int numberOfQuestions;

        @SerializedName("marks")
        private Marks marks;

        @SerializedName("batchId")
        private int batchId;

        @SerializedName("testId")
        private int testId;

        @SerializedName("practiceTestUrls")
        private ArrayList<Attachment> practiceTestUrls;

        public int getNumberOfQuestions() {
            return numberOfQuestions;
        }

        public Marks getMarks() {
            return marks;
        }

        public int getBatchId() {
            return batchId;
        }

        public int getTestId() {
            return testId;
        }

        /**
         * Returns the field as it is, so it is null when the key is absent.
         */
        public ArrayList<Attachment> getPracticeTestUrls() {
            return practiceTestUrls;
        }
    }

    /** Marks for a correct (positive) and a wrong (negative) answer. */
    public static class Marks {

        /**
         * These are floats, while the batch marks above are doubles; a missing key reads as 0.
         */
        @SerializedName("positive")
        private float positive;

        @SerializedName("negative")
        private float negative;

        public float getPositive() {
            return positive;
        }

        public float getNegative() {
            return negative;
        }
    }

    /** The backend's answer: {data: BatchStats}. */
    public static class Response {
        @SerializedName("data")
        private BatchStats data;

        /**
         * Null when the body has no data key.
         */
        public BatchStats getData() {
            return data;
        }
    }
}
