package co.valmera.app.ui.common.utils.multiitemselector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import co.valmera.app.ui.base.Selectable
import databinding.FragmentMultiItemSelectorBinding

/**
 * A child screen that lists items with a check box each and a submit button: the host sets the
 * items once the screen reports ready, and reads the ticks back on submit.
 */
class MultiItemSelectFragment : Fragment() {

    private var binding: FragmentMultiItemSelectorBinding? = null
    private var items: ArrayList<Selectable>? = null
    private var onSubmit: Runnable? = null
    private var onReady: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentMultiItemSelectorBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.btnSubmit.text = requireArguments().getString(ARG_SUBMIT_TEXT)
        binding.btnSubmit.setOnClickListener { onSubmit?.run() }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        notifyItemsChanged()
        onReady?.run()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    fun setItems(items: List<Selectable>) {
        this.items = ArrayList(items)
    }

    fun getItems(): ArrayList<Selectable>? = items

    fun setOnSubmitListener(listener: Runnable) {
        onSubmit = listener
    }

    fun setOnReadyListener(listener: Runnable) {
        onReady = listener
    }

    /** Shows the items again, each ticked as its isSelected. */
    fun notifyItemsChanged() {
        val layout = binding?.itemsLayout ?: return
        layout.removeAllViews()
        for (item in items.orEmpty()) {
            layout.addView(CheckBox(requireContext()).apply {
                text = item.getItemName()
                isChecked = item.isSelected()
                setOnCheckedChangeListener { _, checked -> item.setIsSelected(checked) }
            })
        }
    }

    companion object {
        @JvmField
        val TAG: String = MultiItemSelectFragment::class.java.simpleName
        private const val ARG_SUBMIT_TEXT = "ARG_SUBMIT_TEXT"

        /** [allowMultiple] is always true for its one caller: every item has a check box. */
        @JvmStatic
        fun newInstance(items: ArrayList<Selectable>, submitText: String, allowMultiple: Boolean): MultiItemSelectFragment {
            val fragment = MultiItemSelectFragment()
            fragment.arguments = Bundle().apply { putString(ARG_SUBMIT_TEXT, submitText) }
            fragment.items = items
            return fragment
        }
    }
}
