/*
 * Shows the courses downloaded for offline use in a two-column grid, with a debounced search box,
 * swipe-to-refresh and a storage usage sheet. On creation it uses the sync interval and last sync
 * time to decide whether a connectivity check is due. If one is due, it loads a remote image
 * through Glide as a reachability probe and builds the list only after that succeeds; otherwise,
 * when offline, it shows a no-internet panel whose retry asks the presenter to sync. The presenter
 * is injected and attached before any use, and it calls back into the DownloadView methods here.
 * The testImageLoading and needsRefresh flags stop onResume from fetching courses while a check is
 * pending.
 */
package co.valmera.app.ui.common.offline.download

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import analytics.EventTracker
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.OfflineDownloadManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import databinding.OfflineDownloadBinding
import databinding.StorageSheetBinding
import downloads.DownloadPresenter
import downloads.DownloadView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import models.CourseDownloadGroup
import models.CourseItem
import storage.FileUtils
import util.isEqualTo
import util.isNotNull
import extensions.toVisibility
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class OfflineDownloadActivity : BaseActivity(), DownloadView {

    @Inject
    lateinit var presenter: DownloadPresenter<DownloadView>

    /**
     * Subscription to the debounced search stream; disposed in onDestroy so filter calls stop once
     * the activity is gone.
     */
    private var searchDisposable: Disposable? = null
    private var offlineManager: OfflineDownloadManager? = null
    private lateinit var binding: OfflineDownloadBinding
    private var courseAdapter: OfflineDownloadAdapter? = null
    private var searchSubject: PublishSubject<String>? = null
    lateinit var etSearch: AppCompatEditText
    lateinit var commonSearchNewUiLayout: ConstraintLayout
    /**
     * True while a connectivity check is pending; set in onCreate and cleared by
     * setupRecyclerView.
     */
    private var needsRefresh: Boolean = false
    /**
     * True from the start of the reachability probe until Glide reports success or failure;
     * onResume skips its fetch while it is set.
     */
    private var testImageLoading: Boolean = false
    /**
     * Set only when the probe failed with a network exception, and passed to the presenter on
     * retry; it stays false when the panel came from the offline check in onCreate.
     */
    private var networkTimedOut: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = OfflineDownloadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Setting the result up front means the caller receives RESULT_OK however this screen is
        // left.
        setResult(RESULT_OK)
        setupToolbar()
        // Must run before the presenter is read below, because the lateinit field stays unset
        // until injection.
        injectDependencies()

        offlineManager = (application as ValmeraApplication).getOfflineDownloadManager()
        // A connectivity check is due once the configured interval has passed since the last sync
        needsRefresh = presenter.getDataManager().getOfflineSyncInterval() > 0 &&
            System.currentTimeMillis() - presenter.getDataManager().getLastSyncTime() > presenter.getDataManager().getOfflineSyncInterval()
        commonSearchNewUiLayout = findViewById(R.id.layout_search_container)!!
        etSearch = findViewById(R.id.et_search)!!
        commonSearchNewUiLayout.visibility = View.GONE

        // For example, with an interval of 3,600,000 ms and a last sync 4,000,000 ms ago the check
        // is due; an interval of zero or less never triggers it, so the grid is built at once.
        if (!needsRefresh) {
            setupRecyclerView()
            return
        }
        if (!isOnline()) {
            showNoInternetState()
            return
        }
        // The flag is raised before the probe starts so that onResume, which follows onCreate,
        // leaves the first fetch to the probe's success callback.
        testImageLoading = true
        loadTestImage()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        // Locale.ROOT keeps the upper-casing independent of the device language's casing rules.
        menu.findItem(R.id.option_1).title = getString(R.string.storage).uppercase(Locale.ROOT)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        searchDisposable?.dispose()
        setResult(RESULT_OK)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                return true
            }
            item.itemId == R.id.option_1 -> {
                showStorageSheet()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A child screen returning RESULT_OK triggers a reload of the course list.
        if (resultCode == RESULT_OK) refreshCourses()
    }

    override fun onResume() {
        super.onResume()
        // In the normal case both flags are false, so returning from another screen reloads the
        // list.
        if (!testImageLoading && !needsRefresh) {
            presenter.fetchDownloadedCourses()
        }
    }

    // Loads a small remote image to find out whether the network is really reachable
    fun loadTestImage() {
        println("loadTestImage")
        showProgress2()
        // Disk caching is off and the timeout is 3000 ms, so each probe has to reach the network
        // instead of reusing a cached copy.
        Glide.with(this)
            .load("https://cdn-assets.example/production/important_dont_delete/android_net_check.png")
            .timeout(3000)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .listener(object : RequestListener<Drawable> {

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    println("onResourceReady()")
                    // The UI work is posted to the main dispatcher instead of running inside the
                    // Glide callback.
                    CoroutineScope(Dispatchers.Main).launch {
                        hideProgress2()
                        setupRecyclerView()
                        // The flag is still true at this point, so the courses are fetched exactly
                        // once and the flag is then cleared.
                        if (testImageLoading) {
                            presenter.fetchDownloadedCourses()
                        }
                        testImageLoading = false
                    }
                    // Returning true tells Glide the listener handled the result, so the target is
                    // not given the image.
                    return true
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    println("onLoadFailed()")
                    CoroutineScope(Dispatchers.Main).launch {
                        hideProgress2()
                        // Only a timeout, unknown host or refused connection as the first root
                        // cause switches to the no-internet panel; any other failure just stops
                        // the spinner.
                        if (e?.rootCauses != null && e.rootCauses.isNotEmpty() &&
                            (e.rootCauses[0] is SocketTimeoutException || e.rootCauses[0] is UnknownHostException
                                || e.rootCauses[0] is ConnectException)
                        ) {
                            println("GlideError: SocketTimeoutException")
                            networkTimedOut = true
                            showNoInternetState()
                        }
                    }
                    // Cleared at once, before the posted block runs on the main dispatcher.
                    testImageLoading = false
                    // Returning false lets Glide carry on with its normal failure handling.
                    return false
                }
            }).submit()
    }

    fun showNoInternetState() {
        binding.swipeRefreshLayout.visibility = View.GONE
        binding.layoutNoInternet.root.visibility = View.VISIBLE
        binding.layoutNoInternet.btnRetry.setOnClickListener { onNoInternetRetry(it) }
        binding.layoutNoInternet.btnExit.setOnClickListener { onNoInternetClose(it) }
    }

    private fun onNoInternetRetry(view: View) {
        EventTracker.trackEvent("offline_downloads_internet_error_state", hashMapOf(), this)
        // Syncing is requested only when the device reports a connection; otherwise the user gets
        // a message and the panel stays.
        if (isOnline()) {
            presenter.syncDownloads(offlineManager, networkTimedOut)
        } else {
            showMessage(getString(R.string.network_connection_failed))
        }

    }

    /**
     * finishAffinity closes this activity together with the activities below it that share its
     * task affinity.
     */
    private fun onNoInternetClose(view: View) = finishAffinity()

    override fun onDownloadsUpdated() {
    }

    override fun showProgress2() {
        binding.swipeRefreshLayout?.isRefreshing = true
    }

    override fun hideProgress2() {
        binding.swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Reverses showNoInternetState, then builds the grid and fetches the courses, like the probe's
     * success path.
     */
    override fun onNetworkRestored() {
        binding.swipeRefreshLayout.visibility = View.VISIBLE
        binding.layoutNoInternet.root.visibility = View.GONE
        setupRecyclerView()
        presenter.fetchDownloadedCourses()
    }

    override fun openCourseFiles(list: ArrayList<CourseItem>, courseName: String?) {
        list.forEach {
            // For example, an expiry of 1000 ms since the epoch counts as expired, while 0 or null
            // means the course never expires.
            if (it.expiryDateCourse.isNotNull() && it.expiryDateCourse > 0 &&
                (it.expiryDateCourse ?: 0L) < System.currentTimeMillis()
            ) {
                val snackBar = Snackbar.make(
                    findViewById<View>(android.R.id.content)!!,
                    getString(R.string.this_course_has_expired),
                    Snackbar.LENGTH_SHORT
                )
                val view: View = snackBar.view
                val textView = view.findViewById<View>(R.id.snackbar_text) as? TextView
                textView?.setTextColor(ContextCompat.getColor(this, R.color.white))
                snackBar.setAction(getString(R.string.okay)) { _ ->
                    presenter.handleExpiredCourse(it.id)
                }
                snackBar.show()
                // Stops at the first expired item, so the files screen opens only when no item has
                // expired.
                return
            }
        }
        // Only the course name goes into the intent; the list itself is not passed on.
        val intent = Intent(this, OfflineDownloadFilesActivity::class.java)
        if (courseName != null) {
            intent.putExtra("PARAM_COURSE_NAME", courseName)
        }
        startActivity(intent)
    }

    fun setupRecyclerView() {
        // Building the grid ends any pending check, so onResume fetches from now on.
        needsRefresh = false
        setupSearch()
        courseAdapter = OfflineDownloadAdapter(this,
            ArrayList(),
            ArrayList(),
            object : OfflineDownloadAdapter.CourseClickListener {
                override fun onFilteredCountChanged(i: Int) {
                    val root: View = binding.layoutNoSearchResult.root
                    // A count of 0 shows the no-results view and hides the list; a count of 3 does
                    // the opposite.
                    root.visibility = (i <= 0).toVisibility()
                    binding.swipeRefreshLayout.visibility = (i > 0).toVisibility()
                }

                override fun onCourseClicked(courseData: CourseDownloadGroup) {
                    presenter.fetchCourseContent(courseData.courseId, courseData.courseName)
                }
            })

        val gridLayoutManager = GridLayoutManager(this, 2)
        binding.rvCourses.layoutManager = gridLayoutManager
        binding.rvCourses.adapter = courseAdapter
        // Swipe refresh is wired only after the adapter exists, because onSwipeRefresh reloads
        // into it.
        binding.swipeRefreshLayout.setOnRefreshListener { onSwipeRefresh() }
    }

    fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun applyFilter(s: String) {
        // The filtering runs through the adapter's Filter, and its results come back through
        // onFilteredCountChanged.
        courseAdapter?.filter?.filter(s)
    }

    fun setupSearch() {
        etSearch.hint = getString(R.string.search_courses)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                binding.searchInfoView.visibility = View.GONE
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The safe call drops any text change made before the subject exists; trimming
                // makes "  math " and "math" filter the same way.
                searchSubject?.onNext(s.toString().trim())
            }
        })

        // The subject is created after the watcher is registered, but both happen within this
        // call, so no user typing is lost between them.
        searchSubject = PublishSubject.create()
        val searchDelay = 750L
        // Typing "abc" quickly gives a single filter call with "abc", made 750 ms after the last
        // keystroke, on the main thread.
        searchDisposable = searchSubject
            ?.debounce(searchDelay, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ applyFilter(it) }, { it.printStackTrace() })


    }


    private fun onSwipeRefresh() {
        hideKeyboard()
        // Clearing the text fires onTextChanged with an empty string, so the search filter resets
        // after the debounce.
        etSearch.text?.clear()
        refreshCourses()
        // The spinner is turned off right away instead of waiting for the fetch.
        binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun showDownloadedCourses(list: ArrayList<CourseDownloadGroup>) {
        // An empty list shows only the empty layout and hides the search, header and list.
        binding.courseListContainer.visibility = (list.size > 0).toVisibility()
        binding.layoutEmpty.visibility = (list.size <= 0).toVisibility()
        commonSearchNewUiLayout.visibility = (list.size > 0).toVisibility()
        binding.layoutHeader.headerContainer.visibility = (list.size > 0).toVisibility()
        courseAdapter?.updateList(list)
        supportActionBar?.let {
            // The title shows the total download count across groups; groups of 3 and 2 show 5.
            val heading = String.format(
                getString(R.string.my_downloads_with_size),
                list.sumOf { group -> group.downloadCount }
            )
            it.setTitle(heading)
        }
        binding.swipeRefreshLayout.visibility = (list.size > 0).toVisibility()
    }

    override fun showCourseItems(list: ArrayList<CourseItem>) {
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.offline_downloads))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun refreshCourses() {
        presenter.fetchDownloadedCourses()
    }

    fun showStorageSheet() {
        val storageBottomSheet = BottomSheetDialog(this)
        val bottomSheetBinding = StorageSheetBinding.inflate(layoutInflater)

        bottomSheetBinding.tvStorageUsed.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_video_storage,
            0,
            0,
            0
        )
        bottomSheetBinding.tvAvailableStorage.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_storage_unused,
            0,
            0,
            0
        )
        try {
            // The percentage is cache space times 100 divided by available storage; 200 and 800
            // give 25.
            bottomSheetBinding.storageProgress.progress =
                ((((application as ValmeraApplication).getCacheSpace() * 100) / FileUtils.getAvailableStorage()).toInt())
        } catch (nfe: NumberFormatException) {
            nfe.printStackTrace()
            storageBottomSheet.dismiss()
        }
        bottomSheetBinding.tvStorageUsed.text = String.format(
            getString(R.string.storage_used),
            FileUtils.formatSize((application as ValmeraApplication).getCacheSpace())
        )
        bottomSheetBinding.tvAvailableStorage.text = String.format(
            getString(R.string.available_storage),
            FileUtils.formatSize(FileUtils.getAvailableStorage())
        )
        // The download limit shown is the same available-storage figure as the line above.
        bottomSheetBinding.tvDownloadLimit.text = String.format(
            getString(R.string.you_can_download_content_upto),
            FileUtils.formatSize(FileUtils.getAvailableStorage())
        )

        bottomSheetBinding.btnClose.setOnClickListener {
            storageBottomSheet.dismiss()
        }
        bottomSheetBinding.btnDone.setOnClickListener {
            storageBottomSheet.dismiss()
        }

        storageBottomSheet.setContentView(bottomSheetBinding.root)
        storageBottomSheet.show()
    }
}
