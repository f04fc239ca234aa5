/*
 * Hosts the category choice flow and relays between the presenter and a bottom sheet. The
 * IS_FROM_STUDENT extra picks the path: when true a CategoriesBottomSheet is shown, otherwise a
 * CategoryBottomSheet is shown and the presenter starts fetching. Presenter results and progress
 * calls are forwarded to that sheet, selections go back through presenter.saveCategories, and
 * completion finishes the activity. The presenter is attached after injection in onCreate and
 * detached in onDestroy.
 */
package co.valmera.app.ui.common.chatV2.options

import android.os.Bundle
import android.text.TextUtils
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import dynamicscreen.OpenDynamicScreen
import dynamicscreen.DynamicScreenListener
import categories.CategoriesBottomSheet
import utils.ViewUtils
import utils.DeeplinkUtils
import utils.ImageLoader
import dialogs.ConfirmDialog
import events.CallbackEvent
import views.CategoryView
import javax.inject.Inject

class CategoryActivity : BaseActivity(), CategoryBottomSheet.CategorySheetListener, CategoryView, DynamicScreenListener {

    @Inject
    lateinit var presenter: CategoryPresenter<CategoryView>

    /**
     * Stays null on the student path, so the forwarding calls below then do nothing.
     */
    private var optionsSheet: CategoryBottomSheet? = null

    private var selectedCategories = HashSet<Category>()

    companion object {
        const val MAX_SELECTED = 8
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)

        // Injection must come before onAttach, because presenter is lateinit and reading it
        // earlier throws.
        activityComponent.inject(this)
        presenter.onAttach(this)

        val isFromStudent = intent.getBooleanExtra("IS_FROM_STUDENT", false)
        if (isFromStudent) {
            showCategoriesSheet()
        } else {
            optionsSheet = CategoryBottomSheet(this)
            optionsSheet?.show(supportFragmentManager, "OptionsBottomSheet")
            presenter.fetchCategories()
        }
    }

    override fun onConfirmSelection(selectedItems: HashSet<Category>) {
        presenter.saveCategories(selectedItems)
    }

    override fun fetchCategories() {
        presenter.fetchCategories()
    }

    override fun onCategoriesLoaded(response: CategoryResponseModel.CategoryResponse?) {
        optionsSheet?.onCategoriesLoaded(response)
    }

    override fun showProgress2() {
        optionsSheet?.showProgress2()
    }

    override fun hideProgress() {
        optionsSheet?.hideProgress()
    }

    /**
     * finish() does not end this method, so the event is still sent afterwards, but only when
     * OpenDynamicScreen has a valid instance.
     */
    override fun onCategoryDone() {
        finish()

        if (ViewUtils.isValid(OpenDynamicScreen.getInstance())) {
            val context = getContext2()
            (context as ValmeraApplication).primaryBus.send(CallbackEvent("CATEGORY_CALLBACK"))
        }
    }

    fun showCategoriesSheet() {
        val categoriesSheet = CategoriesBottomSheet(ImageLoader.getDeeplinkModel(), vmFactory, this)
        categoriesSheet.setFromStudent(true)
        categoriesSheet.show(supportFragmentManager, "CategoriesBottomSheet")
    }

    /**
     * The title is the thank-you string plus the user's name and "!", and a null or empty message
     * falls back to a default text. The positive button finishes the activity and opens the given
     * deeplink. When that deeplink is null, it opens a new one aimed at SCREEN_CHATS.
     */
    override fun showSuccessDialog(message: String?, deeplinkModel: DeeplinkModel?) {
        optionsSheet?.dismiss()
        val title = getString(R.string.thankyou_with_comma) + presenter.getUserBaseModel().name + "!"
        val successMsg = if (TextUtils.isEmpty(message)) getString(R.string.we_will_add_you_community_gp) else message!!
        val btnTxt = getString(R.string.okay)
        val dialog = ConfirmDialog(
            this, 3, R.drawable.ic_publish_dialog, title,
            successMsg, btnTxt, object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(dialogType: Int) {
                    finish()
                    if (deeplinkModel == null) {
                        val model = DeeplinkModel()
                        model.screen = "SCREEN_CHATS"
                        DeeplinkUtils.openDeeplink(
                            this@CategoryActivity, model,
                            presenter.getUserBaseModel().type
                        )
                    } else {
                        DeeplinkUtils.openDeeplink(
                            this@CategoryActivity, deeplinkModel,
                            presenter.getUserBaseModel().type
                        )
                    }
                }

                // The negative action has no effect.
                override fun onNegativeClick(dialogType: Int) {
                }

            }, false
        )
        dialog.show()
    }

    override fun onApplySelection(selectedItems: HashSet<Category>) {
        presenter.saveCategories(selectedItems)
    }

    /**
     * The stored selection is replaced, not merged, and the fetch is run again with it.
     */
    override fun onCategoriesSelected(selectedItems: HashSet<Category>) {
        selectedCategories.clear()
        selectedCategories.addAll(selectedItems)
        presenter.fetchCategories(selectedCategories)
    }

    override fun onClose() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDetach()
    }
}
