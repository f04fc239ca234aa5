/*
 * Shows a fullscreen black dialog with a close button above the given bitmap; tapping the image
 * follows the model's deeplink, if any, and then dismisses the dialog. newInstance hands over the
 * model, the bitmap and the ApiService as plain fields, not arguments, so they exist only on the
 * instance it built. The fragment's onCreate runs before onCreateDialog, so the category is
 * recorded when the fragment is created, not when the picture appears.
 */
package dialogs

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import api.ApiService
import co.valmera.app.R
import co.valmera.app.data.model.common.InAppRoadblockDataModel
import utilities.DeeplinkNavigator

/**
 * A full-screen announcement (roadblock): its picture, which opens the roadblock's link when
 * tapped, and a close button. Its category is recorded as shown, so it is not shown again.
 */
class RoadblockDialog : DialogFragment() {

    private var model: InAppRoadblockDataModel? = null
    private var creative: Bitmap? = null
    private var dataManager: ApiService? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.BLACK)
        }
        content.addView(Button(requireContext()).apply {
            setText(R.string.roadblock_close)
            setOnClickListener { dismiss() }
        })
        content.addView(ImageView(requireContext()).apply {
            setImageBitmap(creative)
            setOnClickListener {
                // A null model or deeplink skips navigation; the dialog is dismissed either way.
                model?.deeplink?.let { DeeplinkNavigator.openDeeplink(requireActivity(), it, null) }
                dismiss()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.setContentView(content)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without its picture: nothing to show.
        if (creative == null) {
            dismissAllowingStateLoss()
            return
        }
        // This is skipped when the model, its category id or the ApiService is null. It runs on
        // each creation of a fragment that holds a picture.
        model?.roadblockCategoryId?.let { dataManager?.addShownRoadblockCategory(it) }
    }

    companion object {
        @JvmStatic
        fun newInstance(model: InAppRoadblockDataModel, creative: Bitmap?, dataManager: ApiService): RoadblockDialog =
            RoadblockDialog().also {
                it.model = model
                it.creative = creative
                it.dataManager = dataManager
            }
    }
}
