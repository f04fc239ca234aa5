package co.valmera.app.data.model.enquiry;

import hs.ApiField;
import hs.ApiKey;

public class EnquiryHistory {
    @ApiField
    @ApiKey("messageText")
    private String messageText;
    /**
     * createdBy is read as an int, unlike assignee, which is read as text.
     */
    @ApiField
    @ApiKey("createdBy")
    private int createdBy;
    @ApiField
    @ApiKey("assignee")
    private String assignee;
    @ApiField
    @ApiKey("title")
    private String title;
    @ApiField
    @ApiKey("id")
    private int id;
    @ApiField
    @ApiKey("enquiryId")
    private int enquiryId;
    /**
     * createdAt is kept as the raw string from the response and is never parsed here.
     */
    @ApiField
    @ApiKey("createdAt")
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

    /**
     * Setters return this so that calls can be chained.
     */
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
