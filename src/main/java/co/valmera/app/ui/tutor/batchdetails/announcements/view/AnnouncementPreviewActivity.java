/*
 * Shows one notice passed in through the intent, with its description, a time-and-tutor line and
 * its attachments, and lets a tutor edit or delete it. onCreate picks batch mode when a batch code
 * extra is present, or online-course mode when the online-course flag is set, and closes the
 * screen otherwise. The presenter is injected and attached before any view setup, because the
 * toolbar, dialogs and attachment adapter all read from it. Online-course edits go through an
 * inline edit dialog, batch edits open CreateMessageActivity, and the presenter's onNoticeDeleted
 * and onNoticeEdited callbacks hand the notice back to the caller with a result code.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.notices.history.NoticeHistoryItem;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.composemessage.AttachmentAdapter;
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity;

import announcement.AnnouncementPresenter;
import announcement.AnnouncementPreviewView;

import javax.inject.Inject;

import constants.AppConstants;

import dialogs.ConfirmationDialog;
import dialogs.EditDialogFragment;

import databinding.ActivityAnnouncementPreviewBinding;

import dialogcallbacks.ActionCallback;
import callbacks.EditListener;

import androidx.core.view.ViewCompat;

import premium.PremiumDialog;

public class AnnouncementPreviewActivity extends BaseActivity implements AnnouncementPreviewView {

    @Inject
    AnnouncementPresenter<AnnouncementPreviewView> presenter;

    private ActivityAnnouncementPreviewBinding binding;
    private NoticeHistoryItem notice;

    private AttachmentAdapter attachmentAdapter;
    private String batchName, batchCode;
    /**
     * courseId stays -1 in batch mode, and the menu check treats -1 as batch mode; in
     * online-course mode the batch fields are never read from the intent and keep Java's default
     * of 0.
     */
    private int batchId, batchOwnerId, courseId = -1, batchOwnerProStatus;
    /**
     * Starts as YES and is only replaced from the notice in online-course mode, so in batch mode
     * this flag never hides the edit/delete menu.
     */
    private int editable = AppConstants.YesNo.YES.getValue();
    private ConfirmationDialog confirmDialog;
    private BatchCoownerSettings coownerSettings;
    private boolean onlineCourse = false;
    private EditDialogFragment editDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAnnouncementPreviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The notice extra is required; without it the activity finishes before the presenter is
        // injected.
        if (getIntent() != null && getIntent().getParcelableExtra("param_notice_item") != null) {
            notice = getIntent().getParcelableExtra("param_notice_item");
            // A batch code takes precedence, so an intent carrying both a batch code and the
            // online-course flag is treated as batch mode.
            if (getIntent().getStringExtra("PARAM_BATCH_CODE") != null) {
                batchName = getIntent().getStringExtra("PARAM_BATCH_NAME");
                batchCode = getIntent().getStringExtra("PARAM_BATCH_CODE");
                batchId = getIntent().getIntExtra("PARAM_BATCH_ID", -1);
                batchOwnerId = getIntent().getIntExtra("PARAM_BATCH_OWNER_ID", -1);
                batchOwnerProStatus = getIntent().getIntExtra("PARAM_BATCH_OWNER_PRO_STATUS", -1);
                coownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
            } else if (getIntent().getBooleanExtra("PARAM_IS_ONLINE_COURSE", false)) {
                courseId = getIntent().getIntExtra("PARAM_COURSE_ID", -1);
                onlineCourse = getIntent().getBooleanExtra("PARAM_IS_ONLINE_COURSE", false);
                editable = notice.getIsEditable();
            } else {
                // The return stops onCreate from going on to attachPresenter and setupViews, since
                // finish() alone does not end this method.
                finish();
                return;
            }
            // Must run before setupViews, because setupToolbar and the dialog builders call the
            // presenter.
            attachPresenter();
            setupViews();
        } else {
            finish();
        }
    }

    private void attachPresenter() {
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    @Override
    public void onDestroy() {
        // The presenter is null when onCreate finished early, before injection.
        if (presenter != null) presenter.onDetach();
        super.onDestroy();

    }

    private void setupViews() {
        setupToolbar();

        // Nested scrolling is turned off for both views.
        ViewCompat.setNestedScrollingEnabled(binding.layoutNotice.scrollableContent, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvAttachments, false);

        populateNotice();
        // The attachment list is used without a null check, so the notice must carry a list, even
        // an empty one.
        if (notice.getAttachments().size() > 0) {
            setupAttachments();
            binding.tvNoAttachments.setVisibility(View.GONE);
        } else {
            binding.tvNoAttachments.setVisibility(View.VISIBLE);
        }
        // Both dialogs are built once here, and the menu handlers later show these same instances.
        showDeleteDialog();
        showEditDialog();
        // Called for its side effect only: in a batch whose owner is not pro, the premium dialog
        // or error appears as soon as the screen opens.
        checkPremiumAccess();
    }

    private void showEditDialog() {
        // Notice wording is used only for an online course whose organization build type is 6;
        // every other case uses announcement wording, and the toolbar, delete dialog and result
        // toasts follow the same rule.
        editDialog = EditDialogFragment.newInstance(onlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6 ? getString(R.string.edit_notice) : getString(R.string.edit_announcement),
                getString(R.string.cancel), getString(R.string.done),
                getString(R.string.enter_your_message), true, notice.getDescription());
        editDialog.setListener(new EditListener() {
            @Override
            public void onCancelClick(String editText) {
                // Resets the dialog text to the stored description so that discarded typing does
                // not reappear the next time the dialog opens.
                editDialog.setText(notice.getDescription());
                editDialog.dismiss();
            }

            @Override
            public void onDoneClick(String editText) {
                // Empty text only shows a toast; the dialog is dismissed either way, and the edit
                // keeps the notice's existing attachments.
                if (TextUtils.isEmpty(editText)) {
                    showToast(getString(R.string.empty_announcement_desc));
                } else {
                    hideKeyboard();
                    presenter.editNotice(courseId, notice.getId(), editText, notice.getAttachments());
                }
                editDialog.dismiss();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        if (onlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
            getSupportActionBar().setTitle(R.string.notice_details);
        } else {
            getSupportActionBar().setTitle(R.string.announcement_details);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public String getScreenTitle() {
        return onlineCourse ? "Online Course " + courseId : batchCode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu appears only for a tutor on an editable notice who either created it or is in
        // batch mode. Example: online course 12, notice created by user 40, logged-in user 41, so
        // no menu is inflated.
        if (presenter.isTutor() && editable == AppConstants.YesNo.YES.getValue() && (presenter.getLoggedInUser().getId() == notice.getCreatedByUser() || courseId == -1)) {
            menuInflater.inflate(R.menu.menu_edit_delete, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.option_edit) {
            // Online-course edits skip the premium and permission checks and go straight to the
            // inline dialog.
            if (onlineCourse) {
                editDialog.show(getSupportFragmentManager(), EditDialogFragment.TAG);
            } else if (checkPremiumAccess()) {
                if (hasBatchPermission()) {
                    if (notice != null) {
                        Intent intent = new Intent(this, CreateMessageActivity.class);
                        intent.putExtra("PARAM_BATCH_CODE", batchCode);
                        intent.putExtra("PARAM_BATCH_ID", batchId);
                        intent.putExtra("param_message_type", "type_announcement_edit");
                        intent.putExtra("PARAM_NOTICE", notice);
                        intent.putExtra("PARAM_BATCH_NAME", batchName);
                        // This screen finishes right after launching the edit screen, so the edit
                        // screen takes its place rather than returning to it.
                        startActivityForResult(intent, 555);
                        finish();
                    }
                } else {
                    showMessageRes(R.string.faculty_access_error);
                }
            }
            return true;
        } else if (item.getItemId() == R.id.option_delete) {
            if (checkPremiumAccess()) {
                if (hasBatchPermission()) {
                    confirmDialog.show(getSupportFragmentManager(), ConfirmationDialog.TAG);
                } else {
                    showMessageRes(R.string.faculty_access_error);
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean checkPremiumAccess() {
        // The gate applies only to a tutor in batch mode with a known owner whose pro status is
        // NO; the owner is offered the premium dialog, anyone else gets an error, and both cases
        // block the action.
        if (presenter.isTutor() && batchOwnerId != -1 && !onlineCourse && batchOwnerProStatus == AppConstants.YesNo.NO.getValue()) {
            if (presenter.isBatchOwner(batchOwnerId)) {
                PremiumDialog detailsDialog = new PremiumDialog();
                detailsDialog.show(getSupportFragmentManager(), PremiumDialog.TAG);
                return false;
            } else {
                showErrorResWithFlag(R.string.premium_expired_purchase_again, false);
                return false;
            }
        }
        return true;
    }

    private boolean hasBatchPermission() {
        // Permission is granted when the owner id is unknown, there are no co-owner settings, the
        // user is the owner, or co-owners hold announcement permission.
        return (batchOwnerId == -1 || coownerSettings == null
                || presenter.isBatchOwner(batchOwnerId)
                || coownerSettings.getAnnouncementPermission() == AppConstants.YesNo.YES.getValue());
    }

    private void showDeleteDialog() {
        String deleteTitle = onlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6 ? getString(R.string.delete_notice) : getString(R.string.delete_announcement);
        confirmDialog = ConfirmationDialog.newInstance(getString(R.string.cancel), getString(R.string.delete),
                deleteTitle, getString(R.string.are_you_sure_delete_notice));
        confirmDialog.setCallback(new ActionCallback() {
            @Override
            public void onPositiveClick() {
                hideKeyboard();
                // The dialog does not wait for the result here; success comes back through
                // onNoticeDeleted.
                presenter.deleteNotice(notice.getId());
            }

            @Override
            public void onNegativeClick() {
                confirmDialog.dismiss();
            }
        });
    }

    private void setupAttachments() {
        binding.rvAttachments.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        binding.rvAttachments.setLayoutManager(linearLayoutManager);
        // The adapter reads from the notice's own attachment list and uses the presenter.
        attachmentAdapter = new AttachmentAdapter(this, notice.getAttachments(), presenter, false, false);
        binding.rvAttachments.setAdapter(attachmentAdapter);
    }

    private void populateNotice() {
        binding.layoutNotice.tvDescription.setText(notice.getDescription());
        binding.layoutNotice.tvTimeAndTutor.setText(presenter.getTimeAndTutorText(notice.getTime(), notice.getTutorName()));

        if (notice.getAttachments().size() > 0) {
            binding.layoutNotice.ivAttachment.setVisibility(View.VISIBLE);
        } else {
            binding.layoutNotice.ivAttachment.setVisibility(View.GONE);
        }
        // The media player in the shared notice layout is always hidden on this screen.
        binding.layoutNotice.layoutPlayer.playerView.setVisibility(View.GONE);
    }

    @Override
    public void onNoticeDeleted() {
        if (onlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
            showToast(getString(R.string.notice_deleted));
        } else {
            showToast(getString(R.string.announcement_deleted));
        }
        finishWithResult(true);

    }

    @Override
    public void onNoticeEdited(String text) {
        if (onlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
            showToast(getString(R.string.notice_edited));
        } else {
            showToast(getString(R.string.announcement_edited));
        }
        // Updates the local copy so the notice returned to the caller carries the new text.
        notice.setDescription(text);
        finishWithResult(false);
    }

    // Result 768 reports a deleted notice, 767 an edited one
    private void finishWithResult(boolean delete) {
        Intent intent = new Intent();
        // The notice goes back in both cases so the caller can find which item was changed or
        // removed.
        intent.putExtra("param_notice_item", notice);
        if (delete)
            setResult(768, intent);
        else
            setResult(767, intent);
        finish();
    }

}
