/*
 * Gson-bound credit information: a list of amount and text pairs from the JSON array "values", and
 * a terms string from the key "terms".
 */
package co.valmera.app.data.model.credit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CreditInfo {

    @Expose
    @SerializedName("values")
    private ArrayList<CreditInfoItem> creditInfoItems;

    @Expose
    @SerializedName("terms")
    private String termsText;

    public ArrayList<CreditInfoItem> getCreditInfoItems() {
        return creditInfoItems;
    }

    public String getTermsText() {
        return termsText;
    }

    public void setCreditInfoItems(ArrayList<CreditInfoItem> creditInfoItems) {
        this.creditInfoItems = creditInfoItems;
    }

    public void setTermsText(String termsText) {
        this.termsText = termsText;
    }

    /**
     * A non-static inner class, so code that builds one outside Gson needs an enclosing instance,
     * as in creditInfo.new CreditInfoItem().
     */
    public class CreditInfoItem {

        /**
         * A primitive int, so an item without "amount" reads as 0.
         */
        @Expose
        @SerializedName("amount")
        private int amount;

        @Expose
        @SerializedName("text")
        private String text;

        public int getAmount() {
            return amount;
        }

        public String getText() {
            return text;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

}
