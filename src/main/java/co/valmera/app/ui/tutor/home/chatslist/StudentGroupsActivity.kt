package co.valmera.app.ui.tutor.home.chatslist

import android.os.Bundle
import android.view.MenuItem

import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

import databinding.ActivityStudentGroupsBinding

class StudentGroupsActivity : BaseActivity(), ChatListFragment.ChatListListener{

    lateinit var binding: ActivityStudentGroupsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentGroupsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        // Adds the chat list fragment into frameLayout on first create; after
        // recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.frameLayout, ChatListFragment.newInstance(true, 2)).commit()
        }
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        // Turns on the up arrow, which onOptionsItemSelected maps to back navigation.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.title_student_groups))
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

    /** The student groups list is all this screen shows, so its tab is always the chats. */
    override fun isChatTabSelected(): Boolean {
        return true
    }

    /**
     * This screen reports no API work of its own.
     */
    override fun isPerformingApiWork(): Boolean {
        return false
    }
}
