package co.valmera.app.ui.common.dynamicscreen

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.CallHelpModel
import co.valmera.app.ui.base.BaseFragment

/**
 * A dynamic screen (a feed of cards named by its query), such as the home, grow and store tabs:
 * it shows the subscription card it was given; the other cards come with the dynamic screen
 * area. (Not dynamicscreen.DynamicScreenFactory, which holds the open screen's deeplink.)
 */
class DynamicScreenFactory : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setPadding(32, 32, 32, 32) }

    override fun setUpViews(view: View) {
        val args = arguments
        val title = args?.getString(PARAM_SUBSCRIPTION_TITLE)
        val subtitle = args?.getString(PARAM_SUBSCRIPTION_SUBTITLE)
        (view as TextView).text = if (title.isNullOrEmpty()) getString(R.string.tutor_home_feed_empty, args?.getString(PARAM_SCREEN) ?: "")
        else listOfNotNull(title, subtitle).joinToString("\n")
    }

    /** The grow tab's call button: dials the help line. */
    fun onCallHelpClicked(callHelp: CallHelpModel) {
        val mobile = callHelp.mobile ?: return
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobile")))
    }

    companion object {
        const val PARAM_QUERY = "PARAM_QUERY"
        const val PARAM_SCREEN = "PARAM_SCREEN"
        const val PARAM_FROM_SCREEN = "PARAM_FROM_SCREEN"
        const val PARAM_SUBSCRIPTION_TITLE = "PARAM_SUBSCRIPTION_TITLE"
        const val PARAM_SUBSCRIPTION_SUBTITLE = "PARAM_SUBSCRIPTION_SUBTITLE"
        const val PARAM_SHOW_SEARCH = "PARAM_SHOW_SEARCH"
        const val PARAM_CATEGORY_ID = "PARAM_CATEGORY_ID"

        @JvmStatic
        fun newInstance(query: String?, subscription: FixedModel?, fromScreen: Boolean, screen: String?): DynamicScreenFactory =
            DynamicScreenFactory().apply {
                arguments = Bundle().apply {
                    putString(PARAM_QUERY, query)
                    putString(PARAM_SCREEN, screen)
                    putBoolean(PARAM_FROM_SCREEN, fromScreen)
                    putString(PARAM_SUBSCRIPTION_TITLE, subscription?.title)
                    putString(PARAM_SUBSCRIPTION_SUBTITLE, subscription?.subtitle)
                }
            }

        /** The store's card feed; showSearch 1 shows its search box; categoryId: the store category. */
        @JvmStatic
        fun newStoreInstance(query: String?, subscription: FixedModel?, showSearch: Int, categoryId: Int?,
                             fromScreen: Boolean, screen: String?): DynamicScreenFactory =
            newInstance(query, subscription, fromScreen, screen).apply {
                arguments?.putInt(PARAM_SHOW_SEARCH, showSearch)
                categoryId?.let { arguments?.putInt(PARAM_CATEGORY_ID, it) }
            }
    }
}
