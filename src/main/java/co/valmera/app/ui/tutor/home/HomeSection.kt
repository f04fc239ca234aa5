package co.valmera.app.ui.tutor.home

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** A section of the tutor home's feed; it reaches the home through its Listener. */
interface HomeSection {

    /** The home, as a section sees it. */
    interface Listener {
        /** The organisation whose home this is, or null when its details are not stored. */
        fun getOrganizationDetails(): OrganizationDetails?

        /** The section asks the home to act for a parent (e.g. add a parent to a student). */
        fun onParentActionRequested()
    }
}
