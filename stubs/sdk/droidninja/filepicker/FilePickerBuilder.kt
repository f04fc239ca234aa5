package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import droidninja.filepicker.models.sort.SortingTypes

/**
 * Stand-in for the droidninja file picker (the library is not served here): pickPhoto opens
 * FilePickerActivity, which lets the user pick photos with the system's picker and returns them
 * as the library does, to requestCode 233 with the uris in the "SELECTED_PHOTOS" extra. Taking a
 * photo with the camera is not offered.
 */
class FilePickerBuilder {
    private var maxCount = 1
    private var themeRes = 0
    private var cameraSupport = false
    private var sortingType = SortingTypes.NONE
    private var selectedFiles: ArrayList<android.net.Uri> = ArrayList()

    fun setMaxCount(maxCount: Int): FilePickerBuilder = apply { this.maxCount = maxCount }

    fun setActivityTheme(themeRes: Int): FilePickerBuilder = apply { this.themeRes = themeRes }

    fun enableCameraSupport(enabled: Boolean): FilePickerBuilder = apply { cameraSupport = enabled }

    fun sortDocumentsBy(type: SortingTypes): FilePickerBuilder = apply { sortingType = type }

    /** The files already picked (the library shows them ticked; the stand-in's system picker does not). */
    fun setSelectedFiles(files: ArrayList<android.net.Uri>): FilePickerBuilder = apply { selectedFiles = files }

    /** A type of file offered (the stand-in's system picker offers any document). */
    fun addFileSupport(title: String, extensions: Array<String>): FilePickerBuilder = this

    /** Whether the library's usual document types are offered (the stand-in offers any). */
    fun enableDocSupport(enabled: Boolean): FilePickerBuilder = this

    /** Picks documents: any type, returned to requestCode 234 in "SELECTED_DOCS". */
    fun pickFile(activity: Activity) {
        val intent = Intent(activity, FilePickerActivity::class.java)
            .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
            .putExtra(FilePickerActivity.EXTRA_THEME, themeRes)
            .putExtra(FilePickerActivity.EXTRA_DOCS, true)
        activity.startActivityForResult(intent, REQUEST_CODE_DOC)
    }

    fun pickPhoto(activity: Activity) {
        val intent = Intent(activity, FilePickerActivity::class.java)
            .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
            .putExtra(FilePickerActivity.EXTRA_THEME, themeRes)
        activity.startActivityForResult(intent, REQUEST_CODE_PHOTO)
    }

    companion object {
        const val REQUEST_CODE_PHOTO = 233
        const val REQUEST_CODE_DOC = 234

        /** A new builder, as the library's FilePickerBuilder.instance gives. */
        @JvmStatic
        val instance: FilePickerBuilder
            get() = FilePickerBuilder()
    }
}
