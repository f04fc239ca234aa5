/*
 * Holds one history entry of an enquiry as read from JSON by Gson: a message, title, assignee,
 * creator id, the owning enquiry's id and a creation time. Most setters return the instance so
 * calls can be chained. setAssignee returns nothing, so it cannot sit inside such a chain.
 */
package co.valmera.app.data.model.enquiry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnquiryHistory {
    @Expose
    @SerializedName("messageText")
    private String messageText;
    @Expose
    @SerializedName("createdBy")
    private int createdBy;
    @Expose
    @SerializedName("assignee")
    private String assignee;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("enquiryId")
    private int enquiryId;
    /**
     * Kept as the unparsed string from the JSON; callers format or parse it themselves.
     */
    @Expose
    @SerializedName("createdAt")
    private String createdAt;


    public String getAssignee() {
        return assignee;
    }


    public String getCreatedAt() {
        return createdAt;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public int getEnquiryId() {
        return enquiryId;
    }

    public int getId() {
        return id;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getTitle() {
        return title;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public EnquiryHistory setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public EnquiryHistory setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public EnquiryHistory setEnquiryId(int enquiryId) {
        this.enquiryId = enquiryId;
        return this;
    }

    public EnquiryHistory setId(int id) {
        this.id = id;
        return this;
    }

    public EnquiryHistory setMessageText(String messageText) {
        this.messageText = messageText;
        return this;
    }

    public EnquiryHistory setTitle(String title) {
        this.title = title;
        return this;
    }


}
