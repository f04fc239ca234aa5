/*
 * Lets the user pick one landing screen from a list, fill in its parameters, and hand the choice
 * back to the calling activity as a result. onCreate injects the presenter and asks it for
 * screens. The MvpView callback showLandingScreens then builds one row per screen in llScreens,
 * each with a URL field or up to two pick-from-list parameter rows, and either restores a
 * selection passed in under "param_landing_model" or selects the first screen. Row clicks, radio
 * checks and bottom-sheet picks all write into the shared landingModel, while selectedPosition
 * tracks the chosen row. Save returns landingModel and the notification count with RESULT_OK.
 */
package co.valmera.app.ui.common.notifications.landing

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.notifications.landing.LandingScreenModel
import co.valmera.app.data.model.notifications.landing.LandingScreenParamModel
import co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel
import co.valmera.app.ui.base.BaseActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.ArrayList
import java.util.HashMap

import javax.inject.Inject

import mvp.MvpPresenter
import mvp.MvpView

import constants.AppConstants.ScreenType

import databinding.LandingActivityBinding

/**
 * Acts as the MvpView for the injected presenter; view state lives in the fields below and in the
 * rows inflated into binding.llScreens, whose child order matches landingPages.
 */
class LandingActivity : BaseActivity(), MvpView {

    private lateinit var binding: LandingActivityBinding

    @Inject
    lateinit var presenter: MvpPresenter<MvpView>

    private var inflater: LayoutInflater? = null
    /**
     * Null until showLandingScreens runs; row i in binding.llScreens is built from element i, so
     * the list, the view tags and selectedPosition all share one index.
     */
    private var landingPages: ArrayList<LandingScreenModel>? = null
    /**
     * Copied from the response only to be returned unchanged with the save result.
     */
    private var totalNotificationCount: Int? = null
    /**
     * Index of the chosen screen, or -1 when none is chosen; updateSubmitState does nothing while
     * it is -1.
     */
    private var selectedPosition = -1
    private var pendingPosition = -1
    private var pendingSelectionPosition = -1

    /**
     * The result being built; setupViews may replace it with the model passed in, and every
     * selection or param pick writes into it.
     */
    private var landingModel = LandingModel()

    companion object {
        private const val VISIBILITY_GONE = 8
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LandingActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run after setContentView and before setupViews, because setupViews calls the
        // presenter, a lateinit field that inject fills.
        injectDependencies()
        setupViews()
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupViews() {
        setupToolbar()
        // A missing extra, or one of another type, keeps the empty default model.
        if (intent.hasExtra("param_landing_model")) {
            (intent.getParcelableExtra<Parcelable>("param_landing_model") as? LandingModel)?.let {
                landingModel = it
            }
        }
        // Set before the fetch because showLandingScreens and the bottom sheet inflate with it; a
        // null inflater would make their casts throw.
        inflater = LayoutInflater.from(this)
        presenter.fetchLandingScreens()
        binding.btnSave.setOnClickListener { onSaveClicked(it) }
    }

    private fun setupToolbar() {
        binding.toolbar.title = getString(R.string.title_landing)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Leaving through the toolbar finishes without setResult, so the caller receives
            // RESULT_CANCELED and no model.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds one row per screen, then picks the initial selection. Each row's param container
     * holds either a URL field (URL screens) or a paramOne row (other screens with paramOne
     * values), followed by a paramTwo row when paramTwo has values. selectScreen, restoreSelection
     * and updateSubmitState rely on this order. Example: a non-URL screen with both lists filled
     * has child 0 = paramOne and child 1 = paramTwo.
     */
    override fun showLandingScreens(response: LandingScreenResponseModel?) {
        landingPages = response?.landingPages
        totalNotificationCount = response?.totalNotificationsSent

        landingPages?.forEachIndexed { index, _ ->
            val view = inflater?.inflate(R.layout.layout_landing_screen_group,
                    binding.llScreens, false) as LinearLayout
            // The row and its radio both carry the index as their tag, which the shared listeners
            // read back.
            view.findViewById<RelativeLayout>(R.id.rlScreenName)!!.let {
                it.tag = index
                it.setOnClickListener(onRowClickListener)
            }
            view.findViewById<TextView>(R.id.tvLandingScreen)!!.text = landingPages?.get(index)?.name

            view.findViewById<RadioButton>(R.id.rbLandingScreen)!!.let {
                it.tag = index
                it.setOnCheckedChangeListener(onRadioCheckedListener)
            }

            // URL screens get a text field instead of a paramOne picker, even when paramOne has
            // values.
            if (landingPages?.get(index)?.type == ScreenType.URL.value) {
                val urlView = inflater?.inflate(R.layout.layout_landing_screen_param_edit_text, view, false) as LinearLayout
                val etTextUrl = urlView.findViewById<EditText>(R.id.et_url)!!
                val tvInvalidUrl = urlView.findViewById<TextView>(R.id.tv_invalid_url)!!
                // One NameId per URL row is reused for every edit, so landingModel.paramOne points
                // at it and follows the latest trimmed text.
                val id = NameId()
                etTextUrl.addTextChangedListener(object : TextWatcher {

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // The text must pass both URLUtil.isValidUrl and Patterns.WEB_URL; failing
                        // either one shows the error and disables save.
                        if(URLUtil.isValidUrl(s.toString().trim()) && Patterns.WEB_URL.matcher(s.toString().trim()).matches()) {
                            tvInvalidUrl.visibility = VISIBILITY_GONE
                            binding.btnSave.isEnabled = true
                            binding.btnSave.isFocusable = true
                        } else {
                            tvInvalidUrl.visibility = View.VISIBLE
                            binding.btnSave.isEnabled = false
                            binding.btnSave.isFocusable = false
                        }
                        // The text is stored even when invalid, since save is disabled in that
                        // case.
                        id.name = s.toString().trim()
                        landingModel.paramOne = id
                    }

                })
                view.findViewById<LinearLayout>(R.id.llParamContainer)!!.addView(urlView)
            } else if (landingPages?.get(index)?.paramOne != null &&  landingPages?.get(index)?.paramOne?.values?.isNotEmpty() == true) {
                val paramView = inflater?.inflate(R.layout.layout_landing_screen_param, view, false) as LinearLayout
                paramView.findViewById<TextView>(R.id.tvTitle)!!.text = landingPages?.get(index)?.paramOne?.label
                // The row starts out showing the first value, which matches the default that
                // selectScreen assigns.
                paramView.findViewById<TextView>(R.id.tvParamName)!!.text = landingPages?.get(index)?.paramOne?.values?.get(0)?.name
                val values = landingPages?.get(index)?.paramOne?.values
                paramView.findViewById<RelativeLayout>(R.id.rlParamName)!!.let {
                    // values is captured per row, so the sheet lists this screen's own options.
                    it.setOnClickListener { v ->
                        onParamOneClicked(values, paramView, v)
                    }
                }
                view.findViewById<LinearLayout>(R.id.llParamContainer)!!.addView(paramView)
            }

            // Checked apart from the branch above, so a URL screen can still get a paramTwo row.
            if (landingPages?.get(index)?.paramTwo != null &&  landingPages?.get(index)?.paramTwo?.values?.isNotEmpty() == true) {
                val paramView = inflater?.inflate(R.layout.layout_landing_screen_param, view, false) as LinearLayout
                paramView.findViewById<TextView>(R.id.tvTitle)!!.text = landingPages?.get(index)?.paramTwo?.label
                paramView.findViewById<TextView>(R.id.tvParamName)!!.text = landingPages?.get(index)?.paramTwo?.values?.get(0)?.name
                val values = landingPages?.get(index)?.paramTwo?.values
                paramView.findViewById<RelativeLayout>(R.id.rlParamName)!!.let {
                    it.setOnClickListener { v ->
                        onParamTwoClicked(values, paramView, v)
                    }
                }
                view.findViewById<LinearLayout>(R.id.llParamContainer)!!.addView(paramView)
            }
            binding.llScreens.addView(view)
        }

        // With a model passed in, the matching screen and its params are restored; otherwise the
        // first screen is selected. An empty list selects nothing.
        if (intent.hasExtra("param_landing_model")) {
            if (landingPages?.isNotEmpty() == true) {
                restoreSelection(intent.getParcelableExtra("param_landing_model"))
            }
        } else {
            if (landingPages?.isNotEmpty() == true) {
                selectScreen(0)
            }
        }
    }

    /**
     * Ignores views without an Int tag; selectScreen itself rejects indices outside landingPages.
     */
    private val onRowClickListener = View.OnClickListener { v ->
        if (v.tag is Int) {
            val index = v.tag as Int
            selectScreen(index)
        }
    }

    /**
     * Only checks react; the unchecks that updateRadioSelection makes on the other radios pass
     * isChecked false and are ignored.
     */
    private val onRadioCheckedListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        if (buttonView?.tag is Int && isChecked) {
            val index = buttonView.tag as Int
            selectScreen(index)
        }
    }

    /**
     * Does nothing when the screen has no values list; a pick stores the chosen NameId and shows
     * its name on this row.
     */
    private fun onParamOneClicked(values: ArrayList<NameId>?, paramView: LinearLayout, v: View?) {
        values?.let {
            showParamSelectionSheet(values, object : OnParamSelectedListener {
                override fun onParamSelected(position: Int, param: NameId) {
                    landingModel.paramOne = values[position]
                    paramView.findViewById<TextView>(R.id.tvParamName)!!.text = param.name
                }
            })
        }
    }

    /**
     * Works like onParamOneClicked but writes landingModel.paramTwo.
     */
    private fun onParamTwoClicked(values: ArrayList<NameId>?, paramView: LinearLayout, v: View?) {
        values?.let {
            showParamSelectionSheet(values, object : OnParamSelectedListener {
                override fun onParamSelected(position: Int, param: NameId) {
                    landingModel.paramTwo = values[position]
                    paramView.findViewById<TextView>(R.id.tvParamName)!!.text = param.name
                }
            })
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showParamSelectionSheet(list: ArrayList<NameId>?, listener: OnParamSelectedListener) {
        if (list == null) {
            return
        }
        // Builds a fresh dialog on every open, with one tappable TextView per value in list order,
        // so the tapped index matches the list index passed to the listener.
        val bsd = BottomSheetDialog(this)
        val view = inflater?.inflate(R.layout.layout_bottom_sheet_landing_screen, null)
        view?.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener { dismissBottomSheet(bsd, it) }
        view?.findViewById<TextView>(R.id.tv_heading)?.text = getString(R.string.select)
        val llParams = view?.findViewById<LinearLayout>(R.id.llParams)
        list.forEachIndexed { index: Int, s: NameId ->
            val tv = inflater?.inflate(R.layout.layout_param_item, llParams, false) as TextView?
            tv?.text = list[index].name
            tv?.setOnClickListener {
               onParamItemClicked(list, index, listener, bsd, it)
            }
            llParams?.addView(tv)
        }
        // view is null only if inflater is null, which setupViews rules out before any rows exist.
        bsd.setContentView(view!!)
        bsd.show()
    }

    private fun dismissBottomSheet(bott: BottomSheetDialog, view: View?) = bott.dismiss()

    /**
     * Notifies the listener before dismissing the sheet; the listener receives both the index and
     * the list element at that index.
     */
    private fun onParamItemClicked(list: ArrayList<NameId>, index: Int, listener: OnParamSelectedListener, bsd: BottomSheetDialog, v: View?) {
        try {
            val params: HashMap<String, String> = HashMap()
            params["value"] = list[index].name.toString()
        } catch (e: Exception) {
        }
        listener.onParamSelected(index, list[index])
        bsd.dismiss()
    }

    /**
     * Returns landingModel and the count, using the same model key the activity reads on entry. It
     * runs only while the save button is enabled, and URL validation can turn that button off.
     */
    private fun onSaveClicked(view: View?) {
        val i = Intent()
        i.putExtra("param_landing_model", landingModel)
        i.putExtra("TOTAL_NOTIFICATION_COUNT", totalNotificationCount)
        setResult(RESULT_OK, i)
        finish()
    }

    /**
     * Moves the selection to screen `index` and resets both params to each list's first value,
     * showing those values on the param rows; a URL screen keeps its typed text as the param.
     * Selecting the current screen again changes nothing. An index outside `landingPages` is
     * ignored, so a stale or bad tag cannot select anything.
     */
    private fun selectScreen(index: Int) {
        if (index == selectedPosition) return
        landingPages?.let {
            if (index in 0 until it.size) {
                val landingModelScreen = it[index]
                val container = getSubContainer(index)
                landingModel.name = landingModelScreen.name
                landingModel.value = landingModelScreen.value
                // Save is enabled here and may be disabled again by updateSubmitState when the new
                // screen is a URL screen with invalid text.
                binding.btnSave.isEnabled = true
                binding.btnSave.isFocusable = true

                landingModel.paramOne = null
                landingModel.paramTwo = null

                if (landingModelScreen.paramOne?.values?.isNotEmpty() == true) {
                    landingModel.paramOne = landingModelScreen.paramOne?.values?.get(0)
                    // On URL screens child 0 is the text field, not a param row, so only non-URL
                    // screens update the label.
                    if (landingModelScreen.type != ScreenType.URL.value) {
                        container.getChildAt(0)?.findViewById<TextView>(R.id.tvParamName)?.text = landingModel.paramOne?.name
                    }
                }
                if (landingModelScreen.type == ScreenType.URL.value) {
                    val etText = container.getChildAt(0)?.findViewById<EditText>(R.id.et_url)
                    // Typed text replaces any default paramOne value; an empty field leaves the
                    // default or null. Example: a field holding " a.com " gives a paramOne named
                    // "a.com".
                    if (etText != null && etText.text.isNotEmpty()) {
                        landingModel.paramOne = NameId().also { p -> p.name = etText.text.toString().trim() }
                    }
                }
                if (landingModelScreen.paramTwo?.values?.isNotEmpty() == true ) {
                    landingModel.paramTwo = landingModelScreen.paramTwo?.values?.get(0)
                    // The paramTwo row is always the last child of the container, whichever row
                    // comes before it.
                    container.getChildAt(container.childCount - 1)?.findViewById<TextView>(R.id.tvParamName)?.text = landingModel.paramTwo?.name
                }
                selectedPosition = index
                // Checking the radio fires `onRadioCheckedListener`, which calls `selectScreen`
                // once more. That call finds the index already selected and returns at once.
                updateRadioSelection()
            }
        }
    }

    /**
     * Checks only the selected radio and unchecks the rest; for the selected one it also refreshes
     * the param panel and the save state.
     */
    private fun updateRadioSelection() {
        for (i in 0 until binding.llScreens.childCount) {
            val view = binding.llScreens.getChildAt(i) as LinearLayout
            val radioButton = view.findViewById<RadioButton>(R.id.rbLandingScreen)!!
            if (i == selectedPosition) {
                radioButton.isChecked = true
                updateSubmitState()
            } else {
                radioButton.isChecked = false
            }
        }
    }

    /**
     * Hides every row's params, then shows only the selected row's, and rechecks the URL so a
     * stale invalid entry keeps save disabled.
     */
    private fun updateSubmitState() {
        if (selectedPosition == -1) return

        for (i in 0 until binding.llScreens.childCount) {
            val view = binding.llScreens.getChildAt(i) as LinearLayout
            view.findViewById<LinearLayout>(R.id.llParamContainer)!!.visibility = View.GONE
        }

        var dataExists = false

        landingPages?.let {
            if (selectedPosition in 0 until it.size) {
                //checks whether the selected screen has params to be selected; the second param's values decide when present
                dataExists = if (it[selectedPosition].type == ScreenType.URL.value) {
                    true
                } else {
                    it[selectedPosition].paramOne?.values?.isNotEmpty() == true
                }
                it[selectedPosition].paramTwo?.values?.let { values ->
                    dataExists = values.isNotEmpty()
                }

                //further checks for the url type, to type url correctly or not
                if (dataExists) {
                    val subContainer = getSubContainer(selectedPosition)
                    subContainer.visibility = View.VISIBLE
                    if (it[selectedPosition].type == ScreenType.URL.value) {
                        // Child 0 of a URL screen's container is the URL field added in
                        // showLandingScreens, so the lookup and the !! hold for URL screens.
                        val etText = subContainer.getChildAt(0).findViewById<EditText>(R.id.et_url)!!
                        if (!URLUtil.isValidUrl(etText.text.toString().trim()) || !Patterns.WEB_URL.matcher(etText.text.toString().trim()).matches()) {
                            binding.btnSave.isEnabled = false
                            binding.btnSave.isFocusable = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the screen whose value equals the passed model's value and restores its name and
     * value, plus any params whose ids match a listed value, updating the row labels.
     * selectedPosition is set before updateRadioSelection, so the radio check's call into
     * selectScreen returns early and does not reset the restored params to defaults. When no
     * screen matches, nothing is selected.
     */
    private fun restoreSelection(landingModel: LandingModel?) {
        landingPages?.let {
            if (it.isEmpty()) return
            for ((idx, item) in it.withIndex()) {
                if (item.value.equals(landingModel?.value)) {
                    this.landingModel.name = landingModel?.name
                    this.landingModel.value = landingModel?.value
                    val view = binding.llScreens.getChildAt(idx) as LinearLayout?

                    item.paramOne?.values?.forEach {
                        if (it.id == landingModel?.paramOne?.id) {
                            this.landingModel.paramOne = it
                            view?.findViewById<LinearLayout>(R.id.llParamContainer)?.getChildAt(0)?.findViewById<TextView>(R.id.tvParamName)?.text = landingModel.paramOne?.name
                        }
                    }

                    item.paramTwo?.values?.forEach {
                        if (it.id == landingModel?.paramTwo?.id) {
                            this.landingModel.paramTwo = it
                            // Reads child 1 as the paramTwo row, which holds when the screen also
                            // has a paramOne row ahead of it.
                            view?.findViewById<LinearLayout>(R.id.llParamContainer)?.getChildAt(1)?.findViewById<TextView>(R.id.tvParamName)?.text = landingModel.paramTwo?.name
                        }
                    }

                    selectedPosition = idx
                    updateRadioSelection()
                }
            }
        }
    }

    /**
     * Assumes the row index equals the child index in llScreens, which holds because
     * showLandingScreens adds rows in list order; an index past the last child makes the cast
     * throw.
     */
    private fun getSubContainer(index: Int): LinearLayout {
        val view = binding.llScreens.getChildAt(index) as LinearLayout
        return view.findViewById<LinearLayout>(R.id.llParamContainer)!!
    }

    /**
     * Callback from the bottom sheet with the tapped index and its value; each param row supplies
     * its own implementation.
     */
    interface OnParamSelectedListener {
        fun onParamSelected(position: Int, param: NameId)
    }
}
