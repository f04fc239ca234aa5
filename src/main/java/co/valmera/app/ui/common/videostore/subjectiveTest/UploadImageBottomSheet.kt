/*
 * A bottom sheet offers three sources for answer sheets and relays the chosen one to a Listener.
 * newInstance stores the file cap in the fragment's arguments, which are read back only to fill
 * the label. Each tap dismisses the sheet first, then calls the matching Listener method. The
 * listener is held only in a field set by setListener, so taps reach no one until it is called.
 */
package co.valmera.app.ui.common.videostore.subjectiveTest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Where the answer sheets come from: the camera, documents or the gallery (up to maxFiles of them). */
class UploadImageBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun onCameraClicked()
        fun onDocumentsClicked()
        fun onGalleryClicked()
    }

    companion object {
        private const val MAX_FILES = "MAX_FILES"

        fun newInstance(maxFiles: Int) = UploadImageBottomSheet().apply {
            arguments = Bundle().apply { putInt(MAX_FILES, maxFiles) }
        }
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_upload_image, container, false)
        // When the arguments are missing, the label shows 0.
        view.findViewById<TextView>(R.id.tv_max_files)!!.text =
            getString(R.string.max_x_files_can_be_added, arguments?.getInt(MAX_FILES) ?: 0)
        // The sheet is dismissed before the callback runs, so the listener can open a picker
        // without the sheet staying on top.
        view.findViewById<View>(R.id.tv_camera)!!.setOnClickListener { dismiss(); listener?.onCameraClicked() }
        view.findViewById<View>(R.id.tv_documents)!!.setOnClickListener { dismiss(); listener?.onDocumentsClicked() }
        view.findViewById<View>(R.id.tv_gallery)!!.setOnClickListener { dismiss(); listener?.onGalleryClicked() }
        return view
    }
}
