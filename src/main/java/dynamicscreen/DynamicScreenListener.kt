package dynamicscreen

import co.valmera.app.data.model.chatV2.Category

/** What a dynamic-screen categories sheet tells its host: a selection to look up, one to apply, or close. */
interface DynamicScreenListener {
    fun onCategoriesSelected(selectedItems: HashSet<Category>)
    fun onApplySelection(selectedItems: HashSet<Category>)
    fun onClose()
}
