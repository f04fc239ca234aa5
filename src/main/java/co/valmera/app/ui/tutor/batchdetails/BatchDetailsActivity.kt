/*
 * Shows one teaching batch as a ViewPager of tabs and routes actions between those tabs and the
 * screens they open. onCreate takes the batch code from the intent or a deeplink, registers two
 * local broadcast receivers and an Rx bus subscription, and asks the view model for batch details.
 * A successful details response stores the batch and co-owner settings and requests the tab order,
 * and only that second response builds the toolbar, pager and header. Each tab setup method reuses
 * the fragment the FragmentManager holds for its pager slot or creates one, keeping a reference so
 * later results, broadcasts and bus events reach it. Edit actions pass through hasEditPermission,
 * which checks the archived flag that fragments set and the owner's premium status.
 */
package co.valmera.app.ui.tutor.batchdetails

import adapters.BatchDetailsPagerAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import announcements.AnnouncementHistoryFragment
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import attendance.AttendanceFragment
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceState
import io.reactivex.disposables.Disposable
import callbacks.BatchDetailsCallbacks
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchCoownerSettingsModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity
import co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender.BatchTimingsWithCalender
import co.valmera.app.ui.tutor.batchdetails.settings.BatchSettingsActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchDetailsFragment
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment
import co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddStudentsActivity
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import databinding.ActivityBatchDetailsBinding
import ui.ActiveStatusChangedEvent
import ui.BatchRefreshEvent
import extensions.decode
import extensions.hasValue
import extensions.isEnabled
import extensions.needsDecoding
import extensions.toVisibility
import homework.AssignmentsFragment
import live.LiveFragment
import overview.BatchOverviewFragment
import permissions.PermissionRequest
import premium.PremiumDialog
import resources.BatchResourcesFragment
import share.ShareDialogBuilder
import studymaterial.StudyMaterialFragment
import tests.BatchDetailsTestsFragment
import constants.AppConstants
import utils.ResourceConstants
import utilities.DeeplinkNavigator
import utils.FileUtils
import viewmodel.BatchDetailsViewModel
import java.util.ArrayList
import java.util.HashMap

/**
 * Acts as the listener for every tab fragment and for BatchDetailsCallbacks, so fragments ask it
 * for permissions, archive state and organization details, and ask it to switch tabs or open
 * settings, timings and student screens. It keeps one reference per tab fragment, and
 * child-activity results and events are forwarded to those references.
 */
class BatchDetailsActivity : BaseActivity(), BatchOverviewFragment.BatchOverviewListener, BatchStudentsFragment.BatchStudentsListener, AnnouncementHistoryFragment.AnnouncementHistoryListener,
    BatchDetailsTestsFragment.BatchDetailsTestsListener, BatchResourcesFragment.BatchResourcesListener, StudyMaterialFragment.StudyMaterialListener, AttendanceFragment.AttendanceListener, AssignmentsFragment.HomeworkListener,
    LiveFragment.LiveListener, View.OnClickListener, BatchDetailsCallbacks {

    /**
     * Set only through setArchived, which fragments call. While it is true, hasEditPermission
     * shows the archive toast and returns false, which blocks settings, announcement preview and
     * the join-requests screen's premium flag.
     */
    private var archived: Boolean = false
    private lateinit var viewModel: BatchDetailsViewModel
    private lateinit var binding: ActivityBatchDetailsBinding
    /**
     * Holds the Rx bus subscription made in subscribeToEvents. onDestroy disposes it if it is not
     * already disposed.
     */
    private var disposable: Disposable? = null
    /**
     * Read once from the intent in onCreate and used for the details, tab-order and
     * resource-status requests. It is not replaced when an edit returns a new batch; only batch
     * is.
     */
    private var batchCode: String? = null

    /**
     * Stays null until setupViewPager runs, which happens only after the tab-order response
     * succeeds. Every tab lookup or selection method checks it first, so calls made before then do
     * nothing.
     */
    private var pagerAdapter: BatchDetailsPagerAdapter? = null

    /**
     * Set by setBatch from the details response and replaced from the 9432/12311 result. It can be
     * null before loading finishes or when the result carries no batch, so every read here is
     * null-safe.
     */
    private var batch: BatchList? = null
    /**
     * Taken from batch.batchCoownerSettings in setBatch. applyCoownerSettings changes its fields
     * in place, and the same object is then handed to the fragments and to child screens as an
     * extra.
     */
    private var coownerSettings: BatchCoownerSettings? = null
    /**
     * The type/value list returned by BatchSettingsActivity under request 1222.
     * applyCoownerSettingsToFragments copies it onto coownerSettings.
     */
    private var coownerSettingsModels:ArrayList<BatchCoownerSettingsModel>? = null

    /**
     * initTabs resets it to Day.getDaysList(true). onDaysUpdated replaces it, including with null.
     */
    private var days: ArrayList<Day>? = null

    /**
     * Copied from the non-null "param_open_tab" extra. scheduleTabSelection maps it to a tab once
     * the pager exists, and the value "videos" also starts a resource-status request.
     */
    private var openTab: String? = null

    /**
     * Updated in onPageSelected to whether the selected page is an AssignmentsFragment.
     * isHomeworkTabSelected reports it.
     */
    private var homeworkTabSelected : Boolean = false
    /**
     * One-shot flag from "PARAM_OPEN_TAB_JOIN". setupViewPager clears it before opening the
     * join-requests screen, so a later rebuild of the pager does not open that screen again.
     */
    private var openJoinTab: Boolean = false
    /**
     * getIntExtra gives 0 when the extra is absent, so fetchBatchDetails then receives the string
     * "0".
     */
    private var batchId: Int? = null

    /**
     * Each tab reference below is set by its setup method. It stays null if that tab was never
     * added or if creation was skipped because batch or coownerSettings was null.
     */
    private var overviewFragment: BatchOverviewFragment? = null
    private var studentsFragment: BatchDetailsFragment? = null
    private var liveFragment: LiveFragment? = null
    private var announcementsFragment: AnnouncementHistoryFragment? = null
    private var attendanceFragment: AttendanceFragment? = null
    private var testsFragment: BatchDetailsTestsFragment? = null
    private var videosFragment: BatchResourcesFragment? = null
    private var studyMaterialFragment: StudyMaterialFragment? = null
    private var assignmentsFragment: AssignmentsFragment? = null
    /**
     * Stored only when the response has at least one tab. Without it, setupViewPager falls back to
     * the fixed default tab list.
     */
    private var tabsOrderSettings: BatchTabsOrderSettings? = null
    /**
     * Filled by setBatch with the batch id, name and code.
     */
    private val analyticsParams = HashMap<String, Any>()
    /**
     * Registered in onCreate on LocalBroadcastManager for "announcement_broadcast_event" and
     * unregistered in onDestroy. It reloads the announcements tab if that fragment exists.
     */
    private val announcementReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            announcementsFragment?.reloadAnnouncements()
        }
    }
    /**
     * Registered for "API_CREATE_TUTOR_HW" in the same way. It refreshes the homework tab only
     * when that fragment exists.
     */
    private val homeworkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            assignmentsFragment?.let {
                it.refreshHomework()
            }
        }
    }

    /**
     * Spreads the vararg back out so the view model receives the same permission list.
     */
    override fun checkPermissions(vararg permissions: String): Array<PermissionRequest> {
        return viewModel.getPermissionRequests(*permissions)
    }

    override fun isArchived(): Boolean {
        return getArchivedFlag()
    }

    /**
     * The settings screen's result comes back under request code 1222. When hasEditPermission
     * refuses, the user sees its toast, dialog or alert instead.
     */
    override fun openSettings() {
        if (hasEditPermission()) {
            viewModel.isAdmin()
            val intent = Intent(this, BatchSettingsActivity::class.java)
            intent.putExtra("param_batch_details", batch)
            intent.putExtra("param_coowner_settings", coownerSettings)
            startActivityForResult(intent, 1222)
        }
    }

    /**
     * The list is stored even when it is null. Timings are rebuilt and pushed to the overview tab
     * only when refreshDetails is true and a list was given.
     */
    override fun onDaysUpdated(updatedDays: ArrayList<Day>?, refreshDetails: Boolean) {
        this.days = updatedDays
        if (refreshDetails && days != null) {
            overviewFragment?.setTimings(viewModel.buildTimings(days!!))
        }
    }

    /**
     * Toggles the floating action button, not a progress view. onPageSelected hides the same
     * button on every page change.
     */
    override fun setProgressVisible(show: Boolean) {
        binding.fabBatchDetails.visibility = show.toVisibility()
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return viewModel.getOrganizationDetails()
    }

    /**
     * Returns null until the details response has arrived.
     */
    override fun getBatchList(): BatchList? {
        return this.batch
    }

    /**
     * When nothing was restored and batch is null, announcementsFragment stays null and null is
     * passed to addFragment for this slot.
     */
    private fun setupAnnouncementsTab() {
        if (pagerAdapter != null) {
            // findFragment returns a fragment the FragmentManager already restored for this pager
            // slot, e.g. after recreation. Reusing it avoids a second instance. The slot is the
            // position of the fragment about to be added, whatever the tab's title.
            announcementsFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.count) as? AnnouncementHistoryFragment
            if (announcementsFragment == null) {
                if (batch != null) {
                    announcementsFragment = AnnouncementHistoryFragment.newInstance(batch?.batchCode, batch?.batchId, (batch as BatchList).ownerId, coownerSettings, batch?.name)
                } else announcementsFragment = null
            }
            pagerAdapter!!.addFragment(announcementsFragment)
        }
    }

    /**
     * Unlike the announcements tab, this one is created even when batch is null, with that null
     * batch passed into newInstance.
     */
    private fun setupTestsTab() {
        if (pagerAdapter != null) {
            testsFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.count)
                    as? BatchDetailsTestsFragment ?: BatchDetailsTestsFragment.newInstance(batch,coownerSettings)
            pagerAdapter!!.addFragment(testsFragment)
        }
    }

    /**
     * A fragment is created only when batch is non-null. Otherwise the null reference is added,
     * the same as in the announcements tab.
     */
    private fun setupHomeworkTab() {
        if (pagerAdapter != null) {
            assignmentsFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.count)
                    as? AssignmentsFragment
            if (assignmentsFragment == null) {
                if (batch != null) assignmentsFragment =
                    AssignmentsFragment.newInstance(batch?.batchCode,batch?.name,(batch as BatchList).batchId,(batch as BatchList).ownerId, coownerSettings)
            }
            pagerAdapter!!.addFragment(assignmentsFragment)
        }
    }
    /**
     * The student permission and current student count are taken at creation time. A restored
     * fragment keeps whatever it was built with.
     */
    private fun setupLiveTab() {
        if (pagerAdapter != null) {
            liveFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.count) as LiveFragment?
            if (liveFragment == null) {
                liveFragment = liveFragment?:if (batch != null) LiveFragment.newInstance((batch as BatchList).batchId,AppConstants.EntityType.BATCH.value,batch?.name,hasStudentPermission(),batch?.currentStudentsCount)
                else null
            }
            pagerAdapter!!.addFragment(liveFragment)
        }
    }
    /**
     * Created even when batch is null. This is the fragment that later receives updateBatch,
     * refreshTimings and refreshData calls.
     */
    private fun setupOverviewTab() {
        if (pagerAdapter != null) {
            overviewFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.count)
                    as? BatchOverviewFragment
            if (overviewFragment == null) overviewFragment = BatchOverviewFragment.newInstance(batch,coownerSettings)
            pagerAdapter!!.addFragment(overviewFragment)
        }
    }
    /**
     * Added only where the caller includes the resources or videos tab. In default mode that
     * depends on viewModel.isResourcesEnabled().
     */
    private fun setupVideosTab() {
        if (pagerAdapter != null) {
            videosFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.count)
                    as? BatchResourcesFragment
            if (videosFragment == null) videosFragment = BatchResourcesFragment.newInstance(batch,coownerSettings,false,0)
            pagerAdapter!!.addFragment(videosFragment)
        }
    }

    /**
     * Finds the tab by the localized default attendance title. In ordered mode tab titles come
     * from the server labels, so the match depends on the label being that same string.
     */
    override fun showAttendanceTab() {
        if (pagerAdapter != null) {
            binding.viewPager.currentItem = pagerAdapter!!.getPositionByName(getString(R.string.view_pager_batch_details_attendance))
        }
    }

    /**
     * The fragment receives the current user id from the data manager together with the batch
     * owner id. With no batch and no restored fragment, null is added.
     */
    private fun setupStudentsTab() {
        if (pagerAdapter != null) {
            studentsFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.count) as? BatchDetailsFragment
            if (studentsFragment == null) {
                studentsFragment = if (batch != null) BatchDetailsFragment.
                newInstance(batch?.shareMessage,batch?.batchCode,batch?.name,(batch as BatchList).batchId,viewModel.getDataManager().getUserId(),(batch as BatchList).ownerId,false,coownerSettings) else null
            }
            pagerAdapter!!.addFragment(studentsFragment)
        }
    }

    /**
     * Created even when batch is null.
     */
    private fun setupStudyMaterialTab() {
        if (pagerAdapter != null) {
            studyMaterialFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.count) as? StudyMaterialFragment
            if (studyMaterialFragment == null) {
                studyMaterialFragment = StudyMaterialFragment.newInstance(if (batch != null) batch else null,coownerSettings,false,0)
            }
            pagerAdapter!!.addFragment(studyMaterialFragment)
        }
    }

    /**
     * Does nothing at all when the students fragment is absent. Otherwise it switches the list
     * between requested and current students, then moves the pager to the tab with the default
     * students title.
     */
    override fun setStudentsRequestedMode(requested: Boolean) {
        if (studentsFragment != null) {
            if (requested) studentsFragment!!.showStudentsOfType(AppConstants.StudentsType.REQUESTED.value)
            else studentsFragment!!.showStudentsOfType(AppConstants.StudentsType.CURRENT.value)
            if (pagerAdapter != null) {
                binding.viewPager.currentItem = pagerAdapter!!.getPositionByName(getString(R.string.view_pager_batch_details_students))
            }
        }
    }

    /**
     * Used for the ATTENDANCE tab in ordered mode. The slot comes from the position of tab.label,
     * which setupViewPager adds as a title just before calling this. The fragment is created only
     * when coownerSettings is non-null; otherwise null is added.
     */
    private fun setupCustomTab(tab: BatchTabsModel) {
        if (pagerAdapter != null) {
            attendanceFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.getPositionByName(tab.label)) as? AttendanceFragment
            if (attendanceFragment == null)
                attendanceFragment = if (coownerSettings != null) {
                    AttendanceFragment.newInstance(coownerSettings!!)
                }
                else {
                    null
                }
            pagerAdapter!!.addFragment(attendanceFragment)
        }
    }

    /**
     * Used in default mode. The slot is the position of the default attendance title, which was
     * added with all other titles before any fragment.
     */
    private fun setupAttendanceTab() {
        if (pagerAdapter != null) {
            attendanceFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter!!.getPositionByName(getString(R.string.view_pager_batch_details_attendance))) as? AttendanceFragment
            if (attendanceFragment == null)
                attendanceFragment = if (coownerSettings != null) {
                    AttendanceFragment.newInstance(coownerSettings!!)
                }
                else {
                    null
                }
            pagerAdapter!!.addFragment(attendanceFragment)
        }
    }

    /**
     * Returns result code 12322 with an empty intent to the caller. Back presses and the settings
     * screen's 12322 result both end here.
     */
    private fun finishWithResult() {
        val intent = Intent()
        setResult(12322, intent)
        finish()
    }

    /**
     * Archived batches are refused first, with a toast. Otherwise permission is refused only when
     * batch.ownerPremiumStatus equals AppConstants.YesNo.NO.value; a null batch or any other
     * status counts as permitted. Example: status NO and the viewer owns the batch gives
     * PremiumDialog and false; status NO for a non-owner gives the expiry alert and false.
     * setBatch and onResume call it just for these prompts.
     */
    override fun hasEditPermission(): Boolean {
        if (getArchivedFlag()) {
            showToastMessage(R.string.archive_batch)
            return false
        }
        val hasPermission = batch?.let { it.ownerPremiumStatus != AppConstants.YesNo.NO.value } ?: true
        if (!hasPermission) if (viewModel.isBatchOwner(if (batch != null) batch?.ownerId else null)) PremiumDialog().show(
            supportFragmentManager,
            PremiumDialog.TAG
        ) else {
            showAlertMessage(R.string.premium_expired_purchase_again, false)
        }
        return hasPermission
    }

    private fun getArchivedFlag(): Boolean {
        return archived
    }

    override fun onAddStudents() {
        refreshBatch()
    }

    /**
     * True for the batch owner. Otherwise the co-owner's studentManagementPermission decides,
     * through isEnabled on a possibly null value.
     */
    private fun hasStudentPermission(): Boolean {
        val isOwner = batch != null && viewModel.isBatchOwner(batch?.ownerId)
        return isOwner || coownerSettings?.studentManagementPermission.isEnabled()
    }

    /**
     * Observes three LiveData streams. Each shows progress on LOADING and hides it on ERROR, but a
     * failed details load shows no message, while the other two pass the error to onError.
     */
    private fun observeViewModel() {
        viewModel.getBatchDetailsLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceState.LOADING -> showProgress()
                ResourceState.ERROR -> hideProgress()
                // Tabs are not built here: setBatch requests the tab order, and that response
                // builds the UI.
                ResourceState.SUCCESS -> {
                    hideProgress()
                    setBatch(resource.data)
                }
                else -> {}
            }
        }

        viewModel.getResourceStatusLiveData().observe(this) {
            when (it.status) {
                ResourceState.LOADING -> showProgress()
                ResourceState.ERROR -> {
                    hideProgress()
                    onError(it.error?.localizedMessage)
                }
                ResourceState.SUCCESS -> {
                    hideProgress()
                    // An enabled resource with a YouTube key opens the video utility screen
                    // through DeeplinkNavigator. An enabled resource without a key does nothing. A
                    // disabled one shows the server message, or a fallback string when there is
                    // none.
                    if (it.data?.resourceStatusData?.videoStatus.isEnabled()) {
                        if (it.data?.youtubeKey.hasValue()) {
                            val deeplinkModel = DeeplinkModel()
                            deeplinkModel.screen = "UTIL_VIDEO"
                            deeplinkModel.paramOne = it.data?.youtubeKey
                            deeplinkModel.paramTwo = ResourceConstants.ResourceType.YOUTUBE_HTML.type
                            deeplinkModel.paramThree = "false"
                            DeeplinkNavigator.openDeeplink(this, deeplinkModel, null)
                        }
                    }
                    else showMessage(it.data?.message ?: getString(R.string.inactive_resource_fallback_message))
                }
                else -> {}
            }
        }
        viewModel.getBatchTabsOrderLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceState.LOADING -> showProgress()
                ResourceState.ERROR -> {
                    hideProgress()
                    onError(resource.error?.localizedMessage)
                }
                // Every successful tab-order response rebuilds the pager and header through
                // applyTabsOrder.
                ResourceState.SUCCESS -> {
                    hideProgress()
                    resource.data?.let {
                        applyTabsOrder(it)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Picks the action from the type of the page now shown and forwards it to the matching stored
     * fragment. Students, overview, attendance, study material and live pages have no branch here,
     * so a click on them does nothing.
     */
    private fun onFabClick() {
        when (pagerAdapter?.getItem(binding.viewPager.currentItem)) {
            is AnnouncementHistoryFragment -> {
                announcementsFragment?.onFabClicked()
            }
            is BatchDetailsTestsFragment -> {
                testsFragment?.onAddTestClicked("FAB")
            }
            is BatchResourcesFragment -> {
                videosFragment?.onFabClicked()
            }
            is AssignmentsFragment -> {
                assignmentsFragment?.onFabClicked()
            }
        }
    }

    /**
     * Finds the tab by the localized default announcements title, with the same label caveat as
     * showAttendanceTab.
     */
    override fun showAnnouncementsTab() {
        if (pagerAdapter != null) {
            binding.viewPager.currentItem = pagerAdapter!!.getPositionByName(getString(R.string.view_pager_batch_details_announcements))
        }
    }

    /**
     * PARAM_HAS_EDIT_PERM is 1 when the view model reports both admin and edit access. Otherwise
     * it is 1 for the batch owner, then the co-owner's batchEditPermission, then null. Example: a
     * non-admin co-owner whose batchEditPermission is v receives v. The screen is launched through
     * intentLauncher, so a RESULT_OK refreshes the overview tab.
     */
    private fun openBatchTimingsCalendar() {
        val intent = Intent(this, BatchTimingsWithCalender::class.java)
        intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
        intent.putExtra("PARAM_BATCH_CREATED_DATE", batch?.createdDate)
        intent.putExtra("PARAM_BATCH_OWNER_NAME", batch?.ownerName)
        intent.putExtra("PARAM_BATCH_CODE", batch?.batchCode)
        intent.putExtra("PARAM_BATCH_OWNER_ID", batch?.ownerId)
        val hasPermission = if (!viewModel.isAdmin() || !viewModel.hasEditAccess()) {
            if (viewModel.isBatchOwner(batch?.ownerId)) 1
            else if (batch?.batchCoownerSettings != null) {
                batch?.batchCoownerSettings?.batchEditPermission
            } else null
        } else 1
        intent.putExtra("PARAM_HAS_EDIT_PERM", hasPermission)
        intentLauncher.launch(intent)
    }

    /**
     * The result comes back under 1231, where a returned batch code replaces this screen with a
     * new details screen.
     */
    private fun openCreateBatch() {
        val intent = Intent(this, CreateBatchActivity::class.java)
        intent.putExtra("param_batch_details", batch)
        startActivityForResult(intent, 1231)
    }

    /**
     * The subscription lives until onDestroy. Subscriber errors are wrapped and logged through
     * FileUtils. The BatchRefreshEvent sent from the 101 result also comes back through here.
     */
    private fun subscribeToEvents() {
        val bus = (applicationContext as ValmeraApplication).getRxBus()
        disposable = bus.toObservable().subscribe({
            // AppSharingData events open the share dialog. A BatchRefreshEvent (students added, a request
            // answered) reloads the students and overview tabs, once its sender is done.
            if (it is AppSharingData) ShareDialogBuilder.newInstance(this, it, this).show()
            else if (it is BatchRefreshEvent) binding.root.post {
                studentsFragment?.showStudentsOfType(AppConstants.StudentsType.CURRENT.value)
                overviewFragment?.refreshData()
            }
        }) { throwable: Throwable ->
            FileUtils.logException(Exception(throwable.message))
        }
    }

    /**
     * A null batch is stored but triggers nothing else. For a real batch it surfaces archive and
     * premium prompts, records analytics values and adopts the batch's co-owner settings before
     * requesting the tab order. That request uses the intent's batchCode, not the batch's own
     * code.
     */
    private fun setBatch(batch: BatchList?) {
        this.batch = batch
        if(batch!=null){
            hasEditPermission()
            analyticsParams.apply {
                this["batchId"] = batch.batchId
                this["batchName"] = batch.name
                this["batchCode"] = batch.batchCode
            }
            coownerSettings = batch.batchCoownerSettings
            viewModel.fetchBatchTabsOrder(batchCode)
        }
    }

    /**
     * Posted to the pager so it runs after the adapter and tab layout are attached. If the adapter
     * is missing by then, it returns without changing the tab.
     */
    private fun scheduleTabSelection() {
        binding.viewPager.post {
            val adapter = pagerAdapter ?: return@post
            when (openTab) {
                BatchOverviewFragment.getFragmentTag() ->
                    binding.viewPager.currentItem = adapter.getPositionByName(getString(R.string.view_pager_batch_details_overview))
                BatchStudentsFragment.TAG ->
                    binding.viewPager.currentItem = adapter.getPositionByName(getString(R.string.view_pager_batch_details_students))
                "TutorAttendanceFragment" ->
                    binding.viewPager.currentItem = adapter.getPositionByName(getString(R.string.view_pager_batch_details_announcements))
                "AnnouncementHistoryFragment" ->
                    binding.viewPager.currentItem = adapter.getPositionByName(getString(R.string.view_pager_batch_details_announcements))
                "BatchDetailsTestsFragment" ->
                    binding.viewPager.currentItem = adapter.getPositionByName(getString(R.string.view_pager_batch_details_tests))
                "ResourcesFragment" ->
                    binding.viewPager.currentItem = adapter.getPositionByName(getString(R.string.view_pager_batch_details_resources))
                // These three branch values are tab positions turned into strings, not tags. For
                // example, if the homework title sits at index 3, openTab "3" selects homework,
                // unless an earlier branch already matched.
                adapter.getPositionByName(getString(R.string.view_pager_batch_details_homework)).toString() ->
                    binding.viewPager.currentItem = adapter.getPositionByName(getString(R.string.view_pager_batch_details_homework))
                adapter.getPositionByName(getString(R.string.view_pager_batch_details_study_material)).toString() ->
                    binding.viewPager.currentItem = adapter.getPositionByName(getString(R.string.view_pager_batch_details_study_material))
                adapter.getPositionByName(getString(R.string.view_pager_batch_details_live)).toString() ->
                    binding.viewPager.currentItem = adapter.getPositionByName(getString(R.string.view_pager_batch_details_live))
                else -> {
                    // Otherwise the requested tab is matched against the upper-cased tab titles
                    val position = adapter.getPositionByName(openTab?.toUpperCase())
                    // A position equal to AppConstants.YesNo.NO.value, or at or beyond the tab
                    // count, is ignored and the current tab is kept.
                    if (position != AppConstants.YesNo.NO.value && position < adapter.count) {
                        binding.viewPager.currentItem = position
                    }
                }
            }
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }

    /**
     * Tabs are sorted in place by ascending order value through subtraction. Any exception, such
     * as a null order hitting !!, is printed and swallowed. tabsOrderSettings is assigned before
     * sorting, and initTabs runs in every case, so the pager is always built.
     */
    private fun applyTabsOrder(settings: BatchTabsOrderSettings) {
        try {
            if (settings.data.tabs.size > 0) {
                this.tabsOrderSettings = settings
                settings.data?.tabs?.sortWith { tab1, tab2 -> tab1.order!! - tab2.order!! }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        initTabs()
    }

    /**
     * Timings and subjects are hidden on every call. The label reads owner for the batch owner and
     * the faculty text for anyone else.
     */
    private fun updateHeader() {
        binding.tvBatchName.text = batch?.name?.trim()
        binding.tvTimings.visibility = View.GONE
        binding.tvSubjects.visibility = View.GONE
        binding.tvOwnerLabel.text = if (viewModel.isBatchOwner(batch?.ownerId)) getString(R.string.owner) else getString(R.string.activity_attendance_id_tv_faculty_text)
    }

    /**
     * Results are dispatched on request code first, then on result code. Unlisted combinations are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when (requestCode) {
            // Request 1222 comes from BatchSettingsActivity. Every handled code except 12322 first
            // copies the returned co-owner models into coownerSettings and the fragments. 12311
            // then opens the update screen, 12326 the create screen and 12321 the timings screen,
            // while RESULT_OK only applies the settings.
            1222 -> {
                when (resultCode) {
                    12311 -> {
                        val coownerSettings = intent?.getParcelableArrayListExtra<BatchCoownerSettingsModel>("param_coowner_settings")
                        coownerSettingsModels = coownerSettings
                        applyCoownerSettingsToFragments()
                        openUpdateBatch(12311, true)
                    }
                    12326 -> {
                        val coownerSettings = intent?.getParcelableArrayListExtra<BatchCoownerSettingsModel>("param_coowner_settings")
                        coownerSettingsModels = coownerSettings
                        applyCoownerSettingsToFragments()
                        openCreateBatch()
                    }
                    12321 -> {
                        val coownerSettings = intent?.getParcelableArrayListExtra<BatchCoownerSettingsModel>("param_coowner_settings")
                        coownerSettingsModels = coownerSettings
                        applyCoownerSettingsToFragments()
                        openBatchTimings()
                    }
                    Activity.RESULT_OK ->{
                        val coownerSettings = intent?.getParcelableArrayListExtra<BatchCoownerSettingsModel>("param_coowner_settings")
                        coownerSettingsModels = coownerSettings
                        applyCoownerSettingsToFragments()
                    }
                    // Passes the close on to this screen's own caller with the same 12322 code.
                    12322 -> finishWithResult()
                }
            }
            // Request 9432 comes from UpdateBatchActivity. 1001 reopens settings. 12311 replaces
            // batch with the returned one (null if absent) and pushes it to the header, overview,
            // students, announcements and tests tabs; coownerSettings is not re-read from it.
            9432 -> {
                when (resultCode) {
                    1001 -> openSettings()
                    12311 -> {
                        batch = intent?.getParcelableExtra("param_batch_details")
                        updateHeader()
                        overviewFragment?.updateBatch(batch)
                        overviewFragment?.refreshTimings()
                        studentsFragment?.let { fragment -> batch?.let { fragment.updateBatchDetails(it.batchCode, it.ownerId) } }
                        announcementsFragment?.let { fragment -> batch?.let { fragment.updateBatchDetails(it.batchCode, it.ownerId) } }
                        testsFragment?.let {
                            it.updateBatch(batch)
                        }
                        // An OPEN_TIMING extra set to true goes straight on to the timings screen
                        // after the update.
                        if(intent!=null && intent.getBooleanExtra("OPEN_TIMING",false))openBatchTimings()
                    }
                }
            }
            // A non-empty batch code from CreateBatchActivity starts a fresh details screen for
            // that code and finishes this one. An empty or missing code leaves this screen as it
            // is.
            1231 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val newBatchCode = intent?.getStringExtra("PARAM_BATCH_CODE")
                        if (!TextUtils.isEmpty(newBatchCode)) {
                            val intent1 = Intent(this, BatchDetailsActivity::class.java)
                            intent1.putExtra("PARAM_BATCH_CODE", newBatchCode)
                            startActivity(intent1)
                            finish()
                        }
                    }
                }
            }
            // Request 765 comes from the announcement preview. 768 means the notice was updated
            // and 767 that it was removed, and each acts only when the returned notice item is
            // present.
            765 -> {
                when (resultCode) {
                    768 -> {
                        val item = intent?.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                        if (item != null) announcementsFragment?.onNoticeUpdated()
                    }

                    767 -> {
                        val item = intent?.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                        if (item != null) announcementsFragment?.onNoticeRemoved()
                    }
                }
            }
            // Applies only for a non-null intent with RESULT_OK. At least one added student
            // switches the list to current students and posts both bus events, which reach
            // subscribeToEvents again. The overview and live tabs refresh even when no student was
            // added.
            101 -> {
                if (intent != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        val students = intent.getParcelableArrayListExtra<Parcelable>("param_added_students")
                        if (students != null && students.size > 0) {
                            studentsFragment?.showStudentsOfType(AppConstants.StudentsType.CURRENT.value)
                            (applicationContext as ValmeraApplication).getRxBus().send(ActiveStatusChangedEvent(true))
                            (applicationContext as ValmeraApplication).getRxBus().send(BatchRefreshEvent())
                        }
                        overviewFragment?.refreshData()
                        liveFragment?.refreshData()
                    }
                }
            }
            // The classic timings screen triggers an overview refresh whatever its result code.
            9433 -> {
                overviewFragment?.refreshData()
            }
        }
    }

    /**
     * super is not called. Back always ends the screen through finishWithResult with code 12322.
     */
    override fun onBackPressed() {
        val currentFragment = getCurrentTabFragment()
        finishWithResult()

    }

    /**
     * Returns null when the pager has not been built yet.
     */
    private fun getCurrentTabFragment(): Any? {
        return if (pagerAdapter != null) {
            pagerAdapter?.getItem(binding.viewPager.currentItem)
        } else null
    }

    /**
     * Despite the name, this opens AddStudentsActivity with add type 4. Its result is handled
     * under request 101.
     */
    override fun refreshBatch() {
        val intent = Intent(this, AddStudentsActivity::class.java)
        intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
        intent.putExtra("PARAM_BATCH_CODE", batch?.batchCode)
        intent.putExtra("PARAM_BATCH_NAME", batch?.name)
        intent.putExtra("param_add_type", 4)
        startActivityForResult(intent, 101)
    }
    /**
     * Maps each type string onto one permission field of coownerSettings. Unknown types are
     * ignored, a later entry of the same type overwrites an earlier one, and nothing changes while
     * coownerSettings is null.
     */
    private fun applyCoownerSettings(models:ArrayList<BatchCoownerSettingsModel>?){
        models?.forEach {
            when(it.type){
                "TEST"->{
                    coownerSettings?.testPermission = it.value
                }
                "STUDENT"->{
                    coownerSettings?.studentManagementPermission = it.value
                }
                "VIDEO"->{
                    coownerSettings?.resourceManagementPermission = it.value
                }
                "ANNOUNCEMENT"->{
                    coownerSettings?.announcementPermission = it.value
                }
                "BATCH" -> {
                    coownerSettings?.batchEditPermission = it.value
                }
                "ASSIGNMENT" -> {
                    coownerSettings?.homeworkManagementPermission = it.value
                }
                "ATTENDANCE" -> {
                    coownerSettings?.attendancePermission = it.value
                }
            }
        }
    }

    /**
     * Passes the batch identity, owner premium status and co-owner settings along. Its result is
     * handled under request 765.
     */
    override fun openAnnouncementPreview(item: NoticeHistoryItem?) {
        if (hasEditPermission()) {
            val intent = Intent(this, AnnouncementPreviewActivity::class.java)
            intent.putExtra("param_notice_item", item)
            intent.putExtra("PARAM_BATCH_CODE", batch?.batchCode)
            intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
            intent.putExtra("PARAM_BATCH_OWNER_ID", batch?.ownerId)
            intent.putExtra("PARAM_BATCH_OWNER_PRO_STATUS", batch?.ownerPremiumStatus)
            intent.putExtra("param_coowner_settings", coownerSettings)
            intent.putExtra("PARAM_BATCH_NAME", batch?.name)
            startActivityForResult(intent, 765)
        }
    }

    override fun onEmptyStateShown(shown: Boolean) {

    }

    override fun refreshOverview() {
        if (overviewFragment != null) {
            overviewFragment!!.isDataLoaded()
        }
    }

    /**
     * Applies the stored models first, so every fragment then receives the same updated object.
     * The attendance fragment is updated only when that object is non-null.
     */
    private fun applyCoownerSettingsToFragments(){
        coownerSettingsModels?.let { applyCoownerSettings(it) }
        overviewFragment?.updateCoownerSettings(coownerSettings)
        studentsFragment?.updateCoownerSettings(coownerSettings)
        announcementsFragment?.updateCoownerSettings(coownerSettings)
        coownerSettings?.let { attendanceFragment?.updateCoownerSettings(it) }
        testsFragment?.updateCoownerSettings(coownerSettings)
        videosFragment?.updateCoownerSettings(coownerSettings)
        studyMaterialFragment?.updateCoownerSettings(coownerSettings)
        assignmentsFragment?.updateCoownerSettings(coownerSettings)
    }


    override fun updateStudentCount(count: Int) {

    }

    /**
     * Whatever requestCode is passed, the screen is started under 9432, which is where
     * onActivityResult reads its result.
     */
    override fun openUpdateBatch(requestCode: Int, show: Boolean) {
        val intent = Intent(this, UpdateBatchActivity::class.java)
        intent.putExtra("param_batch_details", batch)
        intent.putExtra("OPEN_FROM_SETTINGS", show)
        startActivityForResult(intent, 9432)
    }

    override fun onEmptyAction() {

    }

    /**
     * Routes clicks from the back arrow, the toolbar settings icon and the floating action button
     * registered in onCreate.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> onBackPressed()
            R.id.iv_toolbar_settings -> openSettings()
            R.id.fab_batch_details -> onFabClick()
        }
    }

    /**
     * The deeplink's paramOne is copied into PARAM_BATCH_CODE before the check, so links and
     * normal launches share one path. Without a code the screen shows an error toast and finishes
     * before anything is registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchDetailsBinding.inflate(layoutInflater)
        viewModel = ViewModelProvider(this, vmFactory).get(BatchDetailsViewModel::class.java)
        setContentView(binding.root)
        // A link (SCREEN_BATCH_DETAILS) carries the batch code in its paramOne.
        intent?.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.paramOne?.let { intent.putExtra("PARAM_BATCH_CODE", it) }
        if (intent == null || intent.getStringExtra("PARAM_BATCH_CODE") == null) {
            showToast(getString(R.string.error_in_displaying_batch))
            finish()
            return
        }
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        batchId = intent.getIntExtra("PARAM_BATCH_ID",0)
        if (intent.hasExtra("param_open_tab")) {
            if (intent.getStringExtra("param_open_tab") != null) openTab = intent.getStringExtra("param_open_tab")
        }
        openJoinTab = intent.getBooleanExtra("PARAM_OPEN_TAB_JOIN", false)
        getActivityComponent().inject(this)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(announcementReceiver, IntentFilter("announcement_broadcast_event"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(homeworkReceiver, IntentFilter("API_CREATE_TUTOR_HW"))

        // Only the request starts here. The tabs appear later, through observeViewModel, setBatch
        // and applyTabsOrder.
        viewModel.fetchBatchDetails(batchCode,batchId.toString())

        observeViewModel()
        subscribeToEvents()

        binding.fabBatchDetails.setOnClickListener(this)
        binding.ivBack.setOnClickListener(this)
        binding.ivToolbarSettings.setOnClickListener(this)
    }

    /**
     * Unregisters both receivers and disposes the bus subscription before super, so no broadcast
     * or event reaches fragments after destruction.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeworkReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(announcementReceiver)
        if (disposable != null && !disposable?.isDisposed!!) {
            disposable?.dispose()
        }
        super.onDestroy()
    }

    /**
     * Re-runs the archive and premium checks, so their prompts appear again each time the screen
     * returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        hasEditPermission()
    }

    override fun isHomeworkTabSelected(): Boolean {
        return homeworkTabSelected
    }

    /**
     * Builds a new adapter on each call. Ordered mode adds the overview first, then each tab whose
     * isActive is null or non-zero in sorted order, adding its title just before its fragment and
     * skipping unknown tab ids. Default mode adds all titles first and then the fragments in the
     * same order, with resources only when enabled.
     */
    private fun setupViewPager() {
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        if (tabsOrderSettings != null && tabsOrderSettings!!.data.tabs.size > 0) {
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_overview))
            setupOverviewTab()

            tabsOrderSettings!!.data.tabs.forEach {
                if (it.isActive == null || it.isActive != 0) {
                    when (it.tabId) {
                        AppConstants.TabType.ANNOUNCEMENTS.value -> {
                            pagerAdapter?.addTitle(it.label)
                            setupAnnouncementsTab()
                        }
                        AppConstants.TabType.ASSIGNMENTS.value -> {
                            pagerAdapter?.addTitle(it.label)
                            setupHomeworkTab()
                        }
                        AppConstants.TabType.ATTENDANCE.value -> {
                            pagerAdapter?.addTitle(it.label)
                            setupCustomTab(it)
                        }
                        AppConstants.TabType.STUDENTS.value -> {
                            pagerAdapter?.addTitle(it.label)
                            setupStudentsTab()
                        }
                        AppConstants.TabType.TESTS.value -> {
                            pagerAdapter?.addTitle(it.label)
                            setupTestsTab()
                        }
                        AppConstants.TabType.VIDEOS.value -> {
                            pagerAdapter?.addTitle(it.label)
                            setupVideosTab()
                        }
                        AppConstants.TabType.STUDY_MATERIAL.value -> {
                            pagerAdapter?.addTitle(it.label)
                            setupStudyMaterialTab()
                        }
                        AppConstants.TabType.LIVE_VIDEOS.value -> {
                            pagerAdapter?.addTitle(it.label)
                            setupLiveTab()
                        }
                    }
                }
            }
        } else {
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_overview))
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_students))
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_attendance))
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_homework))
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_announcements))
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_tests))
            if (viewModel.isResourcesEnabled())
                pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_resources))
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_study_material))
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_live))
            setupOverviewTab()
            setupStudentsTab()
            setupAttendanceTab()
            setupHomeworkTab()
            setupAnnouncementsTab()
            setupTestsTab()
            if (viewModel.isResourcesEnabled()) {
                setupVideosTab()
            }
            setupStudyMaterialTab()
            setupLiveTab()
        }
        with(binding) {
            if (pagerAdapter != null) {
                viewPager.adapter = pagerAdapter
                // Keeping as many offscreen pages as there are tabs keeps every tab fragment
                // alive, so the stored references stay attached while the user switches tabs.
                viewPager.offscreenPageLimit = pagerAdapter?.count?:0
                tabLayout.setupWithViewPager(viewPager)
            }
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    // Data loads lazily: the page's fragment loads only when it is attached and
                    // reports that it has not loaded yet. Every selection also hides the floating
                    // action button and tells the attendance fragment whether it is the one shown,
                    // logging any failure from that call.
                    val fragment = pagerAdapter?.getItem(position) as BaseFragment
                    if (fragment.isAdded && !fragment.isDataLoaded()) {
                        fragment.loadData()
                    }
                    homeworkTabSelected = fragment is AssignmentsFragment
                    binding.fabBatchDetails.visibility = View.GONE
                    try {
                        attendanceFragment?.setTabSelected(fragment is AttendanceFragment)
                    } catch (ex: java.lang.Exception) {
                        FileUtils.logException(ex)
                    }

                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        }
        // Tab selection is posted, so it runs after this pass. For "videos", a PARAM_THREE id is
        // decoded when needsDecoding says so and then checked with fetchResourceStatus, whose
        // response may open the video.
        if (openTab != null) {
            scheduleTabSelection()
            when (openTab) {
                "videos" -> {
                    var videoId = intent.getStringExtra("PARAM_THREE")
                    if (videoId != null) {
                        if (videoId.needsDecoding()) {
                            videoId = videoId.decode()
                        }
                        viewModel.fetchResourceStatus(videoId,batchCode)
                    }
                }
            }
        }
        if (openJoinTab) {
            openJoinTab = false
            // Opens the join-requests screen when the owner id is -1, when the viewer owns the
            // batch, or when the co-owner's student permission equals YES. The premium flag comes
            // from hasEditPermission, which can also show its prompts here.
            if (batch?.ownerId == -1 || viewModel.isBatchOwner(batch?.ownerId) || coownerSettings?.studentManagementPermission == AppConstants.YesNo.YES.value) {
                val intent = Intent(this, RequestedStudentsActivity::class.java)
                intent.putExtra("PARAM_BATCH_CODE", batchCode)
                intent.putExtra("PARAM_BATCH_NAME", batch?.name)
                intent.putExtra("PARAM_BATCH_SHARE_MESSAGE", batch?.shareMessage)
                intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
                intent.putExtra("PARAM_BATCH_OWNER_ID", batch?.ownerUserId ?: null)
                intent.putExtra("PARAM_IS_ONLINE_BATCH", false)
                intent.putExtra("param_coowner_settings", coownerSettings)
                intent.putExtra("PARAM_IS_BATCH_PREMIUM", hasEditPermission())
                startActivity(intent)
            }
        }
    }

    /**
     * Called by fragments. Every later hasEditPermission check uses this value.
     */
    override fun setArchived(isArchived: Boolean) {
        this.archived = isArchived
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
    }

    /**
     * Runs after each tab-order response. The pager must exist before updateHeader and any tab
     * selection, and days is reset to the default list on every rebuild.
     */
    private fun initTabs() {
        setupToolbar()
        setupViewPager()
        updateHeader()
        days = Day.getDaysList(true)
    }

    /**
     * The calendar variant goes through intentLauncher. The classic screen is started under 9433
     * and gets the same edit-permission value as openBatchTimingsCalendar.
     */
    override fun openBatchTimings() {
        if (viewModel.isCalendarTimingsEnabled()) openBatchTimingsCalendar()
        else {
            val intent = Intent(this, BatchTimingActivity::class.java)
            intent.putExtra("PARAM_BATCH_CODE", batch?.batchCode)
            intent.putExtra("PARAM_BATCH_NAME", batch?.name)
            intent.putExtra("PARAM_COURSE_ID", batch?.courseId)
            intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
            intent.putExtra("PARAM_BATCH_NAME", batch?.name)
            intent.putExtra("PARAM_BATCH_OWNER_ID", batch?.ownerId)
            intent.putExtra("PARAM_BATCH_OWNER_UID", batch?.ownerUserId)
            intent.putExtra("PARAM_BATCH_OWNER_NAME", batch?.ownerName)
            val hasPermission = if (!viewModel.isAdmin() || !viewModel.hasEditAccess()) {
                if (viewModel.isBatchOwner(batch?.ownerId)) 1
                else if (batch?.batchCoownerSettings != null) {
                    batch?.batchCoownerSettings?.batchEditPermission
                } else null
            } else 1
            intent.putExtra("PARAM_HAS_EDIT_PERM", hasPermission)
            startActivityForResult(intent, 9433)
        }
    }
    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it is started, as the Activity Result API requires. Only RESULT_OK
     * refreshes the overview tab.
     */
    private val intentLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            overviewFragment?.let {
                it.refreshData()
            }
        }
    }
    companion object


}
