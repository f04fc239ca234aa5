/*
 * Shows students in a RecyclerView with a check box each and keeps the count of picked ones.
 * checked holds the picked ids across rebinding. Ticking or unticking a box updates checked and
 * selectedCount, tells the callback, then reports the new count. selectAll and updateSelectedCount
 * let the screen set the count apart from the boxes. The info button stores the row's name,
 * courses and batches before calling onAboutClicked.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import couponselection.CouponSelectionModel

/**
 * The students a coupon can be limited to, with a check box each where picking is on; a row's
 * info opens the about sheet, which reads the last opened student's name, courses and batches.
 */
class CouponStudentSelectionAdapter(
    private val callback: AdapterCallback,
    private val onAboutClicked: () -> Unit
) : RecyclerView.Adapter<CouponStudentSelectionAdapter.Holder>() {

    interface AdapterCallback {
        fun onStudentChecked(id: String)
        fun onStudentUnchecked(id: String)
        fun onCountChanged(count: Int)
    }

    private val students = ArrayList<CouponSelectionModel.Student>()
    private val checked = HashSet<Int>()
    /**
     * On by default, so boxes show unless setSelectionEnabled(false) is called before binding.
     */
    private var selectionEnabled = true

    /** The count of picked students as shown (select-all counts the ones not loaded yet too). */
    var selectedCount = 0
        private set
    var studentName: String? = null
        private set
    var courses: ArrayList<String>? = null
        private set
    var batches: ArrayList<String>? = null
        private set

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    fun setStudents(list: ArrayList<CouponSelectionModel.Student>?) {
        students.clear()
        list?.let { students.addAll(it) }
        notifyDataSetChanged()
    }

    fun addStudents(list: ArrayList<CouponSelectionModel.Student>?) {
        list ?: return
        val start = students.size
        students.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun selectAll() {
        // Fills checked for loaded rows only and leaves selectedCount and the callback untouched.
        // The shown count comes from updateSelectedCount.
        students.forEach { checked.add(it.id) }
        notifyDataSetChanged()
    }

    fun deselectAll() {
        // Clears every id and zeroes the count, then reports 0 to the callback.
        checked.clear()
        selectedCount = 0
        notifyDataSetChanged()
        callback.onCountChanged(selectedCount)
    }

    fun updateSelectedCount(count: Int) {
        selectedCount = count
        callback.onCountChanged(selectedCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_student, parent, false))

    override fun getItemCount() = students.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val student = students[position]
        holder.name.text = student.name
        holder.mobile.text = student.mobile
        // Detached first, so that setting isChecked on a recycled holder does not run the previous
        // row's listener and shift checked or selectedCount.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.visibility = if (selectionEnabled) View.VISIBLE else View.GONE
        holder.check.isChecked = checked.contains(student.id)
        holder.check.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checked.add(student.id)
                // For example, with two students ticked, ticking a third makes the count 3, sends
                // onStudentChecked with the id as text, then sends onCountChanged(3).
                selectedCount++
                callback.onStudentChecked(student.id.toString())
            } else {
                checked.remove(student.id)
                selectedCount--
                callback.onStudentUnchecked(student.id.toString())
            }
            callback.onCountChanged(selectedCount)
        }
        holder.info.setOnClickListener {
            // Stored before onAboutClicked runs, so the handler sees this row's data. The values
            // stay until another info tap.
            studentName = student.name
            courses = student.courses
            batches = student.batches
            onAboutClicked()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_student_name)!!
        val mobile: TextView = view.findViewById(R.id.tv_student_mobile)!!
        val check: CheckBox = view.findViewById(R.id.cb_student)!!
        val info: View = view.findViewById(R.id.iv_student_info)!!
    }
}
