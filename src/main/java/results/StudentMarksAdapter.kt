/*
 * Binds each student's name and marks to a row. A TextWatcher on each row writes edits back into
 * the same StudentMarks objects, so whoever holds the list sees the typed marks.
 */
package results

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.tests.stats.StudentMarks
import databinding.ItemStudentMarksBinding

/** A test's students with their marks; where editable, the marks typed change each student's marks. */
class StudentMarksAdapter(
    private val students: List<StudentMarks>,
    private val editable: Boolean
) : RecyclerView.Adapter<StudentMarksAdapter.Holder>() {

    class Holder(val item: ItemStudentMarksBinding) : RecyclerView.ViewHolder(item.root) {
        /**
         * The watcher of the student last bound to this row, kept so it can be removed when the
         * row is bound again.
         */
        var watcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemStudentMarksBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val student = students[position]
        holder.item.tvStudentName.text = student.name
        // Removed before setText; otherwise the old watcher would write this student's marks into
        // the student bound before.
        holder.watcher?.let { holder.item.etMarks.removeTextChangedListener(it) }
        holder.item.etMarks.setText(student.marks?.let { formatMarks(it) } ?: "")
        holder.item.etMarks.isEnabled = editable
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Parsed after trimming: " 12.5 " gives 12.5, while empty or non-numeric text sets
                // null.
                student.marks = s?.toString()?.trim()?.toDoubleOrNull()
            }
        }
        // Added after setText so that filling the field does not itself rewrite the marks.
        holder.item.etMarks.addTextChangedListener(holder.watcher)
    }

    override fun getItemCount() = students.size

    /**
     * formatMarks turns 12.0 into "12" and leaves 12.5 as "12.5".
     */
    companion object {
        /** Marks without a trailing ".0" when whole. */
        fun formatMarks(marks: Double): String =
            if (marks == Math.floor(marks)) marks.toLong().toString() else marks.toString()
    }
}
