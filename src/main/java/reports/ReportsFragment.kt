/*
 * Shows the reports tab as cards, one per report item, drawn from a list the fragment keeps.
 * setUpViews draws the current list and loads data if nothing has loaded yet; a successful load
 * replaces the list and draws it again. Calls are tied to the view: onDestroyView clears them and
 * drops the binding.
 */
package reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.reports.ReportsResponse
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentHomeTabBinding
import homefeed.HomeCards
import io.reactivex.disposables.CompositeDisposable

/** The reports tab: the figures of the user's batches (batches, students, join requests), from the backend. */
class ReportsFragment : BaseFragment() {

    companion object ReportsProvider {
        @JvmStatic
        fun newInstance(): ReportsFragment = ReportsFragment()
    }

    private var binding: FragmentHomeTabBinding? = null
    private val disposables = CompositeDisposable()
    /**
     * Kept across view recreation, so a new view shows the last loaded reports without loading
     * again.
     */
    private var reports: List<ReportsResponse.ReportItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHomeTabBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        showReports()
        // On a screen of its own (the dynamic screen) no tab selection loads them: they load with the view.
        if (!isDataLoaded) loadData()
    }

    override fun loadData() {
        // With no activity attached, no call is made and no loading is shown.
        val activity = baseActivity ?: return
        val dataManager = activity.dataManager
        showLoading()
        disposables.add(
            dataManager.fetchReports(dataManager.accessToken)
                .subscribeOn(activity.schedulerProvider.io())
                .observeOn(activity.schedulerProvider.ui())
                .subscribe({ response ->
                    hideLoading()
                    // Only a success marks data as loaded, so after an error the next setUpViews
                    // loads again.
                    setDataLoaded(true)
                    // A missing data object or reports list shows as empty.
                    reports = response.data?.reports ?: emptyList()
                    showReports()
                }, {
                    hideLoading()
                    showError(R.string.api_default_error)
                })
        )
    }

    private fun showReports() {
        val binding = binding ?: return
        // Cleared first so that drawing again does not add the cards twice.
        binding.cardsLayout.removeAllViews()
        reports.forEach { HomeCards.add(binding.cardsLayout, it.title, it.value.toString()) }
        HomeCards.showNameIfEmpty(binding.cardsLayout, binding.tvEmpty, getString(R.string.tab_name_reports))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears any running call so its callback cannot draw into a destroyed view.
        disposables.clear()
        binding = null
    }
}
