/*
 * Gson fills this class for one student's record of a homework, read through getters only, and
 * Response unwraps the {"data": ...} envelope around it. It pairs the homework's own text and
 * attachments with the student's answers and with the tutor's remarks and remarks attachments,
 * each list held separately.
 */
package co.valmera.app.data.model.homework;

import co.valmera.app.data.model.notices.history.Attachment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One student's side of a homework: their answers and their state, with the tutor's remarks.
 * Dates are milliseconds, sent as text.
 */
public class AssignmentStudentDetail {

    /**
     * id, studentHwId and userId are three separate ids; all are primitive ints and read 0 when
     * their key is absent.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("studentHwId")
    private int studentHwId;

    @SerializedName("userId")
    private int userId;

    @SerializedName("studentName")
    private String studentName;

    @SerializedName("imageUrl")
    private String imageUrl;

    @SerializedName("topic")
    private String topic;

    @SerializedName("notes")
    private String notes;

    @SerializedName("tutorName")
    private String tutorName;

    @SerializedName("status")
    private String status;

    @SerializedName("statusColor")
    private String statusColor;

    @SerializedName("statusValueToShow")
    private String statusValueToShow;

    /**
     * Both submissionDate and submittedOn stay strings, so a caller must parse them before any
     * date arithmetic or comparison; a missing key leaves null.
     */
    @SerializedName("submissionDate")
    private String submissionDate;

    @SerializedName("submittedOn")
    private String submittedOn;

    @SerializedName("tutorRemarks")
    private String tutorRemarks;

    /**
     * An int rather than a boolean, so a caller compares it with a number; an absent key gives 0.
     */
    @SerializedName("showOnPendingState")
    private int showOnPendingState;

    /**
     * A primitive boolean, so a response without canSubmit reads false and never null.
     */
    @SerializedName("canSubmit")
    private boolean canSubmit;

    /**
     * A primitive int, so an absent key gives 0, and that cannot be told apart from a 0 the
     * backend sent.
     */
    @SerializedName("batchOwnerUserId")
    private int batchOwnerUserId;

    @SerializedName("conversationId")
    private String conversationId;

    /**
     * The three attachment lists are null, not empty, when their keys are missing, so callers must
     * check them before iterating; the getters return the stored lists, not copies.
     */
    @SerializedName("answers")
    private ArrayList<Attachment> answers;

    @SerializedName("attachments")
    private ArrayList<Attachment> attachments;

    @SerializedName("remarksAttachments")
    private ArrayList<Attachment> remarksAttachments;

    public int getId() {
        return id;
    }

    public int getStudentHwId() {
        return studentHwId;
    }

    public int getUserId() {
        return userId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTopic() {
        return topic;
    }

    public String getNotes() {
        return notes;
    }

    public String getTutorName() {
        return tutorName;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getStatusValueToShow() {
        return statusValueToShow;
    }

    public String getSubmissionDate() {
        return submissionDate;
    }

    public String getSubmittedOn() {
        return submittedOn;
    }

    public String getTutorRemarks() {
        return tutorRemarks;
    }

    public int getShowOnPendingState() {
        return showOnPendingState;
    }

    public boolean getCanSubmit() {
        return canSubmit;
    }

    public int getBatchOwnerUserId() {
        return batchOwnerUserId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public ArrayList<Attachment> getAnswers() {
        return answers;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public ArrayList<Attachment> getRemarksAttachments() {
        return remarksAttachments;
    }

    /** {"data": AssignmentStudentDetail}. */
    public static class Response {
        @SerializedName("data")
        private AssignmentStudentDetail data;

        /**
         * Null when the response has no data object.
         */
        public AssignmentStudentDetail getData() {
            return data;
        }
    }
}
