/*
 * Shows one leaderboard as a column of rank cards fetched from the backend. The query comes from
 * arguments that one of the with…Args builders sets before the fragment is added. setUpViews
 * redraws the ranks already held and loads only when BaseFragment's loaded flag is unset. A
 * successful load stores the ranks, redraws them and tells the host, found by casting the
 * attaching context, whether sharing should show. setShareEnabled reports the same way, and
 * getShareContent turns the current view and ranks into shareable content.
 */
package co.valmera.app.ui.common.leaderboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentHomeTabBinding
import homefeed.HomeCards
import io.reactivex.disposables.CompositeDisposable
import utils.ShareHelper

/**
 * A leaderboard page: the ranks and scores of a test in a batch (BATCH), in the institute
 * (INSTITUTE) or of a course's content (COURSE), from the backend. Once ranks are shown, the host's
 * share button shows while sharing is enabled.
 */
class LeaderBoardTabFragment : BaseFragment() {

    /** The leaderboard screen, which shows its share button for the page. */
    interface TabVisibilityListener {
        /**
         * updatedValue says whether the share button should show; isCurrentTabChecked is true when
         * called after a load and false when called from setShareEnabled.
         */
        fun updateShareVisibility(updatedValue: Boolean, isCurrentTabChecked: Boolean)
    }

    private var binding: FragmentHomeTabBinding? = null
    private var listener: TabVisibilityListener? = null
    private val disposables = CompositeDisposable()
    /**
     * The ranks outlive the view binding, which onDestroyView drops, so a rebuilt view can redraw
     * them without a new request.
     */
    private var ranks: List<LeaderboardResponse.RankItem> = emptyList()
    private var shareEnabled = true

    /**
     * The builders differ only in which arguments they set; those without a limit store -1.
     */
    fun withBothBatchArgs(type: String, testId: Int, batchTestId: Int) = withArgs(type, testId, batchTestId, null, null, -1)

    fun withInstituteArgs(type: String, testId: Int) = withArgs(type, testId, null, null, null, -1)

    fun withCourseArgs(limit: Int, contentId: Int, courseId: Int, type: String) = withArgs(type, null, null, contentId, courseId, limit)

    fun withBatchArgs(limit: Int, type: String, testId: Int, batchTestId: Int) = withArgs(type, testId, batchTestId, null, null, limit)

    /**
     * Only non-null ids are put in the bundle, so a missing id stays absent rather than becoming
     * 0, and intArg reads it back as null.
     */
    private fun withArgs(type: String, testId: Int?, batchTestId: Int?, contentId: Int?, courseId: Int?, limit: Int) = apply {
        arguments = Bundle().apply {
            putString(ARG_TYPE, type)
            testId?.let { putInt(ARG_TEST_ID, it) }
            batchTestId?.let { putInt(ARG_BATCH_TEST_ID, it) }
            contentId?.let { putInt(ARG_CONTENT_ID, it) }
            courseId?.let { putInt(ARG_COURSE_ID, it) }
            putInt(ARG_LIMIT, limit)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? TabVisibilityListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHomeTabBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        showRanks()
        if (!isDataLoaded) loadData()
    }

    /**
     * Returns null for a key that was never put, where Bundle.getInt alone would give 0.
     */
    private fun intArg(key: String): Int? = arguments?.takeIf { it.containsKey(key) }?.getInt(key)

    override fun loadData() {
        // With no BaseActivity host, nothing is requested.
        val activity = baseActivity ?: return
        val dataManager = activity.dataManager
        showLoading()
        disposables.add(
            dataManager.fetchLeaderboard(
                dataManager.accessToken, arguments?.getString(ARG_TYPE), intArg(ARG_TEST_ID), intArg(ARG_BATCH_TEST_ID),
                intArg(ARG_CONTENT_ID), intArg(ARG_COURSE_ID), intArg(ARG_LIMIT)
            )
                .subscribeOn(activity.schedulerProvider.io())
                .observeOn(activity.schedulerProvider.ui())
                .subscribe({ response ->
                    hideLoading()
                    // The loaded flag is set only on success, so a failed load is tried again the
                    // next time setUpViews runs.
                    setDataLoaded(true)
                    ranks = response.data?.ranks ?: emptyList()
                    showRanks()
                    // The share button shows only when this page allows sharing and has at least
                    // one rank.
                    listener?.updateShareVisibility(shareEnabled && ranks.isNotEmpty(), true)
                }, {
                    hideLoading()
                    showError(R.string.api_default_error)
                })
        )
    }

    private fun showRanks() {
        val binding = binding ?: return
        binding.cardsLayout.removeAllViews()
        ranks.forEach { HomeCards.add(binding.cardsLayout, getString(R.string.leaderboard_rank, it.rank, it.name ?: ""), getString(R.string.leaderboard_score, scoreText(it))) }
        HomeCards.showNameIfEmpty(binding.cardsLayout, binding.tvEmpty, getString(R.string.leaderboard_empty))
    }

    private fun scoreText(item: LeaderboardResponse.RankItem): String {
        // Whole numbers drop their decimal part, so 45.0 prints as "45" and 45.5 as "45.5"; with a
        // maxScore of 50.0 the text becomes "45/50".
        fun plain(value: Double) = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        return plain(item.score) + (item.maxScore?.let { "/" + plain(it) } ?: "")
    }

    /** Whether this page may show the share button (the institute page may not). */
    fun setShareEnabled(enabled: Boolean) {
        shareEnabled = enabled
        // The host is told at once, using the ranks already held; before any load the ranks are
        // empty, so this reports false.
        listener?.updateShareVisibility(enabled && ranks.isNotEmpty(), false)
    }

    /** The page as an image, and the ranks as text. */
    fun getShareContent(): ShareHelper.ShareContent {
        val root = view
        // A view not yet laid out, with zero width or height, yields no image, only the text.
        val bitmap = if (root != null && root.width > 0 && root.height > 0) {
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        } else null
        // Each rank becomes one line, so rank 1 with 45 of 50 gives "1. <name> 45/50".
        val lines = ranks.joinToString("\n") { "${it.rank}. ${it.name ?: ""} ${scoreText(it)}" }
        return ShareHelper.ShareContent(bitmap, getString(R.string.leaderboard_share_text, lines))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear, not dispose, leaves the disposable able to take a new request if the view is
        // created again.
        disposables.clear()
        binding = null
    }

    companion object {
        private const val ARG_TYPE = "ARG_TYPE"
        private const val ARG_TEST_ID = "ARG_TEST_ID"
        private const val ARG_BATCH_TEST_ID = "ARG_BATCH_TEST_ID"
        private const val ARG_CONTENT_ID = "ARG_CONTENT_ID"
        private const val ARG_COURSE_ID = "ARG_COURSE_ID"
        private const val ARG_LIMIT = "ARG_LIMIT"
    }
}
