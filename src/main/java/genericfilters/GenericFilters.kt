package genericfilters

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The filters a list offers: {"data": {"filters": [...]}}. */
class GenericFiltersModel {
    var data: Data? = null

    class Data {
        var filters: ArrayList<FilterItem>? = null
    }
}

/**
 * One filter: a list of values to pick (type "list"; the picked ones in selectedItems, id to
 * name) or a range (type "range", between minValue and maxValue; the chosen bounds in selectedMin
 * and selectedMax).
 */
class FilterItem {
    var key: String = ""
    var name: String? = null
    var type: String? = null
    var values: ArrayList<FilterValue>? = null
    var selectedItems: HashMap<String, String> = HashMap()
    var minValue: Int = 0
    var maxValue: Int = 0
    var selectedMin: Int = 0
    var selectedMax: Int = 0

    class FilterValue {
        var id: String? = null
        var name: String = ""
    }
}

/**
 * The filters sheet of a list: a check box for each value of a list filter and the two bounds of a
 * range filter; Apply hands the filters, with what was picked, to the listener.
 */
class GenericFiltersBottomSheet : BottomSheetDialogFragment() {

    interface FilterSelectionListener {
        fun onFiltersApplied(filters: ArrayList<FilterItem>)
    }

    private var filters = ArrayList<FilterItem>()
    private var listener: FilterSelectionListener? = null

    fun setFilters(filters: ArrayList<FilterItem>) {
        this.filters = ArrayList(filters)
    }

    fun setFilterListener(listener: FilterSelectionListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_generic_filters, container, false)
        val content = view.findViewById<LinearLayout>(R.id.filters_container)!!
        val applies = ArrayList<() -> Unit>()
        for (filter in filters) {
            content.addView(TextView(requireContext()).apply { text = filter.name })
            if ("range".equals(filter.type, true)) {
                val min = numberField(filter.selectedMin.takeIf { filter.selectedMax != 0 } ?: filter.minValue)
                val max = numberField(if (filter.selectedMax != 0) filter.selectedMax else filter.maxValue)
                content.addView(min)
                content.addView(max)
                applies.add {
                    filter.selectedMin = min.text.toString().toIntOrNull() ?: filter.minValue
                    filter.selectedMax = max.text.toString().toIntOrNull() ?: filter.maxValue
                }
            } else {
                for (value in filter.values ?: ArrayList()) {
                    val id = value.id ?: value.name
                    val box = CheckBox(requireContext()).apply {
                        text = value.name
                        isChecked = filter.selectedItems.containsKey(id)
                    }
                    content.addView(box)
                    applies.add {
                        if (box.isChecked) filter.selectedItems[id] = value.name else filter.selectedItems.remove(id)
                    }
                }
            }
        }
        view.findViewById<Button>(R.id.btn_apply_filters)!!.setOnClickListener {
            applies.forEach { it() }
            listener?.onFiltersApplied(filters)
            dismiss()
        }
        return view
    }

    private fun numberField(value: Int) = EditText(requireContext()).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(value.toString())
    }
}
