/*
 * Lists one batch's classes, using a BatchTimingsViewModel keyed by the batch id from the intent.
 * More timings are paged in as the list reaches its end. When editable, an options tap stores the
 * chosen class in the view model and opens a sheet with edit or remove. Edit opens
 * UpdateClassActivity; remove asks for confirmation and then deletes. A RESULT_OK from the create
 * or update screen, and each successful delete, reloads the timings with the same call as the
 * first load.
 */
package co.valmera.app.ui.tutor.batchTimings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceState
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender.BatchTimingAdapter
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
import constants.AppConstants
import databinding.ActivityBatchTimingBinding
import dialogs.ConfirmDialog
import viewmodel.BatchTimingsViewModel
import optionsheet.BottomSheetHelper
import optionsheet.BottomSheetListener

/**
 * A batch's classes as a list (the timings calendar, BatchTimingsWithCalender, shows them a day at a
 * time): each with its day, or a one-time class's date, its time and faculty. A student
 * (PARAM_IS_STUDENT) only reads it; a tutor whose PARAM_HAS_EDIT_PERM is 1 adds a class and edits or
 * removes one from its options, as on the calendar.
 */
class BatchTimingActivity : BaseActivity(), BatchTimingAdapter.TimingActionListener, BottomSheetListener {

    private lateinit var binding: ActivityBatchTimingBinding
    private lateinit var viewModel: BatchTimingsViewModel
    private var adapter: BatchTimingAdapter? = null
    private var bottomSheetHelper: BottomSheetHelper? = null

    /**
     * One launcher serves both adding and editing a class, so either screen's RESULT_OK reloads
     * the list the same way.
     */
    private val classLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) viewModel.refreshTimings(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchTimingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = intent.getStringExtra("PARAM_BATCH_NAME") ?: getString(R.string.batch_class)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, vmFactory).get(BatchTimingsViewModel::class.java)
        // When no batch id is passed, the view model gets -1.
        viewModel.batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
        bottomSheetHelper = BottomSheetHelper(supportFragmentManager, this)
        // Editing needs both a non-student caller and an edit permission of YES; the student flag
        // alone is enough to make the list read-only.
        val editable = !intent.getBooleanExtra("PARAM_IS_STUDENT", false)
                && intent.getIntExtra("PARAM_HAS_EDIT_PERM", AppConstants.YesNo.NO.value) == AppConstants.YesNo.YES.value
        // Without edit rights the adapter gets a null listener, so options taps reach this screen
        // only for editors.
        adapter = BatchTimingAdapter(arrayListOf(), if (editable) this else null, true)
        binding.rvBatchTimings.layoutManager = LinearLayoutManager(this)
        binding.rvBatchTimings.adapter = adapter
        binding.rvBatchTimings.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // This fires when the last visible row is the adapter's last item and the view
                // model reports more pages. With 20 rows, a last visible index of 19 gives 20 ==
                // itemCount.
                if (layoutManager.findLastVisibleItemPosition() + 1 == adapter?.itemCount && viewModel.hasMorePages) {
                    viewModel.refreshTimings(false)
                }
            }
        })
        // The add button follows the same rule as the options, so a read-only list has no way to
        // create classes.
        binding.btnAddClass.visibility = if (editable) View.VISIBLE else View.GONE
        // The caller's batch extras are the ones the create screen reads.
        binding.btnAddClass.setOnClickListener { classLauncher.launch(Intent(this, CreateClassActivity::class.java).putExtras(intent)) }
        observeViewModel()
        // The first load starts after the observers are attached, so its loading and result states
        // drive the progress and the list.
        viewModel.refreshTimings(true)
    }

    private fun observeViewModel() {
        viewModel.timingsStatus.observe(this) { resource ->
            when (resource.status) {
                ResourceState.LOADING -> showProgress()
                ResourceState.SUCCESS -> {
                    hideProgress()
                    // The resource data is a pair: second holds the timings, and first is a flag
                    // handed to updateTimings. A missing pair gives an empty list and true.
                    adapter?.updateTimings(resource.data?.second ?: arrayListOf(), resource.data?.first ?: true)
                    // The empty label is decided from the adapter after the update, so it also
                    // shows when the adapter is null.
                    binding.tvEmptyTimings.visibility = if ((adapter?.itemCount ?: 0) > 0) View.GONE else View.VISIBLE
                }
                ResourceState.ERROR -> {
                    hideProgress()
                    onError(resource.error?.localizedMessage)
                }
                else -> {}
            }
        }
        viewModel.deleteStatus.observe(this) {
            when (it.status) {
                ResourceState.LOADING -> showProgress()
                ResourceState.SUCCESS -> {
                    hideProgress()
                    // After a delete, the whole list is reloaded instead of removing one row.
                    viewModel.refreshTimings(true)
                }
                ResourceState.ERROR -> {
                    hideProgress()
                    onError(it.error?.localizedMessage)
                }
                else -> {}
            }
        }
    }

    override fun onTimingOptionsClick(adapterPosition: Int, timing: Timing) {
        // The class and timing are kept in the view model because the sheet's later callback
        // carries only the chosen item and a tag. The tag is the row position as text, and the
        // item-click handler does not read it.
        viewModel.classId = timing.classId
        viewModel.timing = timing
        bottomSheetHelper?.show(arrayListOf(
            MyBottomSheetDTO(getString(R.string.edit_class), R.drawable.ic_edit_pencil_grey, 1),
            MyBottomSheetDTO(getString(R.string.remove_class), R.drawable.ic_chat_delete_new, 2)
        ), adapterPosition.toString())
    }

    override fun onBottomSheetItemClick(item: MyBottomSheetDTO, tag: String?) {
        // Ids 1 and 2 match the two entries built in onTimingOptionsClick; any other id does
        // nothing.
        when (item.id) {
            // The update screen gets the batch code and owner id from this screen's own intent
            // (owner -1 when absent) along with the stored timing.
            1 -> classLauncher.launch(Intent(this, UpdateClassActivity::class.java)
                .putExtra("PARAM_BATCH_CODE", intent.getStringExtra("PARAM_BATCH_CODE"))
                .putExtra("PARAM_BATCH_ID", viewModel.batchId)
                .putExtra("PARAM_BATCH_OWNER_ID", intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1))
                .putExtra("PARAM_TIMING", viewModel.timing))
            2 -> {
                bottomSheetHelper?.dismiss()
                // The dialog's listener deletes whichever class was stored by the last options
                // tap.
                ConfirmDialog(this, 1, R.drawable.ic_delete_dialog, getString(R.string.remove_confirmation),
                    getString(R.string.are_you_sure_to_delete_class), getString(R.string.yes_remove),
                    object : ConfirmDialog.ConfirmDialogListener {
                        override fun onPositiveClick(type: Int) {
                            viewModel.deleteTiming()
                        }

                        override fun onNegativeClick(type: Int) {}
                    }).show()
            }
        }
    }

    /**
     * Up closes the screen without a result, so the caller does not reload.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
