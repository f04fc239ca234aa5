package co.valmera.app.ui.tutor.composemessage;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import io.reactivex.disposables.Disposable;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import utilities.DeeplinkNavigator;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.batch.list.BatchList;
import co.valmera.app.data.model.batch.list.GetBatchesModel;
import co.valmera.app.data.model.chat.Message;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.notices.history.NoticeHistory;
import co.valmera.app.data.model.sms.SmsCountDetailModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity;
import co.valmera.app.ui.common.utils.multipleselection.MultipleSelectionActivity;
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendNewNoticeService;
import co.valmera.app.ui.tutor.composemessage.selectstudents.SelectStudentFromBatchesActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import composemessage.MessageView;
import composemessage.Presenter;

import droidninja.filepicker.FilePickerBuilder;

import utils.ViewUtils;

import droidninja.filepicker.models.sort.SortingTypes;

import constants.AppConstants;
import utils.AttachmentUploadTask;
import helpers.AudioStorage;
import utils.FileUtils;
import utils.FileUtils2;
import utils.PermissionUseCase;

import databinding.ActivityCreateMessageBinding;

import androidx.core.view.ViewCompat;

import upload.UploadCallback;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.subjects.PublishSubject;

import analytics.Analytics;

/**
 * Serves as the presenter's view and as the one click listener for the attach row, the
 * add-recipient icon and the message area; onClick routes each tap by view id.
 */
public class CreateMessageActivity extends BaseActivity implements MessageView, View.OnClickListener {

    /**
     * Null until injectDependencies runs, which onCreate does before anything calls isTutor or
     * another presenter method.
     */
    @Inject
    public Presenter<MessageView> presenter;

    public ActivityCreateMessageBinding binding;
    public boolean isOnlineCourse;
    public String messageType;
    /**
     * Cap on photos + docs + audios + prefilledAttachments together. setupMessageType sets it to 1
     * for type_broadcast and 10 for the announcement types, and the enquiry types keep this
     * default of 10.
     */
    public int maxAttachments = 10;
    /**
     * selectedItems feeds the horizontal recipient strip and is what broadcasts and multi-batch
     * announcements send to. selectableItems is the full list handed to the multi-selection
     * screen, and recipients is built from loaded batches in onBatchesLoaded.
     */
    public ArrayList<Selectable> selectedItems, recipients, selectableItems;
    public SelectedItemsAdapter selectedAdapter;
    public BottomSheetDialog attachSheet, infoDialog = null;
    public AttachmentAdapter photoAdapter, docAdapter, audioAdapter, attachmentAdapterPrefilled = null;
    /**
     * Created in setupAttachmentLists, and each list is the same instance its AttachmentAdapter
     * displays, so every change must be followed by a notifyDataSetChanged on that adapter.
     */
    public ArrayList<Attachment> docs, photos, audios;
    /**
     * Starts empty so the attachment count works in every mode; in edit mode
     * setupPrefilledAttachments replaces it with the notice's existing attachments, which then
     * count toward maxAttachments.
     */
    public ArrayList<Attachment> prefilledAttachments = new ArrayList<>();
    /**
     * Receives trimmed message text from the watcher and feeds the debounced subscription that
     * asks for the SMS count; the subscription is disposed in onDestroy.
     */
    public PublishSubject<String> searchSubject;
    public Disposable subscription;
    /**
     * Created after setupMessageType in onCreate; the upload failure callback posts through it,
     * and onDestroy clears its pending callbacks.
     */
    public Handler handler;
    public int caretakerTutorId;
    public String enquiryMobile;
    public AttachmentUploadTask uploadTask;
    /**
     * Stays -1 unless a tutor opens type_online_course_announcement with PARAM_COURSE_ID, and that
     * value goes unchanged into the course announcement bundle.
     */
    public int courseId = -1;
    public LottieAnimationView voiceAnimation;
    public MediaRecorder mediaRecorder;
    /**
     * Defaults to "0" but is overwritten by the PARAM_TWO extra, which may be absent and so null;
     * setupMessageType checks for null before comparing it.
     */
    public String twoFlag = "0";
    public int enquiryId;
    public JsonObject enquiryModel;
    public int batchId;
    public NoticeHistory notice = null;
    /**
     * Every case of the onCreate switch sets this true; a type not listed there, such as
     * type_broadcast, leaves it false, and then the text watcher estimates segments locally
     * instead of asking the presenter.
     */
    public Boolean isSmsEnabled = false;
    public String batchName = "";
    public String batchCode;
    public ArrayList<BatchList> batchList;
    /**
     * Makes sure only the first SMS-count response decides whether the info icon and dialog are
     * set up.
     */
    public Boolean smsInfoShown = false;
    /**
     * Set only after the recorder has started, so a release after a failed start never reaches
     * stopRecording.
     */
    public boolean isRecording = false;
    /**
     * Once batches have been fetched, later add-recipient taps reopen the selection screen without
     * fetching again.
     */
    public boolean isMultiBatchFetched = false;

    public Attachment voiceAttachment;
    /**
     * Read by stopRecording to throw away clips of 1000 ms or less.
     */
    public long recordStartTime = 0;
    /**
     * Last attachment_type seen by either tracking method; sendAnnouncement adds it to the send
     * event when it is not null.
     */
    public String attachmentType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before injectDependencies, because the presenter is attached to
        // this view and every later setup step reads binding.
        binding = ActivityCreateMessageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Must come before the switch below, which calls presenter.isTutor for some types.
        injectDependencies();
        // Reached by a link: its paramOne is the message type and its paramTwo the PARAM_TWO flag.
        DeeplinkModel link = getIntent().getParcelableExtra(DeeplinkNavigator.EXTRA_DEEPLINK);
        // Copies the link values into the intent's own extras so the code below, and
        // applySmsVisibility, which reads getIntent again, take them from one place; a link whose
        // paramOne is null is ignored.
        if (link != null && link.getParamOne() != null) getIntent().putExtra("param_message_type", link.getParamOne()).putExtra("PARAM_TWO", link.getParamTwo());
        // Without a message type the screen has no mode to set up, so it shows an error and
        // closes.
        if (getIntent() != null && getIntent().getStringExtra("param_message_type") != null) {
            this.messageType = getIntent().getStringExtra("param_message_type");
            this.twoFlag = getIntent().getStringExtra("PARAM_TWO");
            // Both lists start empty so setupSelectedRecycler can read selectedItems.size() and
            // the selection screens can receive them as extras.
            selectableItems = new ArrayList<>();
            selectedItems = new ArrayList<>();
            switch (messageType) {

                case "type_announcement":
                    isSmsEnabled = true;
                    // The batch code is read only for tutors; otherwise batchCode stays null and
                    // sendAnnouncement puts null under PARAM_BATCH_CODE.
                    if (presenter.isTutor()) {
                        this.batchCode = getIntent().getStringExtra("PARAM_BATCH_CODE");
                    }
                    this.batchId = getIntent().getIntExtra("PARAM_BATCH_ID", -1);
                    this.batchName = getIntent().getStringExtra("PARAM_BATCH_NAME");
                    break;

                case "type_announcement_edit":
                    isSmsEnabled = true;
                    this.batchCode = getIntent().getStringExtra("PARAM_BATCH_CODE");
                    this.batchId = getIntent().getIntExtra("PARAM_BATCH_ID", -1);
                    this.batchName = getIntent().getStringExtra("PARAM_BATCH_NAME");
                    // Edit mode needs this notice: setupPrefilledAttachments, setupMessageType and
                    // sendEditedNotice all read from it.
                    this.notice = getIntent().getParcelableExtra("PARAM_NOTICE");
                    break;

                case "type_online_course_announcement":
                    isSmsEnabled = true;
                    if (presenter.isTutor()) {
                        courseId = getIntent().getIntExtra("PARAM_COURSE_ID", -1);
                    }
                    isOnlineCourse = getIntent().getBooleanExtra("PARAM_IS_ONLINE_COURSE", false);
                    break;
                case "TYPE_ENQUIRY_SMS":
                    enquiryId = getIntent().getIntExtra("PARAM_ENQUIRY_ID", -1);
                    enquiryMobile = getIntent().getStringExtra("PARAM_ENQUIRY_MOBILE");
                    caretakerTutorId = getIntent().getIntExtra("CARETAKER_TUTOR_ID", -1);
                    isSmsEnabled = true;
                    break;
                case "TYPE_MULTI_ENQUIRY_SMS":
                    // Parsed once here; sendMultiEnquirySms writes messageText into this same
                    // object before passing it to the presenter.
                    enquiryModel = new Gson().fromJson(getIntent().getStringExtra("PARAM_ENQUIRY_JSON"), JsonObject.class);
                    isSmsEnabled = true;
                    break;
                case "TYPE_MULTI_ANNOUNCEMENT":
                    isSmsEnabled = true;
                    break;

            }
            // setupMessageType depends on messageType, selectedItems and notice being set above;
            // applySmsVisibility runs last, after the checkbox listener exists.
            setupMessageType();
            this.handler = new Handler();
            applySmsVisibility();
        } else {
            showMessageResLong(R.string.error);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses a one-item menu and retitles it Send; onOptionsItemSelected maps that item to
        // onSendClicked.
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        menu.findItem(R.id.option_1).setTitle(R.string.send);
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels an upload still running so its callback cannot show progress or send after the
        // screen is gone, then detaches the presenter and stops pending handler work and the
        // debounced stream.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        if (presenter != null) presenter.onDetach();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.option_1) {
            onSendClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // debounced text changes: fetch the SMS count for the typed message
    private void searchRecipients(String name) throws Exception {
        // Receives the trimmed, non-empty text that survived the 500 ms debounce; batchName is ""
        // unless an announcement extra supplied it.
        presenter.fetchSmsCount(name, messageType, batchName);
    }

    private void showInfoDialog(View view) {
        // infoDialog exists only after showSmsInfo received a non-empty info message, so until
        // then tapping the info icon does nothing.
        if (infoDialog != null && !infoDialog.isShowing()) {
            infoDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result carrying SELECTED_PHOTOS.
            case 233:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<Uri> selectedPhotos = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
                    if (selectedPhotos != null && data.getParcelableArrayListExtra("SELECTED_PHOTOS").size() > 0) {
                        ArrayList<Uri> temp = new ArrayList<>();
                        // Builds the URIs already held in the docs list; any newly selected URI
                        // equal to one of them is removed from the selection before size
                        // filtering.
                        List<Uri> oldPhotoUris = FileUtils2.toUriList(docs);
                        ArrayList<Uri> selectedUris = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
                        for (Uri oldUri : oldPhotoUris) {
                            for (Uri newUri : selectedUris) {
                                if (newUri.equals(oldUri)) {
                                    temp.add(newUri);
                                }
                            }
                        }
                        // For example, a selection of [a, b] with b already in docs leaves [a].
                        selectedUris.removeAll(temp);
                        HashMap<String, Object> eventMap = new HashMap<>();
                        eventMap.put("attachment_type", "Image");
                        trackAttachmentEvent(messageType, "Announcement_add attachment click", eventMap);

                        // photos is emptied here and rebuilt from this selection when the
                        // presenter calls onFilesSelected with type Image.
                        photos.clear();
                        presenter.filterFilesBySize(selectedUris, "Image");
                    }
                }
                break;
            case 234:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<Uri> selectedDocs = data.getParcelableArrayListExtra("SELECTED_DOCS");
                    if (selectedDocs != null && data.getParcelableArrayListExtra("SELECTED_DOCS").size() > 0) {
                        ArrayList<Uri> temp = new ArrayList<>();
                        // Mirror of the photo case: newly selected documents that match a URI
                        // already in photos are dropped.
                        List<Uri> oldPhotoUris = FileUtils2.toUriList(photos);
                        ArrayList<Uri> selectedUris = data.getParcelableArrayListExtra("SELECTED_DOCS");
                        for (Uri oldUri : oldPhotoUris) {
                            for (Uri newUri : selectedUris) {
                                if (newUri.equals(oldUri)) {
                                    temp.add(newUri);
                                }
                            }
                        }
                        selectedUris.removeAll(temp);
                        HashMap<String, Object> eventMap = new HashMap<>();
                        eventMap.put("attachment_type", "Doc");
                        trackAttachmentEvent(messageType, "Announcement_add attachment click", eventMap);
                        // docs is emptied and rebuilt from the filtered selection in
                        // onFilesSelected with type Doc.
                        docs.clear();
                        presenter.filterFilesBySize(selectedUris, "Doc");
                    }
                }
                break;
            // Shared result from openMultiSelect and openRecipientSelect; both return the full
            // list and the chosen subset under the same keys.
            case 1001:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null) {
                            selectableItems = data.getParcelableArrayListExtra("extra_selectable_items");
                            selectedItems = data.getParcelableArrayListExtra("extra_selected_items");
                            // With an empty selection only a prompt is shown; the strip adapter is
                            // not updated.
                            if (!selectedItems.isEmpty()) {
                                selectedAdapter.updateItems(selectedItems);
                                binding.tvSelectedCount.setText(getString(R.string.selected_text, selectedItems.size()));
                            } else {
                                showMessageResLong(R.string.select_atleast_1_batch);
                            }
                        }
                        break;
                }
                break;
            case 669:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null) {
                            selectedItems = data.getParcelableArrayListExtra("param_selected_students");
                            // An empty student selection reopens the student picker at once, so
                            // the only way out without students is to cancel it.
                            if (selectedItems.size() > 0) {
                                selectedAdapter.updateItems(selectedItems);
                            } else {
                                showToast(getString(R.string.select_atleast_one_student));
                                openStudentSelect();
                            }
                        }
                        break;
                }
                break;
            case 1234:
                if (resultCode == RESULT_OK && data != null) {
                    this.selectableItems = data.getParcelableArrayListExtra("PARAM_ITEMS");
                    // This result returns the whole list with selection flags; filterSelected
                    // keeps only the entries marked selected.
                    selectedItems = filterSelected(selectableItems);
                    if (selectedItems.size() > 0) {
                        selectedAdapter.updateItems(selectedItems);
                    } else {
                        showMessageResLong(R.string.select_atleast_1_batch);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_attach:
                showAttachSheet();
                break;
            case R.id.iv_add_recipient:
                onRecipientAddClicked();
                break;
            case R.id.rl_recycler_parent:
                onRootClicked();
                break;
        }
    }

    @Override
    public void onPermissionsRequested2(int request, boolean isPermanent) {
        // Only non-permanent denials for requests 346 and 345 show a toast here; permanent ones
        // show nothing from this method.
        if (!isPermanent && request == 346) {
            showToast(getString(R.string.camera_storage_permission_required_for_media));
        } else if (!isPermanent && request == 345) {
            showToast(getString(R.string.storage_permission_required_for_attaching_media));
        }
    }

    @Override
    public void handlePermissionResult(PermissionUseCase permissionRequest) {

        // Each request type reruns the action that asked for it once granted, or explains which
        // permission is needed; the base class then handles every type as well.
        if (permissionRequest instanceof PermissionUseCase.Request1007) {
            if (permissionRequest.isGranted()) {
                pickImages();
            } else {
                showToast(getString(R.string.camera_storage_permission_required));
            }
        } else if (permissionRequest instanceof PermissionUseCase.Request1006) {
            if (permissionRequest.isGranted()) {
                pickDocuments();
            } else {
                showToast(getString(R.string.storage_permission_required));
            }
        } else if (permissionRequest instanceof PermissionUseCase.Request1005) {
            if (permissionRequest.isGranted()) {
                showRecordDialog();
            } else {
                showToast(getString(R.string.microphone_storage_permission_required));
            }
        }

        super.handlePermissionResult(permissionRequest);
    }

    @Override
    public void onBroadcastSent() {
        trackScreenEvent("chat_broadcast_message_sent");
        showToast(getString(R.string.broadcast_sent));
        finish();
    }

    @Override
    public void onBatchesLoaded(ArrayList<BatchList> list) {
        this.batchList = list;
        // Students are keyed by id, so someone in several batches appears once; the entry from the
        // last batch holding that id wins, e.g. student 7 in batches A then B keeps B's object.
        SparseArray<Selectable> studentSparse = buildStudentSparseArray(list);
        recipients = sparseToList(studentSparse);
        openStudentSelect();
    }

    @Override
    public void onSmsCountFetched(SmsCountDetailModel smsCountDetailModel) {
        // The counter is written only while the box has text, so a response for the initial " "
        // request, or one arriving after the box was cleared, does not overwrite the zero the
        // watcher set.
        if (!TextUtils.isEmpty(binding.etMessage.getText().toString().trim())) {
            binding.smsCountProgress.setText(String.valueOf(smsCountDetailModel.getSmsLength()));
            binding.smsCountProgress.setProgress(smsCountDetailModel.getSmsPercentage());
        }
        // The info icon is decided from the first response only, which is normally the one
        // requested by setupMessageType.
        if (!smsInfoShown) {
            smsInfoShown = true;
            // The info icon and dialog appear only when the flag equals the YES value and a
            // message is present; otherwise the icon is hidden.
            boolean showInfo = smsCountDetailModel.getShowInfoMessage() == AppConstants.YesNo.YES.getValue();
            String infoMessage = smsCountDetailModel.getInfoMessage();
            if (showInfo && infoMessage != null) {
                binding.ivSmsInfo.setVisibility(View.VISIBLE);
                showSmsInfo(infoMessage);
            } else {
                binding.ivSmsInfo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSmsSent() {
        showToast(getString(R.string.sms_sent_successfully));
        // Returns RESULT_OK with an empty intent so the caller knows the SMS went out.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBatchesFetched(GetBatchesModel getBatchesModel) {
        // Set before the null checks, so later taps reopen selection with whatever selectableItems
        // holds, even if this response carried no batch list.
        isMultiBatchFetched = true;
        if (getBatchesModel.getBatchesModel() != null && getBatchesModel.getBatchesModel().getBatchesList() != null) {
            // Skipped when the response has no batch list, leaving selectableItems as it was.
            selectableItems = toSelectables(getBatchesModel.getBatchesModel().getBatchesList());
        }
        openMultiSelect();
    }

    public final void openMultiSelect() {
        // Uses request code 1001, the same one openRecipientSelect uses; onActivityResult reads
        // both lists back from the same extras.
        Intent inte = new Intent(this, MultipleSelectionActivity.class);
        inte.putExtra("extra_selectable_items", selectableItems);
        inte.putExtra("extra_selected_items", selectedItems);
        inte.putExtra("extra_type", "TYPE_MULTI_ANNOUNCEMENT");
        startActivityForResult(inte, 1001);
    }

    @Override
    public void onFilesSelected(ArrayList<Uri> unFiltered, ArrayList<Uri> filtered, String type) {
        // The presenter's unFiltered list is what goes into the size alert: each file name from it
        // is joined with a space.
        ArrayList<Attachment> invalidAttachments = toAttachments(unFiltered);
        StringBuilder invalid = new StringBuilder();
        for (Attachment attachment : invalidAttachments) {
            invalid.append(presenter.getFileName(attachment.getLocalPath())).append(" ");
        }
        // Only accepted files are added to the list for their type; an unknown type adds nothing
        // but can still show the alert below.
        switch (type) {
            case "Image":
                photos.addAll(toAttachments(filtered));
                photoAdapter.notifyDataSetChanged();
                break;
            case "Doc":
                docs.addAll(toAttachments(filtered));
                docAdapter.notifyDataSetChanged();
                break;
            case "Voice":
                audios.addAll(toAttachments(filtered));
                audioAdapter.notifyDataSetChanged();
                break;
        }
        if (invalid.length() > 0) {
            FileUtils.showAlertDialog(this, getString(R.string.invalid_file_size, invalid.toString()));
        }
    }

    /**
     * Logs only for the two announcement types, and remembers attachment_type from the map, which
     * becomes null when the map has no such entry.
     */
    public final void trackAttachmentEvent(String messageType, String eventName, HashMap<String, Object> eventMap) {

        if (messageType == null || eventName == null) return;
        if (eventMap == null) eventMap = new HashMap<>();
        this.attachmentType = (String) eventMap.get("attachment_type");

        switch (messageType) {
            case "type_announcement":
            case "type_announcement_edit":
                Analytics.logEvent(eventName, eventMap, this);
                break;
        }
    }

    /**
     * Same logic as trackAttachmentEvent, including overwriting attachmentType from the map.
     */
    public final void trackBatchEvent(String messageType, String eventName, HashMap<String, Object> eventMap) {

        if (messageType == null || eventName == null) return;
        if (eventMap == null) eventMap = new HashMap<>();
        this.attachmentType = (String) eventMap.get("attachment_type");

        switch (messageType) {
            case "type_announcement":
            case "type_announcement_edit":
                Analytics.logEvent(eventName, eventMap, this);
                break;
        }
    }

    public final Message createMessage(String attachmentUrl) {
        Message message = new Message();
        message.setMessage(String.valueOf(binding.etMessage.getText()));
        // A null URL gives a TEXT message, any URL gives MULTIMEDIA, and the URL is stored either
        // way.
        Message.MESSAGE_TYPE type = attachmentUrl != null ? Message.MESSAGE_TYPE.MULTIMEDIA : Message.MESSAGE_TYPE.TEXT;
        message.setMessageType(type.getName());
        message.setAttachmentUrl(attachmentUrl);
        return message;
    }

    private void removeDoc(Attachment attachment) {
        docs.remove(attachment);
        docAdapter.notifyDataSetChanged();
    }

    private void removeAudio(Attachment attachment) {
        audios.remove(attachment);
        audioAdapter.notifyDataSetChanged();
    }

    private void removePhoto(Attachment attachment) {
        photos.remove(attachment);
        photoAdapter.notifyDataSetChanged();
    }

    private void onAudioClicked(View view) {
        attachSheet.dismiss();
        checkAudioPermissionAndRecord();
    }

    public void onRecipientAddClicked() {
        // Broadcasts pick recipients directly; multi-batch announcements fetch batches once and
        // then reopen selection from the cached list; other types do nothing here.
        if (messageType.equals("type_broadcast")) {
            openRecipientSelect();
        } else if (messageType.equals("TYPE_MULTI_ANNOUNCEMENT")) {
            if (isMultiBatchFetched) {
                openMultiSelect();
            } else {
                presenter.fetchBatches();
            }
        }
    }

    public final void checkAudioPermissionAndRecord() {
        // For example, 3 photos + 2 docs + 4 audios + 1 prefilled = 10, which reaches the default
        // cap of 10 and blocks another recording.
        int items = photos.size() + docs.size() + audios.size() + prefilledAttachments.size();
        if (items >= maxAttachments) {
            showToast(getString(R.string.cant_send_more_than_attachments, maxAttachments));
        } else {
            // Recording needs both microphone and storage; only the missing ones are requested,
            // and a grant comes back through handlePermissionResult as Request1005.
            if (isPermissionGranted(Manifest.permission.RECORD_AUDIO) && isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRecordDialog();
            } else {
                requestPermissions(new PermissionUseCase.Request1005(1005,
                        presenter.getMissingPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
            }
        }
    }

    public void showAttachSheet() {
        attachSheet.show();
        // Clears focus from the message box so it does not keep the cursor while the sheet is
        // open.
        binding.etMessage.clearFocus();
    }

    private void onDocClicked(View view) {
        attachSheet.dismiss();
        checkDocPermission();
    }

    private void onImageClicked(View view) {
        this.attachSheet.dismiss();
        checkImagePermission();
    }

    private void onAttachCancelClicked(View view) {
        this.attachSheet.dismiss();
    }

    public final void checkDocPermission() {
        hideKeyboard();
        // Documents need storage only; images also need the camera because the picker is built
        // with camera support.
        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pickDocuments();
        } else {
            requestPermissions(new PermissionUseCase.Request1006(1006,
                    presenter.getMissingPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        }
    }

    public final void checkImagePermission() {
        hideKeyboard();
        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) && isPermissionGranted(Manifest.permission.CAMERA)) {
            pickImages();
        } else {
            requestPermissions(new PermissionUseCase.Request1007(1007,
                    presenter.getMissingPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
        }
    }

    public final void pickDocuments() {
        int totalItems = photos.size() + docs.size() + audios.size() + prefilledAttachments.size();
        if (totalItems >= maxAttachments) {
            showToast(getString(R.string.cant_send_more_than_attachments, maxAttachments));
        } else {
            // Current photos and docs together are passed as already selected, so the picker opens
            // with them checked.
            ArrayList<Uri> currentPhotosUri = new ArrayList<>();
            List<Uri> oldPhotoUris = FileUtils2.toUriList(photos);
            List<Uri> oldDocUris = FileUtils2.toUriList(docs);
            currentPhotosUri.addAll(oldPhotoUris);
            currentPhotosUri.addAll(oldDocUris);

            // The picker's limit leaves out prefilled and audio items because photos and docs come
            // back through the selection, e.g. 2 prefilled + 1 audio gives a limit of 10 - 2 - 1 =
            // 7.
            FilePickerBuilder.getInstance().setMaxCount(maxAttachments - prefilledAttachments.size() - audios.size())
                    .setSelectedFiles(currentPhotosUri).enableCameraSupport(true)
                    .sortDocumentsBy(SortingTypes.NAME).setActivityTheme(R.style.FilePickerTheme)
                    .pickFile(CreateMessageActivity.this);
        }
    }

    public final void pickImages() {
        int totalItems = photos.size() + docs.size() + audios.size() + prefilledAttachments.size();
        if (totalItems >= maxAttachments) {
            showToast(getString(R.string.cant_send_more_than_attachments, maxAttachments));
        } else {
            ArrayList<Uri> currentPhotosUri = new ArrayList<>();
            List<Uri> oldPhotoUris = FileUtils2.toUriList(photos);
            List<Uri> oldDocUris = FileUtils2.toUriList(docs);
            currentPhotosUri.addAll(oldPhotoUris);
            currentPhotosUri.addAll(oldDocUris);

            FilePickerBuilder.getInstance().setMaxCount(maxAttachments - prefilledAttachments.size() - audios.size())
                    .setSelectedFiles(currentPhotosUri).enableCameraSupport(true)
                    .sortDocumentsBy(SortingTypes.NAME).setActivityTheme(R.style.FilePickerTheme)
                    .pickPhoto(CreateMessageActivity.this);
        }
    }

    public boolean onEditTouch(View v, MotionEvent event) {
        if (v.getId() == binding.etMessage.getId()) {
            // Stops the scrolling parent from taking the gesture so the message box can scroll its
            // own text, and gives control back on ACTION_UP.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // Returns false so the text box still handles the touch itself.
        return false;
    }

    public void onRootClicked() {
        binding.etMessage.requestFocus();
        showKeyboard();
    }

    public final void trackScreenEvent(String eventName) {
        HashMap<String, Object> eventAttribute = new HashMap<>();
        // Every screen event carries the user id from the data manager and the fixed screen name
        // chat.
        eventAttribute.put("tutor_id", presenter.getDataManager().getUserId());
        eventAttribute.put("screen_name", "chat");
        Analytics.logEvent(eventName, eventAttribute, this);
    }

    public final void onSendClicked() {
        // Blocks empty and whitespace-only text for every type before any send path runs.
        if (TextUtils.isEmpty(binding.etMessage.getText().toString().trim())) {
            showMessageRes(R.string.enter_non_empty_message);
        } else {
            if (messageType.equals("type_online_course_announcement")) {
                sendCourseAnnouncement();
            } else if (messageType.equals("type_announcement")) {
                sendAnnouncement(null);
            } else if (messageType.equals("type_announcement_edit")) {
                sendEditedNotice();
            } else if (messageType.equals("type_broadcast")) {
                sendBroadcast();
            } else if (messageType.equals("TYPE_MULTI_ANNOUNCEMENT")) {
                // A multi-batch announcement needs at least one selected batch; the selected list
                // is what goes into the service bundle.
                if (selectedItems != null && selectedItems.size() > 0) {
                    sendAnnouncement(selectedItems);
                } else {
                    showMessage(getString(R.string.select_atleast_1_batch));
                }
            } else if (messageType.equals("TYPE_ENQUIRY_SMS")) {
                sendEnquirySms();
            } else if (messageType.equals("TYPE_MULTI_ENQUIRY_SMS")) {
                sendMultiEnquirySms();
            }
        }
    }

    public final void openRecipientSelect() {
        Intent intent = new Intent(this, SelectRecipientActivity.class);
        intent.putExtra("extra_title", getString(R.string.select_receipients));
        intent.putExtra("extra_type", "broadcast");
        startActivityForResult(intent, 1001);
    }

    public final void openStudentSelect() {
        Intent intent = new Intent(this, SelectStudentFromBatchesActivity.class);
        // Passes the loaded batches and the current selection so the picker opens with earlier
        // choices checked; the result returns under 669.
        intent.putParcelableArrayListExtra("param_batches_with_students", batchList).putParcelableArrayListExtra("param_selected_students", selectedItems);
        startActivityForResult(intent, 669);
    }

    public final void sendWithAttachments() {
        // Only one file is uploaded, and later checks overwrite earlier ones, so audio beats photo
        // and photo beats document; for example, one doc plus one audio uploads the audio.
        File file = null;
        if (docs.size() > 0) {
            file = new File(docs.get(0).getLocalPath());
        }
        if (photos.size() > 0) {
            file = new File(photos.get(0).getLocalPath());
        }
        if (audios.size() > 0) {
            file = new File(audios.get(0).getLocalPath());
        }
        // Without a file the broadcast is sent as text at once; with one, sending waits for the
        // upload callback.
        if (file != null) {
            showProgress(getString(R.string.step_1_of_2), getString(R.string.uploading_file));
            uploadFile(file);
        } else {
            showProgress(getString(R.string.broadcast_message), getString(R.string.sending_broadcast_message));
            presenter.sendBroadcastMessage(selectedItems, createMessage(null));
        }
    }

    public final void applySmsVisibility() {
        // Reads the type from the intent again; after onCreate this matches messageType, including
        // a type copied from a link.
        String messageType = getIntent().getStringExtra("param_message_type");
        if (messageType.equals("type_announcement") || messageType.equals("type_announcement_edit") || messageType.equals("type_online_course_announcement") || messageType.equals("TYPE_MULTI_ANNOUNCEMENT")) {
            this.binding.layoutSmsCount.setVisibility(View.GONE);
            // Because setupMessageType already attached the checkbox listener, this setChecked
            // fires onSmsToggled whenever the stored setting differs from the current state.
            this.binding.cbSendSms.setChecked(ViewUtils.toBoolean(presenter.getDataManager().getSmsSetting()));
        }
    }

    public final void setupAttachmentLists() {
        // In edit mode the prefilled list must be built first so its adapter and count are ready
        // alongside the new lists.
        if (messageType.equals("type_announcement_edit")) {
            setupPrefilledAttachments();
        }

        binding.rvPhotos.setHasFixedSize(true);
        binding.rvPhotos.setLayoutManager(new LinearLayoutManager(this));
        photos = new ArrayList<>();
        // Each adapter shares its list instance with this activity, and its remove listener
        // removes from that list and refreshes the adapter.
        photoAdapter = new AttachmentAdapter(this, photos, presenter, false, true);
        binding.rvPhotos.setAdapter(photoAdapter);
        photoAdapter.setOnRemoveListener(this::removePhoto);

        binding.rvDocs.setHasFixedSize(true);
        binding.rvDocs.setLayoutManager(new LinearLayoutManager(this));
        docs = new ArrayList<>();
        docAdapter = new AttachmentAdapter(this, docs, presenter, false, true);
        binding.rvDocs.setAdapter(docAdapter);
        docAdapter.setOnRemoveListener(this::removeDoc);

        binding.rvAudios.setHasFixedSize(true);
        binding.rvAudios.setLayoutManager(new LinearLayoutManager(this));
        audios = new ArrayList<>();
        audioAdapter = new AttachmentAdapter(this, audios, presenter, false, true);
        binding.rvAudios.setAdapter(audioAdapter);
        audioAdapter.setOnRemoveListener(this::removeAudio);

    }

    public final void setupAttachSheet() {
        attachSheet = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_attach, null);
        TextView audioTextView = view.findViewById(R.id.tv_attach_audio);
        TextView docTextView = view.findViewById(R.id.tv_attach_doc);
        TextView imageTextView = view.findViewById(R.id.tv_attach_image);
        TextView cancelTxtView = view.findViewById(R.id.tv_cancel);

        audioTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audiotrack, 0, 0, 0);
        docTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_black, 0, 0, 0);
        imageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_black, 0, 0, 0);

        // The audio option gets a click listener and is shown only when the presenter's audio flag
        // equals YES; otherwise its visibility stays as the layout sets it.
        if (presenter.getAudioAttachmentFlag() == AppConstants.YesNo.YES.getValue()) {
            audioTextView.setVisibility(View.VISIBLE);
            audioTextView.setOnClickListener(this::onAudioClicked);
        }
        docTextView.setOnClickListener(this::onDocClicked);
        imageTextView.setOnClickListener(this::onImageClicked);
        cancelTxtView.setOnClickListener(this::onAttachCancelClicked);
        attachSheet.setContentView(view);
    }

    public final void setupListeners() {
        binding.rlRecyclerParent.setOnClickListener(this);
        binding.ivAddRecipient.setOnClickListener(this);
        binding.llAttach.setOnClickListener(this);
        // Delegates to onEditTouch and returns false so the text box still receives the touch.
        binding.etMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onEditTouch(v, event);
                return false;
            }
        });
    }

    public final void injectDependencies() {
        // Injection must come first; onAttach then links the presenter to this view so its
        // callbacks reach this activity.
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    public final void sendEditedNotice() {
        String message = String.valueOf(binding.etMessage.getText());
        if (TextUtils.isEmpty(message)) {
            showMessageRes(R.string.enter_non_empty_message);
        } else {
            Intent mServiceIntent = new Intent(this, SendNewNoticeService.class);
            Bundle bundle = new Bundle();
            bundle.putString("param_message", message);
            bundle.putBoolean("PARAM_EDIT_ANNOUNCEMENT", true);
            // The existing notice id tells the service which announcement the edited text and
            // attachments belong to.
            bundle.putInt("PARAM_ANNOUNCEMENT_ID", notice.getId());
            bundle.putBoolean("PARAM_SEND_SMS", binding.cbSendSms.isChecked());

            if (docs != null && docs.size() > 0) {
                bundle.putStringArrayList("param_docs", extractLocalPaths(docs));
            }
            if (photos != null && photos.size() > 0) {
                bundle.putStringArrayList("param_photos", extractLocalPaths(photos));
            }

            if (audios != null && audios.size() > 0) {
                bundle.putStringArrayList("param_audios", extractLocalPaths(audios));
            }

            // Carries the prefilled attachments the user did not remove, as objects rather than
            // local paths.
            if (prefilledAttachments != null && prefilledAttachments.size() > 0) {
                bundle.putParcelableArrayList("PARAM_PREFILLED_ATTACHMENTS", prefilledAttachments);
            }

            bundle.putString("PARAM_BATCH_CODE", batchCode);
            mServiceIntent.putExtra("param_bundle", bundle);
            // The screen closes right after starting the service, so the outcome is not reported
            // back here.
            startService(mServiceIntent);
            showMessageResLong(R.string.sending_announcements);
            finish();

        }
    }

    public final void sendAnnouncement(ArrayList<Selectable> selectableItems) {
        // Only tutors are tracked, and any exception while tracking is caught and logged so the
        // announcement is still sent.
        if (presenter.isTutor())
            try {
                if (selectableItems != null) {
                    trackScreenEvent("chat_multi_batch_announcement_send");
                } else {
                    HashMap<String, Object> eventMap = new HashMap<>();
                    eventMap.put("batch_id", batchId);
                    eventMap.put("batch_name", batchName);
                    eventMap.put("tutor_id", presenter.getDataManager().getUserId());
                    if (attachmentType != null) {
                        eventMap.put("attachment_type", attachmentType);
                    }
                    trackBatchEvent(messageType, "batch_announcement_send_click", eventMap);
                }
            } catch (Exception e) {
                FileUtils.logException(e);
            }
        String message = String.valueOf(binding.etMessage.getText());
        if (TextUtils.isEmpty(message)) {
            showMessageRes(R.string.enter_non_empty_message);
        } else {
            Intent mServiceIntent = new Intent(this, SendNewNoticeService.class);
            Bundle bundle = new Bundle();
            bundle.putString("param_message", message);
            bundle.putBoolean("PARAM_SEND_SMS", binding.cbSendSms.isChecked());
            if (docs != null && docs.size() > 0) {
                bundle.putStringArrayList("param_docs", extractLocalPaths(docs));
            }
            if (photos != null && photos.size() > 0) {
                bundle.putStringArrayList("param_photos", extractLocalPaths(photos));
            }
            if (audios != null && audios.size() > 0) {
                bundle.putStringArrayList("param_audios", extractLocalPaths(audios));
            }

            // A multi-batch send passes the selected batches; a single-batch send passes the batch
            // code and id from the intent instead.
            if (selectableItems != null) {
                bundle.putParcelableArrayList("param_batches", selectableItems);
            } else {
                bundle.putString("PARAM_BATCH_CODE", batchCode);
                bundle.putInt("PARAM_BATCH_ID", batchId);
            }


            mServiceIntent.putExtra("param_bundle", bundle);
            startService(mServiceIntent);
            showMessageResLong(R.string.sending_announcements);
            finish();
        }
    }

    public final void setupPrefilledAttachments() {
        prefilledAttachments = new ArrayList<>();
        // Copies the notice's attachments into a new list so removals here do not touch the notice
        // itself.
        prefilledAttachments.addAll(notice.getAttachments());
        binding.rvPrefilledAttachments.setHasFixedSize(true);
        binding.rvPrefilledAttachments.setLayoutManager(new LinearLayoutManager(this));
        attachmentAdapterPrefilled = new AttachmentAdapter(this, prefilledAttachments, presenter, true, true);
        attachmentAdapterPrefilled.setEditMode(true);
        binding.rvPrefilledAttachments.setAdapter(attachmentAdapterPrefilled);
        // Removing an item deletes it from prefilledAttachments, which lowers the attachment count
        // and is reflected in the edit bundle.
        attachmentAdapterPrefilled.setOnRemoveListener(this::removeVoice);
    }

    public final SparseArray<Selectable> buildStudentSparseArray(ArrayList<BatchList> batches) {
        SparseArray<Selectable> studentSparse = new SparseArray<>();
        for (BatchList batch : batches) {
            // Flattens every batch's students into one id-keyed set.
            for (StudentBaseModel student : batch.getStudents()) {
                studentSparse.put(student.getStudentId(), student);
            }
        }
        return studentSparse;
    }

    public final ArrayList<Attachment> toAttachments(ArrayList<Uri> uris) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        for (Uri uri : uris) {
            // Each URI is resolved to a local path through FileUtils2; both are stored, and the
            // send paths upload by local path.
            String localPath = FileUtils2.getPath(this, uri.toString());
            Attachment attachment = new Attachment();
            attachment.setPathUri(uri);
            attachment.setLocalPath(localPath);
            attachments.add(attachment);
        }
        return attachments;
    }

    public final void setupSelectedRecycler() {
        // The add-recipient icon is shown only for broadcast and multi-batch announcements and
        // hidden for the three announcement types; other types leave it as it was.
        if (!messageType.equals("type_announcement") && !messageType.equals("type_online_course_announcement")
                && !messageType.equals("type_announcement_edit")) {
            if (messageType.equals("type_broadcast")) {
                binding.ivAddRecipient.setVisibility(View.VISIBLE);
            } else if (messageType.equals("TYPE_MULTI_ANNOUNCEMENT")) {
                binding.ivAddRecipient.setVisibility(View.VISIBLE);
            }
        } else {
            binding.ivAddRecipient.setVisibility(View.GONE);
        }
        binding.rvSelectedItems.setHasFixedSize(true);
        binding.rvSelectedItems.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter receives the current selectedItems; the remove listener edits whatever list
        // the field holds when it runs and refreshes the count label.
        selectedAdapter = new SelectedItemsAdapter(this, selectedItems, true);
        binding.tvSelectedCount.setText(getString(R.string.selected_text, selectedItems.size()));
        selectedAdapter.setOnItemRemoveListener(new SelectedItemsAdapter.OnItemRemoveListener() {
            @Override
            public void onItemRemoved(Selectable selectable) {
                selectedItems.remove(selectable);
                binding.tvSelectedCount.setText(getString(R.string.selected_text, selectedItems.size()));
                selectedAdapter.notifyDataSetChanged();
            }
        });
        binding.rvSelectedItems.setAdapter(selectedAdapter);
    }

    public final ArrayList<Selectable> sparseToList(SparseArray<Selectable> sparseArr) {
        ArrayList<Selectable> list = new ArrayList<>();
        // SparseArray keeps keys in ascending order, so the list comes out sorted by student id.
        for (int index = 0; index < sparseArr.size(); index++) {
            list.add(sparseArr.valueAt(index));
        }
        return list;
    }


    private void removeVoice(Attachment attachment) {
        prefilledAttachments.remove(attachment);
        attachmentAdapterPrefilled.notifyDataSetChanged();
    }

    public final ArrayList<String> extractLocalPaths(ArrayList<Attachment> list) {
        ArrayList<String> paths = new ArrayList<>();
        for (Attachment item : list) {
            paths.add(item.getLocalPath());
        }
        return paths;
    }

    public final void showSmsInfo(String infoMessage) {
        // With empty text no dialog is built and any earlier infoDialog stays in place.
        if (!TextUtils.isEmpty(infoMessage)) {
            this.infoDialog = new BottomSheetDialog(this);
            View view = getLayoutInflater().inflate(R.layout.sms_info_bottomsheet, null);
            TextView textVew = view.findViewById(R.id.tv_content);
            textVew.setText(infoMessage);
            ImageView close = view.findViewById(R.id.iv_close);
            close.setOnClickListener(this::onInfoCloseClicked);
            TextView applyTxtView = view.findViewById(R.id.tv_apply);
            applyTxtView.setOnClickListener(this::onInfoApplyClicked);
            infoDialog.setContentView(view);
            infoDialog.setCancelable(true);
        }
    }

    private boolean onRecordTouch(Dialog dialog, View view, MotionEvent event) {
        // Press-and-hold recording: pressing starts it, and releasing dismisses the dialog and
        // stops it; returning true for ACTION_DOWN is what makes the button receive the matching
        // ACTION_UP.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                return true;
            case MotionEvent.ACTION_UP:
                // Checked so a press whose start failed, or never got a file, does not try to stop
                // a recorder.
                if (isRecording) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    stopRecording();
                }
                return true;
        }
        return false;
    }

    public final void showRecordDialog() {
        Dialog dialog = new Dialog(CreateMessageActivity.this);
        dialog.setContentView(R.layout.layout_dialog_audio_record);
        Button btnStartStopRecording = (Button) dialog.findViewById(R.id.btnStartStopRecording);
        // Each new dialog replaces voiceAnimation, which the start and stop methods play and
        // cancel.
        voiceAnimation = dialog.findViewById(R.id.lavVoice);
        btnStartStopRecording.setOnTouchListener((view, motionEvent) -> onRecordTouch(dialog, view, motionEvent));
        dialog.show();
    }

    public final void setupMessageType() {
        setupToolbar();
        binding.tvMessageLabel.setText(R.string.type_message);
        // Passes a single space so the presenter gets a request before the user types; its
        // response mostly sets up the info icon, since the counter is not written while the box is
        // empty.
        if (isSmsEnabled){ presenter.fetchSmsCount(" ", messageType, batchName);

        }
        switch (messageType) {
            case "TYPE_ENQUIRY_SMS":
                binding.layoutRecipients.setVisibility(View.GONE);
                binding.tvSelectedCount.setVisibility(View.GONE);
                binding.llAttach.setVisibility(View.GONE);
                binding.cbSendSms.setVisibility(View.GONE);
                binding.layoutSmsCount.setVisibility(View.VISIBLE);
                binding.etMessage.setHint(R.string.enter_text_here);
                binding.tvRecipientLabel.setVisibility(View.GONE);
                break;

            case "TYPE_MULTI_ANNOUNCEMENT":
                maxAttachments = 10;
                binding.layoutRecipients.setVisibility(View.VISIBLE);
                binding.tvSelectedCount.setVisibility(View.VISIBLE);
                binding.etMessage.setHint(R.string.type_message_here);
                binding.cbSendSms.setVisibility(View.GONE);
                binding.layoutSmsCount.setVisibility(View.VISIBLE);
                // When PARAM_TWO equals the YES value as a string, a click on the add-recipient
                // icon is posted after layout, opening batch selection right away.
                if (twoFlag != null && twoFlag.equals(String.valueOf(AppConstants.YesNo.YES.getValue()))) {
                    binding.ivAddRecipient.post(this::triggerAttachClick);
                }
                binding.tvRecipientLabel.setVisibility(View.GONE);
                break;
            case "type_announcement":
            case "type_online_course_announcement":
                maxAttachments = 10;
                binding.layoutRecipients.setVisibility(View.GONE);
                binding.tvSelectedCount.setVisibility(View.GONE);
                binding.etMessage.setHint(R.string.type_message_here);
                binding.cbSendSms.setVisibility(View.GONE);
                binding.layoutSmsCount.setVisibility(View.VISIBLE);
                binding.tvRecipientLabel.setVisibility(View.GONE);
                break;
            case "type_announcement_edit":
                maxAttachments = 10;
                binding.layoutRecipients.setVisibility(View.GONE);
                binding.tvSelectedCount.setVisibility(View.GONE);
                binding.cbSendSms.setVisibility(View.GONE);
                binding.layoutSmsCount.setVisibility(View.VISIBLE);
                binding.tvRecipientLabel.setVisibility(View.GONE);
                binding.rvPrefilledAttachments.setVisibility(View.VISIBLE);
                break;
            case "type_broadcast":
                // Broadcasts allow one attachment, because sendWithAttachments uploads only one
                // file.
                maxAttachments = 1;
                binding.layoutRecipients.setVisibility(View.VISIBLE);
                binding.tvSelectedCount.setVisibility(View.VISIBLE);
                binding.etMessage.setHint(R.string.type_message_here);
                binding.cbSendSms.setVisibility(View.GONE);
                binding.layoutSmsCount.setVisibility(View.GONE);
                // Posting waits until the view is laid out, then clicks the add-recipient icon so
                // recipient selection opens on arrival.
                binding.ivAddRecipient.post(this::triggerSendClick);
                binding.tvRecipientLabel.setVisibility(View.GONE);
                break;

            case "TYPE_MULTI_ENQUIRY_SMS":
                binding.layoutRecipients.setVisibility(View.VISIBLE);
                binding.tvSelectedCount.setVisibility(View.VISIBLE);
                binding.tvRecipientLabel.setVisibility(View.VISIBLE);
                binding.ivAddRecipient.setVisibility(View.GONE);
                binding.rvSelectedItems.setVisibility(View.GONE);
                binding.llAttach.setVisibility(View.GONE);
                binding.cbSendSms.setVisibility(View.GONE);
                binding.layoutSmsCount.setVisibility(View.VISIBLE);
                // The recipient label text comes from the intent when supplied; otherwise the
                // layout's text stays.
                if (getIntent().hasExtra("PARAM_MULTI_ENQUIRY_SMS_RECIPIENT_LABEL"))
                    binding.tvRecipientLabel.setText(getIntent().getStringExtra("PARAM_MULTI_ENQUIRY_SMS_RECIPIENT_LABEL"));
                binding.etMessage.setHint(R.string.enter_text_here);
                break;
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty or whitespace-only text resets the counter to zero without asking the
                // presenter.
                if (TextUtils.isEmpty(editable.toString().trim())) {
                    binding.smsCountProgress.setProgress(0);
                    binding.smsCountProgress.setText("0");
                } else if (isSmsEnabled) {
                    // With SMS counting enabled, the trimmed text goes through the debounced
                    // stream to the presenter instead of being counted here.
                    searchSubject.onNext(editable.toString().trim());
                } else {
                    // Local segment estimate: up to 100 characters counts as 1 with progress out
                    // of 100, e.g. 50 characters shows 1 at 50/100.
                    int len = editable.length();
                    if (len < 101) {
                        binding.smsCountProgress.setMax(100);
                        int progress = editable.length();
                        binding.smsCountProgress.setProgress(progress);
                        binding.smsCountProgress.setText("1");
                    } else {
                        // Beyond 100 characters each further 160 characters add one segment
                        // starting from 2, e.g. 300 characters gives (300 - 101) / 160 = 1, shown
                        // as 3, with progress 360 on a maximum of 160.
                        int newP = (len - 101) / 160;
                        binding.smsCountProgress.setMax(160);
                        int progress = editable.length() + 60;
                        binding.smsCountProgress.setProgress(progress);
                        binding.smsCountProgress.setText(String.valueOf(newP + 2));

                    }
                }
            }

        };
        // The same watcher instance is later added and removed by onSmsToggled when the SMS
        // checkbox changes.
        binding.etMessage.addTextChangedListener(textWatcher);

        binding.cbSendSms.setOnCheckedChangeListener((compoundButton, checked) -> onSmsToggled(textWatcher, compoundButton, checked));
        // debounce typed text before asking for the SMS count
        searchSubject = PublishSubject.create();
        // Only the last text after a 500 ms pause in typing reaches searchRecipients on the main
        // thread; an exception ends the stream and is printed. It is created before the edit-mode
        // setText below, which fires the watcher.
        subscription = searchSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::searchRecipients, Throwable::printStackTrace);
        // setupAttachmentLists must run before any picker, recorder or result handler touches
        // photos, docs or audios.
        setupSelectedRecycler();
        ViewCompat.setNestedScrollingEnabled(binding.etMessage, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvPhotos, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvDocs, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvAudios, false);
        setupAttachmentLists();
        setupAttachSheet();
        if (messageType.equals("type_announcement_edit")) {
            // In edit mode the old description is filled in and the cursor is put at its end.
            binding.etMessage.setText(notice.getDescription());
            binding.etMessage.setSelection(binding.etMessage.getText().toString().length());
        }
        binding.ivSmsInfo.setOnClickListener(this::showInfoDialog);
        setupListeners();
    }

    private void onSmsToggled(TextWatcher textWatcher, CompoundButton compoundButton, boolean checked) {
        // Turning SMS on shows the counter, fetches the count for any text already present and
        // attaches the watcher; turning it off hides the counter and detaches the watcher, but
        // only when counting is enabled.
        if (checked) {
            binding.layoutSmsCount.setVisibility(View.VISIBLE);
            if (isSmsEnabled) {
                if (!TextUtils.isEmpty(binding.etMessage.getText().toString().trim()))
                    presenter.fetchSmsCount(binding.etMessage.getText().toString().trim(), messageType, batchName);
                binding.etMessage.addTextChangedListener(textWatcher);
            }
        } else {
            binding.layoutSmsCount.setVisibility(View.GONE);
            if (isSmsEnabled)
                binding.etMessage.removeTextChangedListener(textWatcher);
        }
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        if (messageType.equals("type_broadcast")) {
            getSupportActionBar().setTitle(R.string.create_broadcast);
        } else if (messageType.equals("TYPE_ENQUIRY_SMS")) {
            getSupportActionBar().setTitle(R.string.message);
        } else if (messageType.equals("TYPE_MULTI_ENQUIRY_SMS")) {
            getSupportActionBar().setTitle(R.string.message);
        } else if (messageType.equals("type_announcement_edit")) {
            getSupportActionBar().setTitle(R.string.edit_announcement);
        } else if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
            getSupportActionBar().setTitle(R.string.create_notice);
        } else {
            getSupportActionBar().setTitle(R.string.make_announcement);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void showProgress(String title, String message) {
        // FileUtils takes the message before the title, the reverse of this method's parameters.
        FileUtils.showProgressDialog(this, message, title);
    }

    @Override
    public void hideProgress() {
        FileUtils.hideProgressDialog();
    }

    public final void sendBroadcast() {
        if (selectedItems.size() > 0) {
            // A broadcast goes out if the text is non-empty or at least one doc or photo is
            // attached; an audio alone does not count here.
            if (!TextUtils.isEmpty(String.valueOf(binding.etMessage.getText())) || docs.size() >= 1 || photos.size() >= 1) {
                hideKeyboard();
                sendWithAttachments();
            } else {
                showMessage(getString(R.string.message_cant_empty));
            }
        } else {
            showMessage(getString(R.string.select_recipients_first));
        }
    }

    private void triggerSendClick() {
        // Posted from setupMessageType for broadcasts so recipient selection opens as soon as the
        // screen is shown.
        binding.ivAddRecipient.performClick();
    }

    public final ArrayList<Selectable> toSelectables(ArrayList<BatchBaseModel> batches) {
        // Copies the batches into a list of their Selectable type for the multi-selection screen.
        return new ArrayList<>(batches);
    }

    private void triggerAttachClick() {
        // Posted from setupMessageType for multi-batch announcements when the PARAM_TWO flag is
        // YES, opening batch selection automatically.
        binding.ivAddRecipient.performClick();
    }

    public final ArrayList<Selectable> filterSelected(ArrayList<Selectable> list) {
        ArrayList<Selectable> filepicked;
        filepicked = new ArrayList<Selectable>();
        for (Selectable selectable : list) {
            if (selectable.isSelected()) {
                filepicked.add(selectable);
            }
        }
        return filepicked;
    }

    public final void startRecording() {

        // With no file the method returns quietly, leaving isRecording false so releasing the
        // button does nothing.
        File file = AudioStorage.createRecordingFile(CreateMessageActivity.this);
        if (file == null) return;
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(file.getPath());
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(1);
        // Caps a take at 300000 ms, i.e. 5 minutes, recorded as mono AAC in an MPEG-4 file at
        // 16000 bit/s and 48000 Hz.
        mediaRecorder.setMaxDuration(300000);
        mediaRecorder.setAudioEncodingBitRate(16000);
        mediaRecorder.setAudioSamplingRate(48000);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Start time and the pending voiceAttachment are set only after start succeeds, so a
            // failure leaves no attachment.
            recordStartTime = System.currentTimeMillis();
            isRecording = true;
            this.voiceAttachment = new Attachment();
            this.voiceAttachment.setLocalPath(file.getPath());
            voiceAnimation.playAnimation();
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // VibrationEffect exists from API 26; older devices use the plain duration call.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(100);
                }
            }
            showToast(getString(R.string.recording_started));
        } catch (Exception e) {
            showToast(getString(R.string.recording_failed));
            Log.e("AUDIO", "prepare() failed " + e.getMessage());
        }
    }

    public final void stopRecording() {
        isRecording = false;
        voiceAnimation.cancelAnimation();
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(100);
        }
        try {
            // stop can throw, for example when almost nothing was recorded; the error is printed
            // and release still runs in finally, after which the recorder is set to null.
            mediaRecorder.stop();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        long recordDuration = System.currentTimeMillis() - recordStartTime;
        // Clips of 1000 ms or less are dropped, e.g. releasing after 800 ms shows
        // recording_too_short and adds nothing.
        if (recordDuration <= 1000) {
            showToast(getString(R.string.recording_too_short));
            this.voiceAttachment = null;
        }


        // A kept clip is added to the audios list and shown like a picked file, counting toward
        // maxAttachments.
        if (this.voiceAttachment != null) {
            audios.add(this.voiceAttachment);
            audioAdapter.notifyDataSetChanged();
            Toast.makeText(CreateMessageActivity.this, R.string.recording_completed, Toast.LENGTH_SHORT).show();
        }
    }

    public final void uploadFile(final File file) {
        // Kept in a field so onDestroy can cancel it; the logged-in tutor is passed with the file.
        uploadTask = new AttachmentUploadTask(file, presenter.getLoggedInTutor());
        uploadTask.setCallback(new UploadCallback<Long>() {
            @Override
            public void onFailure(Exception exception) {
                // Failure is routed through handler before hiding progress and showing the error
                // toast.
                handler.post(this::showUploadError);
            }

            @Override
            public void onSuccess(Attachment attachment) {
                showProgress(getString(R.string.step_2_of_2), getString(R.string.sending_broadcast_message));
                // Step 2 sends the broadcast with the uploaded file's URL, which createMessage
                // turns into a MULTIMEDIA message.
                presenter.sendBroadcastMessage(selectedItems, createMessage(attachment.getUrl()));
            }

            @Override
            public void onProgress(Long progress) {
            }

            private void showUploadError() {
                hideProgress();
                showToast(getString(R.string.error_uploading_attachments_try_again));
            }
        });
        uploadTask.execute();
    }

    private void onInfoApplyClicked(View view) {
        if (infoDialog != null) infoDialog.dismiss();
    }

    private void onInfoCloseClicked(View view) {
        if (infoDialog != null) infoDialog.dismiss();
    }

    // ENQUIRY SMS
    public final void sendEnquirySms() {
        String message = String.valueOf(binding.etMessage.getText());
        if (TextUtils.isEmpty(message)) {
            showMessageRes(R.string.empty_message);
        } else {
            // Sends to the one enquiry's mobile number, id and caretaker tutor id read in
            // onCreate; a missing id extra arrives as -1.
            presenter.sendEnquirySms(message, enquiryMobile, enquiryId, caretakerTutorId);
        }
    }

    //MULTI ENQUIRY SMS
    public final void sendMultiEnquirySms() {
        String message = String.valueOf(binding.etMessage.getText());
        if (TextUtils.isEmpty(message)) {
            showMessage(getString(R.string.empty_message));
        } else {
            // Writes the text into the shared JSON object, so each send overwrites the same
            // messageText key before handing it to the presenter.
            enquiryModel.addProperty("messageText", message);
            presenter.sendMultiEnquirySms(enquiryModel);
        }
    }

    public final void sendCourseAnnouncement() {
        String message = String.valueOf(binding.etMessage.getText());
        if (TextUtils.isEmpty(message)) {
            showMessage(getString(R.string.enter_non_empty_message));
        } else {
            Intent mServiceIntent = new Intent(this, SendNewNoticeService.class);
            Bundle bundle = new Bundle();
            bundle.putString("param_message", message);
            bundle.putBoolean("PARAM_SEND_SMS", binding.cbSendSms.isChecked());
            if (docs != null && docs.size() > 0) {
                bundle.putStringArrayList("param_docs", extractLocalPaths(docs));
            }
            if (photos != null && photos.size() > 0) {
                bundle.putStringArrayList("param_photos", extractLocalPaths(photos));
            }
            if (audios != null && audios.size() > 0) {
                bundle.putStringArrayList("param_audios", extractLocalPaths(audios));
            }

            // courseId is -1 unless a tutor supplied it in onCreate.
            bundle.putInt("PARAM_COURSE_ID", courseId);
            bundle.putBoolean("PARAM_IS_ONLINE_COURSE", isOnlineCourse);
            mServiceIntent.putExtra("param_bundle", bundle);
            startService(mServiceIntent);

            // The toast matches the title chosen in setupToolbar: sending_notices for an online
            // course with build type 6, otherwise sending_announcements.
            if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
                showMessageResLong(R.string.sending_notices);
            } else {
                showMessageResLong(R.string.sending_announcements);
            }
            finish();
        }
    }

}
