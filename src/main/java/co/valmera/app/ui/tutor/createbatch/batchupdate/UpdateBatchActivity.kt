package co.valmera.app.ui.tutor.createbatch.batchupdate

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.createbatch.UpdateBatchPresenter
import co.valmera.app.ui.tutor.createbatch.UpdateBatchView
import com.google.gson.Gson
import com.google.gson.JsonObject
import databinding.ActivityUpdateBatchBinding
import javax.inject.Inject

/**
 * Edits a batch's name and the subjects taught in it. param_batch_details is the batch: a BatchList
 * from the batch screen, a BatchBaseModel from the create test screen. Saving returns 12311 with the
 * changed batch, of the kind it was given, as param_batch_details, and OPEN_TIMING when the timings
 * are to be set next; back returns 1001 when the batch's settings opened it (OPEN_FROM_SETTINGS),
 * so that the batch screen opens them again.
 */
open class UpdateBatchActivity : BaseActivity(), UpdateBatchView {

    @Inject
    lateinit var presenter: UpdateBatchPresenter<UpdateBatchView>
    protected lateinit var binding: ActivityUpdateBatchBinding
    private var batch: Parcelable? = null
    private var subjects = ArrayList<NameId>()
    private var openTiming = false

    /** A new batch (CreateBatchActivity): no name, subjects or timings yet. */
    protected open val creating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateBatchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(if (creating) R.string.create_batch else R.string.edit_batch)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        getActivityComponent().inject(this)
        presenter.onAttach(this)
        batch = intent.getParcelableExtra("param_batch_details")
        val batchList = batch as? BatchList
        val baseModel = batch as? BatchBaseModel
        if (!creating) binding.etBatchName.setText(batchList?.name ?: baseModel?.name)
        binding.btnSaveTimings.visibility = if (creating) View.GONE else View.VISIBLE
        binding.btnSave.setOnClickListener { save(false) }
        binding.btnSaveTimings.setOnClickListener { save(true) }
        presenter.loadSubjects(if (creating) null else batchList?.batchId ?: baseModel?.batchId)
        if (!creating && intent.getBooleanExtra("OPEN_FROM_SETTINGS", false)) setResult(1001)
    }

    private fun save(openTiming: Boolean) {
        val name = binding.etBatchName.text.toString().trim()
        if (name.isEmpty()) {
            showToastRes(R.string.enter_batch_name)
            return
        }
        this.openTiming = openTiming
        val subjectIds = subjects.filterIndexed { i, _ -> binding.lvSubjects.isItemChecked(i) }.map { it.id }
        if (creating) presenter.createBatch(name, subjectIds)
        else presenter.updateBatch((batch as? BatchList)?.batchCode ?: (batch as? BatchBaseModel)?.batchCode, name, subjectIds)
    }

    override fun onSubjectsLoaded(subjects: ArrayList<NameId>, batchSubjectIds: Set<Int>) {
        this.subjects = subjects
        binding.lvSubjects.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, subjects.map { it.name })
        subjects.forEachIndexed { i, subject -> binding.lvSubjects.setItemChecked(i, subject.id in batchSubjectIds) }
    }

    override fun onBatchSaved(batch: JsonObject) {
        val saved: Parcelable = Gson().fromJson(batch, (this.batch ?: BatchList()).javaClass)
        setResult(12311, Intent().putExtra("param_batch_details", saved).putExtra("OPEN_TIMING", openTiming))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }
}
