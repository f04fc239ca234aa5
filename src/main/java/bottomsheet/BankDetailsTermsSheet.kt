/*
 * Shows the terms layout as a bottom sheet. Its accept button closes the sheet and then calls the
 * listener's onEmailOtpRequested, which leaves the OTP step to the listener.
 */
package bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import common.ViewModelFactory
import databinding.BottomSheetTermsConditionBinding
import editprofile.InfoSectionListener

/** The terms of a bank details change: accepting them asks for the OTP to the new email. */
class BankDetailsTermsSheet(
    private val vmFactory: ViewModelFactory,
    private val listener: InfoSectionListener
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetTermsConditionBinding.inflate(inflater, container, false)
        binding.btnAccept.setOnClickListener {
            // The sheet is dismissed before the listener is told.
            dismiss()
            listener.onEmailOtpRequested()
        }
        return binding.root
    }
}
