/*
 * Builds a scrollable list of checkboxes from the NameId items passed in, ticks those matching a
 * preselected item, and on Save returns the ticked items. createIntent packs the extras that
 * onCreate reads back. A Save over the cap shows a message and leaves the screen open.
 * createIntent sets no PARAM_POS, so the result carries -1 for it unless the caller adds that
 * extra.
 */
package co.valmera.app.ui.common.videostore.editCourse.subcategorySelection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity

/**
 * Picks items (a category's subcategories) from a list, at most PARAM_MAX of them (0: any number),
 * and hands back param_selected_items with the category id (PARAM_CAT_ID) and row (PARAM_POS).
 */
class MultiItemSelectActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, selectableList: ArrayList<NameId>, selectedItems: ArrayList<NameId>, type: Int,
                         categoryId: Int, maxCount: Int, title: String): Intent =
            Intent(context, MultiItemSelectActivity::class.java)
                .putParcelableArrayListExtra("param_selectable_list", selectableList)
                .putParcelableArrayListExtra("param_selected_items", selectedItems)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_CAT_ID", categoryId)
                .putExtra("PARAM_MAX", maxCount)
                .putExtra("PARAM_TITLE", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Items arrive as plain Parcelables; any entry that is not a NameId gets no checkbox and
        // can never be returned.
        val items = intent.getParcelableArrayListExtra<Parcelable>("param_selectable_list") ?: ArrayList()
        val selected = intent.getParcelableArrayListExtra<NameId>("param_selected_items") ?: ArrayList()
        val max = intent.getIntExtra("PARAM_MAX", 0)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        list.addView(TextView(this).apply { text = intent.getStringExtra("PARAM_TITLE") })
        val boxes = ArrayList<Pair<CheckBox, NameId>>()
        items.forEach { item ->
            val nameId = item as? NameId ?: return@forEach
            // Matching is by id alone, so a preselected item with the same id but another name
            // still ticks the box.
            val box = CheckBox(this).apply { text = nameId.name; isChecked = selected.any { it.id == nameId.id } }
            boxes.add(box to nameId)
            list.addView(box)
        }
        val done = Button(this).apply { setText(R.string.label_save) }
        list.addView(done)
        setContentView(ScrollView(this).apply { addView(list) })
        done.setOnClickListener {
            // The picked items keep the order of the incoming list, not the order in which they
            // were ticked.
            val picked = ArrayList(boxes.filter { it.first.isChecked }.map { it.second })
            // A max of 0 or less means no cap. With max 3 and four boxes ticked, the message shows
            // and nothing is returned.
            if (max > 0 && picked.size > max) {
                showMessage(getString(R.string.select_at_most_items, max))
                return@setOnClickListener
            }
            // The category id and position are echoed from the launching intent, with -1 when they
            // are absent, so the caller can tell which row the selection belongs to.
            setResult(Activity.RESULT_OK, Intent()
                .putParcelableArrayListExtra("param_selected_items", picked)
                .putExtra("PARAM_CAT_ID", intent.getIntExtra("PARAM_CAT_ID", -1))
                .putExtra("PARAM_POS", intent.getIntExtra("PARAM_POS", -1)))
            finish()
        }
    }
}
