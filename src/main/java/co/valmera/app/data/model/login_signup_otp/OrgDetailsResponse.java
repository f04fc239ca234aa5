package co.valmera.app.data.model.login_signup_otp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The backend's answer to an org-details request: the org of the signed-in user. */
public class OrgDetailsResponse {

    @SerializedName("data")
    @Expose
    private OrgDetailsData orgDetailsData;

    public OrgDetailsData getOrgDetailsData() {
        return orgDetailsData;
    }

    /** The payload of the answer. */
    public static class OrgDetailsData {

        @SerializedName("organizationDetails")
        @Expose
        private OrganizationDetails organizationDetails;

        public OrganizationDetails getOrganizationDetails() {
            return organizationDetails;
        }
    }
}
