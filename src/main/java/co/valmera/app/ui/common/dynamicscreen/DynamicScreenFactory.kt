package co.valmera.app.ui.common.dynamicscreen

import android.content.Intent
import android.net.Uri
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.CallHelpModel
import homefeed.HomeFeedFragment

/**
 * A dynamic screen (a feed of cards named by its query), such as the home, grow and store tabs
 * and the dynamic screen's page: the cards the backend gives for its query, each opening its link
 * (see HomeFeedFragment). (Not dynamicscreen.OpenDynamicScreen, which holds the open screen's
 * deeplink.)
 */
class DynamicScreenFactory : HomeFeedFragment() {

    /** The grow tab's call button: dials the help line. */
    fun onCallHelpClicked(callHelp: CallHelpModel) {
        val mobile = callHelp.mobile ?: return
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobile")))
    }

    companion object {
        /** fromScreen: shown as a screen of its own, so it loads itself; screen: the feed's screen. */
        @JvmStatic
        @JvmOverloads
        fun newInstance(query: String?, subscription: FixedModel?, fromScreen: Boolean, screen: String? = "SCREEN_DYNAMIC"): DynamicScreenFactory =
            HomeFeedFragment.withArgs(DynamicScreenFactory(), query, subscription, 0, null, fromScreen, screen)

        /** The store's card feed; showSearch 1 shows its search box; categoryId: the store category. */
        @JvmStatic
        fun newStoreInstance(query: String?, subscription: FixedModel?, showSearch: Int, categoryId: Int?,
                             fromScreen: Boolean, screen: String?): DynamicScreenFactory =
            HomeFeedFragment.withArgs(DynamicScreenFactory(), query, subscription, showSearch, categoryId, fromScreen, screen)
    }
}
