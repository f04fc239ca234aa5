/*
 * Lets the user pick live courses from a paged, searchable list and hands the chosen courses back
 * to the calling screen as the activity result. onCreate reads an entity id and any earlier
 * selection from the intent, then wires up search, the list and the view-model observer. Each
 * fetch goes through the view model, and a SUCCESS emission pushes that page into the adapter. The
 * Done button collects the selected items from the adapter, not from liveCourseList.
 * setupViewModel must run before the other setup calls, and liveCourseList must be non-null before
 * setupRecyclerView reads it.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.base.BaseActivity
import viewmodel.CourseListViewModel
import co.valmera.app.ui.base.ResourceState
import viewextensions.isInvalid
import viewextensions.isTrue
import viewextensions.isValid
import databinding.ActivityCourseListLiveBinding
import java.util.Timer
import java.util.TimerTask

class CourseListLiveActivity : BaseActivity(), CourseListLiveAdapter.Callback {
    companion object

    private lateinit var binding: ActivityCourseListLiveBinding

    private lateinit var viewModel: CourseListViewModel

    private lateinit var courseListLiveAdapter: CourseListLiveAdapter

    /**
     * Stays -1 when the caller passes no PARAM_ENTITY_ID extra.
     */
    private var entityId: Int = -1
    /**
     * Holds the selection passed in by the caller, and is only used to build the ids sent with
     * each fetch.
     */
    private var liveCourseList: ArrayList<LiveCourseModel>? = null
    /**
     * Reassigned on every non-empty query, because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    private var timer: Timer = Timer()
    private val handler: Handler = Handler()
    private val pageSize = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCourseListLiveBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViewModel()

        setupToolbar()

        entityId = intent.getIntExtra("PARAM_ENTITY_ID", -1)
        if (intent.hasExtra("PARAM_COURSE_LIST")) {
            liveCourseList = intent.getParcelableArrayListExtra("PARAM_COURSE_LIST")
            // Done starts enabled only when the caller passed a non-empty selection; otherwise
            // onCourseSelected enables it later.
            binding.btnDone.isEnabled = !liveCourseList.isNullOrEmpty()
        }
        if (liveCourseList == null)
            liveCourseList = ArrayList()

        setupSearch()

        setupRecyclerView()

        observeViewModel()

        binding.btnDone.setOnClickListener {
            val courses = getSelectedCourses()

            if (courses.isEmpty()) {
                Toast.makeText(this, getString(R.string.select_at_least_one_course_msg), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val intent = Intent()
            intent.putParcelableArrayListExtra("PARAM_COURSE_LIST", courses)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Any toggle enables Done, even a deselect; whether anything is really selected is checked in
     * the Done click handler.
     */
    override fun onCourseSelected(liveCourseModel: LiveCourseModel, position: Int, selected: Boolean) {
        if(!binding.btnDone.isEnabled) {
            binding.btnDone.isEnabled = true
        }
    }

    private fun fetchCourses(refresh: Boolean) {
        viewModel.fetchCourses(refresh,
                getSelectedCourseIds(),
                pageSize
        )
    }

    /**
     * Collects the ids of items flagged selected and skips null ids, so [A(1, selected), B(null,
     * selected), C(3, not)] gives [1].
     */
    private fun getSelectedCourseIds(): ArrayList<Int> {
        val courseIds = ArrayList<Int>()

        liveCourseList?.forEach {
            if (it.isSelected.isTrue())
                it.courseId?.let { it1 -> courseIds.add(it1) }
        }
        return courseIds
    }

    /**
     * The map is keyed by course id, so the last occurrence of an id decides whether it is kept.
     * Removing it first and re-adding it only when selected means ids [5 selected, 7 selected, 5
     * unselected] give [7]. Items whose id, with null mapped to -1, fails isInvalid are skipped.
     */
    private fun getSelectedCourses(): ArrayList<LiveCourseModel> {
        val courses = LinkedHashMap<Int, LiveCourseModel>()

        courseListLiveAdapter.getCourses().forEach { courseModel ->
            val courseId = courseModel.courseId ?: -1

            if (courseId.isInvalid())
                return@forEach

            if (courses.containsKey(courseId))
                courses.remove(courseId)

            if (courseModel.isSelected.isTrue())
                courses[courseId] = courseModel
        }
        return ArrayList(courses.values)
    }

    private fun updateCourseList(refresh: Boolean, courseList: CourseListModel) {
        // Clears the loading flag so the scroll listener can ask for the next page; a null course
        // list leaves the adapter unchanged.
        viewModel.setLoading(false)
        courseList.liveCourseListModel?.let {
            courseListLiveAdapter.updateCourses(refresh, it)
        }
    }

    private fun observeViewModel() {
        viewModel.courseListLiveData().observe(this) {
            when (it.status) {
                ResourceState.LOADING -> {
                    showProgress2()
                }
                ResourceState.ERROR -> {
                    hideProgress()
                    onError(it.error?.localizedMessage ?: getString(R.string.some_error_occurred))
                }
                ResourceState.SUCCESS -> {
                    hideProgress()
                    // The data pair carries the refresh flag first and the model second; the !!
                    // throws if a SUCCESS arrives without data.
                    updateCourseList(it.data?.first!!, it.data!!.second)
                }
            }
        }
    }

    private fun setupViewModel() {
        // Injection must happen before vmFactory is read on the next line.
        getActivityComponent()?.inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(CourseListViewModel::class.java)
    }

    private fun setupRecyclerView() {
        binding.rvCourses.layoutManager = LinearLayoutManager(this)
        binding.rvCourses.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        courseListLiveAdapter = CourseListLiveAdapter(arrayListOf(), this, entityId)
        binding.rvCourses.adapter = courseListLiveAdapter

        // With entityId 4 and selected ids [2, 4, 9], the remove/add steps give [4, 2, 9], so 4 is
        // not sent twice.
        val courseIds = getSelectedCourseIds()
        val courseIdsList = ArrayList<Int>()
        if (entityId.isValid()) {
            courseIds.remove(entityId)
            courseIdsList.add(entityId)
        }
        courseIdsList.addAll(courseIds)

        // The entity id goes first, followed by the already selected course ids
        viewModel.fetchCourses(false, courseIdsList, pageSize)

        binding.rvCourses.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads the next page only when the list cannot scroll further down, scrolling has
                // stopped, no load is running and more pages exist.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !viewModel.isLoading() && viewModel.hasMorePages())
                    fetchCourses(false)
            }
        })
    }

    private fun setupSearch() {
        // The !! throws if the SearchView layout has no search_plate view.
        binding.layoutSearch.searchView.findViewById<View>(R.id.search_plate)!!.setBackgroundColor(resources.getColor(R.color.white))
        binding.layoutSearch.ivSearch.setOnClickListener {
            if (binding.layoutSearch.searchView.isIconified) {
                binding.layoutSearch.layoutSearchTitle.visibility = View.GONE
                binding.layoutSearch.searchView.isIconified = false
            }
        }

        binding.layoutSearch.tvSearch.setOnClickListener {
            if (binding.layoutSearch.searchView.isIconified) {
                binding.layoutSearch.layoutSearchTitle.visibility = View.GONE
                binding.layoutSearch.searchView.isIconified = false
            }
        }

        binding.layoutSearch.searchView.setOnSearchClickListener {
            binding.layoutSearch.layoutSearchTitle.visibility = View.GONE
        }

        // Falls back to the title only when focus is lost with an empty query, so a typed query
        // stays visible.
        binding.layoutSearch.searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (binding.layoutSearch.searchView.query.toString().isEmpty()) {
                    binding.layoutSearch.searchView.onActionViewCollapsed()
                    binding.layoutSearch.layoutSearchTitle.visibility = View.VISIBLE
                }
            }
        }

        binding.layoutSearch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to SearchView; results already follow the
            // text-change listener.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Cancelling drops any pending debounced search for the text that was just
                // cleared. The reset and refresh happen only when the search view has a non-zero
                // width.
                if (TextUtils.isEmpty(newText)) {
                    timer.cancel()
                    if (binding.layoutSearch.searchView.width > 0) {
                        viewModel.setQuery(null)
                        fetchCourses(true)
                    }
                } else {
                    timer.cancel()
                    timer = Timer()
                    // Debounce the search so the query is sent only after typing pauses
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // TimerTask runs on the timer's background thread, so the handler
                            // posts the view-model calls back to the thread that created the
                            // activity.
                            handler.post {
                                viewModel.setQuery(newText)
                                fetchCourses(true)
                            }
                        }
                    }, 500)
                }
                // Returning true marks the text change as handled here.
                return true
            }
        })
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.title = getString(R.string.go_live)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.toolbar.setNavigationOnClickListener {
            // Going back finishes without calling setResult, so the caller receives
            // RESULT_CANCELED and no course list.
            onBackPressed()
        }
    }
}
