package co.valmera.app.ui.common.dynamicscreen

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.fragment.app.Fragment
import ai.ReportsFactory
import ci.TimetableFragment
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.home.chatslist.ChatListFragment
import g9.StoreFragment
import h9.DynamicScreenFactory
import javax.inject.Inject
import n9.DynamicScreenPresenter
import pi.FileUtils
import s7.ActivityDynamicScreenBinding
import ud.ReportsFragment
import wb.StoreOldFragment
import wd.BatchesFragment
import xh.DynamicFragment

class DynamicScreenActivity : BaseActivity(), BatchesFragment.BatchesFragmentListener, DynamicFragment.DynamicFragmentListener,
    TimetableFragment.TimetableFragmentListener, ChatListFragment.ChatListListener {

    private lateinit var binding: ActivityDynamicScreenBinding

    @Inject
    internal lateinit var presenter: DynamicScreenPresenter<Any>

    private var screenKey: String? = null
    private var screenTitle: String? = null
    private var extraParam: String? = null

    companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDynamicScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        activityComponent.inject(this)
        presenter.onAttach(this)

        // Without the screen key the activity finishes, but setup below still runs with null
        // fields, and no fragment matches.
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
        // A null or empty title shows as a blank title.
        supportActionBar?.w(if (!TextUtils.isEmpty(screenTitle)) screenTitle else "")
        supportActionBar?.n(true)

        var bundleData: Pair<Fragment, String>? = null

        when (screenKey) {

            "SCREEN_CHATS" -> {
                // Only tutors get the button here; students have it hidden.
                if (presenter.isTutor()) binding.fab.t() else binding.fab.l()
                bundleData = Pair(ChatListFragment.newInstance(true), "SCREEN_CHATS")
            }

            "SCREEN_HOME", "SCREEN_BATCHES" -> {
                binding.fab.t()
                // Tutors get DynamicFragment and students BatchesFragment, both under the
                // "SCREEN_BATCHES" tag whichever key came in.
                val fragment = if (presenter.isTutor()) DynamicFragment.newInstance(null, null, true)
                else BatchesFragment.newInstance(null, null, true)

                bundleData = Pair(fragment, "SCREEN_BATCHES")
            }

            "SCREEN_STORE" -> {
                binding.fab.l()
                val fragment = StoreOldFragment.newInstance(true)
                bundleData = Pair(fragment, "SCREEN_STORE")
            }

            "SCREEN_DYNAMIC_STORE" -> {
                binding.fab.l()
                // extraParam is passed as the first argument and may be null when the extra is
                // absent.
                val fragment = StoreFragment.newInstance(extraParam, "", true)
                bundleData = Pair(fragment, "SCREEN_DYNAMIC_STORE")
            }

            "SCREEN_TIMETABLE" -> {
                if (presenter.isTutor()) binding.fab.t() else binding.fab.l()
                val fragment = TimetableFragment.newInstance(true)
                bundleData = Pair(fragment, "SCREEN_TIMETABLE")
            }


            "SCREEN_REPORTS" -> {
                binding.fab.l()
                val fragment: Fragment = if (presenter.isTutor()) {
                    ReportsFactory.newInstance(true)
                } else {
                    ReportsFragment.newInstance()
                }
                bundleData = Pair(fragment, "SCREEN_REPORTS")
            }

            "SCREEN_DYNAMIC" -> {
                binding.fab.l()
                val fragment = DynamicScreenFactory.newInstance(extraParam, null, true)
                bundleData = Pair(fragment, "SCREEN_DYNAMIC")
            }
        }

        // An unknown key adds no fragment, so the screen stays empty under the toolbar.
        bundleData?.let {
            supportFragmentManager.m().c(R.id.containerDynamicScreen, it.first, it.second).i()
        }

        binding.fab.setOnClickListener { refreshFragment() }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Passes the button click on to the fragment currently shown
    fun refreshFragment() {
        try {
            if (supportFragmentManager.t0().size > 0) {
                // Only the first fragment in the manager's list gets the click, which assumes the
                // one added in onCreate is first.
                val fragmentInstance: Fragment? = supportFragmentManager.t0()[0] as Fragment?
                fragmentInstance?.let {
                    // Store and reports fragments are not listed, so clicks reach no one while
                    // they are shown; their screens hide the button.
                    if(fragmentInstance is DynamicFragment) {
                        fragmentInstance.onFabClicked()
                    } else if(fragmentInstance is BatchesFragment) {
                        fragmentInstance.onFabClicked()
                    } else if(fragmentInstance is TimetableFragment) {
                        fragmentInstance.onFabClicked()
                    } else if(fragmentInstance is ChatListFragment) {
                        fragmentInstance.onFabClicked()
                    }
                }
            }
        } catch (ex: Exception) {
            FileUtils.logException(ex)
        }
    }

    override fun isPerformingApiWork(): Boolean {
        return false
    }
}
