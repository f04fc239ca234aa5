/*
 * Shows one user's profile screen. It works out which user to show from a deep link or from intent
 * extras, asks the presenter to load that user's tabs, and builds a tabbed pager from the response
 * in onTabsLoaded. Scrolling the collapsing app bar drives updateHeaderLayout, which resizes the
 * avatar, the paddings and the name text by scroll fraction. A photo change goes from the edit
 * button through a bottom sheet, a permission check, the file picker, a size check and an upload,
 * then back to the presenter. The resulting URL is kept in metaData and returned to the caller on
 * back. metaData, tabs and profileUserRoleType are filled only once onTabsLoaded runs, so the
 * menu, chat and contact actions read them null-safely or check initialization first.
 */
package co.valmera.app.ui.common.userprofile

import analytics.Analytics
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import assignmenttab.AssignmentTabFragment
import batchtab.BatchTabFragment
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import coursetab.CourseTabFragment
import dialogs.ConfirmDialog
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes
import extensions.toBoolean
import extensions.toVisibility
import co.valmera.app.ui.base.BaseFragment
import infotab.InfoTabFragment
import optionsheet.BottomSheetHelper
import optionsheet.BottomSheetListener
import adapters.BatchDetailsPagerAdapter
import paymenttab.PaymentTabFragment
import performancetab.PerformanceTabFragment
import profilemvp.ProfilePresenter
import profilemvp.ProfileView
import upload.UploadCallback
import constants.AppConstants.PersonType
import constants.AppConstants.TabType
import utils.AttachmentUploadTask
import utils.FileUtils
import utils.FileUtils2
import utils.ImageLoader
import utils.StringUtils
import databinding.ActivityUserProfileBinding
import java.io.File
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs

/**
 * Serves as the presenter's ProfileView, the click handler for the avatar and the edit-photo
 * button, the listener for both bottom sheets, and the listener for the info and batch tab
 * fragments.
 */
class UserProfileActivity : BaseActivity(), ProfileView, View.OnClickListener, BottomSheetListener,InfoTabFragment.Listener,BatchTabFragment.Listener {

    companion object {
        /**
         * The user ID travels as a string extra; onCreate parses it with toIntOrNull and falls
         * back to the logged-in user when it is absent or not numeric.
         */
        fun createIntent(context: Context, userID: String): Intent = Intent(context, UserProfileActivity::class.java).putExtra("EXTRA_USER_ID", userID)
    }

    @Inject
    lateinit var presenter: ProfilePresenter<ProfileView>

    private lateinit var binding: ActivityUserProfileBinding

    private var pagerAdapter: BatchDetailsPagerAdapter? = null
    private var bottomSheet: BottomSheetHelper? = null
    /**
     * The tab to open first, given by a deep link or an extra; onTabsLoaded maps short names to
     * localized titles before matching.
     */
    private var initialTabName: String? = null
    /**
     * Passed only to a newly created batch tab so it can open that batch.
     */
    private var openedBatchCode: String? = null
    private var handler: Handler? = null
    /**
     * Set after any successful photo change or removal; decides whether onBackPressed returns a
     * result.
     */
    private var imageChanged = false
    /**
     * Comes from the response's hasProfileEditingPermission and gates the edit-photo button in
     * both updateOptionsMenu and updateHeaderLayout.
     */
    private var canEditProfile = false

    private var showOptionsMenu = false
    private var metaData: MetaData? = null
    /**
     * True only while the selected page is a batch tab whose edit FAB is allowed; setFabShown uses
     * it to decide whether the FAB may show.
     */
    private var isTabFragmentVisible = false
    private lateinit var profileUserRoleType: PersonType
    /**
     * Kept in the same order as the pager pages, so a page index selects its Tab directly.
     */
    private var tabs: ArrayList<Tab>? = null
    private var currentTab: Tab? = null
    /**
     * Starts at 1, so a first offset callback with fraction 1 makes no layout change.
     */
    private var lastScrollFraction = 1f

    /**
     * Stays -1 until onCreate resolves it; it is then passed to the presenter and compared with
     * the logged-in user's ID to hide self-contact options.
     */
    private var userId = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        if (presenter.isUserLoggedIn()) {
            // A VIEW action means a deep link: the third path segment must be the numeric user ID
            // and an optional fourth names the tab. For example, segments [x, y, 42, payment] give
            // user 42 and tab "payment".
            if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
                try {
                    intent?.data?.pathSegments?.also {
                        userId = it[2].toInt()
                        if (it.size>3){
                            // The tab segment is stored as the EXTRA_TAB_NAME extra and read back,
                            // so initialTabName ends up set the same way as for a regular launch.
                            intent.putExtra("EXTRA_TAB_NAME", it[3])
                            if (intent.hasExtra("EXTRA_TAB_NAME")) initialTabName = intent.getStringExtra("EXTRA_TAB_NAME")
                        }
                    }
                } catch (e: Exception) {
                    // A missing third segment or a non-numeric one throws. That shows a load
                    // error, closes the screen and returns from onCreate, so no listeners or
                    // presenter load are set up.
                    FileUtils.logException(e)
                    showErrorRes(R.string.error_loading)
                    finish()
                    return
                }
            } else {
                // Without a usable extra, the profile shown is the logged-in user's own.
                userId = intent.getStringExtra("EXTRA_USER_ID")?.toIntOrNull() ?: presenter.getLoggedInUser().id
                if (intent.hasExtra("EXTRA_TAB_NAME")) initialTabName = intent.getStringExtra("EXTRA_TAB_NAME")
                if (intent.hasExtra("EXTRA_OPENED_BATCH_CODE")) openedBatchCode = intent.getStringExtra("EXTRA_OPENED_BATCH_CODE")
            }
        } else {
            onBackPressed()
        }
        // AppBarLayout reports offsets from 0 when fully expanded down to minus totalScrollRange
        // when collapsed, so the fraction runs from 0 to 1; an offset of -150 with a range of 300
        // gives 0.5.
        binding.appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            val scrollFraction = abs(offset.toFloat() / appBarLayout.totalScrollRange)
            updateHeaderLayout(scrollFraction)
        })


        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = ""
        }
        binding.profileImage.setOnClickListener(this)
        binding.editPhotoButton.setOnClickListener(this)

        // The adapter starts empty; onTabsLoaded fills it and attaches it to the pager.
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        if (this::presenter.isInitialized) {
            // Starts loading for the resolved user; the tabs come back through onTabsLoaded.
            presenter.onViewInitialized(userId)
        }
        bottomSheet = BottomSheetHelper(supportFragmentManager, this)
        // Created on the main thread, so runnables posted to it, such as the upload failure
        // handler, run there; onDestroy drops any still pending.
        handler = Handler()
    }

    fun injectDependencies() {
        // Injection must come before any presenter call, and onAttach registers this activity as
        // the view that receives presenter callbacks.
        activityComponent.inject(this)
        presenter.onAttach(this)
    }


    override fun onTabsLoaded(response: TabsResponseModel.TabsResponse?) {
        canEditProfile = response?.metaData?.hasProfileEditingPermission.toBoolean()
        // -1 stands for a missing response or type, which makes updateOptionsMenu return without
        // changes.
        updateOptionsMenu(response?.metaData?.type ?: -1)

        response?.also {
            tabs = it.tabs // required for matching current tab from selected index
            metaData = it.metaData
            supportActionBar?.setDisplayShowTitleEnabled(false)
            binding.nameText.text = it.metaData.name
            ImageLoader.load(binding.profileImage, it.metaData.imageUrl, it.metaData.name)

            /******************** Setup tabs ********************/
            for (tab in it.tabs) {
                // Each known tab name first looks up a fragment through
                // BatchDetailsPagerAdapter.findFragment, using the pager's ID and the slot found
                // by the tab's lowercased display name. The result is kept only if it casts to the
                // expected class; otherwise a new instance is built from the metadata and tab.
                val uiFragment = when (tab.tabName) {
                    TabType.INFO.value -> {
                        val fragment = pagerAdapter?.run {
                            BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, getPositionByName(tab.tabNameToShow?.lowercase(Locale.getDefault())))
                        }
                        fragment as? InfoTabFragment
                            ?: InfoTabFragment.newInstance(it.metaData, tab)
                    }
                    TabType.BATCHES.value -> {
                        val fragment = pagerAdapter?.run {
                            BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, getPositionByName(tab.tabNameToShow?.lowercase(Locale.getDefault())))
                        }
                        fragment as? BatchTabFragment
                            ?: BatchTabFragment.newInstanceWithBatch(it.metaData, tab, openedBatchCode)
                    }
                    TabType.COURSES.value -> {
                        val fragment = pagerAdapter?.run {
                            BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, getPositionByName(tab.tabNameToShow?.lowercase(Locale.getDefault())))
                        }
                        fragment as? CourseTabFragment
                            ?: CourseTabFragment.newInstance(it.metaData, tab)
                    }
                    TabType.PERFORMANCE.value -> {
                        val fragment = pagerAdapter?.run {
                            BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, getPositionByName(tab.tabNameToShow?.lowercase(Locale.getDefault())))
                        }
                        fragment as? PerformanceTabFragment
                            ?: PerformanceTabFragment.newInstance(it.metaData, tab)
                    }
                    TabType.PAYMENTS.value -> {
                        val fragment = pagerAdapter?.run {
                            BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, getPositionByName(tab.tabNameToShow?.lowercase(Locale.getDefault())))
                        }
                        fragment as? PaymentTabFragment
                            ?: PaymentTabFragment.newInstance(it.metaData, tab)
                    }
                    TabType.ASSIGNMENTS.value -> {
                        val fragment = pagerAdapter?.run {
                            BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, getPositionByName(tab.tabNameToShow?.lowercase(Locale.getDefault())))
                        }
                        fragment as? AssignmentTabFragment
                            ?: AssignmentTabFragment.newInstance(it.metaData, tab)
                    }
                    else -> BatchTabFragment.newInstance(it.metaData, tab)
                }
                // Every tab adds exactly one page in list order, including unknown names that fall
                // back to a plain batch tab, which keeps page indexes aligned with tabs.
                pagerAdapter?.addFragment(uiFragment, tab.tabNameToShow?.lowercase(Locale.getDefault()))
            }
        }

        binding.run {
            viewPager.adapter = pagerAdapter
            // Keeps every tab page attached instead of destroying pages far from the current one.
            viewPager.offscreenPageLimit= pagerAdapter?.count ?: 1
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageSelected(position: Int) {
                    // Relies on tabs and the adapter pages sharing the same order; the tab's
                    // analytics event, if any, is logged on every selection.
                    currentTab = tabs?.get(position)
                    currentTab?.webEngageEventName?.also { Analytics.logEvent(it, HashMap(), this@UserProfileActivity) }

                    val fragment = pagerAdapter?.getItem(position) as? BaseFragment
                    // Updates the edit FAB for the new page, then tells the fragment it became
                    // visible unless it already knows.
                    onFragmentReady(fragment)
                    if(fragment!=null && !fragment.isTabVisible){
                        fragment.onTabVisible()
                    }
                }

            })
        }

        if (!TextUtils.isEmpty(initialTabName)) {

            // Deep links use short names, which are mapped to the localized tab titles that
            // getPositionByName matches against.
            when (initialTabName) {
                "payment" -> initialTabName = getString(R.string.drawer_option_payments)
                "assignment" -> initialTabName = getString(R.string.assignments)
                "batch" -> initialTabName = getString(R.string.batches)
                "course" -> initialTabName = getString(R.string.courses)
            }

            // Matching uses lowercased titles, the same form used when the pages were added. -1
            // means no page has that title, so the pager stays where it is; a null adapter falls
            // back to page 0.
            val index = pagerAdapter?.run {
                getPositionByName(initialTabName?.lowercase(Locale.getDefault()))
            }

            if (index != -1) binding.viewPager.setCurrentItem(index ?: 0)
        }
        val tabLayout = binding.profileTabs
        // Tab titles come from the adapter, so setupWithViewPager must follow setting the adapter.
        tabLayout.setupWithViewPager(binding.viewPager)

        // Makes sure the page showing after setup receives onTabVisible even when no page-change
        // event fired for it, such as when it stays on page 0; the isTabVisible check prevents a
        // second notice.
        pagerAdapter?.takeIf { it.count>0 }?.also {
            val fragment = it.getItem(binding.viewPager.currentItem) as? BaseFragment
            if(fragment!=null && !fragment.isTabVisible){
                fragment.onTabVisible()
            }
        }

        binding.chatFab.setOnClickListener {
            trackEvent("profile_chat_click")
            // Does nothing until the tabs response has supplied metaData; a missing name or image
            // falls back to an empty string.
            metaData?.also {
                openChat(it.name ?: "", it.userId, it.imageUrl ?: "")
            }
        }

        metaData?.also {
            // Unknown type values map to GUEST; when metaData is null the property stays
            // uninitialized, which the more-options menu checks before reading it.
            profileUserRoleType = when(it.type){
                PersonType.STUDENT.value -> PersonType.STUDENT
                PersonType.PARENT.value -> PersonType.PARENT
                PersonType.TUTOR.value -> PersonType.TUTOR
                else -> PersonType.GUEST
            }
        }
    }

    override fun onNameUpdated(name: String) {
        binding.nameText.text = name
    }

    override fun setFabShown(shouldShowFab: Boolean) {
        binding.run {
            // Inside the inline run block, this return exits setFabShown itself.
            if (editFab == null) return

            // The flag is stored even when the FAB is hidden, so onFragmentReady later keeps the
            // FAB hidden for a batch tab while it is true.
            isTabsHidden = shouldShowFab

            // The FAB shows only when the selected page is an eligible batch tab and the caller
            // passed false.
            if (isTabFragmentVisible && !shouldShowFab) {
                editFab.show()
            } else {
                editFab.hide()
            }
        }
    }

    private var isTabsHidden = false

    private fun updateHeaderLayout(fraction: Float) {
        // Skips all layout work when the fraction is unchanged.
        if (lastScrollFraction != fraction) {
            // Resize the profile image container
            with(binding) {
                // Shrinks linearly from aya_72dp at fraction 0 to aya_72dp minus aya_48dp at
                // fraction 1; the edit button shows only while the diameter exceeds 120 pixels and
                // editing is allowed.
                val diameter =
                        (resources.getDimension(R.dimen.aya_72dp) - resources.getDimension(R.dimen.aya_48dp) * fraction).toInt()
                profileImageContainer.layoutParams = LinearLayout.LayoutParams(diameter, diameter)
                editPhotoButton.visibility = if (diameter>120 && canEditProfile) View.VISIBLE else View.GONE
            }

            // Shift the header content and shrink the title
            with(binding) {
                // As the bar collapses, top padding falls from aya_72dp to aya_72dp minus aya_56dp
                // while left padding grows from 0 to aya_40dp, sliding the header up and to the
                // right.
                val topPadding =
                        (resources.getDimension(R.dimen.aya_72dp) - resources.getDimension(R.dimen.aya_56dp) * fraction).toInt()
                val leftPadding = (resources.getDimension(R.dimen.aya_40dp) * fraction).toInt()
                headerContent.setPadding(leftPadding, topPadding, 0, 0)

                // Title padding shrinks from aya_24dp at fraction 0 by ayp_8dp at fraction 1.
                val titlePadding =
                        (resources.getDimension(R.dimen.aya_24dp) - (resources.getDimension(R.dimen.ayp_8dp) * fraction)).toInt()
                titleContainer.setPadding(titlePadding, 0, 0, 0)

                // Text size goes from 20 down to 16. At fraction 0.5 it is 18 and the subtitle
                // shows; the subtitle hides once the fraction passes about 0.825, where the size
                // reaches 16.7.
                val dpVal = 20 - (4 * fraction)
                nameText.textSize = dpVal
                subtitleText.visibility = if (dpVal > 16.7) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }

        // Stored after the check so the same fraction is skipped next time.
        lastScrollFraction = fraction
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.profileImage -> {
                // The full-size viewer opens only when there is an image URL, using a
                // shared-element transition named user_image.
                if (!TextUtils.isEmpty(metaData?.imageUrl)) {
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, binding.profileImage, "user_image")
                    val intent = Intent(this, ProfilePictureViewingActivity::class.java)
                    intent.putExtra("USER_NAME", metaData?.name)
                    intent.putExtra("USER_PROFILE_IMAGE", metaData?.imageUrl)
                    startActivity(intent, options.toBundle())
                }
            }
            R.id.editPhotoButton -> {
                val options = arrayListOf<MyBottomSheetDTO>()
                // Item IDs 10 and 11 are handled in onBottomSheetItemClick; delete is offered only
                // when an image URL exists.
                options.add(MyBottomSheetDTO(getString(R.string.label_upload_photo), R.drawable.ic_upload_gray, 10))
                val isDpRemovable = StringUtils.isTextNotEmpty(metaData?.imageUrl)
                if (isDpRemovable) {
                    options.add(MyBottomSheetDTO(getString(R.string.label_delete_photo), R.drawable.ic_chat_delete_new, 11))
                }
                bottomSheet?.show(options, "CHANGE_PHOTO_TAG")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Runs once at start, before the tabs arrive, while showOptionsMenu is still false, and
        // again after updateOptionsMenu invalidates the menu; the chat FAB follows the same flag.
        if (showOptionsMenu) {
            menuInflater.inflate(R.menu.menu_user_profile, menu)
        }
        binding.chatFab.visibility = showOptionsMenu.toVisibility()
        return true
    }

    private fun updateOptionsMenu(state: Int) {
        // -1 means the response or its type was missing, which leaves the menu, FAB and edit
        // button unchanged.
        if (state == -1) return
        // The menu and chat FAB appear only when the presenter reports a user with edit permission
        // and the profile is not that user's own.
        showOptionsMenu = (hasProfilePermission() && presenter.getLoggedInUser().id!=userId)
        binding.editPhotoButton.visibility = if (!canEditProfile) View.GONE else View.VISIBLE
        invalidateOptionsMenu()
    }

    private fun hasProfilePermission(): Boolean {
        // Both checks must pass; this also gates the batch tab's edit FAB in onFragmentReady.
        return presenter.hasUser() && presenter.hasEditPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending upload-failure runnables so they never run after destruction.
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        // After a photo change or removal, the caller receives RESULT_OK with the current URL,
        // which is an empty string after removal.
        if (imageChanged) {
            val intent = Intent()
            intent.putExtra("img_url", metaData?.imageUrl)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.item_more -> {
                // IDs 20, 21 and 24 are handled in onBottomSheetItemClick.
                val options = arrayListOf<MyBottomSheetDTO>()
                options.add(MyBottomSheetDTO(getString(R.string.send_sms), R.drawable.ic_send_sms_new, 20))
                options.add(MyBottomSheetDTO(getString(R.string.send_email), R.drawable.ic_mail_new, 21))

                // The isInitialized checks are needed because the role is set only when the tabs
                // response carried metaData; roles other than student and parent get no call
                // option.
                if (this::profileUserRoleType.isInitialized && profileUserRoleType == PersonType.STUDENT) {
                    options.add(MyBottomSheetDTO(getString(R.string.call_student), R.drawable.ic_phone_call, 24))
                } else if (this::profileUserRoleType.isInitialized && profileUserRoleType == PersonType.PARENT) {
                    options.add(MyBottomSheetDTO(getString(R.string.call_parent), R.drawable.ic_phone_call, 24))
                }
                bottomSheet?.show(options, "PROFILE_MORE_OPTIONS")
                return true
            }
            R.id.item_call -> {
                trackEvent("profile_call_click")
                FileUtils.dialPhone(this, metaData?.mobile)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBottomSheetItemClick(item: MyBottomSheetDTO, tag: String?) {
        // Dispatch uses only the item ID and ignores the sheet tag, so the photo sheet (10, 11)
        // and the more-options sheet (20, 21, 24) must keep distinct IDs.
        when (item.id) {
            10 -> {
                openImagePicker()
            }
            11 -> {
                metaData?.also {
                    // An empty URL is sent as the new image to remove the photo.
                    presenter.updateProfileImage("", it.userId)
                }
            }
            20 -> {
                FileUtils.sendSms(this, metaData?.mobile)
            }
            21 -> {
                FileUtils.sendEmail(this, metaData?.email)
            }
            22 -> {
                // A missing student ID or status is sent as -1.
                presenter.updateActiveStatus(metaData?.studentId ?: -1, metaData?.isActive ?: -1)
            }
            23 -> {
                // The sheet is dismissed before the confirmation dialog opens.
                bottomSheet?.dismiss()
                // Single-button confirmation dialog
                ConfirmDialog(this,
                        1,
                        R.drawable.ic_delete_dialog,
                        getString(R.string.delete_confirmation),
                        getString(R.string.you_are_about_to_remove_name, metaData?.name ?: ""),
                        getString(R.string.remove_caps),
                        object : ConfirmDialog.ConfirmDialogListener {
                            override fun onPositiveClick(type: Int) {
                                // Removal runs only on confirmation; a missing user ID is sent as
                                // -1.
                                presenter.removeStudent(metaData?.userId ?: -1)
                            }

                            override fun onNegativeClick(type: Int) {}
                        })
                        .show()
            }
            24 -> {
                trackEvent("profile_call_click")
                FileUtils.dialPhone(this, metaData?.mobile)
            }

        }
    }

    override fun onActiveStatusChanged(status: Int) {
        // Keeps the local copy in step with the status the presenter reports.
        metaData?.isActive = status
    }

    override fun onProfileImageUpdated(url: String) {
        // The avatar view already shows the picked local file from onActivityResult, so only
        // metaData's URL is replaced here.
        imageChanged = true
        showToast(getString(R.string.profile_image_updated))
        metaData?.apply { imageUrl = url }
    }

    override fun onProfilePictureRemoved() {
        Analytics.logEvent("Profile_Delete Picture Done", HashMap(), this)
        imageChanged = true
        showToast(getString(R.string.profile_image_removed))
        metaData?.apply { imageUrl = "" }
        // Reloads the avatar with an empty URL and the user's name, matching the cleared metaData.
        ImageLoader.load(binding.profileImage, "", metaData?.name)
    }

    private fun openImagePicker() {
        // If either storage or camera permission is missing, both are requested with request code
        // 1 and the picker is not opened; the answer comes back through onPermissionsRequested2.
        if (!isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !isPermissionGranted(Manifest.permission.CAMERA)) {
            val permissionRequests = presenter.buildPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
            requestPermissionsLegacy(1, *permissionRequests)
            return
        }
        hideKeyboard()
        // The picker allows one photo, with camera capture, and returns through onActivityResult.
        FilePickerBuilder.instance
                .setMaxCount(1)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME)
                .pickPhoto(this)
    }

    override fun onPermissionsRequested2(requestCodes: Int, isResultFromSystem: Boolean) {
        // When the result did not come from the system, an explanation is shown instead of
        // retrying; otherwise openImagePicker runs again and rechecks both permissions.
        if (isResultFromSystem.not()) {
            showMessageRes(R.string.camera_storage_permission_alert)
            return
        }
        openImagePicker()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 233 is the photo picker's request code
        if (requestCode == 233 && resultCode == RESULT_OK && data != null) {
            // Only the first selected URI is used, matching the picker's limit of one. It is
            // turned into a file path and shown as a preview, and the upload starts only when that
            // path is not null.
            if((data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")?.size ?: 0) > 0){
                val url = FileUtils2.getPath(this, data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")!!.first().toString())
                ImageLoader.loadFile(binding.profileImage, url)
                url?.also { onImagePicked(it) }
            }
        }
    }

    private fun onImagePicked(url: String) {
        val imageFile = File(url)
        // Progress is shown before the size check, so the rejecting branch must hide it again.
        showProgress2()
        if (FileUtils2.isWithinSizeLimit(imageFile)) {
            uploadProfilePicture(imageFile)
        } else {
            hideProgress()
            showToast(getString(R.string.profile_pic_should_be_1_10mb))
        }
    }

    private fun uploadProfilePicture(imageFile: File) {
        // The upload task is built from the presenter's tutor and the picked file.
        val uploadTask = AttachmentUploadTask(imageFile, presenter.getTutor()).apply {
            setCallback(object : UploadCallback<Long> {
                override fun onSuccess(attachment: Attachment) {
                    hideProgress()
                    // Inside metaData.apply, userId resolves to metaData's own userId, not the
                    // activity field; without metaData, the uploaded URL is never sent.
                    metaData?.apply { presenter.updateProfileImage(attachment.url, userId) }
                }

                override fun onProgress(percent: Long) {

                }

                override fun onFailure(e: Exception) {
                    // Failure handling is posted through the handler, so it runs on the main
                    // thread, and a post still pending at onDestroy is dropped.
                    handler?.post {
                        hideProgress()
                        e.printStackTrace()
                        showToast(getString(R.string.error_uploading_profile_pic))
                    }
                }
            })
        }
        uploadTask.execute()
    }

    override fun closeScreen() {
        // Lets the presenter close the screen.
        finish()
    }

    private fun onFragmentReady(fragment: Fragment?) {
        binding.run {
            // This return leaves onFragmentReady, not just the run block.
            if (editFab == null) return
            // The edit FAB belongs only to batch tabs, and only for an editable role or edit
            // permission; isTabsHidden keeps it hidden while setFabShown has set it.
            if (fragment is BatchTabFragment && (presenter.isEditableRole() || hasProfilePermission())) {
                isTabFragmentVisible = true
                if (isTabsHidden) {
                    editFab.hide()
                } else {
                    editFab.show()
                }
                // The listener is replaced on each selection so it always targets the current
                // batch fragment.
                editFab.setOnClickListener {
                    fragment.onEditRequested()
                }
            } else {
                isTabFragmentVisible = false
                editFab.hide()
            }
        }
    }

    fun openChat(name: String, userId: Int, imageUrl: String) {
        val intent = Intent(this, ChatWindowActivity::class.java)
                .apply {
                    // The chat screen receives a participant built from the profile's name, ID and
                    // image URL under the Participant_Parcel key.
                    this.putExtra("Participant_Parcel", DbParticipant().also {
                        it.name = name
                        it.userId = userId
                        it.imageUrl = imageUrl
                    })
                }
        startActivity(intent)
    }

    fun trackEvent(event: String){
        val map = HashMap<String,Any?>()
        // Every event carries the screen name; tutor_id is added only when the presenter has a
        // user.
        map["screen_name"]="user_profile_screen"
        if(presenter.hasUser())
            map["tutor_id"]=presenter.getTutor().tutorId
        Analytics.logEvent(event, map,this)
    }

}
