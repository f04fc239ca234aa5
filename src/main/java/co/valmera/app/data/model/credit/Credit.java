/*
 * Gson-bound summary of a credit account: an SMS-to-coins ratio and a total, both kept as strings,
 * coins per step as an int, and a list of CreditsHistory entries. Gson fills the fields by their
 * @SerializedName keys, and the class adds nothing beyond getters and setters.
 */
package co.valmera.app.data.model.credit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Credit {

    /**
     * Kept as the raw JSON string. A caller that needs a number must parse it, and must handle a
     * null value when the key is absent.
     */
    @Expose
    @SerializedName("smsCoinsRatio")
    private String smsCoinsRatio;

    /**
     * A primitive int, so a response without "coinsPerStep" reads as 0 instead of null.
     */
    @Expose
    @SerializedName("coinsPerStep")
    private int coinsPerStep;

    @Expose
    @SerializedName("totalCredits")
    private String totalCredits;

    @Expose
    @SerializedName("creditsHistory")
    private ArrayList<CreditsHistory> creditsHistory;

    public int getCoinsPerStep() {
        return coinsPerStep;
    }

    public ArrayList<CreditsHistory> getCreditsHistory() {
        return creditsHistory;
    }

    public String getSmsCoinsRatio() {
        return smsCoinsRatio;
    }

    public String getTotalCredits() {
        return totalCredits;
    }

    public void setCoinsPerStep(int coinsPerStep) {
        this.coinsPerStep = coinsPerStep;
    }

    public void setCreditsHistory(ArrayList<CreditsHistory> creditsHistory) {
        this.creditsHistory = creditsHistory;
    }

    public void setSmsCoinsRatio(String smsCoinsRatio) {
        this.smsCoinsRatio = smsCoinsRatio;
    }

    public void setTotalCredits(String totalCredits) {
        this.totalCredits = totalCredits;
    }
}
