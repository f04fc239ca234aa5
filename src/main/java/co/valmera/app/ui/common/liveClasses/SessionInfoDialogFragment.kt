/*
 * Shows a full-screen, centred dialog whose image, headings, button labels and session list come
 * from a SessionDataModel passed through the fragment arguments. The model is read in onCreate,
 * before onCreateView inflates the layout and fills the views from it. The left button only closes
 * the dialog; the right one closes it and then notifies the callback registered through
 * setCallback, if any.
 */
package co.valmera.app.ui.common.liveClasses

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.SessionDataModel
import adapters.SessionListAdapter
import utils.FileUtils
import utils.ImageLoader
import databinding.DialogFragmentClassTimingBinding

class SessionInfoDialogFragment() : DialogFragment() {
    companion object {
        /**
         * The tag is taken from the binding class's simple name rather than from this fragment's.
         */
        private val TAG: String = DialogFragmentClassTimingBinding::class.java.simpleName

        fun getTag(): String = TAG

        /**
         * Passing the model in an arguments bundle lets the fragment read it back in onCreate,
         * including after the system recreates it.
         */
        fun newInstance(sessionDataModel: SessionDataModel): SessionInfoDialogFragment {
            val dialog = SessionInfoDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable("SESSION_DATA_MODEL", sessionDataModel)
            dialog.arguments = bundle
            return dialog
        }
    }

    private var sessionDataModel: SessionDataModel?=null
    private var binding: DialogFragmentClassTimingBinding? = null
    private var callback: SessionDialogListener? = null

    interface SessionDialogListener {
        fun onSessionConfirmed()
    }

    /**
     * Only valid between onCreateView and view destruction, since binding is null outside that
     * span.
     */
    private fun getBinding() = binding!!

    private fun setupViews() {
        with(getBinding()) {
            rvSessions.setHasFixedSize(true)
            rvSessions.layoutManager = LinearLayoutManager(requireContext())
            // The warning drawable is passed along with the URL, which may be null when no model
            // was given.
            ImageLoader.load(ivImage, sessionDataModel?.imageUrl, FileUtils.getDrawable(R.drawable.ic_warning_orange, requireContext()))
            tvHeading.text = sessionDataModel?.headingText
            tvSubHeading.text = sessionDataModel?.subHeadingText
            btnLeft.text = sessionDataModel?.leftButtonText
            btnRight.text = sessionDataModel?.rightButtonText
            // Without a session list, no adapter is set and the list stays empty.
            sessionDataModel?.sessionList?.let {
                rvSessions.adapter = SessionListAdapter(it)
            }
            btnLeft.setOnClickListener { onCancelClick(it) }
            btnRight.setOnClickListener { onConfirmClick(it) }
        }
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    /**
     * The dialog is dismissed before the listener runs, so the confirmation reaches the caller
     * after the dialog has started closing.
     */
    private fun onConfirmClick(view: View) {
        dismiss()
        callback?.onSessionConfirmed()
    }

    fun setCallback(callback: SessionDialogListener) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // From API 33 the typed getParcelable is used; older versions fall back to the untyped
            // call and a safe cast, which gives null for a value of another type.
            sessionDataModel = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("SESSION_DATA_MODEL",SessionDataModel::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable("SESSION_DATA_MODEL") as? SessionDataModel
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog?.window?.apply {
            setGravity(android.view.Gravity.CENTER)
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        dialog?.window?.attributes?.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        }
        // Handing the attributes back to the window is what applies the changed width, height and
        // soft-input mode.
        dialog?.window?.attributes = dialog?.window?.attributes
        // setupViews runs right after inflation because it reads getBinding(), which would fail
        // while binding is still null.
        binding = DialogFragmentClassTimingBinding.inflate(inflater, container, false)
        setupViews()
        return getBinding().root

    }
}
