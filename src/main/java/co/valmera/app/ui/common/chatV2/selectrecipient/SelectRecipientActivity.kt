/*
 * Lets the user pick chat users for one of several flows chosen by the type string: opening a
 * one-to-one chat, starting or updating a group, or composing a broadcast. The activity acts as
 * the presenter's view. It asks the presenter for filter data and pages of users, and the
 * presenter answers through onFiltersLoaded and onUsersLoaded, which build the filter sheet and
 * fill the adapter. Debounced search text, scrolling to the end and applying filters each trigger
 * a fetch that carries the ids held in the four filter hash maps. The Next button hands the
 * selection to the group or broadcast screen, and their results come back through onActivityResult
 * into the adapter.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chat.chatwindow.FilterBottomSheet
import co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import utils.ViewUtils
import constants.AppConstants
import databinding.ActivitySelectRecipientBinding
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import views.FiltersView
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class SelectRecipientActivity : BaseActivity(), FiltersView {

    private lateinit var binding: ActivitySelectRecipientBinding

    /**
     * Set by injectDependencies, which onCreate runs right after setContentView, before any
     * presenter call.
     */
    @Inject
    lateinit var presenter: SelectRecipientPresenter<FiltersView>
    /**
     * App-download filter data from the last onFiltersLoaded, possibly null; it is handed to the
     * filter sheet.
     */
    private var appDownloads: AppDownloads? = null

    /**
     * Subscription to the debounced search stream, disposed in onDestroy.
     */
    private var disposable: Disposable? = null
    /**
     * Created in onCreate before setupSearch, so text changes always find a subject to push into.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var adapter: SelectRecipientAdapter? = null
    /**
     * Initial adapter items taken from extra_selected_items; onCreate reads it before
     * setupRecyclerView, which hands it to the adapter through setItems.
     */
    private var selectedUsers = ArrayList<ChatUser>()
    /**
     * Filter options shown in the sheet; onFiltersLoaded appends to these lists and applyFilters
     * replaces them.
     */
    private var recipientsList = ArrayList<UserType>()
    private var batchesList = ArrayList<UserType>()
    private var coursesList = ArrayList<UserType>()
    private var appDownloadsList = ArrayList<UserType>()

    /**
     * Filters currently chosen, keyed by id; their key sets go with every fetchUsers call and, for
     * a broadcast, become the id lists sent to CreateBroadcastActivity.
     */
    private var recipientsHash: HashMap<Int, UserType> = HashMap()
    private var batchesHash: HashMap<Int, UserType> = HashMap()
    private var coursesHash: HashMap<Int, UserType> = HashMap()
    private var appDownloadsHash: HashMap<Int, UserType> = HashMap()
    /**
     * From PARAM_CONVERSATION_ID; passed to every fetch and to updateGroup.
     */
    private var conversationId: String? = null
    private var title: String? = null
    private var type: String = "start_a_conversation"     // to know which intent use to select user
    /**
     * Sent to CreateGroupActivity and refreshed from its result under request code 100.
     */
    private var groupName: String? = ""
    private var searchEditText: EditText? = null
    private var filterSheet: FilterBottomSheet? = null
    /**
     * Message and attachments pass through to the broadcast screen and are replaced by what it
     * returns.
     */
    private var message: String? = ""
    private var attachments: ArrayList<Attachment>? = arrayListOf()
    private var selectMenuItem: MenuItem? = null
    /**
     * Total reported by the last onUsersLoaded, -1 before the first load; in select-all broadcast
     * mode it stands for the selected count.
     */
    private var totalSelected: Int = -1
    /**
     * -1 means no limit; updated on every onUsersLoaded.
     */
    private var maxRecipients: Int = -1
    /**
     * allSelected marks broadcast "everyone" mode, where unselected users act as exclusions;
     * selectAll mirrors what the adapter reports and drives the menu title.
     */
    private var allSelected: Boolean = false
    private var selectAll: Boolean = false
    /**
     * When true the filter button is always hidden.
     */
    private var isCourseChat: Boolean = false

    /**
     * Returns RESULT_OK with an empty intent; runs when the group or broadcast screen reports
     * extra_result_intent, so the caller sees the whole pick flow as done.
     */
    override fun finishWithResult() {
        val resultIntent = Intent()
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Decides what the filter button does: before filters arrive a tap requests them, afterwards
     * it opens the sheet.
     */
    private var filtersLoaded: Boolean = false
    /**
     * Adds each section of the response to the existing lists, with a missing section contributing
     * nothing. Then it rebuilds the sheet from the list and map instances the activity holds at
     * that moment.
     */
    override fun onFiltersLoaded(fromCache: Boolean, data: FiltersData) {
        filtersLoaded = true
        recipientsList.addAll(
            if (data.data?.userType?.userTypeList != null) {
                data.data?.userType?.userTypeList ?: arrayListOf()
            } else {
                arrayListOf()
            }
        )

        batchesList.addAll(
            if (data.data?.batchData?.batchesList != null) {
                data.data?.batchData?.batchesList ?: arrayListOf()
            } else {
                arrayListOf()
            }
        )

        coursesList.addAll(
            if (data.data?.courseData?.coursesList != null) {
                data.data?.courseData?.coursesList ?: arrayListOf()
            } else {
                arrayListOf()
            }
        )

        // Stored as given, so it stays null when the response has no app-download section.
        appDownloads = data.data?.appDownloads


        // The sheet gets the activity's current lists and hash maps as they are, not copies made
        // here.
        filterSheet = FilterBottomSheet(
            recipientsList,
            batchesList,
            coursesList,
            appDownloads,
            recipientsHash,
            batchesHash,
            coursesHash,
            appDownloadsHash
        )
    }

    /**
     * Used only when the intent carries broadcast_deeplink and requires extra_selected_items to be
     * present. It marks those users as both selected and preselected, keyed by userId, so a
     * repeated userId keeps the last entry.
     */
    private fun preselectFromIntent() {
        val preselectedUsers = ArrayList(intent.getParcelableArrayListExtra<ChatUser>("extra_selected_items")!!)
        if (intent.hasExtra("extra_message")) {
            message = intent.getStringExtra("extra_message")
        }
        val selectedMap = HashMap<Int, ChatUser>()
        for (chat in preselectedUsers) {
            selectedMap[chat.userId] = chat
        }
        adapter?.setSelectedUsers(selectedMap)
        adapter?.setPreselectedUsers(selectedMap)
        adapter?.setAllSelected(allSelected)
        adapter?.notifyDataSetChanged()
    }

    private fun setupButtons() {
        // Hides the filter button once loading has ended and there are no filters, or either
        // recipients or batches is empty. For example, three recipient types and no batches still
        // hide it.
        if (!presenter.isLoading && (!presenter.hasFilters() || !ViewUtils.isNotEmpty(presenter.filterData.recipients)
                    || !ViewUtils.isNotEmpty(presenter.filterData.batches))
        )
            binding.btnFilter.visibility = View.GONE
        // Course chats never show the filter button, whatever the filter data holds.
        if (isCourseChat)
            binding.btnFilter.visibility = View.GONE

        binding.btnFilter.setOnClickListener {
            if (!filtersLoaded) {
                presenter.loadFilters(false, null, null)
            } else {
                showFilterSheet()
            }
        }


        // Update mode finishes on this screen, so the button reads "done"; every other type reads
        // "next".
        binding.btnNext.text = if (type == "update_group_chat") getString(R.string.done) else getText(
            R.string.label_next
        )
        binding.btnNext.setOnClickListener {
            // An empty selection stops every type except broadcast, because a broadcast may be in
            // select-all mode, where the selected map can be empty.
            if (adapter!!.getSelectedUsers().isEmpty() && type != "broadcast") {
                Toast.makeText(this, getString(R.string.select_recipients), Toast.LENGTH_LONG).show()
            } else {
                // Broadcast count is the selected size minus the exclusions. In select-all mode, a
                // total of 120 with 5 unselected gives 115. Otherwise the count is the selected
                // items minus the unselected users. Zero or less shows the toast.
                if (type == "broadcast") {
                    val selectedSize: Int
                    val excludeSize: Int
                    if (allSelected) {
                        selectedSize = totalSelected
                        excludeSize = adapter?.getUnselectedUsers()?.size ?: 0
                    } else {
                        selectedSize = adapter?.getSelectedItems()?.size ?: 0
                        excludeSize = adapter?.getUnselectedUsers()?.size ?: 0
                    }
                    if (selectedSize - excludeSize > 0) {
                        val intent = Intent(this, CreateBroadcastActivity::class.java)
                        val selectedList = arrayListOf<ChatUser>()
                        // In select-all mode the selected list stays empty, and the receiver works
                        // from PARAM_IS_ALL_SELECTED plus the exclusion list.
                        if (!allSelected) {
                            adapter?.getSelectedItems()?.values?.let { it1 -> selectedList.addAll(it1) }
                        }

                        val unselectedList = arrayListOf<ChatUser>()
                        adapter?.getUnselectedUsers()?.values?.let { it1 -> unselectedList.addAll(it1) }

                        // Filter ids are copied into ArrayLists so they can travel as intent
                        // extras.
                        val batchIds = batchesHash.keys.toCollection(ArrayList())
                        val courseIds = coursesHash.keys.toCollection(ArrayList())
                        val recipientIds = recipientsHash.keys.toCollection(ArrayList())
                        val appDownloadIds = appDownloadsHash.keys.toCollection(ArrayList())

                        intent.putExtra("PARAM_SELECTED_LIST", selectedList)
                        intent.putExtra("PARAM_UNSELECTED_LIST", unselectedList)
                        intent.putExtra("PARAM_IS_ALL_SELECTED", allSelected)
                        intent.putExtra("PARAM_SELECTED_COUNT", selectedSize - excludeSize)
                        intent.putExtra("PARAM_BATCH_IDS", batchIds)
                        intent.putExtra("PARAM_COURSE_IDS", courseIds)
                        intent.putExtra("PARAM_USER_IDS", recipientIds)
                        intent.putExtra("PARAM_APPDOWNLOADS_IDS", appDownloadIds)
                        intent.putExtra("extra_message", message)
                        intent.putExtra("extra_attachment", attachments)
                        // Request code 101 routes the broadcast screen's result to the matching
                        // branch of onActivityResult.
                        startActivityForResult(intent, 101)
                    } else
                        Toast.makeText(this, getString(R.string.select_recipients), Toast.LENGTH_LONG).show()

                } else {
                    if (type == "start_group_chat") {
                        // When the presenter asks for validation, fewer than two selected users
                        // shows the toast and stops here.
                        if (presenter.shouldValidateMembers()) {
                            val userCount = adapter?.getSelectedUsers()?.size ?: 0
                            val minimumUserCount = 2
                            if (userCount < minimumUserCount) {
                                showToast(getString(R.string.we_need_atleast_3_participants_in_gp))
                                return@setOnClickListener
                            }
                        }
                        // With a limit set, exceeding it stops here. For example, a max of 50 with
                        // 51 selected shows the toast.
                        if (maxRecipients != -1) {
                            val userCount = adapter?.getSelectedUsers()?.size ?: 0

                            if (userCount > maxRecipients) {
                                showToast(getString(R.string.max_recipientAllowed_participants_in_gp,maxRecipients))
                                return@setOnClickListener
                            }
                        }
                        // Request code 100 routes the group screen's result back to
                        // onActivityResult.
                        val intent = Intent(this, CreateGroupActivity::class.java)
                        intent.putExtra("PARAM_UI_TYPE", 1)
                        intent.putExtra("PARAM_PARTICIPANT_LIST", adapter?.getSelectedUsers())

                        intent.putExtra("PARAM_GROUP_NAME", groupName)
                        startActivityForResult(intent, 100)
                    } else if (type == "update_group_chat") {
                        // Updating a group goes straight to the presenter with no further screen.
                        // Types without a branch here do nothing on Next; one-to-one picking goes
                        // through onUserClicked.
                        presenter.updateGroup(conversationId, adapter?.getSelectedUsers(), AppConstants.YesNo.YES.value)
                    }
                }

            }

        }
    }

    private fun showFilterSheet() {
        filterSheet?.show(supportFragmentManager, "FILTER_BOTTOM_SHEET")
    }

    /**
     * The menu title follows the selectAll field, while the argument is what reaches the adapter.
     */
    private fun updateSelectMenuTitle(all: Boolean) {
        if (selectAll) {
            binding.toolbar.menu.findItem(R.id.option_1).title = getString(R.string.unselect_all_caps)
        } else {
            binding.toolbar.menu.findItem(R.id.option_1).title = getString(R.string.select_all_caps)
        }
        adapter?.setSelectAll(all)
    }

    private fun setupRecyclerView() {
        // The boolean is false only for start_a_conversation, compared without regard to case; the
        // adapter also receives the raw type.
        adapter = (SelectRecipientAdapter(this, !type.equals("start_a_conversation", true),type))
        adapter?.setItems(selectedUsers)
        adapter?.setItemActionListener(object : SelectRecipientAdapter.ItemActionListener {
            override fun onUserClicked(user: ChatUser) {
                // Opening a chat needs both storage and camera permissions. Without them it only
                // requests them under code 1, so the user must tap again after granting.
                if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && isPermissionGranted(Manifest.permission.CAMERA)
                ) {
                    // Builds the participant from the tapped user and opens its chat window. The
                    // picker then finishes, so going back does not return here.
                    val participant = DbParticipant()
                    participant.name = user.name
                    participant.userId = user.userId
                    participant.imageUrl = user.imageUrl


                    val intent = Intent(
                        this@SelectRecipientActivity,
                        ChatWindowActivity::class.java
                    )
                    intent.putExtra("Participant_Parcel", participant)
                    intent.putExtra("PARAM_CONVERSATION_ID", user.conversationId)
                    startActivity(intent)
                    finish()
                } else {
                    val permissions = presenter.getPermissionRequests(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    requestPermissionsLegacy(1, *permissions)

                }
            }

            // The one-to-one type shows totals rather than a selected count, so only other types
            // update this label here.
            override fun onCountChanged(count: Int) {
                if (type != "start_a_conversation") {
                    if(maxRecipients!=-1)
                    binding.tvBroadCastCount.text = String.format(
                        Locale.getDefault(), getString(R.string.selected_size_recipientAllowed), count,maxRecipients)
                    else
                    binding.tvBroadCastCount.text = String.format(
                        Locale.getDefault(), getString(R.string.selected_size), count)
                }
            }

            // Stores the adapter's state, then invalidateOptionsMenu makes onCreateOptionsMenu
            // rerun and set the title from it.
            override fun onSelectAllChanged(selectAll: Boolean) {
                this@SelectRecipientActivity.selectAll = selectAll
                invalidateOptionsMenu()
            }
        })
        binding.rvRecipients.layoutManager = LinearLayoutManager(this)
        binding.rvRecipients.adapter = adapter


        // Paging: with 20 items, a last visible position of 19 means the end is on screen. A next
        // page is then requested unless one is already loading or none remain. The false argument
        // asks for an appended page rather than a fresh list.
        binding.rvRecipients.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val lastVisiblePosition = layoutManager!!.findLastVisibleItemPosition()
                val adapter = recyclerView.adapter
                if (adapter != null && lastVisiblePosition + 1 == adapter.itemCount) {
                    if (!presenter.isLoadingMore && presenter.hasMorePages()) {

                        presenter.fetchUsers(
                            conversationId,
                            false,
                            searchEditText?.text.toString(),
                            HashSet(batchesHash.keys),
                            HashSet(coursesHash.keys),
                            HashSet(appDownloadsHash.keys),
                            HashSet(recipientsHash.keys)
                        )
                    }
                }

            }
        })

    }

    /**
     * Replaces the activity's filter lists and maps with the given ones and refetches from the
     * first page. It passes a trailing true that the other fetch calls omit.
     */
    fun applyFilters(
        recipientsList: List<UserType>,
        batchesList: List<UserType>,
        coursesList: List<UserType>,
        appDownloadsList: List<UserType>,
        recipientsHash: HashMap<Int, UserType>,
        batchesHash: HashMap<Int, UserType>,
        coursesHash: HashMap<Int, UserType>,
        appDownloadsHash: HashMap<Int, UserType>
    ) {

        // The casts need the runtime objects to be ArrayLists, or a ClassCastException is thrown.
        this.recipientsList = recipientsList as ArrayList<UserType>
        this.batchesList = batchesList as ArrayList<UserType>
        this.coursesList = coursesList as ArrayList<UserType>
        this.recipientsHash = recipientsHash
        this.batchesHash = batchesHash
        this.coursesHash = coursesHash
        this.appDownloadsList = appDownloadsList as ArrayList<UserType>
        this.appDownloadsHash = appDownloadsHash

        presenter.fetchUsers(
            conversationId,
            true,
            searchEditText?.text.toString(),
            HashSet(batchesHash.keys),
            HashSet(coursesHash.keys),
            HashSet(appDownloadsHash.keys),
            HashSet(recipientsHash.keys),
            true
        )
    }

    /**
     * Stores the total and limit, sets up the count labels, adds the page to the adapter, and on a
     * fresh load finishes the list and may reset the selection.
     */
    override fun onUsersLoaded(isAppend: Boolean, users: ArrayList<ChatUser>, total: Int, maxRecipients:Int, clearSelection: Boolean) {

        totalSelected = total
        this@SelectRecipientActivity.maxRecipients= maxRecipients
        // Search counts as active only when the trimmed text is not empty.
        adapter?.setSearchActive(!TextUtils.isEmpty(searchEditText?.text.toString().trim()))
        // For types other than one-to-one, the count row is set up whenever it is hidden. That
        // includes the first load and any load after an empty list hid it.
        if (binding.llNumbers.visibility == View.GONE && !type.equals("start_a_conversation", true)) {
            binding.llNumbers.visibility = View.VISIBLE
            if(maxRecipients!=-1) {
                binding.tvMaxCount.visibility = View.VISIBLE
                binding.tvMaxCount.text = getString(R.string.max_recipientAllowed_participants_in_gp, maxRecipients)
                binding.tvBroadCastCount.text = String.format(
                    Locale.getDefault(), getString(R.string.selected_size_recipientAllowed), 0,maxRecipients)
            }else{
                binding.tvMaxCount.visibility = View.GONE
            }
        }else if(type == "start_a_conversation" && total!= -1) {
                binding.tvBroadCastCount.visibility = View.VISIBLE
            if(maxRecipients!=-1)
            binding.tvBroadCastCount.text = String.format(
                Locale.getDefault(), binding.tvBroadCastCount.context.getString(R.string.users_size_recipientAllowed), total,maxRecipients)
            else {
                binding.tvMaxCount.visibility = View.GONE
                binding.tvBroadCastCount.text = String.format(
                    Locale.getDefault(), binding.tvBroadCastCount.context.getString(R.string.users_size), total
                )
            }

        }

        // Users flagged isAdded are dropped before reaching the adapter; the total shown above
        // still counts them.
        val filteredList: ArrayList<ChatUser> = arrayListOf()
        users.forEach {
            if (!it.isAdded)
                filteredList.add(it)
        }

        adapter?.addUsers(isAppend, filteredList)
        // The empty view follows the adapter's whole item count after the add, not the size of
        // this page.
        setEmptyViewVisible((adapter?.itemCount ?: 0) <= 0)
        if (adapter?.itemCount == 0)
            binding.llNumbers.visibility = View.GONE

        // Only a fresh load, not an appended page, finishes the list and may clear the selection.
        if (!isAppend) {

            // For a broadcast, a fresh load resets the label to the user total, overriding any
            // selected count.
            if (type.equals("broadcast", true))
                binding.tvBroadCastCount.text = String.format(Locale.getDefault(), getString(R.string.users_size), total)

            adapter?.notifyFinished()

            // Clearing resets the adapter and both select-all flags, then rebuilds the menu so its
            // title reads select-all again.
            if (clearSelection) {
                adapter?.resetSelection()
                selectAll = false
                allSelected = false
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Every edit pushes the trimmed text. The 750 ms debounce in onCreate means typing "ann"
     * quickly triggers one fetch for "ann".
     */
    private fun setupSearch() {
        searchEditText = findViewById<EditText>(R.id.et_search)
        searchEditText?.hint =  getString(R.string.search_by_name_or_number)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

    }

    /**
     * The presenter must be injected before attachView, and any presenter use comes after this.
     */
    private fun injectDependencies() {
        activityComponent?.inject(this)
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = title
    }

    fun setEmptyViewVisible(visible: Boolean) {
        if (visible) {
            binding.llEmpty.visibility = View.VISIBLE
        } else {
            binding.llEmpty.visibility = View.GONE
        }
    }

    /**
     * Outside multi-select the activity keeps the mode itself: it sets allSelected to the opposite
     * of selectAll and passes that to the adapter. In multi-select it asks the adapter to invert,
     * and the adapter reports back through onSelectAllChanged.
     */
    private fun toggleSelectAll() {
        if (adapter?.isMultiSelect() != true) {
            allSelected = !selectAll
            updateSelectMenuTitle(allSelected)
        } else {
            adapter?.setSelectAll(!selectAll)
        }
    }

    /**
     * Extras are read before type and title are used and before setupRecyclerView, since the
     * adapter depends on type and selectedUsers.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        binding = ActivitySelectRecipientBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()

        if (intent.hasExtra("extra_selected_items"))
            selectedUsers = ArrayList(intent.getParcelableArrayListExtra<ChatUser>("extra_selected_items")!!)

        if (intent.hasExtra("extra_message"))
            message = intent.getStringExtra("extra_message")

        if (intent.hasExtra("extra_attachment"))
            attachments = intent.getParcelableArrayListExtra<Attachment>("extra_attachment")

        if (intent.hasExtra("PARAM_CONVERSATION_ID")) {
            conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID")
        }
        if (intent.hasExtra("extra_title")) {
            title = intent.getStringExtra("extra_title")
        }
        // A link (the chat list's "+" options) names the kind of pick in its first parameter.
        intent.getParcelableExtra<co.valmera.app.data.model.common.deeplink.DeeplinkModel>("PARAM_DEEPLINK")?.paramOne?.let { type = it }
        // Read after the deeplink, so an explicit extra_type wins. A missing string becomes "",
        // which takes the default title.
        if (intent.hasExtra("extra_type")) {
            type = intent.getStringExtra("extra_type") ?: ""
        }
        if (intent.hasExtra("extra_is_course_chat")) {
            isCourseChat = intent.getBooleanExtra("extra_is_course_chat", false)
        }
        // Types other than one-to-one start with a zero selected-count label.
        if (type != "start_a_conversation") {
            binding.tvBroadCastCount.visibility = View.VISIBLE
            binding.tvBroadCastCount.text = String.format(Locale.getDefault(), getString(R.string.selected_zero_caps))
        }

        title = when (type) {
            "start_group_chat" -> getString(R.string.add_participants)
            "update_group_chat" -> getString(R.string.add_participants)
            "start_a_conversation" -> getString(R.string.select_recipient)
            "broadcast" -> getString(R.string.select_recipients)
            else -> getString(R.string.select_recipients)
        }
        setupToolbar()
        searchSubject = PublishSubject.create()

        setEmptyViewVisible(false)
        setupRecyclerView()
        setupSearch()
        setupButtons()

        // Each debounced query fetches a fresh first page on the main thread with the current
        // filter ids. An error is printed and ends the subscription.
        disposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                presenter.fetchUsers(
                    conversationId,
                    true,
                    it, HashSet(
                        batchesHash.keys
                    ),
                    HashSet(coursesHash.keys),
                    HashSet(appDownloadsHash.keys),
                    HashSet(recipientsHash.keys)
                )
            }, { it.printStackTrace() })

        // explicit api call for filters
        if (!filtersLoaded)
            // Filters are requested up front, so the button usually finds them loaded.
            presenter.loadFilters(false, null, null)


        // The first load passes empty filter sets and the current search text.
        presenter.fetchUsers(
            conversationId,
            true,
            searchEditText?.text.toString(),
            HashSet(),
            HashSet(),
            HashSet(),
            HashSet()
        )

        // Runs last, after the adapter exists, so the preselection lands on it.
        if (intent.hasExtra("broadcast_deeplink"))
            preselectFromIntent()
    }

    /**
     * The title is chosen from selectAll, which keeps it right after invalidateOptionsMenu
     * rebuilds the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        selectMenuItem = menu.findItem(R.id.option_1)
        if (selectAll) selectMenuItem?.title = getString(R.string.unselect_all_caps) else selectMenuItem?.title =
            getString(
                R.string.select_all_caps
            )
        return true
    }

    /**
     * Completing the subject ends the search stream; disposing stops any pending debounced fetch.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchSubject?.onComplete()
        if (disposable != null && !disposable!!.isDisposed)
            disposable!!.dispose()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.option_1 -> toggleSelectAll()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The select-all option is visible only for broadcast, compared without regard to case.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.option_1)?.isVisible = type.equals("broadcast", true)
        return true
    }

    /**
     * Code 100 comes from the group screen and 101 from the broadcast screen. A returned selection
     * is loaded back into the adapter; extra_result_intent finishes this screen too.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            100 -> {
                if (resultCode == RESULT_OK && intent != null) {
                    if (intent.hasExtra("extra_selected_items")) {
                        // Assumes the extra is a HashMap keyed by userId; that map replaces the
                        // adapter's selection.
                        adapter?.setSelectedUsers(intent.getSerializableExtra("extra_selected_items") as HashMap<Int, ChatUser>)
                        if (intent.hasExtra("PARAM_GROUP_NAME")) {
                            groupName = intent.getStringExtra("PARAM_GROUP_NAME")
                        }
                        adapter?.notifyDataSetChanged()
                    } else if (intent.hasExtra("extra_result_intent")) {
                        finishWithResult()
                    }
                }


            }
            101 -> {
                if (resultCode == RESULT_OK && intent != null) {
                    if (intent.hasExtra("extra_selected_items")) {
                        val selectedUsers: ArrayList<ChatUser>?
                        val unselectedUsers: ArrayList<ChatUser>?
                        if (Build.VERSION.SDK_INT >= 33) {
                            selectedUsers = intent.getParcelableArrayListExtra("extra_selected_items", ChatUser::class.java)
                            unselectedUsers = intent.getParcelableArrayListExtra("extra_unselected_items", ChatUser::class.java)
                        } else {
                            selectedUsers = intent.getSerializableExtra("extra_selected_items") as? ArrayList<ChatUser>
                            unselectedUsers = intent.getSerializableExtra("extra_unselected_items") as? ArrayList<ChatUser>
                        }
                        allSelected = intent.getBooleanExtra("extra_is_all_selected", false)
                        if (intent.hasExtra("extra_message")) {
                            message = intent.getStringExtra("extra_message")
                        }
                        if (intent.hasExtra("extra_attachment")) {
                            attachments = intent.getParcelableArrayListExtra<Attachment>("extra_attachment")
                        }
                        // Maps are keyed by userId, so a repeated id keeps the last user.
                        val preselectedHash = HashMap<Int, ChatUser>()
                        val unselectedHash = HashMap<Int, ChatUser>()

                        selectedUsers?.forEach {
                            preselectedHash[it.userId] = it
                        }
                        unselectedUsers?.forEach {
                            unselectedHash[it.userId] = it
                        }
                        adapter?.setSelectedUsers(preselectedHash)
                        adapter?.setPreselectedUsers(preselectedHash)
                        adapter?.setUnselectedUsers(unselectedHash)
                        // The restored select-all flag goes to the adapter along with the maps, so
                        // the list reappears in the mode the broadcast screen returned.
                        adapter?.setAllSelected(allSelected)

                        adapter?.notifyDataSetChanged()
                    } else if (intent.hasExtra("extra_result_intent")) {
                        finishWithResult()
                    }
                }

            }



        }
        // Every result, whatever its code, is also passed to the filter sheet when one has been
        // built.
        filterSheet?.onActivityResult(requestCode, resultCode, intent)
    }

    companion object
}
