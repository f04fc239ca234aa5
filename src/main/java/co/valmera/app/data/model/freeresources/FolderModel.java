/*
 * Maps one folder record from JSON: its name, ids for itself, its organization and its creator,
 * the creator's display name, an active flag, creation and modification times as raw strings, and
 * a list of tags. Every field except createdByName has a setter, so a folder can be edited locally
 * after parsing.
 */
package co.valmera.app.data.model.freeresources;

import co.valmera.app.data.model.base.NameId;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FolderModel {
    @Expose
    @SerializedName("createdAt")
    private String createdAt;
    /**
     * An int from the JSON rather than a boolean; callers compare the number themselves.
     */
    @Expose
    @SerializedName("isActive")
    private int isActive;
    @Expose
    @SerializedName("createdBy")
    private int createdBy;
    @Expose
    @SerializedName("createdByName")
    private String createdByName;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("orgId")
    private int orgId;
    @Expose
    @SerializedName("modifiedAt")
    private String modifiedAt;
    /**
     * Null when the JSON has no "tags" key; getTags and setTags hand over the same list reference
     * without copying.
     */
    @Expose
    @SerializedName("tags")
    private ArrayList<NameId> tags;

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Filled only by parsing; there is no setter for it.
     */
    public String getCreatedByName() {
        return createdByName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public ArrayList<NameId> getTags() {
        return tags;
    }

    public void setTags(ArrayList<NameId> tags) {
        this.tags = tags;
    }
}
