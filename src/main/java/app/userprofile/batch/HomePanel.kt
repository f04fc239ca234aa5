package app.userprofile.batch

import co.valmera.app.data.model.tabs.BottomTabs

/** A panel shown over a home screen (e.g. a batch's progress); it reaches the home through its Listener. */
interface HomePanel {

    /** The home, as a panel sees it: its bottom tabs, which the panel may ask to reload. */
    interface Listener {
        var bottomTabs: ArrayList<BottomTabs>?

        /** Shows the tabs again, from the tabs cache or else from the backend. */
        fun loadBottomTabs()
    }
}
