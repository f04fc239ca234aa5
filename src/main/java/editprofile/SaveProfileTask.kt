package editprofile

import co.valmera.app.data.model.studentprofile.info.InfoItemModel

/** Saves an info section's rows for the user through the presenter, which tells the view. */
class SaveProfileTask(
    private val items: List<InfoItemModel>,
    private val presenter: EditProfilePresenter<EditProfileView>,
    private val userId: Int
) {
    fun execute() {
        presenter.saveSection(userId, items)
    }
}
