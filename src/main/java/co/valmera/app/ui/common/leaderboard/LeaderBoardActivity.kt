/*
 * Shows a leaderboard as one or two LeaderBoardTabFragment pages, chosen by a type string.
 * onCreate first copies a deeplink's params into the plain extras, then reads the extras into
 * fields, and only then calls setupViews, which builds the toolbar, the pager and the share
 * button. setupViewPager turns type, the ids and limit into pages. The fragments report back
 * through TabVisibilityListener to show or hide the share button, and a tap on it asks the current
 * page for its share content. How the button looks and what it shares both depend on the
 * generic-share preference.
 */
package co.valmera.app.ui.common.leaderboard

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import adapters.BatchDetailsPagerAdapter
import databinding.ActivityLeaderboardBinding
import extensions.hide
import extensions.intToBoolean
import extensions.show
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import utilities.DeeplinkNavigator
import utils.ErrorLogger
import utils.ShareHelper

class LeaderBoardActivity : BaseActivity(), LeaderBoardTabFragment.TabVisibilityListener {

    private lateinit var binding: ActivityLeaderboardBinding
    private var isSubjective = false
    private var type : String = "TYPE_BOTH"
    /**
     * Ids default to -1, the value getIntExtra returns when an extra is missing; testId and
     * batchTestId are only set inside setupViewPager.
     */
    private var testId = -1
    private var batchTestId = -1
    private var limit = -1
    private var courseId = -1
    /**
     * contentId stays null without PARAM_CONTENT_ID, so a subjective leaderboard then adds no page
     * and calls no error; a present value of -1 calls onError instead.
     */
    private var contentId: Int? = null

    companion object {
        private fun onShareClicked(activity: LeaderBoardActivity, view: View?) {
            activity.getCurrentFragment()?.let {
                if (it is LeaderBoardTabFragment) {
                    // In the generic case only the bitmap and text go to shareWithImage; otherwise
                    // the whole content object goes to shareContent.
                    if (activity.isGenericShare()) {
                        it.getShareContent().let { content ->
                            ShareHelper.shareWithImage(content.bitmap, activity, content.shareText)
                        }
                    } else {
                        ShareHelper.shareContent(activity, it.getShareContent())
                    }
                }
            }
        }
    }

    /**
     * The cast throws ClassCastException if the pager's adapter is not a FragmentPagerAdapter;
     * before an adapter is set this returns null.
     */
    private fun getCurrentFragment(): Fragment? =
        binding.viewPagerLeaderboard.adapter?.let {
            (it as FragmentPagerAdapter).getItem(binding.viewPagerLeaderboard.currentItem)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLeaderboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A link (SCREEN_LEADERBOARD) carries the type, the test id and the batch's test id as its params one to three.
        intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.let {
            // PARAM_TYPE is put even when paramOne is null; getStringExtra then gives null,
            // orEmpty turns it into "", and no branch of setupViewPager matches, so the pager gets
            // no pages.
            intent.putExtra("PARAM_TYPE", it.paramOne)
            // toIntOrNull skips a non-numeric param, so the extra stays absent. Example: paramTwo
            // "abc" adds no PARAM_TEST_ID, and testId later reads -1.
            it.paramTwo?.toIntOrNull()?.let { id -> intent.putExtra("PARAM_TEST_ID", id) }
            it.paramThree?.toIntOrNull()?.let { id -> intent.putExtra("PARAM_BATCH_TEST_ID", id) }
        }
        intent.apply {
            if (hasExtra("PARAM_TYPE"))
                type = getStringExtra("PARAM_TYPE").orEmpty()
            if (hasExtra("IS_SUBJECTIVE_TEST"))
                isSubjective = getBooleanExtra("IS_SUBJECTIVE_TEST", isSubjective)

            if (hasExtra("PARAM_COURSE_ID"))
                courseId = getIntExtra("PARAM_COURSE_ID", -1)

            if (hasExtra("PARAM_CONTENT_ID"))
                contentId = getIntExtra("PARAM_CONTENT_ID", -1)
        }
        setupViews()
    }

    override fun updateShareVisibility(updatedValue: Boolean, isCurrentTabChecked: Boolean) {
        // When isCurrentTabChecked is true, the change only applies while the first page is
        // showing; otherwise it applies whatever page is current.
        if (isCurrentTabChecked) {
            if (binding.viewPagerLeaderboard.currentItem == 0) {
                setShareButtonVisibility(updatedValue)
            }
        } else {
            setShareButtonVisibility(updatedValue)
        }
    }

    private fun setShareButtonVisibility(updatedValue: Boolean) {
        if (updatedValue) {
            binding.clShareWhatsappButton.root.show()
        } else {
            binding.clShareWhatsappButton.root.hide()
        }
    }

    /**
     * The stored int defaults to 0 when the key is missing and is turned into a Boolean by
     * intToBoolean.
     */
    private fun isGenericShare(): Boolean = getSharedPreferences("valmera_pref_app", Context.MODE_PRIVATE)
            .getInt("PREF_KEY_IS_GENERIC_SHARE", 0).intToBoolean()

    private fun setupViews() {
        setupToolbar()

        binding.viewPagerLeaderboard.apply {
            setupViewPager(this)
            // The preference is read once here to style the button, and again on every tap in
            // onShareClicked to choose how to share.
            if(isGenericShare()) {
                binding.clShareWhatsappButton.shareButton.background = ContextCompat.getDrawable(this@LeaderBoardActivity, R.drawable.bg_btn_primary)
                binding.clShareWhatsappButton.shareIcon.setImageResource(R.drawable.ic_share_white)
                binding.clShareWhatsappButton.shareText.text = getString(R.string.share)
            }
            else{
                binding.clShareWhatsappButton.shareButton.background = ContextCompat.getDrawable(this@LeaderBoardActivity, R.drawable.bg_btn_share_whatsapp)
                binding.clShareWhatsappButton.shareIcon.setImageResource(R.drawable.ic_whatsapp_outline_iv)
                binding.clShareWhatsappButton.shareText.text = getString(R.string.share_on_whatsapp)
            }
        }

        binding.clShareWhatsappButton.shareButton.setOnClickListener {
            onShareClicked(this@LeaderBoardActivity, it)
        }
    }

    private fun setupViewPager(pager: ViewPager) {
        val adapter = BatchDetailsPagerAdapter(supportFragmentManager)
        // limit is passed only to the TYPE_SUBJECTIVE and TYPE_BATCH_ONLY pages.
        limit = intent.getIntExtra("PARAM_LIMIT", -1)
        // A type matching no branch leaves the adapter empty.
        when (type) {
            "TYPE_BOTH" -> {
                // Only this type shows the tab strip, with BATCH as page 0 and INSTITUTE as page
                // 1.
                binding.tabLayout.visibility = View.VISIBLE
                testId = intent.getIntExtra("PARAM_TEST_ID", -1)
                batchTestId = intent.getIntExtra("PARAM_BATCH_TEST_ID", -1)
                adapter.addFragment(
                    LeaderBoardTabFragment().withBothBatchArgs(
                        "BATCH",
                        testId,
                        batchTestId
                    ), "BATCH"
                )
                adapter.addFragment(
                    LeaderBoardTabFragment().withInstituteArgs(
                        "INSTITUTE",
                        testId
                    ), "INSTITUTE"
                )
            }
            "TYPE_SUBJECTIVE" -> {
                binding.tabLayout.visibility = View.GONE
                contentId?.let {
                    if (it != -1) {
                        adapter.addFragment(
                            LeaderBoardTabFragment().withCourseArgs(limit,
                                it,
                                courseId,
                                "COURSE"
                            ), "COURSE"
                        )
                    } else {
                        onError(null)
                    }
                }
            }
            "TYPE_BATCH_ONLY" -> {
                binding.tabLayout.visibility = View.GONE
                testId = intent.getIntExtra("PARAM_TEST_ID", -1)
                adapter.addFragment(
                    LeaderBoardTabFragment().withBatchArgs(
                        limit,
                        "BATCH",
                        testId,
                        batchTestId
                    ), "BATCH"
                )
            }
        }
        pager.adapter = adapter
        // Tab labels come from the titles given to addFragment.
        binding.tabLayout.setupWithViewPager(pager)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {}
            override fun onPageSelected(position: Int) {
                // Page 1 only exists under TYPE_BOTH; nothing here turns sharing back on when the
                // user returns to page 0.
                if (position == 1) {
                    try {
                        // Disable sharing on the fragment of the second page
                        getCurrentFragment()?.let {
                            if (it is LeaderBoardTabFragment) {
                                it.setShareEnabled(false)
                            }
                        }
                    } catch (e: Exception) {
                        // A failure while looking up the fragment is logged rather than left to
                        // crash the page change.
                        ErrorLogger.logException(e)
                    }
                }
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.run {
            setTitle(getString(R.string.leaderboard))
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves exactly like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
