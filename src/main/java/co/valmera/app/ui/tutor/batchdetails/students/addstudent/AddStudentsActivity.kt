/*
 * Adds students to a batch by copying them from another of the tutor's batches. loadBatches
 * fetches the tutor's batches, drops the target batch and lists the rest as tappable rows. A tap
 * hides the picker and places a StudentSelectionFragment for that batch. When that fragment
 * reports its selection, their ids are posted to the target batch and the activity finishes with
 * RESULT_OK and the chosen students. Both requests share one CompositeDisposable, which is cleared
 * in onDestroy so responses arriving after the screen closes are dropped.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import app.ui.studentselect.StudentSelectionFragment
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityAddStudentsBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Adds students to a batch (PARAM_BATCH_CODE): the tutor picks another of their batches, ticks its
 * students (StudentSelectionFragment, which refuses a save with none ticked) and saves; the backend
 * adds them to the batch and the screen returns RESULT_OK with them (param_added_students).
 */
class AddStudentsActivity : BaseActivity(), StudentSelectionFragment.OnStudentsSelectedListener {

    private lateinit var binding: ActivityAddStudentsBinding
    private val disposables = CompositeDisposable()
    private var batchCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddStudentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = intent.getStringExtra("PARAM_BATCH_NAME")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        // After re-creation the selection fragment is restored, so the picker stays hidden and the
        // batches are not fetched again.
        if (supportFragmentManager.findFragmentById(R.id.add_students_container) == null) loadBatches()
        else binding.llPickBatch.visibility = View.GONE
    }

    /** The tutor's other batches, each a row that opens its students to pick from. */
    private fun loadBatches() {
        showProgress()
        disposables.add(dataManager.fetchAnnouncementBatches(dataManager.getAccessToken())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                hideProgress()
                // A null batchesModel or list gives no rows. Batches are matched by code, so a
                // target of "B1" leaves out the row whose batchCode is "B1".
                response.batchesModel?.batchesList.orEmpty().filter { it.batchCode != batchCode }.forEach { batch ->
                    binding.llBatches.addView(TextView(this).apply {
                        text = batch.name
                        // 48 dp converted to pixels; at density 2.0 this is 96 px.
                        minHeight = (48 * resources.displayMetrics.density).toInt()
                        setOnClickListener { showStudentsOf(batch.batchCode) }
                    })
                }
            }, { throwable ->
                hideProgress()
                // The RetrofitException's own message is preferred, then the throwable's message,
                // which may be null.
                onError((throwable as? RetrofitException)?.errorMessage ?: throwable.message)
            }))
    }

    private fun showStudentsOf(fromBatchCode: String?) {
        // The picker is hidden before the swap, so only one batch's students can be shown.
        binding.llPickBatch.visibility = View.GONE
        supportFragmentManager.beginTransaction()
            .replace(R.id.add_students_container, StudentSelectionFragment.newInstance(fromBatchCode), StudentSelectionFragment.TAG)
            .commit()
    }

    override fun onStudentsSelected(students: ArrayList<StudentBaseModel>) {
        showProgress()
        // Only the ids go to the backend; the full student objects go back to the caller in the
        // result.
        disposables.add(dataManager.addBatchStudents(dataManager.getAccessToken(), batchCode, students.map { it.studentId })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideProgress()
                setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("param_added_students", students))
                finish()
            }, { throwable ->
                hideProgress()
                onError((throwable as? RetrofitException)?.errorMessage ?: throwable.message)
            }))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
