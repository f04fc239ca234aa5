/*
 * Gson fills this class for a single homework, and its nested Response and ListResponse wrappers
 * unwrap the {"data": ...} envelopes around one or many homeworks. The fields have getters only;
 * Gson sets them through their @SerializedName keys.
 */
package co.valmera.app.data.model.homework;

import co.valmera.app.data.model.notices.history.Attachment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A homework as its tutor sees it: topic, notes, due date (ms, -1 none), attachments and the status filters. */
public class AssignmentDetail {

    @SerializedName("id")
    private int id;

    @SerializedName("topic")
    private String topic;

    @SerializedName("notes")
    private String notes;

    @SerializedName("status")
    private String status;

    @SerializedName("tutorName")
    private String tutorName;

    /**
     * Gson builds the object through the implicit no-argument constructor, so this -1 remains when
     * the JSON leaves the key out. A caller can therefore tell a missing due date from a real one.
     */
    @SerializedName("submissionDate")
    private long submissionDate = -1;

    @SerializedName("lateSubmission")
    private int lateSubmission;

    @SerializedName("approveAssignment")
    private int approveAssignment;

    /**
     * The same rule holds here: -1 remains when the backend omits the key, which keeps a missing
     * count apart from a sent count of 0.
     */
    @SerializedName("totalStudents")
    private int totalStudents = -1;

    @SerializedName("attachments")
    private ArrayList<Attachment> attachments;

    @SerializedName("filters")
    private ArrayList<StatusFilterModel> filters;

    public int getId() {
        return id;
    }

    public String getTopic() {
        return topic;
    }

    public String getNotes() {
        return notes;
    }

    public String getStatus() {
        return status;
    }

    public String getTutorName() {
        return tutorName;
    }

    public long getSubmissionDate() {
        return submissionDate;
    }

    public int getLateSubmission() {
        return lateSubmission;
    }

    public int isApproveAssignment() {
        return approveAssignment;
    }

    public int getTotalStudents() {
        return totalStudents;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public ArrayList<StatusFilterModel> getFilters() {
        return filters;
    }

    /** {"data": AssignmentDetail}. */
    public static class Response {
        @SerializedName("data")
        private AssignmentDetail data;

        public AssignmentDetail getData() {
            return data;
        }
    }

    /** {"data": {"homework": [AssignmentDetail]}}: a batch's homework. */
    public static class ListResponse {
        @SerializedName("data")
        private Data data;

        /**
         * Never returns null. For {"data": {}} or a missing data object it returns a fresh empty
         * list on each call, so adding to that list changes nothing stored. When homework is
         * present, the stored list itself is returned.
         */
        public ArrayList<AssignmentDetail> getHomework() {
            return data == null || data.homework == null ? new ArrayList<>() : data.homework;
        }

        private static class Data {
            @SerializedName("homework")
            private ArrayList<AssignmentDetail> homework;
        }
    }
}
