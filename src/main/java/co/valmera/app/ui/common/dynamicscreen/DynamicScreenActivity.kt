/*
 * Shows one fragment chosen by a screen key, under a toolbar titled from the intent and above a
 * floating button. The key, title and extra parameter arrive either as a DeeplinkModel or as three
 * string extras, and are first normalised into the extras. A when block picks the fragment and
 * whether the button shows, then adds it with a tag. A button press goes to refreshFragment, which
 * forwards it to the first hosted fragment according to its type. The activity also serves as the
 * listener for each hostable fragment that reports back to it.
 */
package co.valmera.app.ui.common.dynamicscreen

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.fragment.app.Fragment
import co.valmera.app.ui.tutor.home.reports.ReportsFactory
import timetable.TimetableFragment
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.home.chatslist.ChatListFragment
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import store.StoreFragment
import utilities.DeeplinkNavigator
import javax.inject.Inject
import dynamicscreen.DynamicScreenPresenter
import utils.FileUtils
import databinding.ActivityDynamicScreenBinding
import reports.ReportsFragment
import storeold.StoreOldFragment
import batches.BatchesFragment
import co.valmera.app.ui.tutor.home.batcheslist.DynamicFragment

class DynamicScreenActivity : BaseActivity(), BatchesFragment.BatchesFragmentListener, DynamicFragment.DynamicFragmentListener,
    TimetableFragment.TimetableFragmentListener, ChatListFragment.ChatListListener {

    private lateinit var binding: ActivityDynamicScreenBinding

    @Inject
    internal lateinit var presenter: DynamicScreenPresenter<Any>

    /**
     * These are set only from the intent in onCreate and are null when the extras are absent.
     */
    private var screenKey: String? = null
    private var screenTitle: String? = null
    private var extraParam: String? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDynamicScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        activityComponent.inject(this)
        presenter.onAttach(this)

        // A link (SCREEN_DYNAMIC) carries the screen key, title and query as its params one to three.
        intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.let {
            // Writing the link's params back into the intent means the check below handles both
            // launch styles the same way.
            intent.putExtra("EXTRA_PARAM_ONE", it.paramOne).putExtra("EXTRA_PARAM_TWO", it.paramTwo).putExtra("EXTRA_PARAM_THREE", it.paramThree)
        }

        // finish does not stop onCreate. Without the extra, screenKey stays null, no branch below
        // matches, and no fragment is added.
        if (intent.hasExtra("EXTRA_PARAM_ONE")) {
            screenKey = intent.getStringExtra("EXTRA_PARAM_ONE")
            screenTitle = intent.getStringExtra("EXTRA_PARAM_TWO")
            extraParam = intent.getStringExtra("EXTRA_PARAM_THREE")
        } else {
            showToast(R.string.some_error_occurred)
            finish()
        }

        val toolbar = binding.toolbar
        setSupportActionBar(toolbar)
        // A null or empty title shows as a blank toolbar title.
        supportActionBar?.setTitle(if (!TextUtils.isEmpty(screenTitle)) screenTitle else "")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        var bundleData: Pair<Fragment, String>? = null

        // An unknown key leaves bundleData null, so the screen shows only the toolbar and the
        // button.
        when (screenKey) {

            "SCREEN_CHATS" -> {
                // Only tutors get the new-chat button here.
                if (presenter.isTutor()) binding.fab.show() else binding.fab.hide()
                bundleData = Pair(ChatListFragment.newInstance(true), "SCREEN_CHATS")
            }

            "SCREEN_HOME", "SCREEN_BATCHES" -> {
                binding.fab.show()
                // Both keys share the "SCREEN_BATCHES" tag. Tutors get DynamicFragment and
                // everyone else gets BatchesFragment, which decides what the button does in
                // refreshFragment.
                val fragment = if (presenter.isTutor()) DynamicFragment.DynamicFactory.newInstance(null, null)
                else BatchesFragment.newInstance(null, null)

                bundleData = Pair(fragment, "SCREEN_BATCHES")
            }

            "SCREEN_STORE" -> {
                binding.fab.hide()
                val fragment = StoreOldFragment.StoreFactory.newInstance("")
                bundleData = Pair(fragment, "SCREEN_STORE")
            }

            "SCREEN_DYNAMIC_STORE" -> {
                binding.fab.hide()
                // The third link parameter is handed to the fragment as its first argument.
                val fragment = StoreFragment.SimpleFragmentFactory.newInstance(extraParam, "", true)
                bundleData = Pair(fragment, "SCREEN_DYNAMIC_STORE")
            }

            "SCREEN_TIMETABLE" -> {
                if (presenter.isTutor()) binding.fab.show() else binding.fab.hide()
                val fragment = TimetableFragment.TimetableFactory.newInstance()
                bundleData = Pair(fragment, "SCREEN_TIMETABLE")
            }


            "SCREEN_REPORTS" -> {
                binding.fab.hide()
                val fragment: Fragment = ReportsFragment.newInstance()
                bundleData = Pair(fragment, "SCREEN_REPORTS")
            }

            "SCREEN_DYNAMIC" -> {
                binding.fab.hide()
                // As with the dynamic store, the fragment receives extraParam as its first
                // argument.
                val fragment = DynamicScreenFactory.newInstance(extraParam, null, true)
                bundleData = Pair(fragment, "SCREEN_DYNAMIC")
            }
        }

        bundleData?.let {
            // The tag matches the key branch, except for SCREEN_HOME, which is tagged as batches.
            supportFragmentManager.beginTransaction().add(R.id.containerDynamicScreen, it.first, it.second).commit()
        }

        // Every press goes through refreshFragment, so the action always depends on the hosted
        // fragment's type.
        binding.fab.setOnClickListener { refreshFragment() }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Passes the button click on to the fragment currently shown
    fun refreshFragment() {
        try {
            if (supportFragmentManager.fragments.size > 0) {
                // Only the first fragment in the manager is considered. Types not checked below,
                // such as the store or reports fragments, make a press do nothing.
                val fragmentInstance: Fragment? = supportFragmentManager.fragments[0] as Fragment?
                fragmentInstance?.let {
                    if(fragmentInstance is DynamicFragment) {
                        fragmentInstance.onAddBatchClicked()
                    } else if(fragmentInstance is BatchesFragment) {
                        // For BatchesFragment this calls the empty onEmptyStateAction, so the
                        // press has no effect.
                        onEmptyStateAction()
                    } else if(fragmentInstance is TimetableFragment) {
                        fragmentInstance.onAddTimetableClicked()
                    } else if(fragmentInstance is ChatListFragment) {
                        fragmentInstance.onNewChatClicked()
                    }
                }
            }
        } catch (ex: Exception) {
            // Any failure while forwarding the press is logged rather than crashing the screen.
            FileUtils.logException(ex)
        }
    }

    /** The batches list's empty action (ask to join a batch): join requests are not in the app. */
    override fun onEmptyStateAction() {}

    /** A batch changed on the batches list: the screen's list reloads. */
    override fun refreshFragments() {
        (supportFragmentManager.fragments.firstOrNull() as? DynamicFragment)?.refreshBatches()
    }

    /** The timetable's own add acts as the screen's button. */
    override fun onFabClicked() {
        // For a hosted TimetableFragment this goes through refreshFragment back to its
        // onAddTimetableClicked.
        refreshFragment()
    }

    /** The chat list is the only page of this screen. */
    override fun isChatTabSelected(): Boolean = true

    /**
     * Always false: this screen never reports background work of its own.
     */
    override fun isPerformingApiWork(): Boolean {
        return false
    }
}
