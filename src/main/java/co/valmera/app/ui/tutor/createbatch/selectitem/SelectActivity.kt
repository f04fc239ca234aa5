package co.valmera.app.ui.tutor.createbatch.selectitem

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import constants.AppConstants

/**
 * Picks one item (a subject or a faculty, param_add_option_type) of the list it is given
 * (param_selectable_list). Tapping an item returns it as param_selected_item with RESULT_OK; going
 * back returns RESULT_CANCELED. Both answers carry the list and the type back.
 */
class SelectActivity : AppCompatActivity() {

    private var items: ArrayList<NameId> = ArrayList()
    private var optionType: AppConstants.AddOptionType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        items = intent.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
        optionType = intent.getSerializableExtra("param_add_option_type") as? AppConstants.AddOptionType
        title = getString(if (optionType == AppConstants.AddOptionType.Faculty) R.string.create_class_select_faculty else R.string.create_class_select_subject)
        val list = ListView(this)
        list.id = R.id.select_item_list
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, answer().putExtra("param_selected_item", items[position]))
            finish()
        }
        setContentView(list)
        setResult(Activity.RESULT_CANCELED, answer())
    }

    private fun answer(): Intent = Intent()
        .putParcelableArrayListExtra("param_selectable_list", items)
        .putExtra("param_add_option_type", optionType)
}
