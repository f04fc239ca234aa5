package editprofile

import co.valmera.app.data.model.studentprofile.info.InfoItemModel

/**
 * What the rows of an info section (InfoItemAdapter) and its sheets (the OTP and the terms sheet)
 * tell the edit screen.
 */
interface InfoSectionListener {
    /** A row's value changed; shouldNotify redraws the row. */
    fun onItemChanged(position: Int, item: InfoItemModel, shouldNotify: Boolean)

    /** A file row was tapped: open its file. */
    fun onUploadClicked(item: InfoItemModel)

    /** A file row's file was removed. */
    fun onFileRemoved(position: Int)

    fun onPaymentGatewaySelected(selectedPaymentGatewayKey: String)

    /** The terms were accepted: an OTP goes to the new email. */
    fun onEmailOtpRequested()

    /** The OTP sent to the user's mobile was right. */
    fun onEmailOtpVerified()

    /** The OTP sent to the new email was right: the backend took the new email. */
    fun onUpdateSuccess()
}
