package timetable

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.timetable.EventsResponse
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity
import databinding.FragmentHomeTabBinding
import homefeed.HomeCards
import io.reactivex.disposables.CompositeDisposable
import helpers.DateFormatter
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A home's timetable tab: the events of the user's batches, from the backend. Its add (the
 * home's add button, or the tab's own when it is empty) opens the create-event screen, and the
 * tab reloads when an event was created.
 */
class TimetableFragment : BaseFragment() {

    /** The home, as the timetable tab sees it. */
    interface TimetableFragmentListener {
        /** The tab's own "add" asks the home to act as its add button does. */
        fun onFabClicked()
    }

    private var binding: FragmentHomeTabBinding? = null
    private var events: List<EventsResponse.Event> = emptyList()
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHomeTabBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        binding?.btnEmptyAction?.apply {
            setText(R.string.create_event)
            setOnClickListener { (activity as? TimetableFragmentListener)?.onFabClicked() }
        }
        showEvents()
    }

    override fun loadData() {
        refreshTimetable()
    }

    /** Loads the events again from the backend. */
    fun refreshTimetable() {
        val activity = baseActivity ?: return
        val dataManager = activity.dataManager
        disposables.add(
            dataManager.fetchEvents(dataManager.accessToken)
                .subscribeOn(activity.schedulerProvider.io())
                .observeOn(activity.schedulerProvider.ui())
                .subscribe({ response ->
                    setDataLoaded(true)
                    events = response.data?.events ?: emptyList()
                    showEvents()
                }, {
                    showError(R.string.api_default_error)
                })
        )
    }

    private fun showEvents() {
        val binding = binding ?: return
        binding.cardsLayout.removeAllViews()
        events.forEach { event ->
            HomeCards.add(binding.cardsLayout, event.name, getString(R.string.timetable_event_subtitle,
                shownTime(event.eventDateTime), event.batchNames.orEmpty().joinToString(", ")))
        }
        HomeCards.showNameIfEmpty(binding.cardsLayout, binding.tvEmpty, getString(R.string.tutor_home_timetable_empty))
        binding.btnEmptyAction.visibility = binding.tvEmpty.visibility
    }

    /** The backend's "yyyy-MM-dd HH:mm:ss" as the user reads times; as sent if it is not in that form. */
    private fun shownTime(eventDateTime: String?): String? {
        val date = eventDateTime?.let { runCatching { SimpleDateFormat(EVENT_TIME_PATTERN, Locale.US).parse(it) }.getOrNull() }
        return if (date != null) DateFormatter.formatTime(date.time) else eventDateTime
    }

    /** The add button: opens the create-event screen. */
    fun onAddTimetableClicked() {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(requireContext(), CreateEventActivity::class.java), REQUEST_CREATE_EVENT)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CREATE_EVENT && resultCode == Activity.RESULT_OK) refreshTimetable()
    }

    /** The timetable's help video: the timetable area brings it with its classes. */
    fun onHelpVideoClick() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        binding = null
    }

    object TimetableFactory {
        @JvmStatic
        fun newInstance(): TimetableFragment = TimetableFragment()
    }

    companion object {
        private const val REQUEST_CREATE_EVENT = 4101
        private const val EVENT_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"
    }
}
