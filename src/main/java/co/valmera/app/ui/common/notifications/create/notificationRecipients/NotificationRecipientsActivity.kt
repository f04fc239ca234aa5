/*
 * Lets the user pick notification recipients from three groups (app downloads, batches and
 * courses) and hands the picks back to the calling screen. On creation it injects and attaches the
 * presenter, which fetches the recipient lists and calls onRecipientsLoaded. That method first
 * seeds the selection maps from the launching intent, then builds one list adapter per group. Taps
 * in the batch and course lists move entries between the selected and unselected maps, keyed by
 * each recipient's value, and refresh the counters. The batch and course buttons open a details
 * screen whose result replaces those maps, and Done packs all state into a RESULT_OK intent and
 * finishes.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity
import databinding.ActivityNotificationRecipientsBinding
import javax.inject.Inject
import recipients.NotificationRecipientsPresenter
import recipients.NotificationRecipientsView

/**
 * Keeps all selection state in its own fields. The presenter only supplies the recipient lists
 * through onRecipientsLoaded.
 */
class NotificationRecipientsActivity : BaseActivity(), NotificationRecipientsView {

    @Inject
    lateinit var presenter: NotificationRecipientsPresenter<NotificationRecipientsView>

    /**
     * The single chosen app-downloads recipient. A fresh RecipientModel stands for no choice, and
     * resetSelections restores that.
     */
    var appDownloads: RecipientModel = RecipientModel()
    lateinit var batchesAdapter: RecipientsAdapter
    lateinit var coursesAdapter: RecipientsAdapter
    /**
     * Selected and unselected entries are keyed by RecipientModel.value. The list listeners remove
     * a value from one map before putting it in the other, so a tap leaves each value in only one
     * map of its group.
     */
    var selectedBatches: HashMap<Int, RecipientModel> = hashMapOf()
    var selectedCourses: HashMap<Int, RecipientModel> = hashMapOf()
    var unselectedBatches: HashMap<Int, RecipientModel> = hashMapOf()
    var unselectedCourses: HashMap<Int, RecipientModel> = hashMapOf()
    /**
     * Received from the details screen under PARAM_ALL_SELECTED (0 when absent) and passed back
     * unchanged in returnResult.
     */
    private var allBatchesSelected: Int = 0
    private var allCoursesSelected: Int = 0
    /**
     * Set by resetSelections so that the next onRecipientsLoaded ignores the selections carried in
     * the launching intent. Without it, Clear would reload the original picks.
     */
    private var isReset: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before initViews, which attaches click listeners to its views.
        binding = ActivityNotificationRecipientsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection has to precede initViews because initViews calls the presenter at once.
        injectDependencies()
        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Reuses a one-item menu and retitles its only entry to the clear string. Returning true
        // shows the menu.
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.clear)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Clearing does not consume the event; control falls through to the superclass call
            // below.
            R.id.option_1 -> resetSelections()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun resetSelections() {
        // New empty maps replace the old ones, so maps previously handed to other code are not
        // emptied. The refetch then rebuilds every adapter from fresh response data with nothing
        // pre-marked.
        selectedBatches = HashMap()
        selectedCourses = HashMap()
        unselectedBatches = HashMap()
        unselectedCourses = HashMap()
        appDownloads = RecipientModel()
        allBatchesSelected = 0
        allCoursesSelected = 0
        isReset = true
        presenter.fetchNotificationRecipients()
    }

    private fun returnResult() {
        // Uses the same extra keys that onRecipientsLoaded reads from the launching intent, so a
        // caller can pass this result back in to reopen the screen in the same state.
        val resultIntent = Intent().apply {
            putExtra(PARAM_ALL_BATCHES_SELECTED, allBatchesSelected)
            putExtra(PARAM_ALL_COURSES_SELECTED, allCoursesSelected)
            putParcelableArrayListExtra(PARAM_SELECTED_BATCHES_ARRAY, toList(selectedBatches))
            putParcelableArrayListExtra(PARAM_SELECTED_COURSES_ARRAY, toList(selectedCourses))

            putParcelableArrayListExtra(PARAM_UNSELECTED_BATCHES_ARRAY, toList(unselectedBatches))
            putParcelableArrayListExtra(PARAM_UNSELECTED_COURSES_ARRAY, toList(unselectedCourses))

            putExtra(PARAM_APP_DOWNLOADS_OBJECT, appDownloads)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Copies only the map values. The order follows HashMap iteration, not the order of selection.
     */
    private fun toList(map: HashMap<Int, RecipientModel>): ArrayList<RecipientModel> {
        val list: ArrayList<RecipientModel> = java.util.ArrayList()
        for ((_, value) in map) {
            list.add(value)
        }
        return list
    }

    /**
     * A null list yields an empty map. Duplicate values keep the last entry, e.g. two recipients
     * with value 4 give one key, 4, mapped to the second.
     */
    private fun toMap(list: ArrayList<RecipientModel>?): HashMap<Int, RecipientModel> {
        val map: HashMap<Int, RecipientModel> = HashMap<Int, RecipientModel>()
        if (list == null) {
            return map
        }
        for (
        recipient
        in list) {
            val key: Int = recipient.value
            map.put(key, recipient)
        }
        return map
    }

    /**
     * Sends only the current selection of the chosen group. Any type other than batch or course
     * returns without launching anything.
     */
    private fun openRecipientDetails(type: String) {
        val intent = Intent(this, RecipientDetailsActivity::class.java)
        if (TYPE_BATCH == type) {
            intent.putExtra(PARAM_SELECTED_ARRAY, toList(selectedBatches))
        } else if (TYPE_COURSE == type) {
            intent.putExtra(PARAM_SELECTED_ARRAY, toList(selectedCourses))
        } else {
            return
        }
        intent.putExtra(PARAM_RECIPIENT_TYPE, type)
        // The reply arrives in onActivityResult under OPEN_RECIPIENTS_DETAILS.
        startActivityForResult(intent, OPEN_RECIPIENTS_DETAILS)
    }


    /**
     * A null list hides the section. A non-null empty list changes nothing, so the views keep
     * their current visibility.
     */
    private fun setupAppDownloads(appDownloads: java.util.ArrayList<RecipientModel>?) {
        if (appDownloads == null) {
            binding.appDownloadsHeader.visibility = View.GONE
            binding.rvAppDownloads.visibility = View.GONE
        } else if (appDownloads.size > 0) {
            binding.rvAppDownloads.visibility = View.VISIBLE

            // The parameter shadows the field, hence the qualified reference. A stored choice with
            // an empty name is treated as no choice, and nothing is pre-marked.
            if (!TextUtils.isEmpty(
                    this@NotificationRecipientsActivity.appDownloads?.name
                )
            ) {
                var index = 0
                for (item in appDownloads) {
                    // Matching is by value, not identity: a stored choice with value 7 marks every
                    // list item whose value is 7.
                    if (item.value == this@NotificationRecipientsActivity.appDownloads.value) {
                        appDownloads[index].isSelected = true
                    }
                    index++
                }
            }

            val adapter = RecipientsAdapter(
                this,
                appDownloads,
                object : RecipientsAdapter.OnRecipientSelectedListener {
                    override fun onRecipientSelected(recipient: RecipientModel, value: Boolean) {
                        try {
                            val properties = HashMap<String, Any?>()
                            properties["recipientName"] = recipient.name.toString()
                            properties["value"] = value

                        } catch (ignored: Exception) {
                        }

                        // Whatever was tapped replaces the stored choice, whatever the value flag
                        // says. Only one app-downloads recipient is ever kept.
                        this@NotificationRecipientsActivity.appDownloads = recipient
                    }
                }
            )
            binding.rvAppDownloads.layoutManager = LinearLayoutManager(this)
            binding.rvAppDownloads.adapter = adapter
            binding.appDownloadsHeader.visibility = View.VISIBLE
            binding.rvAppDownloads.visibility = View.VISIBLE
        }
    }

    /**
     * The parameter carries the selected list for either type. The restore path of each setup
     * method updates the existing adapter instead of building a new one.
     */
    private fun restoreSelection(type: String, selectedBatches: ArrayList<RecipientModel>?) {
        if (TYPE_BATCH == type) {
            setupBatches(true, null, selectedBatches)
        } else if (TYPE_COURSE == type) {
            setupCourses(true, null, selectedBatches)
        }
    }

    private fun setupBatches(
        restore: Boolean,
        batches: ArrayList<RecipientModel>?,
        selectedList: ArrayList<RecipientModel>?
    ) {
        // The restore path reuses the existing batchesAdapter and only pushes the new selection
        // into it. It needs setupBatches to have built the adapter already. If the lateinit
        // adapter was never assigned, this throws. A null list skips the restore path
        // and falls through to the branches below.
        if (restore && selectedList != null) {
            batchesAdapter.updateSelection(selectedList)
            updateSelectedCounts()
            return
        } else if (batches == null) {
            binding.batchesHeader.visibility = View.GONE
            binding.rvBatches.visibility = View.GONE
            return
        } else if (batches.size > 0) {
            // Pre-marks batches found in selectedBatches by comparing values, at a cost of
            // selected times batches comparisons. With selected values 5 and 9 and batches [3, 5,
            // 7], only index 1 is marked.
            if (selectedBatches.size > 0) {
                for ((_, value) in selectedBatches) {
                    val recipientModelOne: RecipientModel = value
                    var index = 0
                    for (
                    recipientModelTwo
                    in batches) {
                        if (
                            recipientModelOne.value == recipientModelTwo.value
                        ) {
                            batches[index].isSelected = true
                        }
                        index++
                    }
                }
            }

            batchesAdapter =
                RecipientsAdapter(
                    this,
                    batches,
                    object : RecipientsAdapter.OnRecipientSelectedListener {
                        override fun onRecipientSelected(recipient: RecipientModel, value: Boolean) {
                            try {
                                val properties = HashMap<String, Any?>()
                                properties["recipientName"] = recipient.name.toString()
                                properties["value"] = value

                            } catch (ignored: Exception) {
                            }
                            // Reads the recipient's own isSelected flag rather than the value
                            // argument to decide which map it moves into.
                            if (recipient.isSelected) {
                                unselectedBatches.remove(recipient.value)
                                selectedBatches.put(recipient.value, recipient)
                                notifySelectionChanged()
                            } else {
                                selectedBatches.remove(recipient.value)
                                unselectedBatches.put(recipient.value, recipient)
                                notifySelectionChanged()
                            }
                        }
                    }
                )
            binding.rvBatches.layoutManager = LinearLayoutManager(this)
            binding.rvBatches.adapter = batchesAdapter
            binding.batchesHeader.visibility = View.VISIBLE
            binding.rvBatches.visibility = View.VISIBLE
        }

        // Also reached when the batch list is empty, so the button and counter still work with no
        // rows shown.
        binding.selectBatches.setOnClickListener { onBatchesButtonClick(it) }
        updateSelectedCounts()
    }

    private fun setupCourses(
        restore: Boolean,
        courses: ArrayList<RecipientModel>?,
        selectedList: ArrayList<RecipientModel>?
    ) {
        if (restore && selectedList != null) {
            coursesAdapter.updateSelection(selectedList)
            updateSelectedCounts()
            return
        } else if (courses == null) {
            binding.coursesHeader.visibility = View.GONE
            binding.rvCourses.visibility = View.GONE
            return
        } else if (courses.size > 0) {
            binding.rvCourses.visibility = View.VISIBLE

            // Same value-based pre-marking as for batches, driven by selectedCourses.
            if (selectedCourses.size > 0) {
                for ((_, value) in selectedCourses) {
                    val recipientModelOne: RecipientModel = value
                    var index = 0
                    for (recipientModelTwo in courses) {
                        if (
                            recipientModelOne.value == recipientModelTwo.value
                        ) {
                            courses[index].isSelected = true
                        }
                        index++
                    }
                }
            }

            coursesAdapter = RecipientsAdapter(this, courses, object :
                RecipientsAdapter.OnRecipientSelectedListener {
                override fun onRecipientSelected(recipient: RecipientModel, value: Boolean) {
                    try {
                        val properties = HashMap<String, Any?>()
                        properties["recipientName"] = recipient.name.toString()
                        properties["value"] = value

                    } catch (ignored: Exception) {
                    }
                    // Mirrors the batch listener: the entry moves to exactly one of the two course
                    // maps and the counter is refreshed.
                    if (recipient.isSelected) {
                        unselectedCourses.remove(recipient.value)
                        selectedCourses.put(recipient.value, recipient)
                        notifySelectionChanged()

                    } else {
                        selectedCourses.remove(recipient.value)
                        unselectedCourses.put(recipient.value, recipient)
                        notifySelectionChanged()
                    }
                }
            }
            )
            binding.rvCourses.layoutManager = LinearLayoutManager(this)
            binding.rvCourses.adapter = coursesAdapter
            binding.coursesHeader.visibility = View.VISIBLE
            binding.rvCourses.visibility = View.VISIBLE
        }

        binding.selectCourses.setOnClickListener { onCoursesButtonClick(it) }
        updateSelectedCounts()
    }

    private fun notifySelectionChanged() {
        updateSelectedCounts()
    }

    /**
     * Formats each map's size into the size_selected string, e.g. 3 selected batches gives that
     * template filled with 3.
     */
    private fun updateSelectedCounts() {
        binding.tvBatchesCount.text = String.format(getString(R.string.size_selected), selectedBatches.size)
        binding.tvCoursesCount.text = String.format(getString(R.string.size_selected), selectedCourses.size)
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        // Attaching here lets the presenter call back into onRecipientsLoaded.
        presenter.onAttach(this)
    }

    private fun initViews() {
        // The fetch starts before the toolbar and Done button are set up. The result is delivered
        // later through onRecipientsLoaded.
        presenter.fetchNotificationRecipients()
        setupToolbar()
        binding.btnDone.setOnClickListener { onDoneClick(it) }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        binding.toolbar.title = getString(R.string.select_recipients)
        setSupportActionBar(binding.toolbar)
        // Not null here, because setSupportActionBar has just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun onDoneClick(view: View) {
        returnResult()
    }

    private fun onBatchesButtonClick(view: View) {
        openRecipientDetails(TYPE_BATCH)
    }

    private fun onCoursesButtonClick(view: View) {
        openRecipientDetails(TYPE_COURSE)
    }

    /**
     * Assigned in onCreate before any other use. Earlier access throws.
     */
    lateinit var binding: ActivityNotificationRecipientsBinding

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no intent, such as leaving the details screen without returning data,
        // leaves all state untouched.
        if (data == null) return

        if (requestCode == OPEN_RECIPIENTS_DETAILS && data.hasExtra(PARAM_RECIPIENT_TYPE)) {
            val recipientType = data.getStringExtra(PARAM_RECIPIENT_TYPE)
            when (recipientType) {
                TYPE_BATCH -> {
                    if (data.hasExtra(PARAM_SELECTED_ARRAY)) {
                        // Replaces the whole map with the returned list, then pushes the same list
                        // into the adapter so the rows and the counter match.
                        selectedBatches = toMap(data
                            .getParcelableArrayListExtra<RecipientModel>(PARAM_SELECTED_ARRAY)
                        )
                        restoreSelection(TYPE_BATCH,
                            data.getParcelableArrayListExtra<RecipientModel>(PARAM_SELECTED_ARRAY)
                        )
                    }
                    // Each extra is applied only if present, so a partial result keeps the other
                    // current values.
                    if (data.hasExtra(PARAM_UNSELECTED_ARRAY)) {
                        unselectedBatches = toMap(data
                            .getParcelableArrayListExtra<RecipientModel>(PARAM_UNSELECTED_ARRAY)
                        )
                    }
                    if (data.hasExtra(PARAM_ALL_SELECTED)) {
                        allBatchesSelected = data.getIntExtra(PARAM_ALL_SELECTED, 0)
                    }
                }

                TYPE_COURSE -> {
                    // Same handling as for batches, applied to the course maps and the course
                    // adapter.
                    if (data.hasExtra(PARAM_SELECTED_ARRAY)) {
                        selectedCourses = toMap(data
                            .getParcelableArrayListExtra<RecipientModel>(PARAM_SELECTED_ARRAY)
                        )
                        restoreSelection(TYPE_COURSE,
                            data.getParcelableArrayListExtra<RecipientModel>(PARAM_SELECTED_ARRAY)
                        )
                    }

                    if (data.hasExtra(PARAM_UNSELECTED_ARRAY)) {
                        unselectedCourses = toMap(data
                            .getParcelableArrayListExtra<RecipientModel>(PARAM_UNSELECTED_ARRAY)
                        )
                    }
                    if (data.hasExtra(PARAM_ALL_SELECTED)) {
                        allCoursesSelected = data.getIntExtra(PARAM_ALL_SELECTED, 0)
                    }
                }
            }
        }
    }

    override fun onRecipientsLoaded(responseModel: NotificationRecipientsModel) {
        // Intent extras seed the maps only on the first load. After a reset they are skipped, so
        // cleared selections stay cleared.
        if (intent.hasExtra(PARAM_SELECTED_BATCHES_ARRAY) && !isReset) {
            selectedBatches = toMap(intent.getParcelableArrayListExtra(PARAM_SELECTED_BATCHES_ARRAY))
        }

        if (intent.hasExtra(PARAM_APP_DOWNLOADS_OBJECT) && !isReset) {
            // A value that is missing or not a RecipientModel leaves the current appDownloads
            // unchanged.
            val obj =
                intent.getParcelableExtra<Parcelable>(PARAM_APP_DOWNLOADS_OBJECT) as? RecipientModel
            if (obj != null) {
                appDownloads = obj
            }
        }
        if (intent.hasExtra(PARAM_SELECTED_COURSES_ARRAY) && !isReset) {
            selectedCourses =
                toMap(intent.getParcelableArrayListExtra(PARAM_SELECTED_COURSES_ARRAY))
        }

        if (intent.hasExtra(PARAM_UNSELECTED_BATCHES_ARRAY) && !isReset) {
            unselectedBatches =
                toMap(intent.getParcelableArrayListExtra(PARAM_UNSELECTED_BATCHES_ARRAY))
        }
        if (intent.hasExtra(PARAM_UNSELECTED_COURSES_ARRAY) && !isReset) {
            unselectedCourses =
                toMap(intent.getParcelableArrayListExtra(PARAM_UNSELECTED_COURSES_ARRAY))
        }


        //APP DOWNLOADS
        val appDownloads = responseModel.data?.responseData?.appDownloads
        // Must run after the maps above are filled, because each setup method reads them to
        // pre-mark rows.
        setupAppDownloads(appDownloads)

        //BATCHES
        val batches = responseModel.data?.responseData?.batchData
        // Passing restore=false with no selection list forces a full adapter rebuild from the
        // response.
        setupBatches(false, batches, null)

        //COURSES
        val courses = responseModel.data?.responseData?.courseData
        setupCourses(false, courses, null)
    }

    companion object {
        private const val PARAM_ALL_BATCHES_SELECTED = "PARAM_ALL_BATCHES_SELECTED"
        private const val PARAM_ALL_COURSES_SELECTED = "PARAM_ALL_COURSES_SELECTED"
        private const val PARAM_SELECTED_BATCHES_ARRAY = "PARAM_SELECTED_BATCHES_ARRAY"
        private const val PARAM_SELECTED_COURSES_ARRAY = "PARAM_SELECTED_COURSES_ARRAY"
        private const val PARAM_UNSELECTED_BATCHES_ARRAY = "PARAM_UNSELECTED_BATCHES_ARRAY"
        private const val PARAM_UNSELECTED_COURSES_ARRAY = "PARAM_UNSELECTED_COURSES_ARRAY"
        private const val PARAM_APP_DOWNLOADS_OBJECT = "PARAM_APP_DOWNLOADS_OBJECT"
        /**
         * These three keys are shared with the details screen for both groups.
         * PARAM_RECIPIENT_TYPE tells which group a reply belongs to.
         */
        private const val PARAM_SELECTED_ARRAY = "PARAM_SELECTED_ARRAY"
        private const val PARAM_UNSELECTED_ARRAY = "PARAM_UNSELECTED_ARRAY"
        private const val PARAM_ALL_SELECTED = "PARAM_ALL_SELECTED"
        private const val PARAM_RECIPIENT_TYPE = "PARAM_RECIPIENT_TYPE"
        private const val TYPE_BATCH = "batch"
        private const val TYPE_COURSE = "course"
        /**
         * Request code that onActivityResult checks to recognise replies from the details screen.
         */
        private const val OPEN_RECIPIENTS_DETAILS = 143
    }
}
