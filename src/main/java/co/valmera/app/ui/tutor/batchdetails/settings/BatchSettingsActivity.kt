package co.valmera.app.ui.tutor.batchdetails.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.SwitchCompat
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchCoownerSettingsModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.createbatch.UpdateBatchPresenter
import co.valmera.app.ui.tutor.createbatch.UpdateBatchView
import com.google.gson.Gson
import com.google.gson.JsonObject
import databinding.ActivityBatchSettingsBinding
import javax.inject.Inject

/**
 * A batch's settings (param_batch_details; param_coowner_settings, what its co-owners may manage).
 * Its options go back to the batch screen as result codes: 12311 edit the batch, 12321 its timings,
 * 12326 create a batch, 12322 close the batch's screen; back is RESULT_OK. A switched co-owner
 * permission is kept on the backend, and every result carries the permissions as
 * param_coowner_settings (BatchCoownerSettingsModel by type).
 */
class BatchSettingsActivity : BaseActivity(), UpdateBatchView {

    @Inject
    lateinit var presenter: UpdateBatchPresenter<UpdateBatchView>
    private lateinit var binding: ActivityBatchSettingsBinding
    private lateinit var switches: List<SwitchCompat>
    private var batch: BatchList? = null
    /** The permissions as the backend keeps them (BatchCoownerSettings' keys). */
    private lateinit var permissions: JsonObject
    private var showing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.batch_details_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        getActivityComponent().inject(this)
        presenter.onAttach(this)
        batch = intent.getParcelableExtra("param_batch_details")
        permissions = Gson().toJsonTree(intent.getParcelableExtra<BatchCoownerSettings>("param_coowner_settings") ?: BatchCoownerSettings()).asJsonObject
        binding.btnEditBatch.setOnClickListener { finishWith(12311) }
        binding.btnBatchTimings.setOnClickListener { finishWith(12321) }
        binding.btnCreateBatch.setOnClickListener { finishWith(12326) }
        binding.btnCloseBatch.setOnClickListener { finishWith(12322) }
        switches = with(binding) { listOf(switchStudents, switchTests, switchVideos, switchAnnouncements, switchBatch, switchHomework, switchAttendance) }
        switches.forEachIndexed { i, switch ->
            switch.setOnCheckedChangeListener { _, checked ->
                if (!showing) {
                    val changed = permissions.deepCopy()
                    switches.forEachIndexed { j, other -> changed.addProperty(KEYS[j], if (if (j == i) checked else other.isChecked) 1 else 0) }
                    presenter.saveCoownerSettings(batch?.batchCode, changed)
                }
            }
        }
        showPermissions()
    }

    /** The switches as the permissions are kept; the result that back gives. */
    private fun showPermissions() {
        showing = true
        switches.forEachIndexed { i, switch -> switch.isChecked = permissions.get(KEYS[i])?.asInt == 1 }
        showing = false
        setResult(RESULT_OK, result())
    }

    private fun result(): Intent = Intent().putParcelableArrayListExtra("param_coowner_settings",
        ArrayList(TYPES.mapIndexed { i, type -> BatchCoownerSettingsModel(type, permissions.get(KEYS[i])?.asInt ?: 0) }))

    private fun finishWith(resultCode: Int) {
        setResult(resultCode, result())
        finish()
    }

    override fun onBatchSaved(batch: JsonObject) {
        permissions = batch.getAsJsonObject("batchCoownerSettings")
        showPermissions()
    }

    /** The backend refused the change: the switch shows the kept permission again. */
    override fun onError(errorMsg: String?) {
        super.onError(errorMsg)
        showPermissions()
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

    companion object {
        /** The permissions' types as the batch screen reads them, and their keys on the backend. */
        private val TYPES = listOf("STUDENT", "TEST", "VIDEO", "ANNOUNCEMENT", "BATCH", "ASSIGNMENT", "ATTENDANCE")
        private val KEYS = listOf("studentManagementPermission", "testPermission", "resourceManagementPermission",
            "announcementPermission", "batchEditPermission", "homeworkManagementPermission", "attendancePermission")
    }
}
