package co.valmera.app.data.model.payments.ezcredit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The backend's answer to an instalment-credit lead: the link where the user applies. */
public class CreateLeadResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    /** The payload of the answer. */
    public static class Data {

        @SerializedName("lead_link")
        @Expose
        private String lead_link;

        public String getLead_link() {
            return lead_link;
        }
    }
}
