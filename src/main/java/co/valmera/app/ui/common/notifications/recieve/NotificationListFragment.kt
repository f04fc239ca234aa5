/*
 * Lists one type of notification, taken from the arguments. setUpViews injects and attaches the
 * presenter, builds the adapter and loads. loadData replaces the rows with the fetched list,
 * toggles the empty text, and passes the scheduled count to the host activity when it implements
 * View. A tap on a received row marks it read and follows its deeplink. Other taps open the detail
 * screen through detailLauncher, and a RESULT_OK from it reloads the list. The presenter is
 * detached in onDestroyView.
 */
package co.valmera.app.ui.common.notifications.recieve

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.notifications.NotificationsPresenter
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity
import databinding.FragmentNotificationListBinding
import mvp.BaseMvpView
import utilities.DeeplinkNavigator
import javax.inject.Inject

/**
 * One tab of the notification panel: the RECEIVED, SENT or SCHEDULED notifications. Opening a
 * received one marks it read; a change made on the detail screen reloads the list.
 */
class NotificationListFragment : BaseFragment(), NotificationListAdapter.NotificationListener {

    /** The panel: told how many notifications are scheduled. */
    interface View {
        fun onScheduledCountChanged(count: Int?)
    }

    @Inject
    lateinit var presenter: NotificationsPresenter<BaseMvpView>

    private lateinit var binding: FragmentNotificationListBinding
    private var adapter: NotificationListAdapter? = null

    /**
     * Read from the arguments on every access, so withType must be called before the fragment is
     * shown. Without arguments, the tab is RECEIVED.
     */
    private val type: String get() = arguments?.getString("PARAM_TYPE") ?: "RECEIVED"

    /**
     * The Activity Result API requires registration before the fragment is started. A field
     * initializer meets that, while registering inside a click handler would throw.
     */
    private val detailLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) loadData()
    }

    /**
     * Replaces any existing arguments and returns this for chaining right after construction.
     * Fragment forbids setting arguments once its state has been saved.
     */
    fun withType(type: String): NotificationListFragment {
        arguments = Bundle().apply { putString("PARAM_TYPE", type) }
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View {
        binding = FragmentNotificationListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setUpViews(view: android.view.View) {
        // Injection fills the lateinit presenter, so it must run before attachView and before
        // loadData uses the presenter.
        activityComponent.inject(this)
        presenter.attachView(this)
        adapter = NotificationListAdapter(requireContext(), arrayListOf(), type, this)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        loadData()
    }

    override fun loadData() {
        presenter.fetchNotifications(type) { data ->
            isDataLoaded = true
            // Clearing before adding keeps a reload, such as one after a detail screen returns,
            // from duplicating rows.
            adapter?.clear()
            adapter?.addNotifications(data.notifications)
            binding.emptyText.visibility = if (data.notifications.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
            (activity as? View)?.onScheduledCountChanged(data.scheduledCount)
        }
    }

    /**
     * A received notification is marked read and opens where its link points; a sent or scheduled
     * one opens its detail (edit and delete).
     */
    override fun onNotificationClick(notification: NotificationData) {
        if (type == "RECEIVED") {
            // markRead runs without waiting. Its result and errors are ignored, and navigation
            // follows at once. A notification with no _id is not marked read.
            notification._id?.let { presenter.markRead(it) }
            notification.deeplink?.let { DeeplinkNavigator.navigate(requireActivity(), it) }
            return
        }
        val intent = Intent(requireContext(), NotificationDetailActivity::class.java)
            .putExtra("PARAM_NOTIFICATION_DATA", notification)
            .putExtra("PARAM_TYPE", type)
        detailLauncher.launch(intent)
    }

    override fun onDestroyView() {
        // The presenter is detached before the view goes away. Its hasView checks then drop any
        // late fetch result that would otherwise touch the released binding.
        presenter.onDetach()
        super.onDestroyView()
    }
}
