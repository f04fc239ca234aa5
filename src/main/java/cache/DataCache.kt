package cache

import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse

/** In-memory cache of fetched data for this run; logout clears it. */
object DataCache {
    private var orgDetails: OrgDetailsResponse? = null

    @JvmStatic
    fun setOrgDetails(details: OrgDetailsResponse?) {
        orgDetails = details
    }

    @JvmStatic
    fun clear() {
        orgDetails = null
    }
}
