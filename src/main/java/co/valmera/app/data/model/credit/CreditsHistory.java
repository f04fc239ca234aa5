/*
 * One Gson-bound entry of a credit history: an action, an amount, a type and a creation time kept
 * as the raw "createdAt" string.
 */
package co.valmera.app.data.model.credit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreditsHistory {

    @Expose
    @SerializedName("action")
    private String action;

    /**
     * A boxed Integer, unlike the int amount in CreditInfoItem. A missing or null "amount"
     * therefore stays null, and unboxing getAmount() into an int would throw a
     * NullPointerException.
     */
    @Expose
    @SerializedName("amount")
    private Integer amount;

    @Expose
    @SerializedName("createdAt")
    private String createdAt;

    @Expose
    @SerializedName("type")
    private String type;

    public String getAction() {
        return action;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getType() {
        return type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setType(String type) {
        this.type = type;
    }
}
