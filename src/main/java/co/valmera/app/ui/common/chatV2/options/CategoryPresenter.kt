/*
 * Presenter contract for the category screen: fetchCategories loads categories, by default with an
 * empty selection, and saveCategories submits the chosen set.
 */
package co.valmera.app.ui.common.chatV2.options

import co.valmera.app.data.model.chatV2.Category
import mvp.DetachablePresenter
import views.CategoryView

interface CategoryPresenter<V : CategoryView> : DetachablePresenter<V> {
    @JvmSuppressWildcards
    fun fetchCategories(selectedItems: HashSet<Category> = HashSet(0))

    @JvmSuppressWildcards
    fun saveCategories(selectedItems: HashSet<Category>)
}
