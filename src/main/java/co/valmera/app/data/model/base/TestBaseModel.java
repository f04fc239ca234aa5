/*
 * Holds one test of a batch, filled by Gson from the backend's JSON, edited through setters and
 * passed between screens as a Parcelable. The Parcel constructor and writeToParcel carry the
 * fields from batchTestId through topicName in one fixed order; readIds and writeIds give each id
 * list a length prefix so a null list survives the trip. setPracticePaper fills the practice-paper
 * fields together in one call.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A test of a batch as the backend keeps it (v2/tests): its kind, name, batch, subject, times, maximum
 * marks and SMS flags, and the students it is for (all, or the selected ones).
 */
public class TestBaseModel implements Parcelable {

    /**
     * The test's own key; 0 until Gson or setBatchTestId gives it one, since the no-arg
     * constructor sets nothing.
     */
    @SerializedName("batchTestId")
    private int batchTestId;

    @SerializedName("name")
    private String name;

    @SerializedName("batchId")
    private int batchId;

    @SerializedName("batchCode")
    private String batchCode;

    @SerializedName("batchName")
    private String batchName;

    @SerializedName("subjectId")
    private int subjectId;

    @SerializedName("subjectName")
    private String subjectName;

    @SerializedName("chapterId")
    private int chapterId;

    @SerializedName("chapterName")
    private String chapterName;

    @SerializedName("userId")
    private int userId;

    @SerializedName("tutorName")
    private String tutorName;

    /**
     * Kind codes are plain ints, stored and parcelled as given; this class reads no meaning into
     * them.
     */
    @SerializedName("testType")
    private int testType;

    @SerializedName("onlineTestType")
    private int onlineTestType;

    /**
     * Times stay as the backend's strings; this class neither parses nor checks them, so any
     * format passes through unchanged.
     */
    @SerializedName("startTime")
    private String startTime;

    @SerializedName("endTime")
    private String endTime;

    @SerializedName("resultTime")
    private String resultTime;

    /**
     * Kept as a long and parcelled with writeLong and readLong; the two calls must stay paired or
     * every later field shifts.
     */
    @SerializedName("numberOfAttempts")
    private long numberOfAttempts;

    /**
     * A double, so fractional marks such as 37.5 survive both JSON and the parcel.
     */
    @SerializedName("maxMarks")
    private double maxMarks;

    /**
     * resultSMS is an int code while sendSMS is a boolean, which the parcel packs into one byte, 1
     * for true.
     */
    @SerializedName("resultSMS")
    private int resultSMS;

    @SerializedName("sendSMS")
    private boolean sendSMS;

    @SerializedName("resultCheck")
    private int resultCheck;

    @SerializedName("isAllSelected")
    private int isAllSelected;

    /**
     * Student id lists may be null as well as empty; the parcel keeps the two apart with a length
     * of -1 for null.
     */
    @SerializedName("selectedIds")
    private ArrayList<Integer> selectedIds;

    @SerializedName("unselectedIds")
    private ArrayList<Integer> unselectedIds;

    /**
     * A string id, unlike the int ids above; parcelled as a string and may be null.
     */
    @SerializedName("cmsTestId")
    private String cmsTestId;

    /** An online test's topic (of its chapter). */
    @SerializedName("topicId")
    private int topicId;

    @SerializedName("topicName")
    private String topicName;

    /** A defined test's sections, a practice paper's files, questions and marks: sent when the test is saved. */
    @SerializedName("testSections")
    private ArrayList<co.valmera.app.data.model.tests.TestSections> testSections;

    @SerializedName("attachments")
    private ArrayList<co.valmera.app.data.model.notices.history.Attachment> attachments;

    /**
     * Boxed types let these stay null until setPracticePaper runs; Gson by default leaves null
     * fields out of the JSON it writes, so a test without a practice paper sends none of them.
     */
    @SerializedName("numberOfQuestions")
    private Integer numberOfQuestions;

    @SerializedName("minMarks")
    private Double minMarks;

    @SerializedName("passMarks")
    private Double passMarks;

    /**
     * Gson uses this to create instances, so every field starts at 0, false or null before the
     * JSON values are copied in.
     */
    public TestBaseModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding a field means adding it at the same
     * position in both.
     */
    protected TestBaseModel(Parcel in) {
        batchTestId = in.readInt();
        name = in.readString();
        batchId = in.readInt();
        batchCode = in.readString();
        batchName = in.readString();
        subjectId = in.readInt();
        subjectName = in.readString();
        chapterId = in.readInt();
        chapterName = in.readString();
        userId = in.readInt();
        tutorName = in.readString();
        testType = in.readInt();
        onlineTestType = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
        resultTime = in.readString();
        numberOfAttempts = in.readLong();
        maxMarks = in.readDouble();
        resultSMS = in.readInt();
        sendSMS = in.readByte() != 0;
        resultCheck = in.readInt();
        isAllSelected = in.readInt();
        // readIds consumes each list's length first, so selectedIds must be read before
        // unselectedIds, just as they are written.
        selectedIds = readIds(in);
        unselectedIds = readIds(in);
        cmsTestId = in.readString();
        topicId = in.readInt();
        topicName = in.readString();
    }

    /**
     * Reads a length prefix, then that many ints: -1 (or any negative) gives null, 0 gives an
     * empty list, and 2, 4, 9 gives [4, 9].
     */
    private static ArrayList<Integer> readIds(Parcel in) {
        int size = in.readInt();
        if (size < 0) return null;
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < size; i++) ids.add(in.readInt());
        return ids;
    }

    private static void writeIds(Parcel dest, ArrayList<Integer> ids) {
        // Writes -1 for a null list, else the size then each id: [4, 9] becomes 2, 4, 9 and an
        // empty list becomes just 0.
        dest.writeInt(ids == null ? -1 : ids.size());
        // Each Integer unboxes for writeInt, so a null element inside the list would throw a
        // NullPointerException.
        if (ids != null) for (Integer id : ids) dest.writeInt(id);
    }

    public int getBatchTestId() {
        return batchTestId;
    }

    public void setBatchTestId(int batchTestId) {
        this.batchTestId = batchTestId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBatchId() {
        return batchId;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getTutorName() {
        return tutorName;
    }

    public void setTutorName(String tutorName) {
        this.tutorName = tutorName;
    }

    public int getTestType() {
        return testType;
    }

    public void setTestType(int testType) {
        this.testType = testType;
    }

    public int getOnlineTestType() {
        return onlineTestType;
    }

    public void setOnlineTestType(int onlineTestType) {
        this.onlineTestType = onlineTestType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getResultTime() {
        return resultTime;
    }

    public void setResultTime(String resultTime) {
        this.resultTime = resultTime;
    }

    public long getNumberOfAttempts() {
        return numberOfAttempts;
    }

    public void setNumberOfAttempts(long numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
    }

    public double getMaxMarks() {
        return maxMarks;
    }

    public void setMaxMarks(double maxMarks) {
        this.maxMarks = maxMarks;
    }

    public int getResultSMS() {
        return resultSMS;
    }

    public void setResultSMS(int resultSMS) {
        this.resultSMS = resultSMS;
    }

    public boolean getSendSMS() {
        return sendSMS;
    }

    public void setSendSMS(boolean sendSMS) {
        this.sendSMS = sendSMS;
    }

    public int getResultCheck() {
        return resultCheck;
    }

    public void setResultCheck(int resultCheck) {
        this.resultCheck = resultCheck;
    }

    public int getIsAllSelected() {
        return isAllSelected;
    }

    public void setIsAllSelected(int isAllSelected) {
        this.isAllSelected = isAllSelected;
    }

    /**
     * Returns the stored list itself, so changes to it change this test.
     */
    public ArrayList<Integer> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Keeps the passed list, not a copy; a null here is written to a parcel as -1.
     */
    public void setSelectedIds(ArrayList<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public ArrayList<Integer> getUnselectedIds() {
        return unselectedIds;
    }

    public void setUnselectedIds(ArrayList<Integer> unselectedIds) {
        this.unselectedIds = unselectedIds;
    }

    public String getCmsTestId() {
        return cmsTestId;
    }

    public void setCmsTestId(String cmsTestId) {
        this.cmsTestId = cmsTestId;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Returns the stored sections list, which may be null when none were set or received.
     */
    public ArrayList<co.valmera.app.data.model.tests.TestSections> getTestSections() {
        return testSections;
    }

    public void setTestSections(ArrayList<co.valmera.app.data.model.tests.TestSections> testSections) {
        this.testSections = testSections;
    }

    /**
     * The int and doubles box into the Integer and Double fields, so after this call they are
     * never null, even when 0 is passed.
     */
    public void setPracticePaper(ArrayList<co.valmera.app.data.model.notices.history.Attachment> attachments,
                                 int numberOfQuestions, double minMarks, double passMarks) {
        this.attachments = attachments;
        this.numberOfQuestions = numberOfQuestions;
        this.minMarks = minMarks;
        this.passMarks = passMarks;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor, field for field; strings may be null, since
        // writeString and readString carry null.
        dest.writeInt(batchTestId);
        dest.writeString(name);
        dest.writeInt(batchId);
        dest.writeString(batchCode);
        dest.writeString(batchName);
        dest.writeInt(subjectId);
        dest.writeString(subjectName);
        dest.writeInt(chapterId);
        dest.writeString(chapterName);
        dest.writeInt(userId);
        dest.writeString(tutorName);
        dest.writeInt(testType);
        dest.writeInt(onlineTestType);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(resultTime);
        dest.writeLong(numberOfAttempts);
        dest.writeDouble(maxMarks);
        dest.writeInt(resultSMS);
        // A boolean goes as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte((byte) (sendSMS ? 1 : 0));
        dest.writeInt(resultCheck);
        dest.writeInt(isAllSelected);
        // selectedIds before unselectedIds, matching the read order.
        writeIds(dest, selectedIds);
        writeIds(dest, unselectedIds);
        dest.writeString(cmsTestId);
        dest.writeInt(topicId);
        dest.writeString(topicName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    /**
     * Android finds this static CREATOR by name to rebuild the object from a parcel; newArray
     * serves typed arrays of it.
     */
    public static final Creator<TestBaseModel> CREATOR = new Creator<TestBaseModel>() {
        @Override
        public TestBaseModel createFromParcel(Parcel in) {
            return new TestBaseModel(in);
        }

        @Override
        public TestBaseModel[] newArray(int size) {
            return new TestBaseModel[size];
        }
    };
}
