/*
 * Builds in code a scrolling list of batch headings, each followed by one check box per student,
 * and returns the ticked students. The selected map starts from the students passed in, keyed by
 * item id. Each check box adds or removes its student, and back or the home arrow sends the map's
 * values as the result.
 */
package co.valmera.app.ui.tutor.composemessage.selectstudents

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable

/**
 * Picks students from batches (param_batches_with_students), the ones in param_selected_students
 * ticked; back returns the ticked students in param_selected_students.
 */
class SelectStudentFromBatchesActivity : BaseActivity() {

    /**
     * Keeps insertion order, so preselected students come first in the result, then the ones
     * ticked here in tick order. A student listed under two batches shares one entry, so unticking
     * either box removes that student.
     */
    private val selected = LinkedHashMap<String, Selectable>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getParcelableArrayListExtra<Selectable>("param_selected_students")?.forEach { selected[it.getItemId()] = it }
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        // A missing extra gives an empty list, which leaves only the title bar.
        for (batch in intent.getParcelableArrayListExtra<BatchList>("param_batches_with_students").orEmpty()) {
            list.addView(TextView(this).apply { text = batch.name })
            for (student: StudentBaseModel in batch.students) {
                list.addView(CheckBox(this).apply {
                    text = student.getItemName()
                    isChecked = selected.containsKey(student.getItemId())
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) selected[student.getItemId()] = student else selected.remove(student.getItemId())
                    }
                })
            }
        }
        setContentView(ScrollView(this).apply { addView(list) })
        supportActionBar?.setTitle(R.string.select_receipients)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Sends the home arrow through onBackPressed so that both ways out deliver the result.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Always RESULT_OK, even when nothing changed. The result is set before
        // super.onBackPressed finishes the activity.
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("param_selected_students", ArrayList(selected.values)))
        super.onBackPressed()
    }
}
