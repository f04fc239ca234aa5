package session

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.login_signup_otp.AllUserData
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse

/**
 * This run's copy of the signed-in session: the org and user details last fetched, and whether
 * fetching them failed. reset empties it, as at logout.
 */
object SessionData {
    var orgDetails: OrgDetailsResponse? = null
        private set
    var userDetails: AllUserData? = null
        private set
    val orgDetailsFailed = MutableLiveData<Boolean>()
    val userDetailsFailed = MutableLiveData<Boolean>()

    fun updateOrgDetails(details: OrgDetailsResponse?) {
        orgDetails = details
    }

    fun updateUserDetails(details: AllUserData?) {
        userDetails = details
    }

    fun reset() {
        orgDetails = null
        userDetails = null
    }
}
