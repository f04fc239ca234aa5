/*
 * Holds one chat contact as a plain bean: Gson fills its four fields from the JSON keys named in
 * @SerializedName, and the getters return them. Nothing in the class checks or converts the
 * values.
 */
package co.valmera.app.data.model.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatContact {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;

    @Expose
    @SerializedName("batchData")
    private String batchData;

    /**
     * A primitive int, so a JSON object without userId leaves it at 0 rather than null.
     */
    @Expose
    @SerializedName("userId")
    private int userId;

    public String getBatchData() {
        return batchData;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public int getUserId() {
        return userId;
    }

    public void setBatchData(String batchData) {
        this.batchData = batchData;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
