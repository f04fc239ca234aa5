package co.valmera.app.ui.tutor.batchdetails.students

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import constants.AppConstants
import databinding.ActivityRequestedStudentsBinding

/**
 * A batch's join requests (the batch screen opens it with PARAM_OPEN_TAB_JOIN): the students list of
 * the requested type (BatchStudentsFragment), where each request is accepted or declined
 * (answerJoinRequest); its batch actions (Accept all) show while there are requests. The changes
 * need the batch's edit permission (PARAM_IS_BATCH_PREMIUM).
 */
class RequestedStudentsActivity : BaseActivity(), BatchStudentsFragment.BatchStudentsListener {

    private lateinit var binding: ActivityRequestedStudentsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestedStudentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = intent.getStringExtra("PARAM_BATCH_NAME")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (supportFragmentManager.findFragmentById(R.id.requests_container) == null) {
            val requests = BatchStudentsFragment.newInstance(intent.getStringExtra("PARAM_BATCH_SHARE_MESSAGE"),
                intent.getStringExtra("PARAM_BATCH_CODE"), intent.getStringExtra("PARAM_BATCH_NAME"),
                intent.getIntExtra("PARAM_BATCH_ID", -1), intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1),
                intent.getBooleanExtra("PARAM_IS_ONLINE_BATCH", false), AppConstants.StudentsType.REQUESTED.value,
                intent.getParcelableExtra("param_coowner_settings"), true, false, true)
            supportFragmentManager.beginTransaction().add(R.id.requests_container, requests).commitNow()
        }
        binding.btnAcceptAll.setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.requests_container) as? BatchStudentsFragment)?.acceptAllRequests()
        }
    }

    override fun setBatchActionsVisible(visible: Boolean) {
        binding.btnAcceptAll.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun hasEditPermission(): Boolean = intent.getBooleanExtra("PARAM_IS_BATCH_PREMIUM", false)

    override fun updateStudentCount(count: Int) {
    }

    /** The requests list offers no adding of students. */
    override fun refreshBatch() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
