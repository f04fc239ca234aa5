/*
 * Edits one section of a user profile, such as basic information or bank details, and hands the
 * edited section back to the screen that opened it. onCreate reads the section from the intent and
 * shows its rows in an InfoItemAdapter, which reports edits, uploads and removals back through the
 * InfoSectionListener methods. Each edit is written into sectionModel.subSections, so that list
 * holds the current state. Pressing Save checks each editable row and then either saves through
 * SaveProfileTask or, for a changed email or for bank details, runs OTP and confirmation sheets
 * first. Those sheets call back into onEmailOtpVerified, onEmailVerified and onUpdateSuccess.
 */
package co.valmera.app.ui.common.edituserprofile

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.webkit.URLUtil
import android.widget.Toast
import analytics.Analytics
import bottomsheet.BankDetailsTermsSheet
import bottomsheet.OtpVerifyBottomSheet
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.editProfile.VerifyEmailResponseModel
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.ui.base.BaseActivity
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import databinding.ActivityEditUserProfileBinding
import views.SpaceItemDecoration
import dialog.ConfirmDialog
import dialog.EmailUpdateDialog
import editprofile.EditProfilePresenter
import editprofile.EditProfileView
import editprofile.InfoItemAdapter
import editprofile.SaveProfileTask
import editprofile.InfoSectionListener
import extensions.ViewUtils
import utils.InfoRowKeys
import utils.AudioStorage
import utils.InfoValueChecks
import utils.FileUtils
import utils.FileUtils2
import utils.ImageLoader
import java.io.File
import java.util.regex.Pattern
import javax.inject.Inject

class EditUserProfile : BaseActivity(), EditProfileView, InfoSectionListener {

    /**
     * The key and request-code constants are mostly private, so other classes read them through
     * these getters. The opening activity needs them to build the PARAMS_DATA bundle and the
     * USER_ID extra, and to read the result.
     */
    companion object {
        const val REQUEST_CODE_STORAGE_PERMISSION = 2345
        private const val REQUEST_CODE_SECOND = 2346
        private const val EXTRA_USER_ID = "USER_ID"
        private const val EXTRA_PARAMS_DATA = "PARAMS_DATA"
        private const val EXTRA_PARAMS_POSITION = "PARAMS_POSITION"
        fun getUserIdKey(): String {
            return EXTRA_USER_ID
        }

        fun getParamsDataKey(): String {
            return EXTRA_PARAMS_DATA
        }

        fun getParamsPositionKey(): String {
            return EXTRA_PARAMS_POSITION
        }

        fun getSecondRequestCode(): Int {
            return REQUEST_CODE_SECOND
        }

        fun getStoragePermissionRequestCode(): Int {
            return REQUEST_CODE_STORAGE_PERMISSION
        }
    }

    private lateinit var binding: ActivityEditUserProfileBinding
    private lateinit var infoItemAdapter: InfoItemAdapter

    /**
     * The section being edited, read from the intent's bundle. It stays null if the bundle is
     * missing, and then no rows are shown and nothing is saved.
     */
    private var sectionModel: InfoAdapterModel? = null
    private var isBankDetails: Boolean = false
    /**
     * Built once and used in the PAN_NUMBER check. It needs five upper-case letters, four digits
     * and one upper-case letter, so "ABCDE1234F" matches and "ABCDE12345" does not.
     */
    private val regex = Regex("[A-Z]{5}[0-9]{4}[A-Z]")

    /**
     * Holds the section's email as it was when the screen opened. Save compares against it to spot
     * a changed email.
     */
    private var oldEmail: String? = ""
    var selectedPaymentGatewayKey: String? = ""
    private var newEmail: String? = ""
    /**
     * A snapshot of the bank rows as they were on opening, keyed by subsection key. updatedValues
     * holds the editable values gathered at Save, so the two can be compared.
     */
    private var bankDetails = HashMap<String, String>()
    private var updatedValues = HashMap<String, String>()
    private var maskedMobile: String? = ""

    @Inject
    lateinit var presenter: EditProfilePresenter<EditProfileView>

    @SuppressLint("SetTextI18n")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // The section is nested in a Bundle stored under the same key used for the Parcelable
        // inside it. onSaveSuccess writes the result back in the same shape.
        val bundle = intent.getBundleExtra(EXTRA_PARAMS_DATA)
        sectionModel = bundle?.getParcelable(EXTRA_PARAMS_DATA)
        binding.tvViewTitle.text = String.format(
            getString(R.string.edit_section_name),
            sectionModel?.sectionNameToShow
        )

        injectAndAttach()
        binding.recyclerView.addItemDecoration(
            SpaceItemDecoration(
                resources.getDimension(R.dimen.ayp_16dp).toInt(),
                1
            )
        )
        setupInfoList()

        // For domestic organisations onCreate stops here. oldEmail, bankDetails, isBankDetails and
        // maskedMobile then keep their defaults.
        if (ViewUtils.isDomestic(presenter.getOrganizationDetails()?.isInternational)) return

        // The section is chosen by a case-insensitive match on its name. Only the last non-empty
        // EMAIL row is kept as oldEmail.
        if (sectionModel?.sectionName.equals("Basic Information", true)) {
            sectionModel?.subSections?.forEach {
                if (it.key.equals(InfoRowKeys.InfoKey.EMAIL.value, true)
                    && ViewUtils.isNotNullOrEmpty(it?.value)
                ) {
                    oldEmail = it.value
                }
            }
        } else if (sectionModel?.sectionName.equals("Bank Details", true)) {
            // For any section other than these two, isBankDetails stays false and the basic save
            // path is used.
            isBankDetails = true
            sectionModel?.subSections?.forEach {
                if (ViewUtils.isNotNullOrEmpty(it.key)) {
                    bankDetails[it.key ?: ""] = it.value ?: ""
                }
            }
        }

        try {
            // 12-character numbers get their first three characters removed
            maskedMobile = if (ViewUtils.hasLength(presenter?.mobileNumber?.length, 12)) {
                presenter?.mobileNumber?.removeRange(0, 3)
            } else {
                presenter?.mobileNumber
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Puts the edited section back into the launching intent under the same key, so the caller can
     * read the updated rows, and then closes with RESULT_OK.
     */
    override fun onSaveSuccess(baseResponseModel: BaseResponseModel) {
        intent.putExtra(EXTRA_PARAMS_DATA, Bundle().apply {
            putParcelable(EXTRA_PARAMS_DATA, sectionModel)
        })
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Stored so that onItemChanged can tag bank_name rows with the chosen gateway key.
     */
    override fun onPaymentGatewaySelected(selectedPaymentGatewayKey: String) {
        this.selectedPaymentGatewayKey = selectedPaymentGatewayKey
    }

    private fun setupInfoList() {
        // The warning banner shows only when the section has a descriptionEmblem. Its text, text
        // colour and background tint all come from that emblem.
        binding.tvWarningMessage.visibility =
            ViewUtils.visibilityOf(sectionModel?.descriptionEmblem != null)
        sectionModel?.descriptionEmblem?.run {

            binding.tvWarningMessage.text = text

            ImageLoader.setTextColor(
                binding.tvWarningMessage,
                textColor, ImageLoader.getColor(this@EditUserProfile, R.color.gray66)
            )

            ImageLoader.setBackgroundTint(
                FileUtils.getDrawable(
                    R.drawable.rounded_corner_warning_bg,
                    this@EditUserProfile
                ), binding.tvWarningMessage,
                backgroundColor, ImageLoader.getColor(
                    this@EditUserProfile,
                    R.color.color_warning_message_bg
                )
            )
        }

        // The adapter is created only when subSections is not null. Later calls to infoItemAdapter
        // rely on this, because it is lateinit. The cache size equals the row count, which lets up
        // to that many off-screen row views be kept rather than rebound.
        sectionModel?.subSections?.run {
            infoItemAdapter = InfoItemAdapter(this, this@EditUserProfile, this@EditUserProfile)
            binding.recyclerView.adapter = infoItemAdapter
            binding.recyclerView.setItemViewCacheSize(size)
        }
    }

    /**
     * When the response says the email exists, only its message is shown. On bank sections, the
     * check below decides between the bank confirmation dialog and an invalid-details toast.
     * Otherwise the user is asked to confirm the email change.
     */
    override fun onEmailVerified(email: String?, verifyEmailResponseModel: VerifyEmailResponseModel) {
        if (ViewUtils.isTrue(verifyEmailResponseModel?.data?.exists)) {
            showToast(verifyEmailResponseModel.message)
        } else if (isBankDetails == true) {
            if (isBankDetailsUnchanged()) {
                showBankUpdateDialog()
            } else {
                showToast(getString(R.string.invalid_account_details))
            }
        } else {
            showEmailUpdateDialog(email)
        }
    }

    /**
     * The update type is passed to every OtpVerifyBottomSheet this screen opens.
     */
    private fun getUpdateType(): String {
        return if (isBankDetails == true) "bank_update" else "basic_update"
    }

    /**
     * Returns true as soon as any one of beneficiary_name, ifsc_Code or account_number equals its
     * collected value, ignoring case. A key missing from bankDetails counts as false. So if only
     * the IFSC code matches, the result is still true.
     */
    private fun isBankDetailsUnchanged(): Boolean {
        return ViewUtils.orFalse(bankDetails["beneficiary_name"]?.equals(updatedValues["beneficiary_name"], true)) ||
                ViewUtils.orFalse(bankDetails["ifsc_Code"]?.equals(updatedValues["ifsc_Code"], true)) ||
                ViewUtils.orFalse(bankDetails["account_number"]?.equals(updatedValues["account_number"], true))
    }

    /**
     * The dialog cannot be dismissed by a back press or an outside tap. Yes opens an email OTP
     * sheet for newEmail. No does nothing.
     */
    private fun showEmailUpdateDialog(newEmail: String?) {
        val dialog = EmailUpdateDialog(
            this,
            1,
            R.drawable.icon_verified_user,
            getString(R.string.update_email_address),
            getString(R.string.change_email_address, newEmail),
            getString(R.string.yes_update),
            object : EmailUpdateDialog.Listener {
                override fun onPositiveClick(position: Int) {
                    OtpVerifyBottomSheet(vmFactory, newEmail, this@EditUserProfile, getUpdateType()).show(
                        supportFragmentManager,
                        "OtpVerifyBottomSheet"
                    )
                }

                override fun onNegativeClick(position: Int) {}
            },
            true,
            getString(R.string.no_cancel),
            true,
            getString(R.string.email_will_be_used_across_all_account_info_msg)
        )
        dialog.setCancelable(false)
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * The dialog cannot be dismissed. Yes opens the bank terms sheet, which receives this
     * activity. No does nothing.
     */
    private fun showBankUpdateDialog() {
        val dialog = ConfirmDialog(
            this@EditUserProfile,
            1,
            R.drawable.icon_verified_user,
            "",
            getString(R.string.update_bank_details_msg),
            getString(R.string.yes_update),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(position: Int) {
                    BankDetailsTermsSheet(
                        vmFactory, this@EditUserProfile
                    ).show(
                        supportFragmentManager,
                        "TermsConditionBottomSheet"
                    )
                }

                override fun onNegativeClick(position: Int) {}
            },
            isCancelable = true,
            negativeText = getString(R.string.no_cancel)
        )
        dialog.setCancelable(false)
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * A row gets the selected gateway key only when its key starts with "bank_name" and a gateway
     * has been chosen. Every other row's paymentMethodKey is cleared to "".
     */
    override fun onItemChanged(position: Int, item: InfoItemModel, shouldNotify: Boolean) {
        if (ViewUtils.isNotNullOrEmpty(selectedPaymentGatewayKey) && item.key.startsWith("bank_name")) item.paymentMethodKey = selectedPaymentGatewayKey
        else item.paymentMethodKey = ""
        // Writing the item back keeps subSections current, and Save validates and submits from
        // that list. With shouldNotify false, the row is not redrawn.
        sectionModel?.subSections?.set(position, item)
        if (shouldNotify) infoItemAdapter.notifyItemChanged(position)
    }

    /**
     * Opens the OTP sheet for the email gathered at Save and passes it the whole updatedValues
     * map.
     */
    override fun onEmailOtpRequested() {
        OtpVerifyBottomSheet(vmFactory, updatedValues["new_email_id"], this@EditUserProfile
                                                ,getUpdateType(), null, updatedValues)
            .show(supportFragmentManager, "OtpVerifyBottomSheet")
    }

    /**
     * Runs after the mobile OTP opened by verifyMobileNumber is verified. It then asks the
     * presenter to send an OTP to the new email saved there.
     */
    override fun onEmailOtpVerified() {
        presenter.sendEmailOtp(newEmail)
    }

    /**
     * For bank sections this only logs the event and closes with RESULT_OK; runSaveTask is not
     * called here. For other sections it goes on to saveChanges, which shows progress and runs the
     * save task.
     */
    override fun onUpdateSuccess() {
        Toast.makeText(
            this@EditUserProfile,
            if (isBankDetails == true) getString(R.string.bank_and_email_success) else getString(R.string.email_address_updated_successfully),
            Toast.LENGTH_SHORT
        ).show()
        if (isBankDetails == true) {
            Analytics.logEvent("bank_details_save_click", HashMap(), this)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            saveChanges()
        }
    }

    /**
     * Only rows flagged isValueEditable and with a non-null key are copied. A null value is stored
     * as "". Keys collected earlier stay in the map.
     */
    private fun collectEditableValues() {
        sectionModel?.subSections?.filter { ViewUtils.isTrue(it.isValueEditable) }
            ?.forEach { item ->
                item.key?.run {
                    updatedValues[this] = item.value ?: ""
                }
            }
    }

    private fun saveChanges() {
        if (isBankDetails == true) {
            handleEmailOrBankUpdate()
        } else {
            showProgress()
            runSaveTask()
        }
    }

    /**
     * For international organisations, when a new_email_id was collected, the email must be valid
     * and must differ from the current one (ignoring case and surrounding spaces) before an OTP is
     * sent. In every other case the user confirms the bank details and the save task runs.
     */
    private fun handleEmailOrBankUpdate() {
        if (ViewUtils.isInternational(presenter.getOrganizationDetails()?.isInternational) && updatedValues.containsKey("new_email_id")) {
            if (!InfoValueChecks.isValidEmail(updatedValues["new_email_id"])) showToast(
                getString(
                    R.string.sub_section_name_should_valid_email,
                    updatedValues["new_email_id"]
                )
            )
            else if (presenter.getCurrentEmail().equals(updatedValues["new_email_id"]?.trim(), true)) showToast(getString(R.string.email_id_already_registered))
            else presenter.sendEmailOtp(updatedValues["new_email_id"])
        } else {
            val confirmDialog = ConfirmDialog(
                this,
                3,
                R.drawable.ic_error_new,
                getString(R.string.confirm_bank_account_details),
                getString(R.string.please_cross_check_bank_account_details_added),
                getString(R.string.confirm_caps),
                object: ConfirmDialog.ConfirmDialogListener {
                    override fun onPositiveClick(position: Int) {
                        showProgress()

                        Analytics.logEvent("bank_details_save_click", HashMap(), this@EditUserProfile)

                        runSaveTask()
                    }

                    override fun onNegativeClick(position: Int) {
                    }
                },
                true,
                getString(R.string.cancel_caps),
                isCrossIcon = true
            )
            confirmDialog.show()
        }
    }

    /**
     * The user id is -1 when the intent has no USER_ID extra. When subSections is null, no task is
     * built and nothing is saved.
     */
    private fun runSaveTask() {
        val task: SaveProfileTask? =
            sectionModel?.subSections?.run {
                SaveProfileTask(
                    this,
                    presenter, intent.getIntExtra(EXTRA_USER_ID, -1)
                )
            }
        task?.execute()
    }

    /**
     * Storage permission is requested with REQUEST_CODE_STORAGE_PERMISSION. When it is missing,
     * the file is not opened in this call.
     */
    override fun onUploadClicked(item: InfoItemModel) {
        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            openOrDownloadFile(item)
        else {
            requestPermissionsLegacy(
                REQUEST_CODE_STORAGE_PERMISSION,
                *presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    /**
     * The row value is first tried as a local path. If nothing is there, a file named after the
     * value's last path segment is looked up in the app storage directory, and it is downloaded
     * from the value only when it is not found.
     */
    private fun openOrDownloadFile(subSection: InfoItemModel) {
        var file: File?
        if (subSection.value.isNullOrEmpty()) return
        val fileNameToSave = File(subSection.value.toString())
        file = fileNameToSave

        if (file.exists())
            FileUtils2.openFile(this, file)
        else {
            //file does not exist already just download it
            val baseDir =
                AudioStorage.getStorageDir(this@EditUserProfile)
            // The name saved on disk is everything after the last "/", so "docs/a.pdf" is saved
            // as "a.pdf". A value with no "/" is used whole, since lastIndexOf gives -1 and the
            // substring starts at 0.
            val fileName =
                subSection.value.toString().substring(subSection.value.toString().lastIndexOf("/") + 1)
            file = AudioStorage.getFileFor(
                this,
                fileName
            )

            // The download starts only when getStorageDir returns a directory. The file is opened
            // once the download completes.
            if (file?.exists() == false) {

                showProgress()
                if (baseDir != null) {
                    PRDownloader.download(
                        subSection.value.toString(),
                        baseDir,
                        fileName
                    ).build().start(
                        object : OnDownloadListener {
                            override fun onDownloadComplete() {
                                hideProgress()
                                // The file is looked up again by name, because the download wrote
                                // it into baseDir.
                                file =
                                    AudioStorage.getFileFor(
                                        this@EditUserProfile,
                                        fileName
                                    )
                                file?.run {
                                    FileUtils2.openFile(this@EditUserProfile, this)
                                }
                            }

                            override fun onError(error: Error) {
                                hideProgress()
                                Toast.makeText(
                                    this@EditUserProfile,
                                    getString(R.string.error_while_downloading_file),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    )
                }
            } else {
                file?.run {
                    FileUtils2.openFile(this@EditUserProfile, this)
                }
            }
        }
    }


    /**
     * Clearing the value and the uploadFile flag makes the row show as having no file. An
     * out-of-range position returns null from get, so nothing happens.
     */
    override fun onFileRemoved(position: Int) {
        sectionModel?.subSections?.get(position)
            ?.apply {
                value = ""
                uploadFile = false
                sectionModel?.subSections?.set(position, this)
                infoItemAdapter.notifyItemChanged(position)
            }
    }

    /**
     * Must run before anything uses presenter, because it fills the injected field and attaches
     * this activity as the view.
     */
    private fun injectAndAttach() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * The single menu item option_1 is titled Save and is handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.save)
        return true
    }

    /**
     * Keeps the new email for onEmailOtpVerified and first verifies the mobile number, passing
     * maskedMobile to the sheet. Without a mobile number only a toast is shown.
     */
    private fun verifyMobileNumber(email: String?) {
        newEmail = email
        if (ViewUtils.isNotNullOrEmpty(presenter.mobileNumber)) {
            OtpVerifyBottomSheet(vmFactory, null, this@EditUserProfile, getUpdateType(), maskedMobile).show(
                supportFragmentManager,
                "OtpVerifyBottomSheet"
            )
        } else {
            showToast(getString(R.string.enter_your_mobile_number))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                finish()
                return true
            }

            item.itemId == R.id.option_1 -> {

                // Bank values are gathered before validation, because the bank regex checks below
                // read updatedValues rather than the row values.
                if (isBankDetails == true) collectEditableValues()

                var errorFound = false
                // filter, forEach and run are inline, so each "return true" inside leaves
                // onOptionsItemSelected at once and skips saveChanges.
                sectionModel?.subSections?.run {
                    this.filter { ViewUtils.isTrue(it.isValueEditable) }
                        .forEach {
                            // A missing reason_of_change is filled from the adapter before the
                            // emptiness check. That way a mandatory reason counts as present when
                            // the adapter holds one.
                            when {
                                it.key.equals("reason_of_change", true) &&
                                        it.value.isNullOrEmpty() -> {
                                    it.value = infoItemAdapter.getReasonOfChange()
                                }
                            }
                            when {
                                // Only the first matching branch runs. An empty optional row
                                // therefore skips every type check, while an empty mandatory row
                                // stops validation straight away.
                                TextUtils.isEmpty(it.value?.trim()) -> {
                                    if (ViewUtils.isTrue(it.isMandatory)) {
                                        showToast(
                                            String.format(
                                                getString(R.string.sub_section_name_mandatory),
                                                it.subSectionName
                                            )
                                        )
                                        errorFound = true
                                        return true
                                    }
                                }

                                it.type == InfoRowKeys.FieldType.TEXT.value -> {
                                    // Needs digits only and exactly 12 characters. For example,
                                    // "12345678901" passes the digit test but fails on its length
                                    // of 11.
                                    if (it.key.equals(InfoRowKeys.InfoKey.AADHAR_NUMBER.value, true)) {
                                        if (!TextUtils.isDigitsOnly(it.value)) {
                                            showToast(
                                                String.format(
                                                    getString(R.string.sub_section_name_should_contain_digit),
                                                    it.subSectionName
                                                )
                                            )
                                            errorFound = true
                                        } else if (it.value?.length != 12) {
                                            showToast(
                                                String.format(
                                                    getString(R.string.sub_section_name_should_valid_length),
                                                    it.subSectionName
                                                )
                                            )
                                            errorFound = true
                                        }
                                    }

                                    if (it.key.equals(InfoRowKeys.InfoKey.PAN_NUMBER.value, true)) {
                                        if (it.value?.length != 10 || !regex.matches(it.value.toString())
                                        ) {
                                            showToast(
                                                String.format(
                                                    getString(R.string.sub_section_name_should_valid),
                                                    it.subSectionName
                                                )
                                            )
                                            errorFound = true
                                        }
                                    }

                                    // An email that differs from oldEmail always stops Save. When
                                    // the new address is valid, mobile OTP verification starts
                                    // instead of the save, and the save continues later through
                                    // the OTP callbacks. When oldEmail is empty, the row is not
                                    // checked here.
                                    if (ViewUtils.isInternational(presenter.getOrganizationDetails()?.isInternational) && it.key.equals("email", true)) {
                                        if (ViewUtils.isNotNullOrEmpty(oldEmail)) {
                                            if (!oldEmail.equals(it.value, true)) {
                                                if (!InfoValueChecks.isValidEmail(it.value)) {
                                                    showToast(
                                                        String.format(
                                                            getString(R.string.sub_section_name_should_valid_email),
                                                            it.value
                                                        )
                                                    )
                                                } else verifyMobileNumber(it.value)

                                                errorFound = true
                                            }
                                        }
                                    }

                                    // The row's own regularExpression must match the whole
                                    // collected value, not a part of it. A row with no pattern is
                                    // not checked.
                                    if (ViewUtils.isInternational(presenter.getOrganizationDetails()?.isInternational) && it.key.equals("beneficiary_name", true)) {
                                        if (ViewUtils.isNotNullOrEmpty(it.regularExpression)) {
                                            val pattern = Pattern.compile(it.regularExpression ?: "")
                                            val matcher = pattern.matcher(updatedValues["beneficiary_name"].toString())
                                            if (!matcher.matches()) {
                                                showToast(getString(R.string.invalid_text, it.subSectionName))
                                                errorFound = true
                                            }
                                        }
                                    }

                                    if (ViewUtils.isInternational(presenter.getOrganizationDetails()?.isInternational) && it.key.equals("ifsc_Code", true)) {
                                        if (ViewUtils.isNotNullOrEmpty(it.regularExpression)) {
                                            val pattern = Pattern.compile(it.regularExpression ?: "")
                                            val matcher = pattern.matcher(updatedValues["ifsc_Code"].toString())
                                            if (!matcher.matches()) {
                                                showToast(getString(R.string.invalid_text, it.subSectionName))
                                                errorFound = true
                                            }
                                        }
                                    }

                                }

                                it.type == InfoRowKeys.FieldType.EMAIL.value -> {
                                    if (!InfoValueChecks.isValidEmail(it.value)) {
                                        showToast(
                                            String.format(
                                                getString(R.string.sub_section_name_should_valid_email),
                                                it.subSectionName
                                            )
                                        )
                                        errorFound = true
                                    }
                                }

                                it.type == InfoRowKeys.FieldType.NUMBER.value -> {

                                    // Uses the same whole-value regex match as the beneficiary
                                    // name and IFSC code, but applies it to NUMBER-type rows.
                                    if (ViewUtils.isInternational(presenter.getOrganizationDetails()?.isInternational) && it.key.equals("account_number", true)) {
                                        if (ViewUtils.isNotNullOrEmpty(it.regularExpression)) {
                                            val pattern = Pattern.compile(it.regularExpression ?: "")
                                            val matcher = pattern.matcher(updatedValues["account_number"].toString())
                                            if (!matcher.matches()) {
                                                showToast(getString(R.string.invalid_text, it.subSectionName))
                                                errorFound = true
                                            }
                                        }
                                    }

                                }

                                it.type == InfoRowKeys.FieldType.PERCENT.value -> {
                                    if (!InfoValueChecks.isValidPercentage(it.value)) {
                                        showToast(
                                            String.format(
                                                getString(R.string.sub_section_name_should_percentage),
                                                it.subSectionName
                                            )
                                        )
                                        errorFound = true
                                    }
                                }

                                it.type == InfoRowKeys.FieldType.MOBILE.value -> {
                                    // Only rejects a value that is blank after trimming. No format
                                    // is checked.
                                    if (it.value.toString().trim().isEmpty()) {
                                        showToast(
                                            String.format(
                                                getString(R.string.sub_section_name_should_valid_mobile),
                                                it.subSectionName
                                            )
                                        )
                                        errorFound = true
                                    }
                                }

                                it.type == InfoRowKeys.FieldType.URL_LINK.value -> {
                                    if (!URLUtil.isValidUrl(it.value.toString().trim())) {
                                        showToast(
                                            getString(
                                                R.string.please_check_your_links_are_correct,
                                                it.subSectionName
                                            )
                                        )
                                        errorFound = true
                                    }
                                }
                            }
                            if (errorFound) return true
                        }
                }
                // Reached only when no row set errorFound.
                saveChanges()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The request code is used as the index of the row that asked for a file. An index outside the
     * list finds no row, so nothing changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && resultCode == RESULT_OK) {

            // Photo results are read first and documents second. Only the first selected URI is
            // used, resolved to a path by FileUtils2.getPath.
            var selectedFiles = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
            if (selectedFiles == null) {
                selectedFiles = data.getParcelableArrayListExtra("SELECTED_DOCS")
            }

            val model = sectionModel?.subSections?.getOrNull(requestCode)

            if (selectedFiles != null && selectedFiles.size > 0 && model != null) {
                model.value = FileUtils2.getPath(this@EditUserProfile, selectedFiles.first().toString())
                // Setting uploadFile marks the row as holding a newly picked file. onFileRemoved
                // clears the same flag.
                model.uploadFile = true
                sectionModel?.subSections!!.set(requestCode, model)
                infoItemAdapter.notifyItemChanged(requestCode)
                showMessage(getString(R.string.file_selected_successfully))
            }
        }
    }
}
