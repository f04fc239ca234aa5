package bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import common.ViewModelFactory
import databinding.BottomSheetOtpVerifyBinding
import editprofile.InfoSectionListener

/**
 * Sends an OTP to the new email, or (no email) to the user's mobile (shown masked), and checks the
 * OTP typed. A right OTP for the mobile tells the listener onEmailOtpVerified; for the email the
 * backend takes the new email (with the values given) and the listener hears onUpdateSuccess.
 */
class OtpVerifyBottomSheet(
    private val vmFactory: ViewModelFactory,
    private val email: String?,
    private val listener: InfoSectionListener,
    private val updateType: String,
    private val maskedMobile: String? = null,
    private val updatedValues: HashMap<String, String>? = null
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetOtpVerifyBinding.inflate(inflater, container, false)
        val viewModel = ViewModelProvider(this, vmFactory)[OtpVerifyViewModel::class.java]
        binding.tvOtpSentTo.text = getString(R.string.otp_sent_to, email ?: maskedMobile ?: "")
        binding.btnVerifyOtp.setOnClickListener {
            val otp = binding.etOtp.text.toString().trim()
            if (otp.isEmpty()) binding.etOtp.error = getString(R.string.enter_otp_to_verify)
            else viewModel.verifyOtp(otp, updateType, email, updatedValues)
        }
        viewModel.error.observe(viewLifecycleOwner) { binding.etOtp.error = it }
        viewModel.verified.observe(viewLifecycleOwner) {
            dismiss()
            if (email == null) listener.onEmailOtpVerified() else listener.onUpdateSuccess()
        }
        viewModel.sendOtp(email)
        return binding.root
    }
}
