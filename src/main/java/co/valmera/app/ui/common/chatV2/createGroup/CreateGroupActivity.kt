/*
 * Lets the user create a new group chat or view and manage the members of an existing one, in the
 * mode picked by the integer uiType extra. onCreate inflates the binding, injects the presenter
 * and attaches this screen as its view, then initFromIntent reads the extras, builds the member
 * bottom sheet, sets up the list for that mode and asks the presenter for the first page of
 * participants. The presenter answers through onParticipantsLoaded, onGroupCreated and
 * onGroupNameUpdated. Taps on list rows store the chosen member in selectedUser, which the bottom
 * sheet and both confirm-dialog listeners read later. editState drives the name edit toggle, and a
 * debounced search subject feeds new queries to the presenter.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.Disposable

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import extensions.setOnDebouncedClickListener

import constants.AppConstants
import constants.AppConstants.YesNo

import pickers.ConfirmDialog

import databinding.ActivityCreateGroupBinding

import ui.GroupCreatedSocketEvent

import creategroup.CreateGroupPresenter
import creategroup.CreateGroupView

class CreateGroupActivity : BaseActivity(), CreateGroupAdapter.CreateGroupListener, CreateGroupView {

    /**
     * Assigned in onCreate before any other method touches it.
     */
    private lateinit var binding: ActivityCreateGroupBinding
    /**
     * isAdmin, canAddMembers and canDeleteMembers hold YesNo int values from the intent, default
     * NO, and are only ever compared against YesNo.YES.value.
     */
    private var isAdmin = AppConstants.YesNo.NO.value
    private var canAddMembers = AppConstants.YesNo.NO.value
    private var canDeleteMembers = AppConstants.YesNo.NO.value
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * 0 means the name is read-only with an Edit action, 1 means it is being edited (Save shown),
     * 2 means no editing is possible, and -1 marks creation mode where the field stays enabled;
     * toggleEditMode reacts only to 0, 1 and 2.
     */
    private var editState = 0
    private var adapter: CreateGroupAdapter? = null
    /**
     * Passed to the adapter when it is built and filled only in mode 1, from selectedParticipants;
     * in the other modes the list comes from adapter.updateList.
     */
    private val selectedItems = ArrayList<ChatUser>()
    /**
     * Modes handled here are 1, 2, 3, 5 and 8; -1 stays when the extra is absent and matches no
     * branch.
     */
    var uiType = -1
    private var groupTitle = ""
    var conversationId: String? = null
    var selectedUser: ChatUser? = null
    var conversation: Conversation? = null
    /**
     * Keys are sent as the member ids to createGroup; the whole map is returned to the caller in
     * mode 1.
     */
    var selectedParticipants = HashMap<Int, ChatUser>()
    private var searchEditText: EditText? = null
    /**
     * Created in initFromIntent only after the text watcher is attached, so until then the
     * watcher's safe call does nothing.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null

    @Inject
    internal lateinit var presenter: CreateGroupPresenter<CreateGroupView>

    companion object
    /**
     * Set after a successful rename so that onBackPressed returns a refresh flag to the caller.
     */
    private var hasUpdated: Boolean =  false

    /**
     * Presenter callback after a rename succeeds: it resets editState to 0 and disables the field,
     * so the next Edit tap starts a new edit.
     */
    override fun onGroupNameUpdated(name: String) {
        binding.et.setText(name)
        binding.tvGrpTitle.setText(name)
        editState = 0
        binding.et.isEnabled = false
        hasUpdated = true
        showToast(getString(R.string.gp_name_updated_successfully))
    }

    /**
     * The user id is passed as a String extra, not an Int.
     */
    fun openUserProfile(userId: Int) {
        val intent = Intent(this,UserProfileActivity::class.java)
        intent.putExtra("EXTRA_USER_ID", userId.toString())
        startActivity(intent)
    }

    /**
     * Adapter callback that reloads from the first page (true) using whatever is currently in the
     * search box.
     */
    override fun onRefreshRequested() {
        conversationId?.let { presenter.fetchParticipants(true, it, searchEditText?.text.toString()) }
    }

    /**
     * Ignored in creation mode, and admins never get the sheet; the chosen user is kept in
     * selectedUser, which the sheet's show listener and the dialog listeners read later.
     */
    override fun onRemoveMember(user: ChatUser) {
        if (uiType == 1)
            return
        if (user.permissions?.isAdmin() != YesNo.YES.value) {
            selectedUser = user
            bottomSheetDialog?.show()
        }
    }

    /**
     * Must run before initFromIntent, which calls the presenter.
     */
    fun injectDependencies() {
        activityComponent!!.inject(this)
        presenter.attachView(this)
    }

    /**
     * Builds the sheet once; its options are rebuilt from selectedUser every time it is shown.
     */
    fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)

        val sheetView = layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)

        val tvOption1 = sheetView.requireViewById<TextView>(R.id.tv_option_1)
        val tvOption2 = sheetView.requireViewById<TextView>(R.id.tv_option_2)
        val tvOption3 = sheetView.requireViewById<TextView>(R.id.tv_cancel)

        tvOption3.setOnClickListener {
            bottomSheetDialog?.dismiss()
        }

        // If no user is selected, the sheet closes itself as soon as it opens.
        bottomSheetDialog?.setOnShowListener {
            if(selectedUser != null){
                // Configure options dynamically based on the selected user
                when {
                    // Example: mode 5 with canDeleteMembers YES and a tutor selected offers
                    // "remove faculty". Any other member in mode 3 or 5 gets no remove option,
                    // while the remaining modes (2, 8) get "remove participants".
                    uiType == 5 && canDeleteMembers == YesNo.YES.value && selectedUser?.userType == AppConstants.PersonType.TUTOR.value -> {
                        // Selected user is a faculty and can be removed from group
                        tvOption2.visibility = View.VISIBLE
                        tvOption2.text = tvOption2.context.getString(R.string.remove_faculty)
                        tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_cross_seconday,0,0,0)
                        tvOption2.setOnClickListener {
                            showRemoveFacultyDialog(tvOption2, it)
                        }
                    }
                    uiType == 3 || uiType == 5 -> {
                        tvOption2.visibility = View.GONE
                    }
                    else -> {
                        // Remove participants
                        tvOption2.visibility = View.VISIBLE
                        tvOption2.text = tvOption2.context.getString(R.string.label_remove_participants)
                        tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_cross_seconday,0,0,0)
                        tvOption2.setOnClickListener { showRemoveParticipantDialog(tvOption2, it) }
                    }
                }

                // Turn On/Off Reply
                tvOption1.visibility = View.VISIBLE
                // A canReply of -1 leaves the option's text from the layout or an earlier showing;
                // 1 means replies are on, so the option offers to turn them off, and any other
                // value offers to turn them on.
                if (selectedUser?.permissions?.canReply != -1) {
                    val isReplyEnabled = selectedUser?.permissions?.canReply == 1
                    if (isReplyEnabled) {
                        tvOption1.text = tvOption1.context.getString(R.string.label_turn_off_reply)
                        tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies,0,0,0)
                    } else {
                        tvOption1.text = tvOption1.context.getString(R.string.label_turn_on_reply)
                        tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_on_replies,0,0,0)
                    }
                }

                // The click listener is set whatever canReply is; toggleReplyPermission does the
                // permission check.
                tvOption1.setOnClickListener { toggleReplyPermission(it) }
            } else {
                bottomSheetDialog?.dismiss()
            }
        }

        bottomSheetDialog?.setContentView(sheetView)

        tvOption3.setOnClickListener {
            bottomSheetDialog?.dismiss()
        }
    }

    /**
     * Confirming calls RemoveParticipantListener. The sheet is dismissed while selectedUser stays
     * set, so the listener still knows which member to remove.
     */
    private fun showRemoveFacultyDialog(optionView: TextView, it: View?) {
        val title: String = optionView.context.getString(R.string.remove_confirmation)
        val content: String = optionView.context.getString(R.string.are_you_sure_wanna_remove_faculty_from_gp)
        val positiveText: String = optionView.context.getString(R.string.delete_caps)
        val confirmDialog = ConfirmDialog(this, 3, R.drawable.ic_delete_dialog, title, content, positiveText,  RemoveParticipantListener(this), false, "")
        confirmDialog.show()

        bottomSheetDialog?.dismiss()
    }
    /**
     * Confirming calls DeleteMemberListener, which checks the mode and the conversation permission
     * again before removing.
     */
    private fun showRemoveParticipantDialog(optionView: TextView, it: View?) {
        val title: String = optionView.context.getString(R.string.remove_confirmation)
        val content: String = optionView.context.getString(R.string.are_you_sure_wanna_remove_participant_from_gp)
        val positiveText: String = "DELETE"
        val confirmDialog = ConfirmDialog(this, 3, R.drawable.ic_delete_dialog, title, content, positiveText, DeleteMemberListener(this,optionView), false, "")
        confirmDialog.show()

        bottomSheetDialog?.dismiss()
    }

    /**
     * Permission comes from the conversation's canTurnOffReply, not from the member. The value
     * sent is the inverse of the member's state: canReply 1 sends 0, and any other value (0, null)
     * sends 1. The sheet closes in every case.
     */
    private fun toggleReplyPermission(v: View) {
        val canTurnOffReplies = (conversation?.permissions?.canTurnOffReply ?: YesNo.NO.value) == YesNo.YES.value
        if (canTurnOffReplies) {
            selectedUser?.let { user ->
                val userId = user.userId
                conversationId?.let {
                    val isReplyEnabled = selectedUser?.permissions?.canReply == 1
                    presenter.updateReplyPermission(it, userId, if (isReplyEnabled) 0 else 1)
                }
            }
        } else {
            showMessageRes(R.string.you_dont_have_required_permission)
        }
        bottomSheetDialog?.dismiss()
    }

    /**
     * The up arrow is routed through onOptionsItemSelected to onBackPressed.
     */
    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Presenter callback: it announces the new conversation id on the application's socket event
     * bus, then returns RESULT_OK with extra_result_intent set to 1.
     */
    override fun onGroupCreated(conversationId: String) {
        (application as ValmeraApplication).socketEventBus.send(GroupCreatedSocketEvent(conversationId))
        val intent = Intent()
        intent.putExtra("extra_result_intent", 1)
        setResult(RESULT_OK, intent)
        finish()
    }


    /**
     * finish() only schedules closing, so without PARAM_UI_TYPE the rest of the setup still runs
     * with uiType -1, which matches no mode branch below.
     */
    fun initFromIntent() {
        if (intent.hasExtra("PARAM_UI_TYPE")) {
            uiType = intent.getIntExtra("PARAM_UI_TYPE", -1)
            conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID")
            isAdmin = intent.getIntExtra("PARAM_IS_ADMIN", YesNo.NO.value)
            canAddMembers = intent.getIntExtra("PARAM_CAN_ADD_MEMBERS", YesNo.NO.value)
            canDeleteMembers = intent.getIntExtra("PARAM_CAN_DELETE_MEMBERS", YesNo.NO.value)
            if (intent.hasExtra("PARAM_CONVERSATION")) {
                conversation = intent.getParcelableExtra("PARAM_CONVERSATION")
            }
            // Empty when there is no conversation or it has no name; modes 2 and 8 show this in
            // the read-only name field.
            groupTitle = if (conversation?.conversationName.isNullOrEmpty()) "" else conversation?.conversationName.toString()
            // Only built when the mode extra is present; otherwise bottomSheetDialog stays null
            // and every later show or dismiss on it does nothing.
            setupBottomSheet()
        } else {
            finish()
        }

        binding.rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // selectedItems is handed over by reference, so the addAll in mode 1 followed by
        // notifyDataSetChanged is what fills the list.
        adapter = CreateGroupAdapter(this, selectedItems, this, uiType, isAdmin == YesNo.YES.value)
        binding.rv.adapter = adapter

        // Update UI based on intent params
        when (uiType) {
            // Creation mode: the name field is editable and Done is shown. Members come from the
            // serialized participant map instead of the presenter, so nothing is fetched, and the
            // title becomes the "new group chat" label.
            1 -> {
                binding.cl1.visibility = View.VISIBLE
                binding.rlMain.visibility = View.VISIBLE
                editState = -1
                binding.et.isEnabled = true
                binding.llDone.visibility = View.VISIBLE
                if (intent.hasExtra("PARAM_GROUP_NAME")) {
                    binding.et.setText(intent.getStringExtra("PARAM_GROUP_NAME"))
                }
                binding.tvEdit.visibility = View.GONE
                getActivityContext()?.let {
                    groupTitle = it.getString(R.string.label_new_group_chat)
                }
                val serializableExtra = intent.getSerializableExtra("PARAM_PARTICIPANT_LIST")
                selectedParticipants = serializableExtra as HashMap<Int, ChatUser>
                selectedItems.addAll(selectedParticipants.values)
                adapter?.notifyDataSetChanged()
                // The count shown is the number of preselected participants.
                binding.tvLabelParticipants.text = getString(R.string.selected_participants, selectedItems.size)
            }
            // Existing group: the name is read-only with Edit shown, search is enabled, and the
            // first page is fetched with an empty query.
            2 -> {
                if (conversationId != null) {
                    binding.cl1.visibility = View.VISIBLE
                    binding.et.setText(groupTitle)
                    binding.et.isEnabled = false

                    binding.rlMain.visibility = View.VISIBLE
                    binding.llSearch.visibility = View.VISIBLE
                    binding.tvEdit.visibility = View.VISIBLE

                    editState = 0
                    conversationId?.let { presenter.fetchParticipants(true, it, "") }
                } else {
                    finish()
                }
            }
            // View-only member list: no name section and no add button, and editState 2 makes
            // toggleEditMode do nothing.
            3 -> {
                binding.rlForward.visibility = View.GONE
                if (conversationId != null) {
                    binding.rlMain.visibility = View.VISIBLE
                    binding.cl1.visibility = View.GONE
                    binding.llSearch.visibility = View.VISIBLE

                    editState = 2

                    conversationId?.let { presenter.fetchParticipants(true, it, "") }
                } else {
                    finish()
                }
            }
            // The add button, labelled "add faculties", appears only when canAddMembers is YES.
            5 -> {
                if (canAddMembers == YesNo.YES.value) {
                    binding.rlForward.visibility = View.VISIBLE
                    binding.tvForward.text = getString(R.string.add_faculties)
                } else {
                    binding.rlForward.visibility = View.GONE
                }

                if (conversationId != null) {
                    binding.rlMain.visibility = View.VISIBLE
                    binding.cl1.visibility = View.GONE
                    binding.llSearch.visibility = View.VISIBLE

                    editState = 2

                    conversationId?.let { presenter.fetchParticipants(true, it, "") }
                } else {
                    finish()
                }
            }
            // Like mode 2, but only admins see Edit; non-admins also lose the add button.
            8 -> {
                if (conversationId != null) {
                    binding.cl1.visibility = View.VISIBLE
                    binding.et.setText(groupTitle)
                    binding.et.isEnabled = false

                    binding.llSearch.visibility = View.VISIBLE
                    binding.rlMain.visibility = View.VISIBLE

                    if (isAdmin == YesNo.YES.value) {
                        binding.tvEdit.visibility = View.VISIBLE
                    } else {
                        binding.tvEdit.visibility = View.GONE
                        binding.rlForward.visibility = View.GONE
                    }
                    editState = 0
                    conversationId?.let { presenter.fetchParticipants(true, it, "") }
                } else {
                    finish()
                }
            }
        }

        // Set group title and icon
        binding.tvGrpTitle.text = groupTitle
        binding.rlIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_group_chat_black))

        binding.tvEdit.setOnClickListener { toggleEditMode(it) }

        searchEditText = findViewById<EditText>(R.id.et_search)
        // Every keystroke pushes the trimmed text into the search subject.
        searchEditText?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }
        })

        searchSubject = PublishSubject.create()
        // Debounced by 750 ms: typing "ab" quickly sends one fetch for "ab" 750 ms after the last
        // key. The result is observed on the main thread and each search reloads from the first
        // page. An error is only printed, and it ends the subscription.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {searchText ->
                    conversationId?.let { presenter.fetchParticipants(true, it, searchText) }
                },
                { throwable -> throwable.printStackTrace() }
            )

        // Paging: with 20 items, seeing position 19 (19 + 1 == 20) requests the next page (false)
        // with the current query, but only if the presenter is idle and has more pages. Mode 1 is
        // excluded because its list is local.
        binding.rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPos = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = recyclerView.adapter?.itemCount
                if (totalItemCount != null) {
                    if (lastVisibleItemPos + 1 == totalItemCount && !presenter.isLoading() && presenter.hasNextPage() && uiType != 1) {
                        conversationId?.let { presenter.fetchParticipants(false, it, searchEditText?.text.toString()) }
                    }
                }
            }
        })

        binding.rlForward.setOnClickListener { onAddMembersClick(it) }
        // A blank name shows a toast instead. Otherwise createGroup gets 2, the typed name and the
        // ids from selectedParticipants' keys.
        binding.btnDone.setOnDebouncedClickListener {
            if (!TextUtils.isEmpty(binding.et.text.toString())) {
                presenter.createGroup(
                    2,
                    binding.et.text.toString(),
                    ArrayList<Int>(selectedParticipants.keys)
                )
            } else {
                Toast.makeText(
                    this@CreateGroupActivity,
                    getString(R.string.gp_name_required),
                    Toast.LENGTH_LONG
                ).show()
            }

        }
    }

    /**
     * Mode 1 hands the selection and typed name back to the caller and closes. Modes 2, 5 and 8
     * (admins only in 8) open recipient selection with request code 102, and mode 5 also marks it
     * as a course chat. Mode 3 does nothing.
     */
    private fun onAddMembersClick(it: View?) {
        when (uiType) {
            1 -> {
                val intent = Intent()
                intent.putExtra("extra_selected_items", selectedParticipants)
                intent.putExtra("PARAM_GROUP_NAME", binding.et?.text.toString())
                setResult(RESULT_OK, intent)
                finish()
            }
                5 -> {
                    val intent = Intent(this@CreateGroupActivity, SelectRecipientActivity::class.java).apply {
                        putExtra("PARAM_CONVERSATION_ID", conversationId)
                        putExtra("extra_title", groupTitle)
                        putExtra("extra_is_course_chat", true)
                        putExtra("extra_type", "update_group_chat")
                    }
                    startActivityForResult(intent, 102)
                }

                2 -> {
                    val intent = Intent(this@CreateGroupActivity, SelectRecipientActivity::class.java).apply {
                        putExtra("PARAM_CONVERSATION_ID", conversationId)
                        putExtra("extra_title", groupTitle)
                        putExtra("extra_type", "update_group_chat")
                    }
                    startActivityForResult(intent, 102)
                }

                8 -> {
                    if(isAdmin == YesNo.YES.value) {
                        val intent = Intent(this@CreateGroupActivity, SelectRecipientActivity::class.java).apply {
                            putExtra("PARAM_CONVERSATION_ID", conversationId)
                            putExtra("extra_title", groupTitle)
                            putExtra("extra_type", "update_group_chat")
                        }
                        startActivityForResult(intent, 102)
                    }
                }
            }

    }

    /**
     * After a successful member update (code 102), the list reloads from the first page with an
     * empty query.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 102 && resultCode == RESULT_OK && data != null) {
            conversationId?.let { presenter.fetchParticipants(true, it, "") }
            showToast(getString(R.string.information_updated))
        }
    }

    /**
     * Two-step toggle: 0 to 1 enables the field and shows Save; 1 to 0 sends the rename and locks
     * the field right away, and onGroupNameUpdated confirms it later. States 2 and -1 are ignored.
     */
    private fun toggleEditMode(it: View?) {
        when (editState) {
            0 -> {
                editState = 1
                binding.tvEdit.text = getString(R.string.save)
                binding.et.isEnabled = true
            }

            1 -> {
                editState = 0
                conversationId?.let { presenter.updateGroupName(it, binding.et.text.toString()) }

                binding.tvEdit.text = getString(R.string.edit)
                binding.et.isEnabled = false
            }

            2 -> {}
        }

    }

    /**
     * Clears the presenter's loading flag first so the scroll listener can ask for the next page.
     * The adapter gets the filtered list plus whether the query is new. Example: totalCount 12
     * makes the label read the participants string followed by " (12)", but only in modes 2, 3 and
     * 8.
     */
    override fun onParticipantsLoaded(data: ParticipantsResponseModel, hasNewSearchQuery: Boolean, filteredParticipantsList : ArrayList<ChatUser?>) {
        presenter.setLoading(false)
        data.participantsResponse?.let {
            if (it.participantList != null) {
                binding.llParticipants.visibility = View.VISIBLE
                binding.emptyView.visibility = View.GONE
                adapter?.updateList(filteredParticipantsList, hasNewSearchQuery)

                if (it.totalCount == -1 && it.totalCount == 0) {
                    val label_participants = applicationContext.getString(R.string.label_participants)
                    if(uiType == 2 || uiType == 3 || uiType == 8)
                        binding.tvLabelParticipants.text = label_participants
                } else {
                    val label_participants = "${applicationContext.getString(R.string.label_participants)} (${it.totalCount})"
                    if(uiType == 2 || uiType == 3 || uiType == 8)
                        binding.tvLabelParticipants.text = label_participants
                }
            }
        }

        // The empty view follows the adapter's item count after the update, so it also covers a
        // response with no participant list.
        val participantsCount = adapter?.itemCount
        participantsCount?.let {
            if (it <= 0) {
                binding.emptyView.visibility = View.VISIBLE
            } else {
                binding.emptyView.visibility = View.GONE
            }
        }
    }

    /**
     * Mode 1 returns the selection and name just like the add button does. After a rename it
     * returns EXT_TO_UPDATE_CONVERSTAION set to true; otherwise back behaves as usual.
     */
    override fun onBackPressed() {
        if(uiType == 1){
            val intent = Intent()
            intent.putExtra("extra_selected_items", selectedParticipants)
            intent.putExtra("PARAM_GROUP_NAME", binding.et.text.toString())
            setResult(RESULT_OK, intent)
            finish()
        }else if (hasUpdated) {
            val intent = Intent()
            intent.putExtra("EXT_TO_UPDATE_CONVERSTAION", true)
            setResult(RESULT_OK, intent)
            finish()
        }else {
            super.onBackPressed()
        }
    }
    /**
     * The binding must exist before initFromIntent and setupToolbar use it, and injection must
     * come before initFromIntent calls the presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        initFromIntent()
        setupToolbar()
    }

    /**
     * Completing the subject and disposing the subscription stops any search still waiting out its
     * debounce.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchSubject?.onComplete()
        searchDisposable?.let { if (!it.isDisposed) it.dispose() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the tapped member's profile when either check passes: the member is the current user
     * and own profiles may be opened, or the member is a student and any profile may be opened.
     */
    override fun onMakeAdmin(chatUser: ChatUser) {
        if(presenter.canOpenOwnProfile() && (chatUser.userId == presenter.getCurrentUser().id)){
            openUserProfile(chatUser.userId)
        }
        if(presenter.canOpenAnyProfile() &&  chatUser.userType == AppConstants.PersonType.STUDENT.value){
            openUserProfile(chatUser.userId)
        }
    }

    /**
     * Handles the "remove faculty" confirmation, reading selectedUser and conversationId from the
     * activity at click time; cancel does nothing.
     */
    class RemoveParticipantListener(
        private val activity: CreateGroupActivity
    ) : ConfirmDialog.ConfirmDialogListener {
        override fun onPositiveClick(confirmDialog: Int) {
            activity.selectedUser?.let {
                activity.conversationId?.let { conversationId ->
                    activity.presenter.removeMember(conversationId, it.userId)
                }
            }
        }

        override fun onNegativeClick(confirmDialog: Int) {
        }
    }

    /**
     * Handles the "remove participant" confirmation. It acts only in mode 2, or mode 8 for admins,
     * and only when the conversation's canDeleteMembers is YES; otherwise it shows a permission
     * message. Cancel does nothing.
     */
    class DeleteMemberListener (
        private val activity: CreateGroupActivity,
        private val view: TextView
    ) : ConfirmDialog.ConfirmDialogListener {
        override fun onPositiveClick(confirmDialog: Int) {
            if (activity.uiType == 2 || (activity.isAdmin == YesNo.YES.value && activity.uiType == 8)) {
                val canDeleteMembers =
                    activity.conversation?.permissions?.canDeleteMembers == YesNo.YES.value
                if (canDeleteMembers) {
                    activity.selectedUser?.let {
                        activity.conversationId?.let { conversationId ->
                            activity.presenter.removeMember(conversationId, it.userId)
                        }
                    }
                } else {
                    activity.showMessage(view.context.getString(R.string.you_dont_have_required_permission))

                }
            }

        }

        override fun onNegativeClick(confirmDialog: Int) {
        }
    }

}
