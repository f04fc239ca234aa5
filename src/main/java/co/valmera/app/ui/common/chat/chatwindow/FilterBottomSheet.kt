/*
 * Shows a bottom sheet where the user narrows a recipient choice by checking recipients, batches,
 * courses and optional app-download options, then hands lists and selections to a
 * SelectRecipientActivity host on Done. Item lists are copied into the sheet, but the four
 * selection maps are the caller's own objects and are edited in place. Checks from three
 * UserCheckAdapters arrive in onItemCheckChanged, keyed by list type 0, 1 or 2. App-download taps
 * arrive in onSelectionChanged, which drives updateClearButtonState to dim, lock and clear other
 * sections. Batch and course pickers run as separate activities, and their results replace the
 * maps and reorder the lists.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.BottomSheetFilterBinding
import extensions.toVisibility

/**
 * Each map holds the current selection keyed by UserType.id; appDownloadsData may be null, which
 * leaves the app-downloads section hidden.
 */
class FilterBottomSheet(
    recipientsList: MutableList<UserType>,
    batchesList: MutableList<UserType>,
    coursesList: MutableList<UserType>,
    appDownloadsData: AppDownloads?,
    recipientsHash: HashMap<Int, UserType>,
    batchesHash: HashMap<Int, UserType>,
    coursesHash: HashMap<Int, UserType>,
    appDownloadsHash: HashMap<Int, UserType>,
) : BottomSheetDialogFragment(), UserCheckAdapter.OnCheckChangeListener, UserFilterAdapter.SelectionCallback {

    companion object{
        const val MAX_ITEMS = 8
    }
    private lateinit var binding: BottomSheetFilterBinding
    /**
     * Set in onCreateView and used by the Cancel and Done handlers to close the sheet.
     */
    var bottomSheetDialog: Dialog? = null
    private var recipientAdapter: UserCheckAdapter? = null
    private var batchAdapter: UserCheckAdapter? = null
    private var courseAdapter: UserCheckAdapter? = null
    private var appDownloadAdapter: UserFilterAdapter? = null

    /**
     * Copies of the caller's lists, so the reordering done in onActivityResult changes only these,
     * which onDoneClick passes back through applyFilters.
     */
    private val recipientsList: MutableList<UserType> = mutableListOf()
    private val batchesList: MutableList<UserType> = mutableListOf()
    private val coursesList: MutableList<UserType> = mutableListOf()
    private val appDownloadsList: MutableList<UserType> = mutableListOf()

    /**
     * Held by reference, so checking and clearing items edits the caller's maps directly.
     */
    private val recipientsHash: HashMap<Int, UserType>
    /**
     * batchesHash and coursesHash are var because a picker result replaces them with a
     * deserialized map; after that, edits go to the new map, and onDoneClick passes whichever map
     * is current.
     */
    private var batchesHash: HashMap<Int, UserType>
    private var coursesHash: HashMap<Int, UserType>
    private val appDownloadsHash: HashMap<Int, UserType>
    /**
     * Heading text shown above the app-downloads grid.
     */
    private var sectionName: String?
    private var hasAppDownloads: Boolean = false

    /**
     * The names cross over: recipientsEnabled is what isSelectionEnabled reports to the
     * app-downloads adapter, while appDownloadsEnabled is what the recipients adapter's policy
     * checks; batchesEnabled and coursesEnabled gate their own lists and view-all buttons.
     */
    private var recipientsEnabled: Boolean = true
    private var coursesEnabled: Boolean = true
    private var batchesEnabled: Boolean = true
    private var appDownloadsEnabled: Boolean = true

    init {
        this.recipientsList.addAll(recipientsList)
        this.batchesList.addAll(batchesList)
        this.coursesList.addAll(coursesList)
        this.recipientsHash = recipientsHash
        this.batchesHash = batchesHash
        this.coursesHash =  coursesHash
        // A null AppDownloads or a null list leaves appDownloadsList empty, which hides that
        // section in onCreateView.
        appDownloadsData?.appDownloadsList?.let { data -> this.appDownloadsList.addAll(data) }
        this.sectionName = appDownloadsData?.sectionName
        this.appDownloadsHash = appDownloadsHash
    }

    /**
     * The system's re-creation of a shown sheet (a rotation, a restore): the host's lists and
     * selections are not handed in again, so the sheet closes (onCreate).
     */
    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf(), null, HashMap(), HashMap(), HashMap(), HashMap())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = BottomSheetFilterBinding.inflate(inflater, container, false)
        bottomSheetDialog = dialog
        // The recipients layout has no visibility rule here and is shown even when its list is
        // empty.
        binding.appDownloadsLayout.visibility = appDownloadsList.isNotEmpty().toVisibility()
        // Must be set before setupRecyclerViews, which builds the app-downloads grid only when
        // this is true.
        hasAppDownloads = appDownloadsList.isNotEmpty()
        binding.coursesLayout.visibility = coursesList.isNotEmpty().toVisibility()
        binding.batchesLayout.visibility = batchesList.isNotEmpty().toVisibility()
        setupRecyclerViews()
        setClickListeners()

        // Recipients already selected on open lock app-download selection, the same rule
        // onItemCheckChanged applies when a recipient is checked.
        if (hasAppDownloads && recipientsHash.isNotEmpty()) {
            recipientsEnabled = false
            binding.appDownloadsLayout.alpha = disabledAlpha
        }
        // Both flags are false on open, so this call only re-enables every section and writes the
        // two counters.
        updateClearButtonState(allAppDownloadsChecked, allAppDownloadsUnchecked)
        // The sheet's container exists only once the dialog is shown, so expansion waits for the
        // show event.
        dialog?.setOnShowListener { dialog ->
            expandBottomSheet(dialog)
        }
        return binding.root
    }

    private val enabledAlpha = 1f
    private val disabledAlpha = 0.4f
    /**
     * The app-downloads adapter's SelectionCallback reads this to decide whether its options may
     * be toggled.
     */
    override fun isSelectionEnabled(): Boolean {
        return recipientsEnabled
    }

    /**
     * Returns the live map, so the adapter sees the same object that onSelectionChanged fills and
     * onClearAllClick empties.
     */
    override fun getSelectedUsers(): HashMap<Int, UserType> {
        return appDownloadsHash
    }

    /**
     * Leaves recipientsEnabled and the app-downloads alpha alone; only the recipients, batches and
     * courses sections are dimmed or locked.
     */
    fun setSelectionEnabled(isEnabled: Boolean) {
        val alpha = if (isEnabled) enabledAlpha else disabledAlpha
        this.appDownloadsEnabled = isEnabled
        this.batchesEnabled = isEnabled
        this.coursesEnabled = isEnabled
        binding.batchesLayout.alpha = alpha
        binding.coursesLayout.alpha = alpha
        binding.recipientsLayout.alpha = alpha
    }
    fun setupRecyclerViews() {
        // Recipients - Users
        binding.rvRecipients.layoutManager = LinearLayoutManager(activity)
        recipientAdapter = activity?.let {
            // The list-type argument (0 here, 1 for batches, 2 for courses) is what
            // onItemCheckChanged branches on; adapters are built only while the fragment has an
            // activity.
            UserCheckAdapter(it, recipientsList, 0, true, this, object : UserCheckAdapter.SelectionPolicy{
                override fun isCheckable(): Boolean {
                    return appDownloadsEnabled
                }
            })
        }
        recipientAdapter?.setCheckedUsers(recipientsHash)
        binding.rvRecipients.adapter = recipientAdapter

        // Batches Filter
        binding.rvBatches.layoutManager = LinearLayoutManager(activity)
        batchAdapter = activity?.let {
            UserCheckAdapter(it, batchesList, 1, false, this, object : UserCheckAdapter.SelectionPolicy{
                override fun isCheckable(): Boolean {
                    return batchesEnabled
                }
            })
        }
        batchAdapter?.setCheckedUsers(batchesHash)
        binding.rvBatches.adapter = batchAdapter

        // Courses Filter
        binding.rvCourses.layoutManager = LinearLayoutManager(activity)
        courseAdapter = activity?.let {
            UserCheckAdapter(it, coursesList, 2, false, this, object : UserCheckAdapter.SelectionPolicy{
                override fun isCheckable(): Boolean {
                    return coursesEnabled
                }
            })
        }
        courseAdapter?.setCheckedUsers(coursesHash)
        binding.rvCourses.adapter = courseAdapter

        // App Downloads Filter
        if (hasAppDownloads) {
            // One option gives a single horizontal row; two or more, e.g. 5, are laid out in two
            // rows.
            val spanCount = if (appDownloadsList.size > 1) 2 else 1
            val layoutManager = StaggeredGridLayoutManager(spanCount,  StaggeredGridLayoutManager.HORIZONTAL)
            binding.rvAppDownloads.layoutManager = layoutManager
            appDownloadAdapter = activity?.let {
                UserFilterAdapter(it, appDownloadsList, this)
            }
            binding.rvAppDownloads.adapter = appDownloadAdapter
            binding.tvSectionName.text = sectionName
        }
        // Counters show the preselected map sizes, e.g. three preselected batches show a count of
        // 3.
        binding.tvBatchesSelected.text = (getString(R.string.batches_selected, batchesHash.size))
        binding.tvCoursesSelected.text =  (getString(R.string.courses_selected, coursesHash.size))
    }

    /**
     * These track only whether appDownloadsList positions 0 and 1 are checked; toggling any later
     * position leaves them unchanged.
     */
    private var allAppDownloadsChecked = false
    private var allAppDownloadsUnchecked = false
    override fun onItemCheckChanged(position: Int, listType: Int, isChecked: Boolean) {
        when (listType) {
            0 -> {
                // Handle users list
                if (isChecked) {
                    if (hasAppDownloads) {
                        recipientsEnabled = false
                        binding.appDownloadsLayout.alpha = disabledAlpha
                    }
                    // Keyed by id, so checking the same user again overwrites rather than
                    // duplicates.
                    recipientsHash[recipientsList[position].id] = recipientsList[position]
                } else {
                    recipientsHash.remove(recipientsList[position].id)
                    if (hasAppDownloads) {
                        // Reads the map after this recipient is removed, so unchecking the last
                        // of them sets recipientsEnabled true and restores the layout alpha.
                        recipientsEnabled = recipientsHash.isEmpty()
                        if (recipientsHash.isEmpty()) {
                            binding.appDownloadsLayout.alpha = enabledAlpha
                        }
                    }
                }
            }
            1 -> {
                // Handle batches list
                if (isChecked) {
                    batchesHash[batchesList[position].id] = batchesList[position]
                } else {
                    batchesHash.remove(batchesList[position].id)
                }
                // The count is rewritten on every toggle so it always matches the map size.
                binding.tvBatchesSelected.text = resources.getString(R.string.batches_selected, batchesHash.size)
            }

            2 -> {
                // Handle courses list
                if (isChecked) {
                    coursesHash[coursesList[position].id] = coursesList[position]
                } else {
                    coursesHash.remove(coursesList[position].id)
                }
                binding.tvCoursesSelected.text = resources.getString(R.string.courses_selected, coursesHash.size)
            }
        }
    }

    /**
     * Updates appDownloadsHash for any position, then recomputes section locks from the position 0
     * and 1 flags.
     */
    override fun onSelectionChanged(position: Int, isChecked: Boolean) {
        if (isChecked) {
            appDownloadsHash[appDownloadsList[position].id] = appDownloadsList[position]
            when (position) {
                0 -> {
                    allAppDownloadsChecked = true
                }
                1 -> {
                    allAppDownloadsUnchecked = true
                }

            }
        } else {
            when (position) {
                0 -> {
                    allAppDownloadsChecked = false
                }
                1 -> {
                    allAppDownloadsUnchecked = false
                }
            }
            appDownloadsHash.remove(appDownloadsList[position].id)
        }
        updateClearButtonState(allAppDownloadsChecked, allAppDownloadsUnchecked)

    }

    /**
     * Parameters shadow the fields of the same names. Example: checking position 0 with three
     * batches selected clears those batches, sets the batch count to 0 and locks batches and
     * recipients, while courses stay usable.
     */
    fun updateClearButtonState(allAppDownloadsChecked: Boolean, allAppDownloadsUnchecked: Boolean) {
        // Starts from all enabled so that unchecking an option lifts the lock a previous call set.
        setSelectionEnabled(true)
        if (allAppDownloadsChecked) {
            if (allAppDownloadsUnchecked) {
                // Both options checked: recipients, batches and courses are all locked, and batch
                // and course selections are cleared; recipient selections stay.
                setSelectionEnabled(false)
                batchesHash.clear()
                batchAdapter?.setCheckedUsers(batchesHash)
                coursesHash.clear()
                courseAdapter?.setCheckedUsers(coursesHash)
            } else {
                // Only position 0 checked: recipients and batches are locked, since
                // appDownloadsEnabled gates the recipients adapter.
                binding.batchesLayout.alpha = disabledAlpha
                binding.recipientsLayout.alpha = disabledAlpha
                batchesHash.clear()
                batchAdapter?.setCheckedUsers(batchesHash)
                batchesEnabled = false
                appDownloadsEnabled = false
            }
        } else {
            if (allAppDownloadsUnchecked) {
                // Only position 1 checked: recipients and courses are locked and course selections
                // cleared.
                binding.coursesLayout.alpha = disabledAlpha
                binding.recipientsLayout.alpha = disabledAlpha
                coursesHash.clear()
                courseAdapter?.setCheckedUsers(coursesHash)
                appDownloadsEnabled = false
                coursesEnabled = false
            }
        }

        binding.tvBatchesSelected.text = (getString(R.string.batches_selected, batchesHash.size))
        binding.tvCoursesSelected.text =  (getString(R.string.courses_selected, coursesHash.size))
    }

    fun setClickListeners() {
        binding.cancelButton.setOnClickListener(::onCancelClick)
        binding.viewAllBatchesButton.setOnClickListener(::onBatchesFilterClick)
        binding.viewAllCoursesButton.setOnClickListener(::onCoursesFilterClick)
        binding.clearAllButton.setOnClickListener(::onClearAllClick)
        binding.doneButton.setOnClickListener(::onDoneClick)
    }

    private fun onCancelClick(view: View) {
        bottomSheetDialog?.dismiss()
    }

    private fun onBatchesFilterClick(view: View) {
        // A null adapter or a locked batches section makes the button do nothing.
        if (batchAdapter?.selectionPolicy?.isCheckable() == true) {
            val intent = Intent(activity, ShowAllFiltersActivity::class.java)
            intent.apply {
                putExtra("EXTRA_TYPE", 1)
                // HashMap is Serializable, so the picker receives a copy of the current selection.
                putExtra("SELECTED_IDS", batchesHash)
            }
            // Launched through the activity, so the result reaches the activity's
            // onActivityResult; the 200 branch below handles it only if that result is forwarded
            // here.
            activity?.startActivityForResult(intent, 200)
        }
    }

    private fun onCoursesFilterClick(view: View) {
        if (courseAdapter?.selectionPolicy?.isCheckable() == true) {
            val intent = Intent(activity, ShowAllFiltersActivity::class.java)
            intent.apply {
                putExtra("EXTRA_TYPE", 2)
                putExtra("SELECTED_IDS", coursesHash)
            }
            activity?.startActivityForResult(intent, 201)
        }
    }

    private fun onClearAllClick(view: View) {
        recipientsHash.clear()
        recipientAdapter?.setCheckedUsers(recipientsHash)

        batchesHash.clear()
        batchAdapter?.setCheckedUsers(batchesHash)

        coursesHash.clear()
        courseAdapter?.setCheckedUsers(coursesHash)

        // The app-download flags and locks exist only when that section is shown.
        if (hasAppDownloads) {
            allAppDownloadsChecked = false
            allAppDownloadsUnchecked = false
            recipientsEnabled = true
            binding.appDownloadsLayout.alpha = enabledAlpha

            appDownloadsHash.clear()
            appDownloadAdapter?.notifyDataSetChanged()
            // With both flags false this re-enables the recipients, batches and courses sections.
            updateClearButtonState(allAppDownloadsChecked, allAppDownloadsUnchecked)
        }

        binding.tvBatchesSelected.text = (getString(R.string.batches_selected, batchesHash.size))
        binding.tvCoursesSelected.text =  (getString(R.string.courses_selected, coursesHash.size))
    }

    private fun onDoneClick(view: View) {
        // If the host is not a SelectRecipientActivity, nothing is applied but the sheet still
        // closes.
        val activity = activity as? SelectRecipientActivity
        activity?.applyFilters(
            recipientsList,
            batchesList,
            coursesList,
            appDownloadsList,
            recipientsHash,
            batchesHash,
            coursesHash,
            appDownloadsHash
        )
        bottomSheetDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            200 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.getSerializableExtra("SELECTED_IDS")?.let {
                        // Replaces the field rather than updating the map the caller passed in.
                        batchesHash = it as HashMap<Int, UserType>
                    }
                    binding.tvBatchesSelected.text = resources.getString(R.string.batches_selected, batchesHash.size)
                    if(batchesHash.size > 0){
                        // For each selected id, every entry with that id is removed and the
                        // returned object is inserted at the front. Example: [A1, B2, C3] with {3:
                        // C3} becomes [C3, A1, B2]; with several keys, the last one iterated ends
                        // up first.
                        for(key in batchesHash.keys){
                            val selectedList = mutableListOf<UserType>()
                            for(obj in batchesList){
                                if(obj.id == key){
                                    selectedList.add(obj)
                                }
                            }
                            batchesList.removeAll(selectedList.toSet())
                            if(batchesHash[key] != null)
                                batchesList.add(0, batchesHash[key]!!)
                            }
                        }

                    batchAdapter?.setCheckedUsers(batchesHash)
                }
            }

            201 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.getSerializableExtra("SELECTED_IDS")?.let {
                        coursesHash = it as HashMap<Int, UserType>
                    }
                    binding.tvCoursesSelected.text = resources.getString(R.string.courses_selected, coursesHash.size)
                    if(coursesHash.size > 0){
                        for(key in coursesHash.keys){
                            // Unlike batches, matching uses UserType equality rather than id,
                            // removes one equal entry and appends the selected course at the end.
                            // Example: [A1, B2] with {1: A1} becomes [B2, A1] when the returned A1
                            // equals the listed one.
                            if(coursesList.contains(coursesHash[key]))
                                coursesList.remove(coursesHash[key])
                            coursesHash[key]?.let { coursesList.add(it) }
                        }
                    }
                    courseAdapter?.setCheckedUsers(coursesHash)
                }
            }
        }
    }

    /**
     * If the container view is not found, the sheet keeps its default state.
     */
    private fun expandBottomSheet(dialog: DialogInterface) {
        val bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(
            R.id.design_bottom_sheet
        )
        val behavior = bottomSheet?.let { BottomSheetBehavior.from(it) }
        behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
