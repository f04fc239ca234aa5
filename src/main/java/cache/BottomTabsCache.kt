package cache

import co.valmera.app.data.model.tabs.BottomTabsResponse

/**
 * The last bottom tabs answer of this process, so a home that is created again shows its tabs
 * without asking the backend. Cleared on sign-out by whoever signs out.
 */
object BottomTabsCache {

    private var response: BottomTabsResponse? = null

    @JvmStatic
    fun getBottomTabsResponse(): BottomTabsResponse? = response

    @JvmStatic
    fun setBottomTabsResponse(response: BottomTabsResponse?) {
        this.response = response
    }
}
