/*
 * Hosts the notification tabs: a ViewPager of NotificationListFragment pages. Everyone gets a
 * received page, while the sent and scheduled pages and the create button appear only when the
 * presenter reports a tutor with notification access. onCreate injects and attaches the presenter
 * before building the pager, because every setup step asks the presenter about role, access or
 * help videos. The activity also serves as the fragments' View and updates the scheduled tab title
 * when its count changes. Tapping create logs an event, then opens either the help chat dialog or
 * the create screen, depending on the create permission.
 */
package co.valmera.app.ui.common.notifications.recieve

import adapters.BatchDetailsPagerAdapter
import analytics.EventLogger
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import databinding.NotificationPanelBinding
import dialogs.HelpChatDialog
import mvp.BaseMvpView
import co.valmera.app.ui.common.notifications.NotificationsPresenter
import constants.AppConstants
import utils.DeeplinkUtils
import java.util.Locale
import javax.inject.Inject

class NotificationPanelActivity : BaseActivity(), NotificationListFragment.View {

    companion object {
    }

    /**
     * Every callback is empty, so registering this listener causes no reaction to page changes.
     */
    class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageSelected(value: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(value: Int) {
        }
    }

    /**
     * Set in setupPresenter. Because the property is lateinit, any use before that throws.
     */
    @Inject
    lateinit var presenter: NotificationsPresenter<BaseMvpView>

    /**
     * The first help video of the NOTIFICATION_BOTTOM type, or null when there is none; it is read
     * when the help banner is tapped.
     */
    private var bottomHelpVideo: HelpVideoData? = null
    private lateinit var binding: NotificationPanelBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NotificationPanelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupPresenter()
        setupViewPager()
    }

    /**
     * Tab index 2 is the scheduled page, which exists only under the same tutor-and-access check
     * used when building the pager. For example, a count of 3 shows the scheduled title followed
     * by "(3)", while null or 0 shows the plain title.
     */
    override fun onScheduledCountChanged(count: Int?) {
        if (presenter.isTutor() && presenter.hasNotificationAccess()) {
            binding.tabLayout.getTabAt(2)?.setText(
                    if ((count ?: 0) > 0) getString(R.string.scheduled_notifications).plus(
                            String.format(Locale.getDefault(), "(%d)", count)
                    )
                    else getString(R.string.scheduled_notifications)
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow behaves like back, which here just finishes the activity.
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * inject must run before attachView, since presenter stays unset until injection.
     */
    private fun setupPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    private fun setupViewPager() {
        setupToolbar()
        setupViewPagerAdapter(binding.viewPagerNotifications)
        setupCreateButton()
        setupHelpVideo()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        // After setSupportActionBar with a toolbar, supportActionBar is non-null, so these !!
        // calls hold.
        supportActionBar!!.setTitle(R.string.notification_text)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The order in which pages are added fixes the tab indexes (0 received, 1 sent, 2 scheduled),
     * and onScheduledCountChanged relies on index 2.
     */
    private fun setupViewPagerAdapter(viewPager: ViewPager) {
        val adapter = BatchDetailsPagerAdapter(supportFragmentManager)
        adapter.addFragment(NotificationListFragment().withType("RECEIVED"), getString(R.string.received_notifications))
        if (presenter.isTutor() && presenter.hasNotificationAccess()) {
            adapter.addFragment(NotificationListFragment().withType("SENT"), getString(R.string.sent_notifications))
            adapter.addFragment(NotificationListFragment().withType("SCHEDULED"), getString(R.string.scheduled_notifications))
        }
        viewPager.setAdapter(adapter)
        // setupWithViewPager builds the tabs from the adapter's page titles, so it must run after
        // setAdapter.
        binding.tabLayout.setupWithViewPager(viewPager)
        viewPager.addOnPageChangeListener(PageChangeListener())
    }

    /**
     * The tabs are hidden when only the received page exists.
     */
    private fun setupCreateButton() {
        if (presenter.isTutor() && presenter.hasNotificationAccess()) {
            binding.tabLayout.visibility = View.VISIBLE
            binding.fabCreateNotification.show()
            binding.fabCreateNotification.setOnClickListener { view -> onCreateNotificationClick(view) }
        } else {
            binding.tabLayout.visibility = View.GONE
            binding.fabCreateNotification.hide()
        }
    }

    private fun setupHelpVideo() {
        // If getHelpVideos returns null, the banner's visibility and click listener are left as
        // the layout defines them.
        presenter.getHelpVideos()?.let { list ->
            run {
                // Only the first match is kept; later help videos of the same type are ignored.
                for (helpVideo in list) {
                    if (helpVideo?.type == AppConstants.HelpVideoType.NOTIFICATION_BOTTOM.value) {
                        bottomHelpVideo = helpVideo
                        break
                    }
                }
                // The banner is shown only to tutors and only when a matching video was found.
                if (bottomHelpVideo != null && presenter.isTutor()) {
                    binding.layoutHelpVideo.root.visibility = View.VISIBLE
                    binding.layoutHelpVideo.tvHelpText.text = bottomHelpVideo?.buttonText
                } else {
                    binding.layoutHelpVideo.root.visibility = View.GONE
                }
                binding.layoutHelpVideo.root.setOnClickListener {
                    openHelpVideo(it)
                }
            }
        }
    }

    private fun openHelpVideo(view: View) {
        bottomHelpVideo?.let { DeeplinkUtils.openHelpVideo(this, it) }
    }

    private fun canCreateNotifications(): Boolean {
        // Creation is allowed only when the stored permission equals the YES value of
        // AppConstants.YesNo.
        return presenter.getCreateNotificationPermission() == AppConstants.YesNo.YES.value
    }

    private fun onCreateNotificationClick(view: View) {

        val screenName = "notification"
        val eventName = "create_notification_click"
        val properties = hashMapOf<String, Any>(
                "screen_name" to screenName,
                "tutor_id" to presenter.getDataManager().getTutorId()
        )
        // The event is logged before the permission check, so it records every tap, whether or not
        // creation is allowed.
        EventLogger.logEvent(eventName, properties, this)

        // Without permission, the tap opens the help chat screen with the presenter's help chat
        // parameter instead of the create screen.
        if (canCreateNotifications().not()) {
            val model = DeeplinkModel()
            model.apply {
                screen = "SCREEN_HELP_CHAT"
                paramOne = presenter.getHelpChatParam()
                paramTwo = ""
            }
            HelpChatDialog(this, model).show()
        } else {
            startActivity(Intent(this, CreateNotificationsActivity::class.java))
        }
    }

}
