/*
 * Callbacks a category presenter drives: loaded categories (possibly null), showing and hiding
 * progress, and a success message with an optional deeplink.
 */
package views

import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import mvp.BaseMvpView

/** The category screen as its presenter sees it. */
interface CategoryView : BaseMvpView {
    fun onCategoriesLoaded(response: CategoryResponseModel.CategoryResponse?)
    fun showProgress2()
    fun hideProgress()
    fun showSuccessDialog(message: String?, deeplinkModel: DeeplinkModel?)
}
