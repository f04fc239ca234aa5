/*
 * Hosts the parent home screen: a ViewPager of tab fragments driven by a bottom navigation menu
 * whose tabs come from the view model. onCreate wires the view model and reads any launch intent,
 * and the bottom-tab LiveData then calls updateTabs, which builds or reuses one fragment per tab,
 * fills the menu and calls setupViewPager. Menu item ids equal tab indexes, so the navigation
 * listener, the page listener and scheduleTabNavigation all turn a menu id or page position back
 * into a BottomTabs entry by index. The fields batchCode, tabScreen and pendingMessage carry
 * notification data into the fragments created later, and selectedTabPosition remembers the last
 * page so its icon and badge can be reset.
 */
package co.valmera.app.ui.parent.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import timetable.TimetableFragment
import timetable.TimetableFragment.TimetableFragmentListener
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.tutor.home.chatslist.ChatListFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatListFragment.ChatListListener
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceState
import batchdetails.BatchDetailsFragment.BatchDetailsListener
import profile.ProfileFragment
import profile.ProfileFragment.ProfileFragmentListener
import store.StoreFragment
import homefeed.HomeFeedFragment
import feedback.FeedbackFragment.FeedbackListener
import empty.EmptyFragment
import databinding.ActivityStudentHomeBinding
import reports.ReportsFragment
import storeold.StoreOldFragment
import batches.BatchesFragment
import batches.BatchesFragment.BatchesFragmentListener
import co.valmera.app.ui.student.home.StudentHomeViewModel
import utils.ViewUtils
import adapters.BatchDetailsPagerAdapter
import constants.AppConstants
import utils.AppLogger
import utilities.DeeplinkNavigator
import common.FileUtils
import ui.PlayerEvent
import analytics.EventLogger
import attendance.AttendanceFragment
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

/**
 * Implements several fragment listener interfaces, so the hosted fragments call back into this
 * activity to refresh, to ask which tab is shown or to update the profile tab.
 */
class ParentHomeActivity : BaseActivity(), BatchesFragmentListener, TimetableFragmentListener, ChatListListener, FeedbackListener, BatchDetailsListener, ProfileFragmentListener {

    lateinit var parentHomeViewModel: StudentHomeViewModel

    /**
     * Batch code read from a notification payload; it only reaches BatchesFragment if it is set
     * before updateTabs creates that fragment.
     */
    private var batchCode: String? = null

    /**
     * Message from a new-message notification, handed to ChatListFragment when the chats tab is
     * built.
     */
    private var pendingMessage: DbMessage? = null

    /**
     * Screen name of the tab to open. It is matched case-insensitively against BottomTabs.screen
     * in scheduleTabNavigation, and also passed to BatchesFragment.
     */
    private var tabScreen: String? = null

    lateinit var binding: ActivityStudentHomeBinding

    /**
     * Tabs as last given to updateTabs, after the five-tab cap in observeViewModel; null until the
     * first successful load.
     */
    private var bottomTabs: ArrayList<BottomTabs>? = null

    /**
     * Page position selected before the current change. onPageSelected reads it to restore the
     * previous tab's unselected icon before overwriting it.
     */
    private var selectedTabPosition: Int = 0

    override fun getBottomTabsList(): ArrayList<BottomTabs>? {
        return bottomTabs
    }

    override fun setBottomTabsList(tabs: ArrayList<BottomTabs>?) {
        bottomTabs = tabs
    }

    override fun rootBinding(): ActivityStudentHomeBinding {
        return binding
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must exist before any observer or listener runs, since every tab and menu
        // helper reads it.
        binding = ActivityStudentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.fab.setOnClickListener { onFabClicked() }
        // The view model has to be created before observeViewModel, which calls viewModel() and
        // would fail on the uninitialised lateinit property.
        initViewModel()

        initNotification()
        openResourcesIfRequested()
        // Observers are attached last, so the notification fields set just above are already in
        // place when tab data arrives and fragments are built.
        observeViewModel()
    }

    private fun initViewModel() {
        // The view model comes from the factory supplied by the base activity, so the same
        // instance survives configuration changes for this activity.
        parentHomeViewModel = ViewModelProvider(this, vmFactory).get(StudentHomeViewModel::class.java)
        getBasePresenter().onAttach(this)
    }

    override fun viewModel(): StudentHomeViewModel {
        return parentHomeViewModel
    }

    override fun onEmptyStateAction() {
        try {
            // Acts on whichever page is showing: the batches tab only shows a warning, the chats
            // tab opens guest login, and any other page ignores the action.
            val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            when (fragment) {
                is BatchesFragment -> {
                    showMessage(getString(R.string.label_warning_only_student_can_request_batch))
                }

                is ChatListFragment -> {
                    fragment.openGuestLogin()
                }

                else -> {}
            }
        } catch (e: Exception) {
            // Errors from the adapter lookup or the fragment call are logged rather than thrown,
            // so an empty-state button cannot crash the screen.
            FileUtils.logException(e)
        }
    }

    override fun onFabClicked() {
        // The floating button reloads the tab list from the view model, and the result arrives
        // again through bottomTabsLiveData.
        viewModel().refreshTabs()
    }

    override fun onTimetableRefresh() {
        refreshFragments()
    }

    override fun onProfileVisibilityChanged(isEnable: Boolean) {
        // The cast assumes every page is a BaseFragment; the call is only forwarded when the
        // current page is the profile tab.
        val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (fragment is ProfileFragment) {
            (fragment as ProfileFragment).setSwipeRefresh(isEnable)
        }
    }

    override fun onNameUpdated(name: String) {
        val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (fragment is ProfileFragment) {
            fragment.updateProfileName(name)
        }
    }

    private fun observeViewModel() {
        // Bottom tab results: LOADING shows progress, SUCCESS hides it and rebuilds the tabs,
        // ERROR only hides it.
        viewModel().bottomTabsLiveData.observe(this, Observer {
            when (it.status) {
                ResourceState.LOADING -> {
                    showProgress2()
                }

                ResourceState.SUCCESS -> {
                    hideProgress()
                    it.data?.data?.tabs?.let { tabs ->
                        val shouldLimitTabSize = ViewUtils.exceedsLimit(tabs.size, 5)
                        if (shouldLimitTabSize) {

                            // subList is only a view of the original list, so it is copied into a
                            // new ArrayList before being stored as the tab list.
                            val tempTabs = ArrayList(tabs.subList(0, 5))
                            updateTabs(tempTabs, it.data?.data?.subscription)
                        } else {
                            updateTabs(tabs, it.data?.data?.subscription)
                        }
                    }
                }

                ResourceState.ERROR -> {
                    hideProgress()
                }

                else -> {}
            }
        })

        // A tab index from the view model is converted to Int and routed through selectTabIndex.
        viewModel().tabIndexLiveData.observe(this, Observer {
            when (it.status) {
                ResourceState.LOADING -> {
                    showProgress2()
                }

                ResourceState.SUCCESS -> {
                    hideProgress()
                    it.data?.let {
                        selectTabIndex(it.toInt())
                    }
                }

                ResourceState.ERROR -> {
                    hideProgress()
                }

                else -> {}
            }
        })

        // Only a true value opens the category screen; the application flag in openCategoryScreen
        // keeps it from opening twice.
        viewModel().storeFlagLiveData.observe(this, Observer {
            if (it == true) {
                openCategoryScreen()
            }
        })

        // Any SUCCESS emission tries to open feedback, and the application flag decides whether it
        // actually opens.
        viewModel().feedbackFlagLiveData.observe(this, Observer {
            when (it.status) {
                ResourceState.SUCCESS -> {
                    openFeedbackScreen()
                }

                else -> {}
            }
        })
    }

    override fun isChatTabSelected(): Boolean {
        val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        return fragment is ChatListFragment
    }

    private fun selectTabIndex(index: Int) {
        // Index 0 leaves the pager alone and opens batch details from the intent extras. Any other
        // index jumps to the tab whose screen is SCREEN_HOME.
        if (index == 0) {
            openBatchDetails()
        } else {
            tabScreen = "SCREEN_HOME"
            scheduleTabNavigation()
        }
    }

    override fun handleSocketEvent(gse: GlobalSocketEvent) {
        super.handleSocketEvent(gse)
        // Only events whose context is chat and type is message are handled, both compared
        // case-insensitively; the base handling always runs first.
        if (gse.context != null && gse.context.equals(
                "chat",
                true
            ) && gse.type != null && gse.type.equals("message", true)
        ) {
            // The chats tab is found by screen name in the current tab list; it is null when no
            // tabs have loaded yet.
            val chatsTabPosition = getBottomTabsList()?.let { getTabPosition("SCREEN_CHATS", it) }
            // A badge is shown only when the chats tab exists and is not the page the user is
            // already viewing.
            if (ViewUtils.isValid(chatsTabPosition) && chatsTabPosition != selectedTabPosition) {
                chatsTabPosition?.let {
                    highlightMenuItem(it, true)
                }
            }
        }
    }

    override fun handleNotification() {
        try {
            intent?.let {
                // An explicit tab name in the intent takes priority, and the early return skips
                // the push-type mapping. If the extra is missing, tabScreen becomes null until a
                // push type below sets it.
                tabScreen = it.getStringExtra("PARAM_TAB_NAME")
                if (ViewUtils.isNotEmpty(tabScreen)) {
                    return
                }

                // Most push types read batchCode from the param_json_object JSON and choose a tab
                // screen name. optString returns an empty string when the key is missing. Push
                // types not listed leave tabScreen as read above.
                when (it.getStringExtra("type")) {
                    AppConstants.PushType.BATCH_ANNOUNCEMENT.value -> {
                        it.getStringExtra("param_json_object")?.let {
                            batchCode = JSONObject(it).optString("batchCode")
                        }
                        tabScreen = "AnnouncementHistoryFragment"
                    }

                    AppConstants.PushType.OFFLINE_PAY.value -> {
                        handleOfflinePayNotification()
                    }

                    AppConstants.PushType.BATCH_ATTENDANCE.value, AppConstants.PushType.CLASS_FEEDBACK.value -> {
                        it.getStringExtra("param_json_object")?.let {
                            batchCode = JSONObject(it).optString("batchCode")
                        }
                        tabScreen = AttendanceFragment.TAB_NAME
                    }

                    AppConstants.PushType.TEST_MARKS.value -> {
                        it.getStringExtra("param_json_object")?.let {
                            batchCode = JSONObject(it).optString("batchCode")
                        }
                        tabScreen = "BatchDetailsTestsFragment"
                    }
                    AppConstants.PushType.BATCH_TEST.value
                    -> {
                        it.getStringExtra("param_json_object")?.let {
                            batchCode = JSONObject(it).optString("batchCode")
                        }
                        tabScreen = "BatchDetailsTestsFragment"
                    }

                    AppConstants.PushType.BATCH_TIMING.value -> {
                        it.getStringExtra("param_json_object")?.let {
                            batchCode = JSONObject(it).optString("batchCode")
                        }
                        // A batch-timing push keeps the batch code but clears tabScreen, so
                        // setupViewPager does not schedule any tab navigation.
                        tabScreen = null
                    }

                    AppConstants.PushType.NEW_MESSAGE.value -> {
                        // The message parcel is stored so the chats fragment can receive it when
                        // updateTabs creates it.
                        pendingMessage =
                            it.getParcelableExtra("param_message")
                        tabScreen = AppConstants.TabName.CHATS.value
                    }

                    AppConstants.PushType.RESOURCE_ADDED.value -> {
                        it.getStringExtra("param_json_object")?.let {
                            batchCode = JSONObject(it).optString("batchCode")
                        }
                        tabScreen = "ResourcesFragment"
                    }
                }
            }
        } catch (e: Exception) {
            // A malformed JSON payload lands here. Fields assigned before the failure keep their
            // values.
            AppLogger.e(ParentHomeActivity::class.java.simpleName, "Handle notification ERROR : ")
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Playback is paused on both pause and destroy, resumed on resume and stopped on stop, all
        // through primaryBusPost.
        primaryBusPost(AppConstants.PlayerActionType.PLAYER_ACTION_PAUSE)
    }

    override fun onPause() {
        super.onPause()
        primaryBusPost(AppConstants.PlayerActionType.PLAYER_ACTION_PAUSE)
    }

    override fun onResume() {
        super.onResume()
        primaryBusPost(AppConstants.PlayerActionType.PLAYER_ACTION_RESUME)
    }

    override fun onStop() {
        super.onStop()
        primaryBusPost(AppConstants.PlayerActionType.PLAYER_ACTION_STOP)
    }

    /**
     * If the application is not a ValmeraApplication, or context2 is null, nothing is posted.
     */
    private fun primaryBusPost(action: AppConstants.PlayerActionType? = null) {
        (context2?.applicationContext as? ValmeraApplication)?.primaryBus?.post(
            PlayerEvent(
                action,
                null
            )
        )
    }

    private fun setSelectedTabPosition(position: Int) {
        selectedTabPosition = position
    }

    override fun refreshFragments() {
        // Walks every page the adapter holds, not just the visible one: chats clear their search,
        // the timetable reloads, and batches and other pages are left alone.
        val fragmentCount: Int = pagerAdapter.count
        for (i in 0 until fragmentCount) {
            val fragment: Fragment = pagerAdapter.getItem(i)
            when(fragment){
                is BatchesFragment -> {
                    // nothing to refresh for the batches tab
                }
                is ChatListFragment->{
                    fragment.clearSearch()
                }
                is TimetableFragment -> {
                    fragment.refreshTimetable()
                }
            }
        }
    }

    private fun setupViewPager() {
        // Every call adds the same listener object to the pager again.
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        if (tabScreen != null) {
            // Navigation is posted to run later, after the tabs and menu built in updateTabs are
            // in place. A batch code in the intent is passed to the view model only when a target
            // tab was set.
            scheduleTabNavigation()
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                if (ViewUtils.isNotEmpty(batchCode)) {
                    parentHomeViewModel.handleBatchCode(batchCode)
                }
            }
        }
        // The menu item id is the tab index, so it looks up the tab name and then the adapter
        // position for that name. The selected icon is found by matching the menu title to the tab
        // name.
        binding.bottomView.setOnNavigationItemSelectedListener { menuItem ->
            binding.viewPagerHome.setCurrentItem(
                pagerAdapter.getPositionByName(getBottomTabsList()?.get(menuItem.itemId)?.name),
                true
            )
            getBottomTabsList()?.firstOrNull { it.name == menuItem.title }?.selectedImageUrl?.let {
                loadMenuIcon(it, menuItem.itemId)
            }
            if (getBottomTabsList()?.get(menuItem.itemId)?.screen == "SCREEN_STORE") {
                EventLogger.logEvent("store_icon_click", HashMap<String, Any>(), this)
            }
            // Returning true lets the bottom view mark the item as selected.
            true
        }
        // The listener only hears later page changes, so a non-zero current page is replayed by
        // hand to sync icons, badges and the fab.
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }
        if (getBottomTabsList()?.get(binding.viewPagerHome.currentItem) != null) {
            // Keeps the bottom menu selection in line with the pager; this works because menu ids
            // equal page positions.
            binding.bottomView.selectedItemId = binding.viewPagerHome.currentItem
        }
    }

    private fun updateTabs(tabs: ArrayList<BottomTabs>?, subscription: FixedModel?) {
        // A null list leaves the current tabs and menu unchanged.
        tabs ?: return
        setBottomTabsList(tabs)
        val menu: Menu = binding.bottomView.menu
        tabs.forEachIndexed { i, tabData ->
            var fragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPagerHome.id,
                pagerAdapter.getPositionByName(tabData.name)
            )
            if (fragment == null) {
                // Screen names choose the fragment type. Unknown names get an EmptyFragment, so
                // every tab still has a page.
                fragment = when (tabData.screen) {
                    "SCREEN_HOME" -> HomeFeedFragment.newFeedInstance(
                        tabData.query,
                        subscription,
                        false,
                        tabData.screen
                    )

                    "SCREEN_GROW" -> HomeFeedFragment.newFeedInstance(
                        tabData.query,
                        subscription,
                        false,
                        tabData.screen
                    )

                    "SCREEN_BATCHES" -> BatchesFragment.BatchesFactory.newInstance(
                        batchCode,
                        tabScreen
                    )

                    "SCREEN_CHATS" -> ChatListFragment.newInstance(pendingMessage)

                    "SCREEN_TIMETABLE" -> TimetableFragment.TimetableFactory.newInstance()

                    "SCREEN_STORE" -> {
                        // Store tabs with store cards use the feed fragment in store mode, passing
                        // 1 or 0 for the search flag. Other store tabs use StoreFragment.
                        if (tabData.hasStoreCards) {
                            HomeFeedFragment.newStoreInstance(
                                tabData.query,
                                null,
                                if (tabData.showSearchView) 1 else 0,
                                tabData.refTabCategoryId,
                                false,
                                "SCREEN_STORE"
                            )
                        } else {
                            StoreFragment.SimpleFragmentFactory.newInstance(tabData.query, false)
                        }
                    }

                    "SCREEN_STORE_OLD" -> StoreOldFragment.StoreFactory.newInstance("")

                    "SCREEN_PROFILE" -> ProfileFragment.newInstance(
                        viewModel().getUser().id,
                        ""
                    )

                    "SCREEN_REPORTS_TUTOR" -> ReportsFragment.ReportsProvider.newInstance()

                    else -> EmptyFragment()
                }
            }
            // Every tab gets a page, but only the first five get menu items, with item id i equal
            // to the tab index.
            pagerAdapter.addFragment(fragment, tabData.name)
            if (menu.size() < 5) {
                menu.add(0, i, 0, tabData.name).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                // The first menu item starts with its selected icon and all others with their
                // normal icon, because page 0 is the initial selection.
                loadMenuIcon(if ((menu.size() == 1)) tabData.selectedImageUrl else tabData.imageUrl, i)

                val navigationView = binding.bottomView.getChildAt(0) as BottomNavigationMenuView
                // The item view just added is the last child of the menu view, at index size minus
                // one.
                val itemView = navigationView.getChildAt(menu.size() - 1) as BottomNavigationItemView
                // Tabs flagged as new get an extra badge layout added inside their item view.
                if (tabData.isNew == AppConstants.YesNo.YES.value) {
                    LayoutInflater.from(this).inflate(R.layout.view_new_badge, navigationView, false)
                        ?.let { view -> itemView.addView(view) }

                }

                if (ViewUtils.isTrue(tabData.isHighlighted)) {
                    showTabBadge(tabData)
                }
            }
        }
        binding.viewPagerHome.adapter = pagerAdapter
        // Setting the limit to the page count keeps every tab's fragment alive instead of
        // destroying pages away from the current one.
        binding.viewPagerHome.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)
        setupViewPager()
        // The fab is hidden when the starting page is one of these feed, store or profile screens.
        when (tabs[binding.viewPagerHome.currentItem].screen) {
            "SCREEN_PROFILE", "SCREEN_STORE", "SCREEN_STORE_OLD", "SCREEN_GROW", "SCREEN_HOME" -> binding.fab.hide()
        }
        try {
            val item = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            if (item is BaseFragment) {
                // The current page is loaded directly only when it is already attached; pages not
                // yet added load later through onPageSelected.
                if (item.isAdded) {
                    (item as BaseFragment?)?.loadData()
                }
            }
        } catch (e: Exception) {
            FileUtils.logException(e)
        }
    }

    private fun showTabBadge(tabData: BottomTabs) {
        getBottomTabsList()?.apply {
            // The badge is placed on the menu item at the tab's index in the stored list, so the
            // tab must be among the first five menu items.
            val indexOfStore = indexOf(tabData)
            val menu: Menu = binding.bottomView.menu
            val badge: BadgeDrawable = binding.bottomView.getOrCreateBadge(menu.getItem(indexOfStore).itemId)
            badge.isVisible = true
            badge.backgroundColor = Color.GREEN
        }
    }

    private fun highlightMenuItem(iPos: Int,show : Boolean) {
        // iPos is used as a menu index here, which matches the item id because ids are assigned in
        // order.
        val menuItem = binding.bottomView.menu.getItem(iPos)
        val badge = binding.bottomView.getOrCreateBadge(menuItem.itemId)
        badge.isVisible = show
        badge.backgroundColor = Color.GREEN
    }


    private fun openResourcesIfRequested() {
        val activityName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        // Compared case-insensitively. The resources screen is started on top of this activity
        // with the tab name and video id from the same intent.
        if (activityName != null && activityName.equals("SCREEN_MATERIAL", true)) {
            FreeResourcesActivity.start(
                this@ParentHomeActivity,
                intent.getStringExtra("PARAM_TAB_NAME"),
                intent.getStringExtra("PARAM_VIDEO_ID")
            )
        }
    }

    private fun openBatchDetails() {
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        val batchTabName =
            intent.getStringExtra("PARAM_BATCH_TAB_NAME").let { if (it.isNullOrEmpty()) "OVERVIEW" else it }
        val videoId = intent.getStringExtra("PARAM_VIDEO_ID")
        if (ViewUtils.isNotEmpty(batchCode)) {
            val deeplinkModel = DeeplinkModel()
            deeplinkModel.screen = "SCREEN_BATCH_DETAILS"
            deeplinkModel.paramOne = batchCode
            deeplinkModel.paramTwo = batchTabName
            deeplinkModel.paramThree = videoId
            DeeplinkNavigator.navigate(this, deeplinkModel, null)
        }
    }

    private fun openCategoryScreen() {
        (application as ValmeraApplication).let {
            // The application-level flag is cleared before the activity starts, so later LiveData
            // emissions do not open the category screen again.
            if (it.shouldOpenCategory) {
                it.shouldOpenCategory = false
                startActivity(Intent(context2, CategoryActivity::class.java))
            }
        }
    }

    private fun openFeedbackScreen() {
        (application as ValmeraApplication).let {
            // Works like the category flag: each time the flag is set, the feedback screen opens
            // once.
            if (it.shouldOpenFeedback) {
                it.shouldOpenFeedback = false
                startActivity(Intent(context2, FeedbackActivity::class.java))
            }
        }
    }

    private fun loadMenuIcon(imageUrl: String?, iPos: Int) {
        // The icon is requested at a size of 48. On success it is set on the menu item whose id is
        // iPos; if that item is gone, nothing changes.
        Glide.with(baseContext)
            .applyDefaultRequestOptions(RequestOptions().override(48))
            .asBitmap()
            .load(imageUrl)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val menuItem = binding.bottomView.menu.findItem(iPos)
                    menuItem?.icon = BitmapDrawable(resources, resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // Retry the icon over plain http when the https load fails
                    Glide.with(baseContext)
                        .asBitmap()
                        .load(imageUrl?.replace("https://", "http://"))
                        .into(GlideIconTarget(this@ParentHomeActivity, iPos))
                }
            })
    }

    private inner class GlideIconTarget(
        private val activity: ParentHomeActivity,
        private val menuItemId: Int
    ) :
        SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            // The item is looked up again when the bitmap arrives, because the menu can be rebuilt
            // while the load is running.
            val menuItem = activity.binding.bottomView.menu.findItem(menuItemId)
            if (menuItem != null) {
                menuItem.icon = BitmapDrawable(activity.resources, resource)
            }
        }
    }

    private val pageChangeListener: ViewPager.OnPageChangeListener =
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}

            @SuppressLint("RestrictedApi")
            override fun onPageSelected(position: Int) {
                // Before selectedTabPosition moves, the tab being left gets its normal icon back.
                // Reversing these two steps would reset the new tab's icon instead.
                getBottomTabsList()?.let {
                        loadMenuIcon(it[selectedTabPosition].imageUrl, selectedTabPosition)
                    }

                setSelectedTabPosition(position)
                refreshFragments()
                resetAppBar()
                // The cast assumes every adapter page is a BaseFragment.
                val selectedTab = pagerAdapter.getItem(position) as BaseFragment
                val isSelectedTabGrow = selectedTab is HomeFeedFragment

                // The player is paused whenever the new page is not a HomeFeedFragment, which
                // covers both the home and grow feeds.
                if (!isSelectedTabGrow) {
                    primaryBusPost(AppConstants.PlayerActionType.PLAYER_ACTION_PAUSE)
                }

                val positionOfMainChats = position
                // Opening a page clears any chat or highlight badge on its menu item.
                highlightMenuItem(positionOfMainChats,false)

                when (selectedTab) {
                    is ChatListFragment -> {
                        // The chats page registers its tab listener and logs a chat_icon_click
                        // event with screen_name home each time it is selected.
                        selectedTab.registerTabListener()
                        val eventData = HashMap<String, Any>()
                        eventData["screen_name"] = "home"
                        EventLogger.logEvent("chat_icon_click", eventData,this@ParentHomeActivity)
                        onChatsTabOpened()
                    }

                    is ReportsFragment -> {
                        binding.fab.hide()
                    }
                }
                when {
                    // The fab is hidden on feed, store, profile and old store pages, and on the
                    // reports page above.
                    isSelectedTabGrow ->{
                        binding.fab.hide()
                    }
                    selectedTab is StoreFragment  ->{
                        binding.fab.hide()
                    }
                    selectedTab is ProfileFragment ->{
                        binding.fab.hide()
                    }
                    selectedTab is StoreOldFragment ->{
                        binding.fab.hide()
                    }
                }

                // Data loads lazily: only the first time a page is selected after it is attached,
                // and only while it reports its data as not yet loaded.
                if (!selectedTab.isDataLoaded() && selectedTab.isAdded) {
                    selectedTab.loadData()
                }
            }

            override fun onPageScrollStateChanged(i: Int) {}
        }


    private fun scheduleTabNavigation() {
        // Posting to the pager queue runs the lookup after the current setup has finished, so the
        // tab list and menu are already filled.
        binding.viewPagerHome.post {
            val tabs = getBottomTabsList()
            if (tabs != null && tabs.isNotEmpty()) {
                var targetTabPosition = -1
                for (i in 0 until tabs.size) {
                    val tab = tabs[i]
                    // The first tab whose screen matches tabScreen wins. For example, tabs HOME,
                    // BATCHES, CHATS with tabScreen screen_chats give position 2.
                    if (tab.screen != null && tab.screen.equals(tabScreen, true)) {
                        targetTabPosition = i
                        break
                    }
                }
                // Fall back to the old store tab when no store tab is present
                if (targetTabPosition == -1 && tabScreen.equals("SCREEN_STORE", true)) {
                    // This loop does not stop early, so if several SCREEN_STORE_OLD tabs exist,
                    // the last one is chosen.
                    for (i in 0 until tabs.size) {
                        val tab = tabs[i]
                        if (tab.screen != null && tab.screen.equals("SCREEN_STORE_OLD", true)) {
                            targetTabPosition = i
                        }
                    }
                }
                // Positions past the five menu items are skipped. Setting selectedItemId triggers
                // the navigation listener, which moves the pager.
                if (targetTabPosition != -1 && targetTabPosition < binding.bottomView.menu.size()) {
                    binding.bottomView.selectedItemId = targetTabPosition
                }
            } else {
                // Logged without throwing, so an empty tab list leaves the screen on its current
                // page.
                FileUtils.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
            }
        }
    }

}
