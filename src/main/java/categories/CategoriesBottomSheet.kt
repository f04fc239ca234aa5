package categories

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.chatV2.options.CategoryAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import common.ViewModelFactory
import databinding.BottomSheetCategoriesBinding
import dynamicscreen.DynamicScreenListener

/**
 * The categories sheet of a dynamic screen: it loads the categories itself, reports each change of
 * selection to the host when opened by a student, and applies or closes. The deeplink is the one
 * the dynamic screen was opened with (null outside one).
 */
class CategoriesBottomSheet(
    val deeplinkModel: DeeplinkModel?,
    private val vmFactory: ViewModelFactory,
    private val listener: DynamicScreenListener
) : BottomSheetDialogFragment(), CategoryAdapter.CategorySelectionListener {

    /**
     * The system's re-creation of a shown sheet (a rotation, a restore): the host shows a new
     * sheet, so this one, with no host handed in, closes.
     */
    constructor() : this(null, ViewModelFactory(emptyMap()), object : DynamicScreenListener {
        override fun onCategoriesSelected(selectedItems: HashSet<Category>) {}
        override fun onApplySelection(selectedItems: HashSet<Category>) {}
        override fun onClose() {}
    })

    private var fromStudent = false
    private var binding: BottomSheetCategoriesBinding? = null
    private var adapter: CategoryAdapter? = null

    fun setFromStudent(fromStudent: Boolean) {
        this.fromStudent = fromStudent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetCategoriesBinding.inflate(inflater, container, false)
        // A re-created sheet is closing (onCreate): it loads nothing.
        if (savedInstanceState != null) return binding.root
        this.binding = binding
        val adapter = CategoryAdapter(requireContext(), this)
        this.adapter = adapter
        binding.rvCategories.layoutManager = LinearLayoutManager(requireContext())
        binding.rvCategories.adapter = adapter
        binding.ivClose.setOnClickListener {
            dismiss()
            listener.onClose()
        }
        binding.btnApply.setOnClickListener {
            dismiss()
            listener.onApplySelection(HashSet(adapter.selectedItems))
        }

        val viewModel = ViewModelProvider(this, vmFactory)[CategoriesViewModel::class.java]
        viewModel.isLoading().observe(viewLifecycleOwner) { loading ->
            binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        }
        viewModel.getCategories().observe(viewLifecycleOwner) { response ->
            if (response != null) {
                adapter.selectedItems.addAll(response.selectedCategories)
                adapter.setCategories(response.categories)
                binding.btnApply.isEnabled = adapter.selectedItems.isNotEmpty()
            }
        }
        if (savedInstanceState == null) viewModel.fetchCategories()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        adapter = null
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener.onClose()
    }

    override fun onCategoryToggled(category: Category, selected: Boolean) {
        val selection = HashSet(adapter?.selectedItems ?: emptySet())
        binding?.btnApply?.isEnabled = selection.isNotEmpty()
        if (fromStudent) listener.onCategoriesSelected(selection)
    }
}
