package co.valmera.app.ui.tutor.batchdetails.homework.selectStudent

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import databinding.ActivitySelectHomeworkStudentBinding
import databinding.ItemSelectHomeworkStudentBinding
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * The students of a homework (EXTRA_HOMEWORK_ID) whose answers wait for review, page by page and
 * searched by name: the tutor ticks several and approves them (EXTRA_IS_APPROVE, else rejects
 * them), each through the review call; the screen then returns RESULT_OK.
 */
class SelectHomeworkStudentActivity : BaseActivity() {

    private lateinit var binding: ActivitySelectHomeworkStudentBinding
    private val disposables = CompositeDisposable()
    private var fetchDisposable: Disposable? = null
    private val students = ArrayList<AssignmentStudentDetail>()
    private val selected = LinkedHashSet<Int>()
    private var homeworkId = 0
    private var totalStudents = 0
    private var isApprove = true
    private var search: String? = null
    private var page = 1
    private var loading = false
    private var more = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectHomeworkStudentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        homeworkId = intent.getIntExtra("EXTRA_HOMEWORK_ID", 0)
        totalStudents = intent.getIntExtra("EXTRA_TOTAL_STUDENTS_COUNT", 0)
        isApprove = intent.getBooleanExtra("EXTRA_IS_APPROVE", true)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.homework_edit_status)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.rvStudents.layoutManager = LinearLayoutManager(this)
        binding.rvStudents.adapter = StudentsAdapter()
        binding.rvStudents.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                if (last + 1 == students.size && !loading && more) fetchStudents(false)
            }
        })
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(text: Editable?) {
                search = text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                fetchStudents(true)
            }
        })
        binding.btnSaveStatus.setText(if (isApprove) R.string.homework_approve else R.string.homework_reject)
        binding.btnSaveStatus.setOnClickListener { saveStatus() }
        fetchStudents(true)
    }

    /** replace: the first page, replacing the list; else the next page, appended. */
    private fun fetchStudents(replace: Boolean) {
        if (replace) {
            page = 1
            more = true
        }
        loading = true
        fetchDisposable?.let { disposables.remove(it) }
        disposables.add(dataManager.fetchAssignmentStudents(dataManager.getAccessToken(), homeworkId, page, search, "submitted")
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                loading = false
                val data = response.data ?: return@subscribe
                val found = data.students.orEmpty()
                more = found.isNotEmpty()
                page++
                if (replace) {
                    students.clear()
                    if (search == null) binding.tvCount.text = getString(R.string.homework_submitted_count, data.totalStudents, totalStudents)
                }
                students.addAll(found)
                binding.rvStudents.adapter?.notifyDataSetChanged()
                binding.tvEmpty.visibility = if (students.isEmpty()) View.VISIBLE else View.GONE
            }, { throwable ->
                loading = false
                onError((throwable as? RetrofitException)?.errorMessage)
            }).also { fetchDisposable = it })
    }

    private fun saveStatus() {
        if (selected.isEmpty()) {
            showMessageRes(R.string.homework_select_students)
            return
        }
        val body = JsonObject().apply { addProperty("status", if (isApprove) "approved" else "rejected") }
        showLoading()
        disposables.add(Observable.fromIterable(ArrayList(selected))
            .concatMap { studentHwId -> dataManager.reviewStudentHomework(dataManager.getAccessToken(), homeworkId, studentHwId, body) }
            .toList()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                hideLoading()
                setResult(Activity.RESULT_OK)
                finish()
            }, { throwable ->
                hideLoading()
                onError((throwable as? RetrofitException)?.errorMessage)
            }))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /** A student with their status, ticked when picked. */
    private inner class StudentsAdapter : RecyclerView.Adapter<StudentsAdapter.Holder>() {

        inner class Holder(val binding: ItemSelectHomeworkStudentBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemSelectHomeworkStudentBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = students.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val student = students[position]
            holder.binding.cbStudent.setOnCheckedChangeListener(null)
            holder.binding.cbStudent.text = student.studentName
            holder.binding.cbStudent.isChecked = selected.contains(student.studentHwId)
            holder.binding.tvStatus.text = student.statusValueToShow
            holder.binding.cbStudent.setOnCheckedChangeListener { _, checked ->
                if (checked) selected.add(student.studentHwId) else selected.remove(student.studentHwId)
            }
        }
    }
}
