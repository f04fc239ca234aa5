/*
 * Shows a student's view of one batch as a header plus a strip of fragment pages, and acts as the
 * listener those pages and the presenter call back into. onCreate reads the batch code from an
 * intent extra or a deep link, injects the presenter and asks it for batch details. onBatchLoaded
 * stores the batch and requests the tab order, and onTabsOrderLoaded sorts that order and only
 * then calls initViews, so the pager is built only after both replies have arrived. setupViewPager
 * chooses between server-configured tabs and a fixed default list, reuses fragments the fragment
 * manager already holds, and then selects the tab named by openTab. batchDetails, the kept
 * fragment fields and isHomeworkTabOpen are the shared state that the later callbacks read.
 */
package co.valmera.app.ui.student.batchdetails

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.viewpager.widget.ViewPager

import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity

import live.LiveFragment

import announcements.AnnouncementHistoryFragment

import tests.BatchDetailsTestsFragment

import co.valmera.app.ui.base.BaseFragment

import java.util.ArrayList
import java.util.Locale

import javax.inject.Inject

import homework.AssignmentsFragment

import attendance.AttendanceFragment

import utils.ViewUtils
import extensions.decode
import extensions.needsDecoding

import adapters.BatchDetailsPagerAdapter

import constants.AppConstants
import utilities.DeeplinkNavigator
import utils.ResourceConstants

import studentbatch.BatchDetailsPresenter
import studentbatch.BatchDetailsView

import databinding.ActivityBatchDetailsBinding

import overview.BatchOverviewFragment

import resources.BatchResourcesFragment

import studymaterial.StudyMaterialFragment

/**
 * Implements one listener interface per tab fragment plus BatchDetailsView, so both the pages and
 * the presenter can call back into this activity.
 */
class StudentBatchDetailsActivity : BaseActivity(), BatchDetailsView, BatchOverviewFragment.BatchOverviewListener,
    AnnouncementHistoryFragment.AnnouncementHistoryListener, BatchDetailsTestsFragment.BatchDetailsTestsListener,
    BatchResourcesFragment.BatchResourcesListener, StudyMaterialFragment.StudyMaterialListener,
    AssignmentsFragment.HomeworkListener, AttendanceFragment.AttendanceListener {
    /**
     * Updated in onPageSelected each time a page is shown and reported by isHomeworkTabOpen(). It
     * stays false until the user first switches pages.
     */
    private var isHomeworkTabOpen = false

    /**
     * Created in setupViewPager, which runs only after the tab order arrives, so
     * scheduleOpenTabSelection checks isInitialized before using it.
     */
    private lateinit var pagerAdapter: BatchDetailsPagerAdapter

    /**
     * Filled in injectDependencies. It stays uninitialized when onCreate finds no batch code,
     * which is why onDestroy checks isInitialized.
     */
    @Inject
    lateinit var presenter: BatchDetailsPresenter<BatchDetailsView>

    /**
     * Set by onBatchLoaded and null until then, so readers use safe calls or pass it on as a
     * nullable value.
     */
    var batchDetails: BatchList? = null
    var timings: ArrayList<Timing>? = null
    /**
     * Tab to select after the pager is built, read from the param_open_tab extra. It may hold a
     * fragment tag, a page position as text, or a title that is looked up in upper case.
     */
    var openTab: String? = null
    private var isLoading = false
    lateinit var binding: ActivityBatchDetailsBinding
    /**
     * Kept only when the server returned at least one tab, and by then the tabs are already sorted
     * by order.
     */
    var batchTabsOrderSettings: BatchTabsOrderSettings? = null
    var batchCode: String? = null

    /**
     * Kept so that refreshOverview, showAnnouncementsTab and onActivityResult can reach these
     * pages directly.
     */
    var overviewFragment: BatchOverviewFragment? = null
    var announcementsFragment: AnnouncementHistoryFragment? = null
    var studyMaterialFragment: StudyMaterialFragment? = null

    override fun isLoading(): Boolean {
        return isLoading
    }

    /**
     * Returns RESULT_OK with an empty intent to the caller. onBackPressed uses this, so leaving
     * the screen always reports success.
     */
    fun finishWithResult() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Does nothing until setupViewPager has created the adapter. The selection is posted to the
     * view pager, so it runs on a later pass of the main thread, after the current setup has
     * finished.
     */
    fun scheduleOpenTabSelection() {
        if (!::pagerAdapter.isInitialized) {
            return
        }

        binding.viewPager.post {
            when {
                // Known tags map to their default title strings. Study material and live are
                // matched against their position as text instead: for example, "7" selects live
                // when live sits at index 7.
                openTab == BatchOverviewFragment.getFragmentTag() -> binding.viewPager.currentItem = pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_overview))
                openTab == AttendanceFragment.TAG -> binding.viewPager.currentItem = pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_attendance))
                openTab == "AnnouncementHistoryFragment" -> binding.viewPager.currentItem = pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_announcements))
                openTab == "BatchDetailsTestsFragment" -> binding.viewPager.currentItem = pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_tests))
                openTab == "ResourcesFragment" -> binding.viewPager.currentItem = pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_resources))
                openTab == "HomeworkFragment" -> binding.viewPager.currentItem = pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_homework))
                openTab == pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_study_material)).toString() -> binding.viewPager.currentItem = pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_study_material))
                openTab == pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_live)).toString() -> binding.viewPager.currentItem = pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_live))
                else -> {
                    // Fallback case: for example, openTab "tests" becomes "TESTS" and is looked up
                    // by name. The result is used only if it is a valid index below the page
                    // count; otherwise the current page stays.
                    val tabPosition = pagerAdapter.getPositionByName(openTab?.uppercase(Locale.ROOT))
                    if (!ViewUtils.isInvalidIndex(tabPosition) && tabPosition < pagerAdapter.count) {
                        binding.viewPager.currentItem = tabPosition
                    }
                }
            }
        }
    }

    /**
     * Opens the video only when its status is active and a non-empty YouTube key came back, by
     * routing a UTIL_VIDEO deep link that carries the key in paramOne. An active status without a
     * key does nothing. An inactive status shows the server message, or a fallback string when
     * that message is null.
     */
    override fun handleResourceStatus(resourceStatusResponseModel: ResourceStatusResponseModel) {
        if (ViewUtils.isActiveStatus(resourceStatusResponseModel.resourceStatusData.videoStatus)) {
            resourceStatusResponseModel.youtubeKey?.takeIf { ViewUtils.isNotNullOrEmpty(it) }?.let { videoKey ->
                DeeplinkNavigator.openDeeplink(
                    this, DeeplinkModel().apply {
                        screen = "UTIL_VIDEO"
                        paramOne = videoKey
                        paramTwo = ResourceConstants.ResourceType.YOUTUBE_HTML.type
                        paramThree = "false"
                    }, null
                )
            }
        } else {
            showMessage(
                resourceStatusResponseModel.message ?: getString(R.string.inactive_resource_fallback_message)
            )
        }
    }

    /**
     * These view callbacks have no effect on this screen.
     */
    override fun hideProgress3() {

    }

    override fun showDays(days: ArrayList<Day>?, showAll: Boolean) {

    }

    override fun setRefreshEnabled(enabled: Boolean) {

    }

    override fun onEmptyState() {

    }

    override fun setSwipeEnabled(enabled: Boolean) {

    }

    /**
     * Always allows content to be shown.
     */
    override fun canShowContent(): Boolean {
        return true
    }

    override fun hideEmptyState() {

    }

    override fun showLoader() {

    }

    override fun onDataCleared() {

    }

    override fun onTabChanged(position: Int, selected: Boolean) {

    }

    override fun setProgressVisible(visible: Boolean) {

    }

    /**
     * Fills the header from batchDetails. The name is trimmed, and a null batch sets all three
     * text views to null.
     */
    private fun setupHeader() {
        binding.batchName.text = batchDetails?.name?.trim()
        binding.subjectName.text = batchDetails?.subjectName
        binding.courseName.text = batchDetails?.courseName
    }

    /**
     * Must run before any presenter call: inject fills presenter, and attachView registers this
     * activity with it.
     */
    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * Adds titles and pages in matching order, so the nth title labels the nth fragment. Each page
     * is first looked up with findFragment by pager id and position, so fragments that
     * supportFragmentManager already holds (for example after recreation) are reused. A new
     * instance is built only when no fragment of the expected type is found. ViewUtils.hasValue on
     * the tab count decides between the configured list and the fixed default list.
     */
    private fun setupViewPager() {
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)

        if (ViewUtils.hasValue(batchTabsOrderSettings?.data?.tabs?.size, 0)) {
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_overview))

            // The overview page always comes first, ahead of the configured tabs, and uses the
            // default overview title.
            overviewFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_overview))
            ) as? BatchOverviewFragment ?: BatchOverviewFragment.newInstance(batchDetails, timings)
            pagerAdapter.addFragment(overviewFragment)

            // The tabs were sorted by order in onTabsOrderLoaded, so pages appear in that order,
            // each titled with its label. A tab id not matched below adds neither a title nor a
            // page.
            batchTabsOrderSettings?.data?.tabs?.let { tabs ->
                for (batchTabsModel in tabs) {
                    // Tabs marked with isActive == 0 are hidden
                    if (batchTabsModel.isActive == null || batchTabsModel.isActive != 0) {

                        when {
                            batchTabsModel.tabId == AppConstants.TabType.ANNOUNCEMENTS.value -> {
                                pagerAdapter.addTitle(batchTabsModel.label)
                                announcementsFragment =
                                    BatchDetailsPagerAdapter.findFragment(
                                        supportFragmentManager,
                                        binding.viewPager.id,
                                        pagerAdapter.getPositionByName(batchTabsModel.label)
                                    ) as? AnnouncementHistoryFragment ?: batchDetails?.let { batch ->
                                        AnnouncementHistoryFragment.newInstance(
                                            batchCode = batch.batchCode,
                                            batchId = batch.batchId,
                                            ownerId = batch.ownerId,
                                            sharedAnnouncement = null,
                                            batchDetails = null
                                        )
                                    }
                                pagerAdapter.addFragment(announcementsFragment)
                            }
                            batchTabsModel.tabId == AppConstants.TabType.STUDY_MATERIAL.value -> {
                                pagerAdapter.addTitle(batchTabsModel.label)
                                studyMaterialFragment =
                                    BatchDetailsPagerAdapter.findFragment(
                                        supportFragmentManager,
                                        binding.viewPager.id,
                                        pagerAdapter.getPositionByName(batchTabsModel.label)
                                    ) as? StudyMaterialFragment ?: StudyMaterialFragment.newInstance(
                                        batchDetails,
                                        null,
                                        false,
                                        0
                                    )
                                pagerAdapter.addFragment(studyMaterialFragment)
                            }
                            batchTabsModel.tabId == AppConstants.TabType.ASSIGNMENTS.value -> {
                                pagerAdapter.addTitle(batchTabsModel.label)
                                val assignmentsFragment =
                                    (BatchDetailsPagerAdapter.findFragment(
                                        supportFragmentManager,
                                        binding.viewPager.id,
                                        pagerAdapter.getPositionByName(batchTabsModel.label)
                                    ) as? AssignmentsFragment) ?: batchDetails?.let {
                                        AssignmentsFragment.newInstance(
                                            batchCode = it.batchCode,
                                            batchName = it.name,
                                            batchId = it.batchId,
                                            assignmentId = -1,
                                            selectedUserType = null
                                        )
                                    }
                                pagerAdapter.addFragment(assignmentsFragment)
                            }
                            batchTabsModel.tabId == AppConstants.TabType.TESTS.value -> {
                                pagerAdapter.addTitle(batchTabsModel.label)
                                val testsFragment =
                                    BatchDetailsPagerAdapter.findFragment(
                                        supportFragmentManager,
                                        binding.viewPager.id,
                                        pagerAdapter.getPositionByName(batchTabsModel.label)
                                    ) as? BatchDetailsTestsFragment
                                        ?: BatchDetailsTestsFragment.newInstance(
                                            batchDetails = batchDetails,
                                            intentData = null
                                        )
                                pagerAdapter.addFragment(testsFragment)
                            }
                            batchTabsModel.tabId == AppConstants.TabType.VIDEOS.value -> {
                                // The videos tab is added only when the presenter allows
                                // resources. Otherwise neither its title nor its page appears, and
                                // every later page moves down one position.
                                if (presenter.isResourcesAllowed()) {
                                    pagerAdapter.addTitle(batchTabsModel.label)
                                    val resourcesFragment =
                                        BatchDetailsPagerAdapter.findFragment(
                                            supportFragmentManager,
                                            binding.viewPager.id,
                                            pagerAdapter.getPositionByName(batchTabsModel.label)
                                        ) as? BatchResourcesFragment
                                            ?: BatchResourcesFragment.newInstance(
                                                batchDetails,
                                                null,
                                                false,
                                                0
                                            )
                                    pagerAdapter.addFragment(resourcesFragment)

                                }
                            }
                            batchTabsModel.tabId == AppConstants.TabType.ATTENDANCE.value -> {
                                pagerAdapter.addTitle(batchTabsModel.label)
                                val attendanceFragment = (BatchDetailsPagerAdapter.findFragment(
                                    supportFragmentManager,
                                    binding.viewPager.id,
                                    pagerAdapter.getPositionByName(batchTabsModel.label)
                                ) as? AttendanceFragment)
                                    ?: batchDetails?.let {
                                        AttendanceFragment.newInstance(
                                            batchCode = it.batchCode, batchId = it.batchId, isDetailedAttendence = null
                                        )
                                    }?.apply {
                                        // The listener is attached only to a newly built fragment,
                                        // not to one reused from the fragment manager.
                                        attendanceListener = this@StudentBatchDetailsActivity
                                    }
                                pagerAdapter.addFragment(attendanceFragment)
                            }
                            batchTabsModel.tabId == AppConstants.TabType.LIVE_VIDEOS.value -> {
                                pagerAdapter.addTitle(batchTabsModel.label)
                                val liveFragment =
                                    BatchDetailsPagerAdapter.findFragment(
                                        supportFragmentManager,
                                        binding.viewPager.id,
                                        pagerAdapter.getPositionByName(batchTabsModel.label)
                                    ) as? LiveFragment ?: batchDetails?.let {
                                        LiveFragment.newInstance(it.batchId, AppConstants.EntityType.BATCH.value)
                                    }
                                pagerAdapter.addFragment(liveFragment)
                            }
                        }
                    }
                }
            }
        } else {
            // Default layout: eight titles, or seven when resources are not allowed.
            pagerAdapter.apply {
                addTitle(getString(R.string.view_pager_batch_details_overview))
                addTitle(getString(R.string.view_pager_batch_details_attendance))
                addTitle(getString(R.string.view_pager_batch_details_homework))
                addTitle(getString(R.string.view_pager_batch_details_announcements))
                addTitle(getString(R.string.view_pager_batch_details_tests))
                if (presenter.isResourcesAllowed()) {
                    addTitle(getString(R.string.view_pager_batch_details_resources))
                }
                addTitle(getString(R.string.view_pager_batch_details_study_material))
                addTitle(getString(R.string.view_pager_batch_details_live))
            }

            overviewFragment =
                BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPager.id,
                    pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_overview))
                ) as? BatchOverviewFragment ?: BatchOverviewFragment.newInstance(
                    batchDetails, timings
                )
            // Fragments are added in exactly the title order above, with the same
            // isResourcesAllowed check, so titles and pages stay paired.
            pagerAdapter.addFragment(overviewFragment)

            pagerAdapter.addFragment(
                (BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPager.id,
                    pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_attendance))
                ) as? AttendanceFragment)
                    ?: batchDetails?.let {
                        AttendanceFragment.newInstance(
                            batchCode = it.batchCode, batchId = it.batchId, isDetailedAttendence = null
                        )
                    }?.apply {
                        attendanceListener = this@StudentBatchDetailsActivity
                    })
            pagerAdapter.addFragment(
                (BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPager.id,
                    pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_homework))
                ) as? AssignmentsFragment)
                    ?: batchDetails?.let {
                        AssignmentsFragment.newInstance(
                            batchCode = it.batchCode,
                            batchName = it.name,
                            batchId = it.batchId,
                            assignmentId = -1,
                            selectedUserType = null
                        )
                    })
            announcementsFragment =
                BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPager.id,
                    pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_announcements))
                ) as? AnnouncementHistoryFragment ?: batchDetails?.let {
                    AnnouncementHistoryFragment.newInstance(
                        batchCode = it.batchCode,
                        batchId = it.batchId,
                        ownerId = it.ownerId,
                        sharedAnnouncement = null,
                        batchDetails = null
                    )
                }
            pagerAdapter.addFragment(announcementsFragment)
            pagerAdapter.addFragment(
                BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPager.id,
                    pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_tests))
                ) as? BatchDetailsTestsFragment
                    ?: BatchDetailsTestsFragment.newInstance(batchDetails = batchDetails, intentData = null)
            )
            if (presenter.isResourcesAllowed()) {
                pagerAdapter.addFragment(
                    BatchDetailsPagerAdapter.findFragment(
                        supportFragmentManager,
                        binding.viewPager.id,
                        pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_resources))
                    ) as? BatchResourcesFragment
                        ?: BatchResourcesFragment.newInstance(
                            batchDetails,
                            null,
                            false,
                            0
                        )
                )
            }
            studyMaterialFragment =
                BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPager.id,
                    pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_study_material))
                ) as? StudyMaterialFragment ?: StudyMaterialFragment.newInstance(
                    batchDetails,
                    null,
                    false,
                    0
                )
            pagerAdapter.addFragment(studyMaterialFragment)
            pagerAdapter.addFragment(
                BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPager.id,
                    pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_live))
                ) as? LiveFragment ?: batchDetails?.let {
                    LiveFragment.newInstance(it.batchId, AppConstants.EntityType.BATCH.value)
                }
            )
        }

        binding.viewPager.apply {
            adapter = pagerAdapter
            // Setting the limit to the page count keeps every page's fragment alive once it has
            // been created, so switching tabs does not tear pages down.
            offscreenPageLimit = pagerAdapter.count
        }

        // The tabs take their titles from the adapter.
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Pages load lazily: a fragment loads its data the first time it is selected while
            // isDataLoaded is false. Every page must be a BaseFragment, or the cast throws.
            override fun onPageSelected(position: Int) {
                val fragment = pagerAdapter.getItem(position) as BaseFragment
                if (!fragment.isDataLoaded) {
                    fragment.loadData()
                }
                isHomeworkTabOpen = fragment is AssignmentsFragment
            }
        })
        // For a VIDEOS request from a parent account, this returns before any tab is selected and
        // no video is opened.
        openTab?.let { _openTab ->
            if ("VIDEOS".equals(_openTab, true)) {
                if (presenter.getUserData().getUserType() == AppConstants.PersonType.PARENT.value) {
                    return
                }
            }

            scheduleOpenTabSelection()

            // Only a VIDEOS request goes on to open a specific video from the PARAM_THREE extra.
            if (!"VIDEOS".equals(_openTab, true)) {
                return
            }

            var videoKey = intent.getStringExtra("PARAM_THREE")
            if (videoKey != null) {
                // The key may arrive encoded, so decode() is applied only when needsDecoding()
                // says it is needed.
                if (videoKey.needsDecoding()) {
                    videoKey = videoKey.decode()
                }

                // The key and batchCode must both be non-empty before the presenter is asked to
                // open the resource; otherwise the invalid-link message is shown. When the extra
                // is missing, both steps are skipped.
                if ((!videoKey.isNullOrEmpty()) && (!batchCode.isNullOrEmpty())) {
                    batchCode?.let { presenter.openResource(videoKey, it) }
                } else showMessageRes(R.string.invalid_link_message)
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        // The back button goes through onBackPressed, so it also finishes with RESULT_OK.
        binding.backButton.setOnClickListener { onBackPressed() }
    }

    @SuppressLint("RestrictedApi")
    private fun initViews() {
        // INVISIBLE hides the progress bar but keeps its layout space, while GONE removes the
        // empty state from the layout entirely.
        binding.progressBar.visibility = View.INVISIBLE
        binding.emptyState.visibility = View.GONE

        setupToolbar()
        setupViewPager()
        setupHeader()
    }

    // Overridden methods

    override fun showAnnouncementsTab() {
        // Selects the page titled with the default announcements string. Nothing happens until the
        // announcements fragment exists.
        if (announcementsFragment != null) {
            binding.viewPager.setCurrentItem(
                pagerAdapter.getPositionByName(getString(R.string.view_pager_batch_details_announcements))
            )
        }
    }

    /**
     * Stores the batch and its timings, then requests the tab order for that batch code. The views
     * are built only when that order comes back.
     */
    override fun onBatchLoaded(batchDetail: BatchList) {
        batchDetails = batchDetail
        timings = batchDetails?.timings

        batchDetails?.let { presenter.fetchTabsOrder(it.batchCode) }
    }

    override fun onTabsOrderLoaded(batchTabsOrderSettings: BatchTabsOrderSettings) {
        try {
            // Settings are kept only if they contain tabs. The tabs are sorted in ascending order:
            // for example, orders 3, 1, 2 become 1, 2, 3.
            if (batchTabsOrderSettings.data.tabs.size > 0) {
                this.batchTabsOrderSettings = batchTabsOrderSettings
                batchTabsOrderSettings.data?.tabs?.sortWith(
                    Comparator { model, model1 -> model.order!! - model1.order!! }
                )
            }
        } catch (e: Exception) {
            // Any failure, such as a tab with a null order making the comparator throw, is printed
            // and does not stop the screen from loading.
            e.printStackTrace()
        }

        // Views are built whether or not the settings were usable; setupViewPager then chooses
        // between configured and default tabs.
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 765 is the request code used by openAnnouncementPreview. Result 767 tells the
        // announcements page that a notice was updated, and 768 tells it that one was added.
        if (requestCode == 765) {
            when (resultCode) {
                767 -> {
                    data?.getParcelableExtra<NoticeHistoryItem>("param_notice_item")?.let {

                    }

                    announcementsFragment?.onNoticeUpdated()
                }
                768 -> {
                    data?.getParcelableExtra<NoticeHistoryItem>("param_notice_item")?.let {

                    }
                    announcementsFragment?.onNoticeAdded()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back always finishes with RESULT_OK through finishWithResult instead of the default
        // handling.
        finishWithResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBatchDetailsBinding.inflate(layoutInflater)
        // Only the binding is inflated here; the pager is built later, once onTabsOrderLoaded has
        // run.
        setContentView(binding.root)
        // A link (SCREEN_BATCH_DETAILS) carries the batch code in its paramOne.
        intent?.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.paramOne?.let { intent.putExtra("PARAM_BATCH_CODE", it) }

        // Without a batch code, nothing is injected or fetched: an error is shown and the activity
        // finishes.
        if (intent?.getStringExtra("PARAM_BATCH_CODE") != null) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")

            // openTab stays null unless the extra holds a value.
            if (intent.hasExtra("param_open_tab") && intent.getStringExtra("param_open_tab") != null) {
                openTab = intent.getStringExtra("param_open_tab")
            }

            injectDependencies()

            // When cached data is available, details are fetched only if the network is up.
            // Without a cache, they are always requested.
            batchCode?.let {
                if (presenter.isCacheAvailable()) {
                    if (presenter.isNetworkAvailable()) {
                        presenter.fetchBatchDetails(it)
                    }
                } else {
                    presenter.fetchBatchDetails(it)
                }
            }
        } else {
            showErrorRes(R.string.error_in_displaying_batch)
            finish()
        }

    }

    override fun onDestroy() {
        // presenter is uninitialized when onCreate finished early without a batch code, hence the
        // check before detaching.
        if (::presenter.isInitialized) {
            presenter.detachView()
        }
        super.onDestroy()
    }

    override fun openBatchTimings() {
        val batchTimingIntent = Intent(this, BatchTimingActivity::class.java)
        // The batch extras are added only once batchDetails has loaded, while PARAM_IS_STUDENT is
        // always set to true.
        batchDetails?.let {
            batchTimingIntent.putExtra("PARAM_BATCH_CODE", it.batchCode)
            batchTimingIntent.putExtra("PARAM_COURSE_ID", it.courseId)
            batchTimingIntent.putExtra("PARAM_BATCH_ID", it.batchId)
        }
        batchTimingIntent.putExtra("PARAM_IS_STUDENT", true)
        startActivityForResult(batchTimingIntent, 9433)
    }

    override fun isHomeworkTabOpen(): Boolean {
        return isHomeworkTabOpen
    }

    override fun openAnnouncementPreview(noticeHistoryItem: NoticeHistoryItem?) {
        // Launches the preview activity by class name with the notice and, once loaded, the batch
        // code and id. Its result comes back through onActivityResult under request code 765.
        val announcementPreviewIntent = Intent().setClassName(this, "co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity")
        announcementPreviewIntent.putExtra(
            "param_notice_item", noticeHistoryItem
        )
        batchDetails?.let {
            announcementPreviewIntent.putExtra("PARAM_BATCH_CODE", it.batchCode)
            announcementPreviewIntent.putExtra("PARAM_BATCH_ID", it.batchId)
        }

        startActivityForResult(announcementPreviewIntent, 765)
    }

    override fun refreshOverview() {
        // Loads the overview page only if it has not loaded data yet, matching the lazy loading in
        // onPageSelected.
        overviewFragment?.let { if (!it.isDataLoaded) it.loadData() }
    }

    override fun getCreatedDate(): String {
        // Returns an empty string when the batch or its created date is missing.
        return batchDetails?.createdDate ?: ""
    }

    override fun setLoading(loading: Boolean) {
        // Stores the flag that isLoading() reports back.
        isLoading = loading
    }

    companion object {}

}
