package homefeed

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import utilities.DeeplinkNavigator
import databinding.FragmentHomeTabBinding
import io.reactivex.disposables.CompositeDisposable

/**
 * A home tab that shows a feed's cards from the backend: the home and grow feeds, with the user's
 * subscription card first, and the store's cards, which a search field can filter by title.
 * The home pager loads it when its tab is shown (loadData); one shown outside the pager loads
 * itself (loadOnStart). A card with a link opens the link's screen when tapped.
 */
open class HomeFeedFragment : BaseFragment() {

    companion object {
        private const val ARG_QUERY = "ARG_QUERY"
        private const val ARG_SUBSCRIPTION = "ARG_SUBSCRIPTION"
        private const val ARG_SHOW_SEARCH = "ARG_SHOW_SEARCH"
        private const val ARG_CATEGORY_ID = "ARG_CATEGORY_ID"
        private const val ARG_LOAD_ON_START = "ARG_LOAD_ON_START"
        private const val ARG_SCREEN = "ARG_SCREEN"

        /** The feed of a home or grow tab (screen), with the subscription card first when given. */
        @JvmStatic
        fun newFeedInstance(query: String?, subscription: FixedModel?, loadOnStart: Boolean, screen: String?) =
            newInstance(query, subscription, 0, null, loadOnStart, screen)

        /** The store's cards; showSearch 1 shows the search field; categoryId picks the store's category. */
        @JvmStatic
        fun newStoreInstance(
            query: String?,
            subscription: FixedModel?,
            showSearch: Int,
            categoryId: Int?,
            loadOnStart: Boolean,
            screen: String?
        ) = newInstance(query, subscription, showSearch, categoryId, loadOnStart, screen)

        private fun newInstance(
            query: String?,
            subscription: FixedModel?,
            showSearch: Int,
            categoryId: Int?,
            loadOnStart: Boolean,
            screen: String?
        ): HomeFeedFragment = withArgs(HomeFeedFragment(), query, subscription, showSearch, categoryId, loadOnStart, screen)

        /** The fragment (a feed or a subclass of it) with the feed's arguments. */
        @JvmStatic
        fun <T : HomeFeedFragment> withArgs(
            fragment: T,
            query: String?,
            subscription: FixedModel?,
            showSearch: Int,
            categoryId: Int?,
            loadOnStart: Boolean,
            screen: String?
        ): T {
            fragment.arguments = Bundle().apply {
                putString(ARG_QUERY, query)
                putSerializable(ARG_SUBSCRIPTION, subscription)
                putInt(ARG_SHOW_SEARCH, showSearch)
                categoryId?.let { putInt(ARG_CATEGORY_ID, it) }
                putBoolean(ARG_LOAD_ON_START, loadOnStart)
                putString(ARG_SCREEN, screen)
            }
            return fragment
        }
    }

    private var binding: FragmentHomeTabBinding? = null
    private val disposables = CompositeDisposable()
    private var cards: List<FixedModel> = emptyList()

    private val screen: String? get() = arguments?.getString(ARG_SCREEN)
    private val subscription: FixedModel? get() = arguments?.getSerializable(ARG_SUBSCRIPTION) as? FixedModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHomeTabBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        val binding = binding ?: return
        if (arguments?.getInt(ARG_SHOW_SEARCH) == 1) {
            binding.etSearch.visibility = View.VISIBLE
            binding.etSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    showCards()
                }
            })
        }
        showCards()
        if (arguments?.getBoolean(ARG_LOAD_ON_START) == true && !isDataLoaded) loadData()
    }

    override fun loadData() {
        val activity = baseActivity ?: return
        val dataManager = activity.dataManager
        val categoryId = arguments?.takeIf { it.containsKey(ARG_CATEGORY_ID) }?.getInt(ARG_CATEGORY_ID)
        showLoading()
        disposables.add(
            dataManager.fetchHomeFeed(dataManager.accessToken, screen, arguments?.getString(ARG_QUERY), categoryId)
                .subscribeOn(activity.schedulerProvider.io())
                .observeOn(activity.schedulerProvider.ui())
                .subscribe({ response ->
                    hideLoading()
                    setDataLoaded(true)
                    cards = response.data?.cards ?: emptyList()
                    showCards()
                }, {
                    hideLoading()
                    showError(R.string.api_default_error)
                })
        )
    }

    /** The subscription card, then the cards whose title matches the search text. */
    private fun showCards() {
        val binding = binding ?: return
        val search = binding.etSearch.text?.toString()?.trim().orEmpty()
        binding.cardsLayout.removeAllViews()
        subscription?.let { HomeCards.add(binding.cardsLayout, it.title, it.subtitle, it.deeplink?.let { link -> { openLink(link) } }) }
        cards.filter { search.isEmpty() || it.title?.contains(search, true) == true }
            .forEach { HomeCards.add(binding.cardsLayout, it.title, it.subtitle, it.deeplink?.let { link -> { openLink(link) } }) }
        val name = if (screen == "SCREEN_STORE") R.string.tab_name_store else R.string.tab_name_home
        HomeCards.showNameIfEmpty(binding.cardsLayout, binding.tvEmpty, getString(name))
    }

    /** Opens the screen a card's link names (a home tab opens on the user's home). */
    private fun openLink(deeplinkModel: DeeplinkModel) {
        val activity = baseActivity ?: return
        DeeplinkNavigator.navigateForUser(activity, deeplinkModel, activity.dataManager.userType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        binding = null
    }
}
