package co.valmera.app.ui.common.chatV2.options

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.BottomSheetCategoryBinding

/**
 * The sheet where a user picks chat categories and confirms them. It shows what its host hands it
 * (onCategoriesLoaded); a cancel by the user ends the flow.
 */
class CategoryBottomSheet(private val listener: CategorySheetListener) : BottomSheetDialogFragment(),
    CategoryAdapter.CategorySelectionListener {

    interface CategorySheetListener {
        fun onConfirmSelection(selectedItems: HashSet<Category>)
        fun fetchCategories()
        fun onCategoryDone()
    }

    /**
     * The system's re-creation of a shown sheet (a rotation, a restore): the host shows a new
     * sheet, so this one, with no host handed in, closes.
     */
    constructor() : this(object : CategorySheetListener {
        override fun onConfirmSelection(selectedItems: HashSet<Category>) {}
        override fun fetchCategories() {}
        override fun onCategoryDone() {}
    })

    private var binding: BottomSheetCategoryBinding? = null
    private var adapter: CategoryAdapter? = null
    private var response: CategoryResponseModel.CategoryResponse? = null
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetCategoryBinding.inflate(inflater, container, false)
        this.binding = binding
        val adapter = CategoryAdapter(requireContext(), this)
        this.adapter = adapter
        binding.rvCategories.layoutManager = LinearLayoutManager(requireContext())
        binding.rvCategories.adapter = adapter
        binding.btnConfirm.setOnClickListener { listener.onConfirmSelection(HashSet(adapter.selectedItems)) }
        binding.tvRetry.setOnClickListener { listener.fetchCategories() }
        // What arrived before the view existed is shown now.
        response?.let { show(it) }
        showLoading(loading)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        adapter = null
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener.onCategoryDone()
    }

    fun onCategoriesLoaded(response: CategoryResponseModel.CategoryResponse?) {
        this.response = response
        response?.let { show(it) }
    }

    fun showProgress2() {
        loading = true
        showLoading(true)
    }

    fun hideProgress() {
        loading = false
        showLoading(false)
    }

    override fun onCategoryToggled(category: Category, selected: Boolean) {
        binding?.btnConfirm?.isEnabled = adapter?.selectedItems?.isNotEmpty() == true
    }

    private fun show(response: CategoryResponseModel.CategoryResponse) {
        val adapter = adapter ?: return
        adapter.selectedItems.clear()
        adapter.selectedItems.addAll(response.selectedCategories)
        adapter.setCategories(response.categories)
        binding?.btnConfirm?.isEnabled = adapter.selectedItems.isNotEmpty()
        showLoading(loading)
    }

    /** With nothing to show once loading ends, a retry is offered. */
    private fun showLoading(show: Boolean) {
        val binding = binding ?: return
        binding.progressBar.visibility = if (show) View.VISIBLE else View.GONE
        val empty = (adapter?.itemCount ?: 0) == 0
        binding.tvRetry.visibility = if (!show && empty) View.VISIBLE else View.GONE
    }
}
