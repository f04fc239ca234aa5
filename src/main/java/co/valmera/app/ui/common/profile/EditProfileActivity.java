/*
 * Shows and edits the user's profile: name, designation, an optional new profile photo and, for
 * tutors, bank details. onCreate inflates the binding, injects and attaches the presenter, then
 * fills the fields from it. Picking a photo first checks storage and camera permissions, then
 * opens the file picker, and the chosen file path is stored in profilePicPath. On Done,
 * submitProfile checks the name, then either uploads the photo and saves with its URL or saves
 * straight away. onProfileUpdated closes the screen.
 */
package co.valmera.app.ui.common.profile;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.valmera.app.R;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.payments.TutorBankDetailsModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.pdfview.PdfViewerActivity;

import androidx.core.content.ContextCompat;

import databinding.ActivityEditProfileBinding;

import editprofile.EditProfilePresenter;
import editprofile.EditProfileScreenView;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

import droidninja.filepicker.models.sort.SortingTypes;

import upload.UploadCallback;

import utils.AttachmentUploadTask;
import utils.FileUtils2;
import utils.ImageLoader;

public class EditProfileActivity extends BaseActivity implements EditProfileScreenView {

    /**
     * Injected in setupPresenter, which must run before setupViews because setupViews reads from
     * it.
     */
    @Inject
    public EditProfilePresenter<EditProfileScreenView> presenter;

    public ActivityEditProfileBinding binding;

    /**
     * An empty value means no new photo; it is reset after setupViews and replaced in
     * onActivityResult.
     */
    public String profilePicPath;
    /**
     * Kept so onDestroy can cancel a running upload.
     */
    public AttachmentUploadTask uploadTask;
    /**
     * Created in setupViews on the thread running onCreate; upload failures are posted to it.
     */
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEditProfileBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupPresenter();
        setupViews();
        // Runs after setupViews, so a new screen starts with no pending photo.
        profilePicPath = "";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        // The single menu item is relabelled and calls submitProfile.
        menu.findItem(R.id.option_1).setTitle(R.string.done);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.option_1) {
            submitProfile();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling the upload and clearing the handler stop a queued upload-error toast from
        // running after destroy.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }

        if (presenter != null) {
            presenter.onDetach();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }
    private void openProfilePdf(View v){
        // Does nothing without a profile picture URL; otherwise passes that URL to
        // PdfViewerActivity as PARAM_DOC_URL.
        if (TextUtils.isEmpty(presenter.getProfilePicUrl())) {
            return;
        }
        startActivity(new Intent(this, PdfViewerActivity.class).putExtra("PARAM_DOC_URL", presenter.getProfilePicUrl()));
    }

    public final void setupPresenter() {
        // Injection must come before onAttach, because presenter is null until then.
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    public final void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.edit_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupImagePicker() {
        binding.changePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickProfilePhoto();
            }
        });
    }

    public final void saveProfile(String profilePic) {
        presenter.updateProfile(binding.etName.getText().toString(), binding.etDesignation.getText().toString(), profilePic, binding.etBeneficiaryName.getText().toString(),
                binding.etAccountNumber.getText().toString(), binding.etIfscCode.getText().toString());
    }

    public void pickProfilePhoto() {
        // The picker has camera support turned on, so both permissions are needed. If either is
        // missing, both are requested with code 1.
        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) && isPermissionGranted(Manifest.permission.CAMERA)) {
            hideKeyboard();
            // Limits the pick to a single photo; onActivityResult reads the result.
            FilePickerBuilder.Companion.getInstance().setMaxCount(1).setActivityTheme(R.style.FilePickerTheme)
                    .enableCameraSupport(true).sortDocumentsBy(SortingTypes.NAME).pickPhoto(this);

        } else {
            requestPermissionsLegacy(1, presenter.buildPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA));
        }
    }

    @Override
    public void onPermissionsRequested2(int requestCode, boolean isAllGranted) {
        // After a grant the pick is retried; a denial shows a message and stops.
        if (!isAllGranted) {
            showMessageRes(R.string.camera_storage_permission_alert);
        } else {
            pickProfilePhoto();
        }
    }

    public final void setupViews() {
        setupToolbar();

        // Tutors can edit the name and see the bank section, which is fetched here. Others get a
        // locked name and a hidden bank section.
        if (presenter.isTutor()) {
            binding.layoutBankDetails.setVisibility(View.VISIBLE);
            presenter.fetchBankDetails();
            binding.etName.setEnabled(true);
            binding.etName.setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            binding.layoutBankDetails.setVisibility(View.GONE);
            binding.etName.setEnabled(false);
            binding.etName.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
        }

        ImageLoader.load(binding.ivProfilePic, presenter.getProfilePicUrl(), this.presenter.getName());

        binding.ivProfilePic.setOnClickListener(v -> openProfilePdf(v));

        binding.etName.setText(this.presenter.getName());

        binding.tvPrimaryInfo.setText(presenter.getPrimaryInfo());
        binding.tvSecondaryInfo.setText(presenter.getSecondaryInfo());

        // Designation falls back in this order: the stored value, then tutor, then student, then
        // parent for anyone else.
        if (!TextUtils.isEmpty(presenter.getDesignation())) {
            binding.etDesignation.setText(this.presenter.getDesignation());
        } else if (presenter.isTutor()) {
            binding.etDesignation.setText(R.string.tutor);
        } else if (presenter.isStudent()) {
            binding.etDesignation.setText(R.string.student);
        } else {
            binding.etDesignation.setText(R.string.parent);
        }

        handler = new Handler();

        setupImagePicker();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 233 is handled. Of the URIs under SELECTED_PHOTOS only the first is
        // used; a missing or empty list keeps the previous path.
        if (requestCode == 233) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<Uri> uris = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
                if ((uris == null) || (uris.size() <= 0)) {
                    return;
                }
                profilePicPath = null;
                // Turns the URI into a file path so validateAndUpload can open it as a File; the
                // preview loads from that path.
                profilePicPath = FileUtils2.getPath(this, uris.get(0).toString());
                ImageLoader.loadFile(binding.ivProfilePic, profilePicPath);
            }
        }
    }

    public final void submitProfile() {
        if (!presenter.isNameValid(binding.etName)) {
            return;
        }

        // A picked photo must be uploaded first so its URL can be saved; with no new photo,
        // saveProfile gets null for the picture.
        if (!TextUtils.isEmpty(profilePicPath)) {
            /* Validate & upload picture */
            validateAndUpload();
        } else {
            /* Save profile details */
            saveProfile(null);
        }
    }

    public final void uploadProfilePic(File file) {
        // Upload settings come from the presenter.
        uploadTask = new AttachmentUploadTask(file, presenter.getUploadConfig());
        uploadTask.setCallback(new UploadCallback<Long>() {
            @Override
            public void onSuccess(Attachment attachment) {
                hideProgress();
                saveProfile(attachment.getUrl());
            }


            @Override
            public void onFailure(Exception e) {
                // Posts the failure to the handler so hiding progress and the toast run on that
                // thread.
                handler.post(() -> handleUploadError());
            }

            private void handleUploadError() {
                hideProgress();
                showToast(getString(R.string.error_uploading_profile_pic));
            }

            @Override
            public void onProgress(Long progress) {

            }
        });
        uploadTask.execute();
    }

    public final void validateAndUpload() {
        File file = new File(profilePicPath);

        // Progress shows before the size check, so the oversize branch must hide it again.
        showProgress2();

        // Rejects a file outside the size limit before any upload starts.
        if (!FileUtils2.isWithinSizeLimit(file)) {
            hideProgress();
            showToast(getString(R.string.profile_pic_should_be_1_10mb));
        } else {
            uploadProfilePic(file);
        }
    }


    @Override
    public BaseActivity getBaseActivity() {
        return this;
    }

    @Override
    public void showBankDetails(TutorBankDetailsModel.TutorBankDetails tutorBankDetails) {

        // Each bank field is editable only while it is empty. A stored value is shown locked, in
        // secondary text color.
        if (TextUtils.isEmpty(tutorBankDetails.getBeneficiaryName())) {
            binding.etBeneficiaryName.setEnabled(true);
            binding.etBeneficiaryName.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));

        } else {
            binding.etBeneficiaryName.setEnabled(false);
            binding.etBeneficiaryName.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
        }

        if (TextUtils.isEmpty(tutorBankDetails.getAccountNumber())) {
            binding.etAccountNumber.setEnabled(true);
            binding.etAccountNumber.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));

        } else {
            binding.etAccountNumber.setEnabled(false);
            binding.etAccountNumber.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
        }

        if (TextUtils.isEmpty(tutorBankDetails.getIfscCode())) {
            binding.etIfscCode.setEnabled(true);
            binding.etIfscCode.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));

        } else {
            binding.etIfscCode.setEnabled(false);
            binding.etIfscCode.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
        }

        // Values are set after the enabled states, so an empty value leaves an editable empty
        // field.
        binding.etBeneficiaryName.setText(tutorBankDetails.getBeneficiaryName());
        binding.etAccountNumber.setText(tutorBankDetails.getAccountNumber());
        binding.etIfscCode.setText(tutorBankDetails.getIfscCode());
    }

    @Override
    public void onProfileUpdated() {
        // Closes the screen once the profile update is reported.
        finish();
    }
}
