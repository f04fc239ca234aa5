/*
 * Shows a help screen with four collapsible sections, each driven by its own expand and collapse
 * button. onCreate inflates the layout, injects and attaches the presenter, sets up the toolbar,
 * and then wires each button to a private method. Each method toggles three views at once, so only
 * one button of a pair is visible, and the content shows exactly when the collapse button does.
 * The toolbar's up arrow is routed to the back action in onOptionsItemSelected.
 */
package co.valmera.app.ui.tutor.couponManagement.couponHelp

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import javax.inject.Inject
import couponhelp.MvpPresenter
import databinding.ActivityCouponHelpBinding

class CouponHelp : BaseActivity() {

    /**
     * Assigned in onCreate before any helper runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityCouponHelpBinding
    /**
     * Filled by injectCouponHelp inside setupPresenter, so it must not be touched before that
     * call.
     */
    @Inject
    lateinit var presenter: MvpPresenter<Any>

    /**
     * Hides the expand button and shows the collapse button and the content, keeping the pair's
     * rule that exactly one button is visible.
     */
    private fun expandSection1(view: View?) {
        binding.expandButton1.visibility = View.GONE
        binding.collapseButton1.visibility = View.VISIBLE
        binding.sectionContent1.visibility = View.VISIBLE
    }

    /**
     * Reverses expandSection1 so the section returns to its initial state, with only the expand
     * button visible.
     */
    private fun collapseSection1(view: View?) {
        binding.collapseButton1.visibility = View.GONE
        binding.expandButton1.visibility = View.VISIBLE
        binding.sectionContent1.visibility = View.GONE
    }

    /**
     * Sections 2 to 4 repeat the same swap on their own views, so opening one section leaves the
     * others as they are.
     */
    private fun expandSection2(view: View?) {
        binding.expandButton2.visibility = View.GONE
        binding.collapseButton2.visibility = View.VISIBLE
        binding.sectionContent2.visibility = View.VISIBLE
    }

    private fun collapseSection2(view: View?) {
        binding.collapseButton2.visibility = View.GONE
        binding.expandButton2.visibility = View.VISIBLE
        binding.sectionContent2.visibility = View.GONE
    }

    private fun expandSection3(view: View?) {
        binding.expandButton3.visibility = View.GONE
        binding.collapseButton3.visibility = View.VISIBLE
        binding.sectionContent3.visibility = View.VISIBLE
    }

    private fun collapseSection3(view: View?) {
        binding.collapseButton3.visibility = View.GONE
        binding.expandButton3.visibility = View.VISIBLE
        binding.sectionContent3.visibility = View.GONE
    }

    private fun expandSection4(view: View?) {
        binding.expandButton4.visibility = View.GONE
        binding.collapseButton4.visibility = View.VISIBLE
        binding.sectionContent4.visibility = View.VISIBLE
    }

    private fun collapseSection4(view: View?) {
        binding.collapseButton4.visibility = View.GONE
        binding.expandButton4.visibility = View.VISIBLE
        binding.sectionContent4.visibility = View.GONE
    }

    /**
     * Injection must come first, because onAttach is called on the injected presenter.
     */
    fun setupPresenter() {
        activityComponent.injectCouponHelp(this)
        presenter.onAttach(this)
    }
    /**
     * The calls use ?. because supportActionBar is only available after setSupportActionBar; if it
     * is null, the title and up arrow are skipped.
     */
    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.information))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflation must run before setupToolbar and the listener setup, because both read
        // binding.
        binding = ActivityCouponHelpBinding.inflate(
            layoutInflater,
        )
        setContentView(binding.root)
        setupPresenter()
        setupToolbar()

        // Each listener passes the clicked view to its helper, and the helper then changes that
        // section's three views.
        binding.expandButton1.setOnClickListener {
            expandSection1(it)
        }

        binding.collapseButton1.setOnClickListener {
            collapseSection1(it)
        }

        binding.expandButton2.setOnClickListener {
            expandSection2(it)
        }

        binding.collapseButton2.setOnClickListener {
            collapseSection2(it)
        }

        binding.expandButton3.setOnClickListener {
            expandSection3(it)
        }

        binding.collapseButton3.setOnClickListener {
            collapseSection3(it)
        }

        binding.expandButton4.setOnClickListener {
            expandSection4(it)
        }

        binding.collapseButton4.setOnClickListener {
            collapseSection4(it)
        }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the id delivered for the toolbar's up arrow, enabled by
        // setDisplayHomeAsUpEnabled in setupToolbar.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            // Returning true marks the event as handled, so the superclass does not process it
            // again.
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
