/*
 * Hosts the tutor home screen: a ViewPager of tab fragments driven by a bottom navigation bar,
 * with tabs taken from a cached or freshly fetched bottom-tabs response. handleBottomTabsResponse
 * caps the list at five and passes it to setupTabs. setupTabs builds or reuses one fragment per
 * tab, adds menu items whose ids equal their list index, attaches the pager adapter and then wires
 * navigation through setupBottomNav. Each page change runs through pageChangeListener, which swaps
 * tab icons, clears badges, sets the floating action button for the fragment type and loads data
 * lazily. View model LiveData streams drive dialogs, toolbar icons and coach marks, and lifecycle
 * callbacks relay player actions over the application bus.
 */
package co.valmera.app.ui.tutor.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.tutor.home.reports.ReportsFactory
import reports.ReportsFragment
import events.Event
import timetable.TimetableFragment
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.InAppRoadblockDataModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.tabs.CallHelpModel
import co.valmera.app.ui.common.appSharability.data.AnalyticsEventData
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatListFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import profile.ProfileFragment
import store.StoreFragment
import app.userprofile.batch.HomePanel
import co.valmera.app.ui.common.dynamicscreen.DynamicScreenFactory
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceState
import analytics.EventTracker
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import co.valmera.app.ui.tutor.home.HomeSection
import co.valmera.app.ui.tutor.home.PlaceholderFragment
import premium.PremiumDialog
import co.valmera.app.ui.common.appSharability.ShareActionListener
import co.valmera.app.ui.common.appSharability.AppSharingDialog
import utils.hasValue
import utils.isFlagSet
import utils.isGreaterThan
import utils.isTruthy
import org.json.JSONObject
import adapters.BatchDetailsPagerAdapter
import constants.AppConstants
import utils.AppLogger
import utils.BalloonUtils
import utils.DateUtils2
import utilities.DeeplinkNavigator
import common.FileUtils
import helpers.ImageLoader
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.DataSource
import cache.BottomTabsCache
import dialogs.RoadblockDialog
import dialogs.TermsAndConditionsDialog
import databinding.ActivityStudentHomeBinding
import databinding.ToolbarImageBinding
import ui.PlayerEvent
import permissions.AppPermission
import storeold.StoreOldFragment
import co.valmera.app.ui.student.home.StudentHomeViewModel
import co.valmera.app.ui.tutor.home.batcheslist.DynamicFragment

/**
 * Implements the listener interfaces of its hosted fragments and dialogs, so those fragments call
 * back into this activity for navigation, FAB clicks, profile updates and terms acceptance.
 */
open class HomeActivity : BaseActivity(), DynamicFragment.DynamicFragmentListener,
    TimetableFragment.TimetableFragmentListener,
    ChatListFragment.ChatListListener, HomeSection.Listener, HomePanel.Listener,
    ProfileFragment.ProfileListener,
    ShareActionListener,
    TermsAndConditionsDialog.Listener {

    /**
     * Filled from a batch-request notification payload and handed to the batches fragment only
     * when setupTabs creates that fragment.
     */
    private var batchCode: String? = null
    /**
     * Target tab name, matched case-insensitively against each tab's screen in selectInitialTab;
     * set from the PARAM_TAB_NAME extra, from notification types, or to SCREEN_HOME by
     * handlePageSelected.
     */
    private var screenName: String? = null
    /**
     * Message from a new-message notification, passed to the chat list fragment only when
     * setupTabs creates it rather than reusing a restored one.
     */
    private var pendingMessage: DbMessage? = null
    /**
     * Kept from the tabs response; while it is null a FAB tap on a dynamic screen does nothing and
     * the grow-tab call button stays hidden in onPageSelected.
     */
    private var callHelpModel: CallHelpModel? = null
    lateinit var binding: ActivityStudentHomeBinding
    lateinit var tutorHomeViewModel: StudentHomeViewModel
    /**
     * Trimmed tab list; menu item ids equal indices into this list, so code converts between a
     * menu id and a tab by plain indexing.
     */
    override var bottomTabs: ArrayList<BottomTabs>? = null
    lateinit var termsAndConditionsDialog: TermsAndConditionsDialog
    /**
     * Pager position last selected; onPageSelected reads the old value before overwriting it so it
     * can restore the previous tab's icon.
     */
    private var currentTabPosition = 0

    companion object

    /**
     * Runs on every pager page change, and setupBottomNav also calls it by hand for a restored
     * non-zero page.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {
            bottomTabs?.let {
                // Restores the unselected icon of the tab being left, since
                // onBottomNavItemSelected loaded that tab's selected icon.
                loadTabIcon(it[currentTabPosition].imageUrl, currentTabPosition)
                trackTabTapEvent(it[position].name, currentTabPosition)
            }
            // Must come after the icon reset and tracking above, and before resetAppBar,
            // updateTabBadge and the screen check in the DynamicScreenFactory branch, which all
            // read the new position.
            currentTabPosition = position
            // refreshFragments refreshes every batches, chat and timetable page in the adapter,
            // not only the page just opened.
            refreshFragments()
            resetAppBar()

            // The cast requires every adapter page to be a BaseFragment; any other page type
            // throws ClassCastException here.
            val fragment = pagerAdapter.getItem(position) as BaseFragment

            tutorHomeViewModel.isGuest()
            val isDynamicScreen = fragment is DynamicScreenFactory
            // A switch to any page other than a DynamicScreenFactory sends a pause action on the
            // application's primary bus; dynamic screens leave playback as it is.
            if (!isDynamicScreen) {
                (getActivityContext()?.applicationContext as? ValmeraApplication)?.getPrimaryBus()?.send(
                    PlayerEvent(
                        AppConstants.PlayerActionType.PLAYER_ACTION_PAUSE,
                        null
                    )
                )
            }

            // Clears the badge on the tab just opened, for example the chat badge set by
            // handleSocketEvent.
            updateTabBadge(currentTabPosition, false)

            // Only the first matching branch runs, so ReportsFactory is tested before
            // ReportsFragment; fragment types not listed leave the FAB as the previous page set
            // it.
            when (fragment) {
                is DynamicFragment -> {
                    // Sub-admins whose batch permission flag is set, and guests, get no FAB;
                    // everyone else gets the add icon.
                    if ((tutorHomeViewModel.isSubAdmin() && tutorHomeViewModel.getDataManager().getBatchPermission()
                            .isFlagSet()) || tutorHomeViewModel.isGuest()) {
                        binding.fab.hide()
                    } else {
                        binding.fab.setImageDrawable(resources.getDrawable(R.drawable.ic_add_plus))
                        binding.fab.show()
                    }
                }

                is ChatListFragment -> {
                    // The tutor id is added to the chat click event only for logged-in users, so a
                    // guest's event carries only the screen name.
                    fragment.registerTabListener()
                    binding.fab.hide()
                    val properties = HashMap<String, Any>()
                    properties["screen_name"] = "home"
                    if (tutorHomeViewModel.isLoggedIn()) {
                        properties["tutor_id"] = tutorHomeViewModel.getDataManager().getTutorId()
                    }
                    EventTracker.trackEvent("chat_icon_click", properties, this@HomeActivity)
                    onChatsTabOpened()
                }

                is ReportsFactory -> {
                    fragment.onReportsTabSelected()
                    binding.fab.hide()
                }

                is ReportsFragment -> binding.fab.hide()

                is DynamicScreenFactory -> {
                    if (tutorHomeViewModel.isOwner()) {
                        // The call icon appears only for owners on a SCREEN_GROW tab whose
                        // organization is international and once a call-help model has arrived;
                        // every other case hides the FAB.
                        if (bottomTabs?.get(currentTabPosition)?.screen == "SCREEN_GROW") {
                            val details = getViewModel().getOrganizationDetails()
                            if ((details?.isInternational).isFlagSet() && callHelpModel != null) {
                                binding.fab.show()
                                binding.fab.setImageDrawable(
                                    resources.getDrawable(
                                        R.drawable.ic_call
                                    )
                                )
                            } else {
                                binding.fab.hide()
                            }
                        } else {
                            binding.fab.hide()
                        }
                    } else {
                        binding.fab.hide()
                    }
                }

                is StoreFragment -> {
                    binding.fab.hide()
                    val properties = HashMap<String, Any>()
                    EventTracker.trackEvent("store_icon_click", properties, this@HomeActivity)
                }

                is StoreOldFragment -> {
                    binding.fab.hide()
                }

                is ProfileFragment -> {
                    binding.fab.hide()
                }

                is TimetableFragment -> {
                    binding.fab.setImageDrawable(resources.getDrawable(R.drawable.ic_add_plus))
                    binding.fab.show()
                }
            }

            // Loads a page at most once and only while it is attached, so pages created offscreen
            // but not yet added are skipped until a later selection.
            if (!fragment.isDataLoaded && fragment.isAdded) {
                fragment.loadData()
            }
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * The binding must exist before the FAB listener is set, and setupViewModel must assign
     * tutorHomeViewModel before onHomeCreated and observeViewModel read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentHomeBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())
        binding.fab.setOnClickListener { onFabClicked() }
        setupViewModel()
        initNotification()
        tutorHomeViewModel.onHomeCreated()
        handleMaterialIntent()
        observeViewModel()

        // Initial data is fetched only when the application flags a fresh session, so a recreated
        // activity within the same session skips the fetch.
        if ((application as ValmeraApplication).isFreshSession) {
            getViewModel().fetchInitialData()
        }
    }

    /**
     * When launched with PARAM_ACTIVITY_NAME equal to SCREEN_MATERIAL, ignoring case, opens the
     * free resources screen on top and forwards the tab name and video id extras.
     */
    fun handleMaterialIntent() {
        intent.getStringExtra("PARAM_ACTIVITY_NAME")?.let {
            if (it.equals("SCREEN_MATERIAL", true)) {
                FreeResourcesActivity.start(this, intent.getStringExtra("PARAM_TAB_NAME"), intent.getStringExtra("PARAM_VIDEO_ID"))
            }
        }
    }

    /**
     * Each lifecycle callback forwards one player action over the application's primary bus; the
     * as? cast and null checks make the call a no-op when the application is not a
     * ValmeraApplication or has no bus.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getActivityContext()?.applicationContext as? ValmeraApplication)?.getPrimaryBus()?.send(
            PlayerEvent(
                AppConstants.PlayerActionType.PLAYER_ACTION_PAUSE,
                null
            )
        )
    }

    override fun onPause() {
        super.onPause()
        (getActivityContext()?.applicationContext as? ValmeraApplication)?.getPrimaryBus()?.send(
            PlayerEvent(
                AppConstants.PlayerActionType.PLAYER_ACTION_PAUSE,
                null
            )
        )
    }

    override fun onResume() {
        super.onResume()
        (getActivityContext()?.applicationContext as? ValmeraApplication)?.getPrimaryBus()?.send(
            PlayerEvent(
                AppConstants.PlayerActionType.PLAYER_ACTION_RESUME,
                null
            )
        )
    }

    override fun onStop() {
        super.onStop()
        (getActivityContext()?.applicationContext as? ValmeraApplication)?.getPrimaryBus()?.send(
            PlayerEvent(
                AppConstants.PlayerActionType.PLAYER_ACTION_STOP,
                null
            )
        )
    }

    /**
     * Derives the target tab from the launch intent. A non-empty PARAM_TAB_NAME wins and the
     * notification type is ignored. Otherwise a batch request sets batchCode and the batch
     * students screen, a new message stores the message and targets the chats tab, and premium
     * expiry opens the left drawer. Any exception, such as malformed JSON, is logged and
     * swallowed.
     */
    @SuppressLint("RtlHardcoded")
    override fun handleNotification() {
        try {
            intent?.run {
                screenName = getStringExtra("PARAM_TAB_NAME")
                if (!TextUtils.isEmpty(screenName)) {
                    return
                }

                // Without a type extra there is nothing to route, so screenName keeps whatever
                // value the PARAM_TAB_NAME read gave it.
                val notificationType = getStringExtra("type") ?: return
                when (notificationType) {
                    AppConstants.NotificationType.BATCH_REQUEST.value -> {
                        getStringExtra("param_json_object")?.let {
                            batchCode = JSONObject(it).optString("batchCode")
                        }
                        screenName = BatchStudentsFragment.SCREEN_NAME
                    }

                    AppConstants.NotificationType.SMS_REMINDER.value -> onSmsReminderNotification()
                    AppConstants.NotificationType.FEES_PAID_ONLINE.value -> onFeesPaidOnlineNotification()
                    AppConstants.NotificationType.PREMIUM_EXPIRY_REMIND.value -> binding.drawerLayout.openDrawer(
                        Gravity.LEFT
                    )

                    AppConstants.ChatNotificationType.NEW_MESSAGE.value -> {
                        pendingMessage = getParcelableExtra("param_message")
                        screenName = AppConstants.HomeTab.CHATS.value
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(HomeActivity::class.java.simpleName, "Handle notification ERROR : ")
            FileUtils.logException(e)
        }
    }

    /**
     * The view model comes from vmFactory and is scoped to this activity, so fragments asking the
     * same provider with this activity share the instance.
     */
    fun setupViewModel() {
        tutorHomeViewModel =
            ViewModelProvider(this, vmFactory)[StudentHomeViewModel::class.java]
        getActivityComponent().inject(this)
    }

    fun observeViewModel() {
        // A loading state shows progress, a success builds the tabs and an error only hides
        // progress, so a failed fetch leaves the bottom bar without tabs.
        tutorHomeViewModel.getBottomTabsLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceState.LOADING -> showProgress2()
                ResourceState.SUCCESS -> handleBottomTabsResponse(resource.data)
                ResourceState.ERROR -> hideProgress()
                else -> {}
            }
        }

        // Toolbar icons are added only for events not yet marked handled, so a repeated emission
        // of the same event adds no duplicate icons.
        tutorHomeViewModel.getToolbarItemsLiveData().observe(this) { listResource: Event<ArrayList<ToolbarItem>> ->
            if (listResource.isNotHandled()) {
                addToolbarItems(listResource.peekContent())
            }
        }

        tutorHomeViewModel.getOpenCategoryLiveData().observe(this) { bool: Boolean? ->
            if (bool == true) {
                openCategoryScreen()
            }
        }

        tutorHomeViewModel.getAppSharingLiveData().observe(this) { data: Event<AppSharingData> ->
            if (data.isNotHandled()) {
                showAppSharingDialog(data.peekContent())
            }
        }

        // The delivered value is converted with toInt and treated as a pager position: 0 opens
        // batch details from the intent, anything else navigates to the home tab.
        tutorHomeViewModel.getDefaultTabLiveData().observe(this) { response ->
            when (response.status) {
                ResourceState.LOADING -> showProgress2()
                ResourceState.SUCCESS -> {
                    hideProgress()
                    response.data?.let {
                        handlePageSelected(it.toInt())
                    }
                }

                ResourceState.ERROR -> hideProgress()
            }
        }

        tutorHomeViewModel.getCustomerFeedbackLiveData().observe(this) { response ->
            when (response.status) {
                ResourceState.SUCCESS -> openFeedbackScreen()
                else -> {}
            }
        }

        // Walks the roadblock models in order, skips any whose category id is already in the
        // shown-categories map, and submits a bitmap load for the first remaining creative. The
        // break ensures at most one roadblock per emission; the dialog appears only after the load
        // succeeds.
        tutorHomeViewModel.getInAppRoadblockLiveData().observe(this) { listResource ->
            when (listResource.status) {
                ResourceState.SUCCESS -> {
                    listResource.data?.data?.let { models ->
                        for (model in models) {
                            if (!getViewModel().getDataManager().getShownRoadblockCategories().isEmpty() && getViewModel().getDataManager()
                                    .getShownRoadblockCategories().containsKey(model.roadblockCategoryId)
                            ) continue

                            Glide.with(this@HomeActivity).asBitmap()
                                .load(model.creative)
                                .listener(RoadblockImageListener(model, this@HomeActivity))
                                .submit()
                            break
                        }
                    }
                }

                else -> {}
            }
        }

        // The dialog is kept in a field so onTermsAccepted can dismiss it; a later success
        // replaces the reference with a new dialog.
        tutorHomeViewModel.getTermsAndConditionsLiveData().observe(this) { urlResource ->
            when (urlResource.status) {
                ResourceState.SUCCESS -> {
                    urlResource.data?.let {
                        termsAndConditionsDialog = TermsAndConditionsDialog(it, this)
                        termsAndConditionsDialog.show(
                            supportFragmentManager,
                            HomeActivity::class.java.simpleName
                        )
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Clears the application flag before starting the category screen, so later emissions on the
     * same application instance do not open it again.
     */
    fun openCategoryScreen() {
        if ((application as ValmeraApplication).isFirstLaunch) {
            (application as ValmeraApplication).isFirstLaunch = false
            startActivity(Intent(getActivityContext(), CategoryActivity::class.java))
        }
    }

    /**
     * Same one-shot pattern as openCategoryScreen, using the feedback-pending flag.
     */
    fun openFeedbackScreen() {
        if ((application as ValmeraApplication).isFeedbackPending) {
            (application as ValmeraApplication).isFeedbackPending = false
            startActivity(Intent(getActivityContext(), FeedbackActivity::class.java))
        }
    }

    fun getViewModel(): StudentHomeViewModel = tutorHomeViewModel
    fun getViewBinding(): ActivityStudentHomeBinding = binding
    override fun buildPermissionRequests(
        vararg permissions: String
    ): Array<AppPermission> {
        return tutorHomeViewModel.buildPermissionRequests(*permissions)
    }

    /**
     * Resolves the menu item at this position and sets the visibility of its badge; because item
     * ids equal tab indices, the position and the id are the same number.
     */
    fun updateTabBadge(tabPosition: Int, visible: Boolean) {
        val menuItemId =
            binding.bottomView.menu.getItem(tabPosition).itemId
        binding.bottomView.getOrCreateBadge(menuItemId).setVisible(visible)
        binding.bottomView.getOrCreateBadge(menuItemId).setBackgroundColor(Color.GREEN)
    }

    /**
     * Receives the roadblock creative bitmap and shows it in a full-screen dialog. Returning true
     * from both callbacks tells Glide the result is handled, so a failed load shows nothing and
     * stays silent.
     */
    inner class RoadblockImageListener(
        private val model: InAppRoadblockDataModel,
        private val activity: HomeActivity
    ) : RequestListener<Bitmap> {
        override fun onResourceReady(
            resource: Bitmap,
            model: Any,
            target: Target<Bitmap>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // this.model is the roadblock model held by the listener, not the Glide model
            // parameter of the same name.
            RoadblockDialog.newInstance(this.model, resource, activity.getViewModel().getDataManager())
                .show(activity.supportFragmentManager, "FullScreenDialog")
            return true
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>,
            isFirstResource: Boolean
        ): Boolean {
            return true
        }
    }

    /**
     * Sets a loaded bitmap as the icon of the menu item with id menuId; loadTabIcon uses it for
     * its fallback load.
     */
    inner class MenuIconTarget(
        private val activity: HomeActivity,
        private val menuId: Int
    ) : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            activity.binding.bottomView.menu.findItem(menuId)
                ?.icon = BitmapDrawable(activity.resources, resource)
        }
    }

    /**
     * Attaches the page listener first, so any selection made afterwards runs pageChangeListener.
     * It then navigates to a requested tab, opens a batch named in the intent, and installs the
     * bottom-bar listener.
     */
    fun setupBottomNav() {
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)

        if (screenName != null) {
            navigateToSelectedTab()
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                if (batchCode.hasValue()) {
                    tutorHomeViewModel.openBatchByCode(batchCode)
                }
            }
        }

        binding.bottomView.setOnNavigationItemSelectedListener { menuItem -> onBottomNavItemSelected(menuItem) }

        // Adding a listener does not report the page already showing, so a restored non-zero page
        // is replayed by hand to set its FAB, badge and data.
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }

        // Menu ids equal tab indices, so the stored position doubles as the item id to select.
        binding.bottomView.setSelectedItemId(currentTabPosition)
    }

    /**
     * Uses the item id as an index into bottomTabs to find the tab name, then asks the adapter for
     * that name's pager position. Example: item id 2 is tab "Chats", and the pager moves to the
     * page registered under "Chats". The tab whose name matches the item title then gets its
     * selected icon.
     */
    private fun onBottomNavItemSelected(menuItem: MenuItem): Boolean {
        binding.viewPagerHome.setCurrentItem(
            pagerAdapter.getPositionByName(bottomTabs?.get(menuItem.itemId)?.name), true
        )

        bottomTabs?.let {
            for (tabs: BottomTabs in it) {
                if (tabs.name == menuItem.title) {
                    tabs.selectedImageUrl?.let { url ->
                        loadTabIcon(url, menuItem.itemId)
                    }
                    return true
                }
            }
        }

        // Returning true in every case lets the bottom bar mark the tapped item as selected.
        return true
    }

    /**
     * Reports whether the page currently shown is the chat list; the same BaseFragment cast rule
     * as onPageSelected applies.
     */
    override fun isChatTabSelected(): Boolean {
        val fragment = pagerAdapter.getItem(
            binding.viewPagerHome.currentItem
        ) as BaseFragment
        if (fragment is ChatListFragment) {
            return true
        }
        return false
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return tutorHomeViewModel.getCachedOrganizationDetails()
    }

    /**
     * Dismisses the dialog only if the terms LiveData ever created it, then records acceptance in
     * the view model.
     */
    override fun onTermsAccepted() {
        if (this::termsAndConditionsDialog.isInitialized) {
            termsAndConditionsDialog.dismiss()
        }
        tutorHomeViewModel.acceptTermsAndConditions()
    }

    override fun onParentActionRequested() {
        handleParentAction()
    }

    /**
     * Prefers the cached response: it stores the reviewer flag, using -1 when absent, builds the
     * tabs and resets the application retry counter. Only when the cache has no response does it
     * fetch tabs through the view model, whose LiveData then reaches handleBottomTabsResponse.
     */
    override fun loadBottomTabs() {
        BottomTabsCache.getBottomTabsResponse()?.run {
            tutorHomeViewModel.getDataManager().setIsReviewer(data?.isReviewer ?: -1)
            handleBottomTabsResponse(this)
            if (ValmeraApplication.retryCount > 0)
                ValmeraApplication.retryCount = 0
        } ?: tutorHomeViewModel.fetchBottomTabs()
    }

    /**
     * Profile callbacks reach the profile fragment only when it is the page showing; otherwise the
     * update is dropped.
     */
    override fun onProfileUpdated(success: Boolean) {
        val fragment = pagerAdapter.getItem(
            binding.viewPagerHome.currentItem
        ) as BaseFragment
        if (fragment is ProfileFragment) {
            fragment.handleProfileUpdate(success)
        }
    }

    override fun onProfileNameUpdated(name: String) {
        val fragment = pagerAdapter.getItem(
            binding.viewPagerHome.currentItem
        ) as BaseFragment
        if (fragment is ProfileFragment) {
            fragment.updateProfileName(name)
        }
    }

    /**
     * Routes a FAB tap to the current page by type: add batch, add timetable entry, new chat, or
     * call help. A dynamic screen with no call-help model gets nothing. Any exception is logged
     * instead of crashing.
     */
    override fun onFabClicked() {
        try {
            val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            if (fragment is DynamicFragment) {
                fragment.onAddBatchClicked()
                // The add-icon event is tracked only for logged-in users and after the fragment
                // has handled the click.
                if (tutorHomeViewModel.isLoggedIn()) {
                    val properties = HashMap<String, Any>()
                    properties["screen_name"] = "batch"
                    properties["tutor_id"] = tutorHomeViewModel.getTutorDetails().tutorId
                    EventTracker.trackEvent(
                        "batch_listing_add_icon_click",
                        properties,
                        this
                    )
                }
            } else if (fragment is TimetableFragment) {
                fragment.onAddTimetableClicked()
            } else if (fragment is ChatListFragment) {
                fragment.onNewChatClicked()
            } else if (fragment is DynamicScreenFactory) {
                callHelpModel?.let {
                    fragment.onCallHelpClicked(it)
                }
            }
        } catch (e: Exception) {
            FileUtils.logException(e)
        }
    }

    /**
     * After the base handling, only socket events with context "chat" and type "message", compared
     * ignoring case, go further. Example: chats at index 2 while index 0 shows, so tab 2 gets a
     * badge; if index 2 is already showing, nothing changes. onPageSelected clears the badge when
     * the tab is opened.
     */
    override fun handleSocketEvent(gse: GlobalSocketEvent) {
        super.handleSocketEvent(gse)
        if (gse.context == null || !gse.context.equals("chat", true) || gse.type == null || !gse.type.equals(
                "message", true
            )
        ) return

        val currentChatTabPosition =
            bottomTabs?.run { getTabPosition("SCREEN_CHATS", this) }
        currentChatTabPosition?.takeIf { position -> position != currentTabPosition }?.let { tabPosition ->
            updateTabBadge(tabPosition, true)
        }
    }

    /**
     * Position 0 from the default-tab stream means open batch details named in the intent; any
     * other value sends the user to the tab whose screen is SCREEN_HOME.
     */
    fun handlePageSelected(position: Int) {
        if (position == 0) {
            openBatchDetailsFromIntent()
        } else {
            screenName = "SCREEN_HOME"
            navigateToSelectedTab()
        }
    }

    /**
     * Builds a batch-details deeplink from intent extras, defaulting the tab to OVERVIEW, and does
     * nothing when no batch code was passed.
     */
    fun openBatchDetailsFromIntent() {
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        var tabName = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val videoId = intent.getStringExtra("PARAM_VIDEO_ID")
        if (TextUtils.isEmpty(tabName)) tabName = "OVERVIEW"
        if (TextUtils.isEmpty(batchCode)) return

        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "SCREEN_BATCH_DETAILS"
        deeplinkModel.paramOne = batchCode
        deeplinkModel.paramTwo = tabName
        deeplinkModel.paramThree = videoId
        DeeplinkNavigator.openDeeplink(this, deeplinkModel, null)
    }

    fun showPremiumDialog() {
        PremiumDialog().show(supportFragmentManager, PremiumDialog.TAG)
    }

    /**
     * Records a tab tap with the screen name, position and, when non-null, tab name; a tracking
     * failure is logged so the page change still completes.
     */
    fun trackTabTapEvent(tabName: String?, tabPosition: Int) {
        try {
            val properties = HashMap<String, Any>()
            properties["screen_name"] = "home"
            if (tabName != null)
                properties["tab_name"] = tabName
            properties["position"] = tabPosition
            EventTracker.trackEvent(
                "tab_card_click",
                properties,
                this
            )
        } catch (e: java.lang.Exception) {
            FileUtils.logException(e)
        }
    }

    /**
     * Records that a share achievement was shown, adding feature name, achieved number and tutor
     * id only when each is available.
     */
    fun trackShareAchievement(screen: String?, achieveNumber: String?) {
        try {
            val properties = HashMap<String, Any>()
            if (screen != null)
                properties["feature_name"] = screen
            if (achieveNumber != null)
                properties["achieved_number"] = achieveNumber
            properties["screen_name"] = "home"
            if (getViewModel().isLoggedIn())
                properties["tutor_id"] = getViewModel().getDataManager().getTutorId()
            EventTracker.trackEvent(
                "shareability_achievement_app_launch",
                properties,
                this
            )
        } catch (e: java.lang.Exception) {
            FileUtils.logException(e)
        }
    }

    /**
     * Without tabs there is nothing to select, so the attempt is logged and skipped. Otherwise
     * selection is posted to the pager's message queue and runs after the setup work now in
     * progress.
     */
    fun navigateToSelectedTab() {
        val tabs = bottomTabs ?: kotlin.run {
            FileUtils.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
            return
        }
        binding.viewPagerHome.post {
            selectInitialTab(
                tabs,
                this
            )
        }
    }

    /**
     * Builds the whole bottom UI from the tab list. Per tab it reuses a fragment restored for that
     * pager position or creates one by screen type, registers it with the adapter under the tab
     * name, and adds a menu item. It then adds "new" badges, attaches the adapter, wires
     * navigation, sets the first FAB state and loads the current page. A null list leaves
     * everything unchanged.
     */
    fun setupTabs(bottomTabs: ArrayList<BottomTabs>?, subscription: FixedModel?) {
        if (bottomTabs == null) return

        this.bottomTabs = bottomTabs

        val menu = binding.bottomView.menu

        for ((index, tabs) in bottomTabs.withIndex()) {
            // Looking up an existing fragment for the position keeps a recreated activity from
            // adding a second copy of a fragment the fragment manager already restored.
            var fragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPagerHome.id,
                pagerAdapter.getPositionByName(tabs.name)
            )

            if (fragment == null) {
                // Screen names not listed here get a PlaceholderFragment, so every tab still has a
                // page.
                fragment = when (tabs.screen) {
                    "SCREEN_HOME" -> {
                        DynamicScreenFactory.newInstance(tabs.query, subscription, false, tabs.screen)
                    }
                    "SCREEN_BATCHES" -> {
                        DynamicFragment.DynamicFactory.newInstance(
                            batchCode, screenName
                        )
                    }

                    "SCREEN_GROW" -> {
                        DynamicScreenFactory.newInstance(tabs.query, null, false, tabs.screen)
                    }

                    "SCREEN_TIMETABLE" -> {
                        TimetableFragment.TimetableFactory.newInstance()
                    }

                    "SCREEN_CHATS" -> {
                        ChatListFragment.newInstance(pendingMessage)
                    }

                    "SCREEN_PROFILE" -> {
                        ProfileFragment.newInstance(
                            tutorHomeViewModel.getUser().id, ""
                        )
                    }

                    "SCREEN_REPORTS" -> {
                        ReportsFragment.newInstance()
                    }

                    "SCREEN_STORE_OLD" -> {
                        val tabId =
                            if (intent.hasExtra("PARAM_TAB_ID")) intent.getStringExtra(
                                "PARAM_TAB_ID"
                            ) else ""
                        tabId?.run { StoreOldFragment.StoreFactory.newInstance(this) }
                    }

                    "SCREEN_STORE" -> {
                        val tabId =
                            if (intent.hasExtra("PARAM_TAB_ID")) intent.getStringExtra(
                                "PARAM_TAB_ID"
                            ) else ""
                        // Tabs with store cards use a dynamic store screen, passing showSearchView
                        // as 1 when true and 0 otherwise; other store tabs use the simple store
                        // fragment with the intent's tab id.
                        if (tabs.hasStoreCards) {
                            DynamicScreenFactory.newStoreInstance(
                                tabs.query,
                                null,
                                if (tabs.showSearchView == true) 1 else 0,
                                tabs.refTabCategoryId,
                                false,
                                "SCREEN_STORE"
                            )
                        } else {
                            StoreFragment.SimpleFragmentFactory.newInstance(tabs.query, tabId, false)
                        }
                    }

                    else -> {
                        PlaceholderFragment()
                    }
                }
            }

            pagerAdapter.addFragment(fragment, tabs.name)

            // At most five menu items are added, so later tabs get pager pages but no bottom-bar
            // entry. Each item's id is its list index, and only the first item added gets its
            // selected icon.
            if (menu.size() < 5) {
                menu.add(0, index, 0, tabs.name).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                loadTabIcon(if (menu.size() == 1) tabs.selectedImageUrl else tabs.imageUrl, index)

                // highlightTab looks up the menu item for this tab, so it must run after the item
                // above has been added.
                if (tabs.isHighlighted.isTruthy()) {
                    highlightTab(tabs)
                }
            }
        }

        // Tabs flagged as new get an extra badge view inflated into the bottom bar's item view at
        // the same index; this assumes the bar's first child is its menu view.
        bottomTabs.forEachIndexed { index, tabs ->
            if (tabs.isNew == AppConstants.YesNo.YES.value) {
                val bottomNavigationMenuView = binding.bottomView
                    .getChildAt(0) as BottomNavigationMenuView
                val bottomNavigationItemView: BottomNavigationItemView =
                    bottomNavigationMenuView.getChildAt(index) as BottomNavigationItemView
                bottomNavigationItemView.addView(
                    LayoutInflater.from(this)
                        .inflate(
                            R.layout.view_new_badge,
                            bottomNavigationItemView,
                            false
                        )
                )
            }
        }

        binding.viewPagerHome.setAdapter(pagerAdapter)
        // The offscreen limit equals the page count, so every tab fragment stays alive while the
        // user switches tabs.
        binding.viewPagerHome.setOffscreenPageLimit(pagerAdapter.count)
        binding.tabLayout.setupWithViewPager(
            binding.viewPagerHome
        )

        setupBottomNav()

        // Sets the FAB for the page current after setup; screens not listed keep whatever state
        // the FAB already had.
        when (bottomTabs[binding.viewPagerHome.currentItem].screen) {
            "SCREEN_TIMETABLE" -> binding.fab.show()
            "SCREEN_GROW" -> {
                if ((getViewModel().getOrganizationDetails()?.isInternational).isTruthy() && callHelpModel == null)
                    binding.fab.hide()
                else {
                    binding.fab.setImageDrawable(resources.getDrawable(R.drawable.ic_call))
                    binding.fab.show()
                }
            }
            "SCREEN_BATCHES" -> { binding.fab.show()}
        }

        // Loads the current page directly, because no page-change event fires for the page showing
        // on first attach.
        try {
            (pagerAdapter.getItem(binding.viewPagerHome.currentItem) as? BaseFragment)
                ?.takeIf { it.isAdded }
                ?.loadData()
        } catch (e: java.lang.Exception) {
            FileUtils.logException(e)
        }
    }

    /**
     * Progress is hidden first in every case. callHelp replaces the stored model only when
     * present, so a response without it keeps the earlier one. Example: seven tabs arrive, indices
     * 0 to 4 are copied into a new list and the last two are dropped.
     */
    fun handleBottomTabsResponse(response: BottomTabsResponse?) {
        hideProgress()
        response?.data?.callHelp?.let {
            callHelpModel = it
        }
        response?.data?.tabs?.let { tabsList ->
            if (tabsList.size.isGreaterThan(5)) {
                val newTabsList = ArrayList(tabsList.subList(0, 5))
                setupTabs(newTabsList, response.data?.subscription)
            } else {
                setupTabs(tabsList, response.data?.subscription)
            }
        }
    }

    /**
     * Each toolbar item with an icon gets its own inflated image view: its icon is loaded, it is
     * added to the toolbar layout, a click opens the item's deeplink, and a coach mark is offered.
     * Items without an icon URL are skipped.
     */
    fun addToolbarItems(toolbarItemsList: ArrayList<ToolbarItem>?) {
        if (toolbarItemsList.isNullOrEmpty()) return

        for (toolbarItem: ToolbarItem in toolbarItemsList) {
            if (toolbarItem.iconUrl.isNullOrEmpty()) continue

            val toolbarImageBinding = ToolbarImageBinding.inflate(
                LayoutInflater.from(this)
            )

            toolbarImageBinding.toolbarImage.run {
                ImageLoader.loadImage(this, toolbarItem.iconUrl)

                binding.toolbarItemsLayout.addView(toolbarImageBinding.getRoot())

                setOnClickListener { view: View? ->
                    onToolbarItemClick(
                        toolbarItem,
                        this@HomeActivity,
                        view
                    )
                }

                setupCoachMark(toolbarItem, this)
            }
        }
    }

    /**
     * Opens the item's deeplink through the shared navigator when one is set; items without a
     * deeplink do nothing on click.
     */
    fun onToolbarItemClick(toolbarItem: ToolbarItem, activity: HomeActivity, view: View?) {
        toolbarItem.deeplink?.let {
            DeeplinkNavigator.openDeeplink(activity, it, null)
        }

        toolbarItem.deeplink?.screen?.run {
            if (this.equals("SCREEN_MARKETING_COLLATERAL")) {
            }
        }
    }

    /**
     * The shown count and date are stored once for all toolbar items. The first mark ever shown
     * ignores the date; after that, at most one per day, compared as formatted date strings, until
     * the count reaches visibilityCount. Example with visibilityCount 3: day 1 shows and count
     * becomes 1, a second item that day is skipped, days 2 and 3 show, day 4 does not.
     */
    fun setupCoachMark(toolbarItem: ToolbarItem, image: ImageView) {
        val coachMark = toolbarItem.coachMark ?: return

        // A missing text, missing CTA, or a visibility count that is null or zero means the mark
        // is never shown.
        if (coachMark.coachMarkText.isNullOrEmpty() || coachMark.ctaText.isNullOrEmpty() || coachMark.visibilityCount == null || coachMark.visibilityCount == 0) return

        val dateString = SimpleDateFormat(DateUtils2.DATE_PATTERN, Locale.getDefault()).format(
            Date()
        )
        if (coachMark.visibilityCount!! > 0) {
            if (tutorHomeViewModel.getDataManager().getCoachMarkShownCount() == 0) {
                showCoachMarkBalloon(toolbarItem, image)

                val dateString2 =
                    SimpleDateFormat(DateUtils2.DATE_PATTERN, Locale.getDefault()).format(
                        Date()
                    )
                getViewModel().getDataManager().setCoachMarkShownCount(getViewModel().getDataManager().getCoachMarkShownCount() + 1)
                tutorHomeViewModel.getDataManager().setCoachMarkShownDate(dateString2)

                Log.d("shown_counter", "shown :" + tutorHomeViewModel.getDataManager().getCoachMarkShownCount())
            } else if (tutorHomeViewModel.getDataManager().getCoachMarkShownCount() < coachMark.visibilityCount!! && tutorHomeViewModel.getDataManager().getCoachMarkShownDate() != dateString) {
                showCoachMarkBalloon(toolbarItem, image)

                tutorHomeViewModel.getDataManager().setCoachMarkShownCount(tutorHomeViewModel.getDataManager().getCoachMarkShownCount() + 1)
                tutorHomeViewModel.getDataManager().setCoachMarkShownDate(dateString)
            }
        }
    }

    /**
     * Shows the coach-mark balloon aligned below the given toolbar image, giving the balloon the
     * data manager along with the text, CTA and visibility count.
     */
    fun showCoachMarkBalloon(toolbarItem: ToolbarItem, image: ImageView) {
        val coachMark = toolbarItem.coachMark ?: return

        if (coachMark.coachMarkText == null || coachMark.ctaText == null || coachMark.visibilityCount == null) return

        BalloonUtils.createCoachMarkBalloon(
            this,
            coachMark.coachMarkText,
            coachMark.ctaText,
            coachMark.visibilityCount!!,
            tutorHomeViewModel.getDataManager()
        ).showAlignBottom(image)
    }

    /**
     * Finds the first tab whose screen equals screenName ignoring case; for SCREEN_STORE with no
     * match it falls back to a SCREEN_STORE_OLD tab. The index is selected only if it has a menu
     * item. Example: a match at index 6 is beyond the five-item menu, so nothing is selected.
     */
    private fun selectInitialTab(tabs: ArrayList<BottomTabs>, activity: HomeActivity) {
        if (tabs.isEmpty()) return

        var tabPosition = -1
        for (i in tabs.indices) {
            val tab = tabs[i]
            if (tab.screen != null && tab.screen.equals(activity.screenName, true)) {
                tabPosition = i
                break
            }
        }

        // Older builds expose the store under SCREEN_STORE_OLD; the last such tab wins
        if (tabPosition == -1 && activity.screenName.equals("SCREEN_STORE", true)) {
            for (i in tabs.indices) {
                val tab = tabs[i]
                if (tab.screen != null && tab.screen.equals("SCREEN_STORE_OLD", true)) {
                    tabPosition = i
                }
            }
        }

        if (tabPosition != -1 && tabPosition < activity.binding.bottomView.menu.size()) {
            activity.binding.bottomView.setSelectedItemId(tabPosition)
        }
    }

    /**
     * Sets analytics data from the feature name before showing the dialog, then tracks the
     * achievement; a null payload does nothing.
     */
    fun showAppSharingDialog(data: AppSharingData?) {
        if (data != null) {
            data.setAnalyticsData(AnalyticsEventData(data.getFeatureName(), null))

            AppSharingDialog.newInstance(this, data, this).show()

            trackShareAchievement(data.getFeatureName(), data.getTemplateData()?.getAchievedNumber())
        }
    }

    /**
     * Visits every adapter page and refreshes batch, chat and timetable fragments; other page
     * types are left alone and any exception is logged.
     */
    override fun refreshFragments() {
        try {
            val size = pagerAdapter.count
            for (i in 0 until size) {
                when (val fragment = pagerAdapter.getItem(i)) {
                    is DynamicFragment -> {
                        fragment.refreshBatches()
                    }
                    is ChatListFragment -> {
                        fragment.reloadIfSearchEmpty()
                    }
                    is TimetableFragment -> {
                        fragment.refreshTimetable()
                    }
                }
            }
        } catch (e: Exception) {
            FileUtils.logException(e)
        }
    }

    /**
     * Uses indexOf on the full tab list to find the tab's menu position, so two equal tabs would
     * both resolve to the first one. The matching menu item gets a visible green badge.
     */
    fun highlightTab(tabs: BottomTabs) {
        bottomTabs?.run {
            // This local shadows the currentTabPosition field and does not change the selected
            // page.
            val currentTabPosition = indexOf(tabs)
            val menu = binding.bottomView.menu

            val menuItemId = menu.getItem(currentTabPosition).getItemId()
            val badgeDrawable = binding.bottomView.getOrCreateBadge(menuItemId)
            badgeDrawable.setVisible(true)
            badgeDrawable.setBackgroundColor(Color.GREEN)
        }
    }

    /**
     * Loads the icon as a bitmap sized to 48 pixels and sets it on the menu item whose id equals
     * tabPosition; if no such item exists the result is ignored. On failure the fallback load sets
     * the icon through MenuIconTarget.
     */
    fun loadTabIcon(url: String?, tabPosition: Int) {
        Glide.with(baseContext)
            .applyDefaultRequestOptions(RequestOptions().override(48))
            .asBitmap()
            .load(url)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, b: Transition<in Bitmap>?) {
                    binding.bottomView.menu.findItem(tabPosition)
                        ?.icon = BitmapDrawable(resources, resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // Retry the icon over plain http when the https load fails
                    Glide.with(baseContext)
                        .asBitmap()
                        .load(
                            url?.replace("https://", "http://")
                        )
                        .into(MenuIconTarget(this@HomeActivity, tabPosition))
                }
            })
    }
}
