package co.valmera.app.data.model.freeresources

/** A folder or test of the free test picker: its id and, for a test, where its questions come from. */
data class TestFolderListItem(val id: String, val typeOfTest: Int?)
