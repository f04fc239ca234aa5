/*
 * Binds each TestResult to one row and picks the date field by test type and the marks text by
 * whether marks exist. It reads the list it was given directly, so whoever changes that list must
 * notify the adapter.
 */
package tests

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.tests.stats.TestResult
import constants.AppConstants
import databinding.ItemTestBinding
import results.StudentMarksAdapter
import utils.DateUtils2

/** Rows of tests: name, date, and for a student the marks they were given; a tap goes to onClick when one is given. */
class TestsAdapter(
    private val tests: List<TestResult>,
    private val showMarks: Boolean,
    private val onClick: ((TestResult) -> Unit)? = null
) : RecyclerView.Adapter<TestsAdapter.Holder>() {

    class Holder(val item: ItemTestBinding) : RecyclerView.ViewHolder(item.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemTestBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val test = tests[position]
        val context = holder.item.root.context
        holder.item.tvTestName.text = test.name
        /**
         * Offline tests are dated by startTime and all others by endTime; either one is formatted
         * with the ISO pattern below.
         */
        val time = if (test.testType == AppConstants.TestType.Offline.value) test.startTime else test.endTime
        holder.item.tvTestDate.text = DateUtils2.formatDate(time, ISO)
        holder.item.tvTestMarks.visibility = if (showMarks) View.VISIBLE else View.GONE
        /**
         * A test without marks shows the none text. The text is set even when the marks view is
         * hidden.
         */
        holder.item.tvTestMarks.text = test.marks?.let {
            context.getString(R.string.test_marks_of, StudentMarksAdapter.formatMarks(it), StudentMarksAdapter.formatMarks(test.maxMarks))
        } ?: context.getString(R.string.test_marks_none)
        /**
         * onClick is fixed for each adapter, so either every row gets a listener or none does.
         */
        onClick?.let { click -> holder.item.root.setOnClickListener { click(test) } }
    }

    override fun getItemCount() = tests.size

    companion object {
        /**
         * The Z is quoted, so it is matched as a literal character and not read as a zone offset.
         */
        const val ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    }
}
