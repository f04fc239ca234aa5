/*
 * Shows courses in a RecyclerView with a name, a whole-number price and a check box. checked holds
 * the picked course ids, so picks survive rebinding. The box shows only while setSelectAllEnabled
 * is on, and it is enabled only for courses priced at or above minimumCartValue. Ticking or
 * unticking a box updates checked and tells the callback, passing the id as text; tapping a row
 * reports the whole course.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseBaseModel

/**
 * The courses a coupon can apply to: name and price, with a check box where picking is on; a
 * course priced below the coupon's minimum order cannot be picked.
 */
class CouponCourseAdapter(
    private val context: Context,
    private val courses: ArrayList<CourseBaseModel>,
    private val callback: CourseCallback
) : RecyclerView.Adapter<CouponCourseAdapter.Holder>() {

    interface CourseCallback {
        fun onCourseClicked(courseBaseModel: CourseBaseModel)
        fun onCourseChecked(id: String)
        fun onCourseUnchecked(id: String)
    }

    private var selectAllEnabled = false
    /**
     * Zero by default and when set to null, so any course priced at zero or more can be picked.
     */
    private var minimumCartValue: Float = 0f
    private val checked = HashSet<Int>()

    fun setSelectAllEnabled(enabled: Boolean) {
        selectAllEnabled = enabled
    }

    fun setMinimumCartValue(value: Float?) {
        minimumCartValue = value ?: 0f
    }

    /**
     * Replaces the contents of the list passed to the constructor, which the adapter keeps using.
     */
    fun setCourses(list: ArrayList<CourseBaseModel>) {
        courses.clear()
        courses.addAll(list)
        notifyDataSetChanged()
    }

    fun addCourses(list: ArrayList<CourseBaseModel>?) {
        list ?: return
        val start = courses.size
        courses.addAll(list)
        // Notifies only the appended range; for example, 20 rows shown plus 10 loaded inserts
        // positions 20 to 29.
        notifyItemRangeInserted(start, list.size)
    }

    fun selectAll() {
        // Adds only courses at or above the minimum, so with a minimum of 500 a course at 499
        // stays unpicked. The callback is not told.
        courses.filter { it.price >= minimumCartValue }.forEach { checked.add(it.id) }
        notifyDataSetChanged()
    }

    /** Unchecks every course from position from onwards. */
    fun deselectAll(from: Int) {
        // Skips the first from courses by list position and drops the ids of the rest from checked
        // without rebinding. The boxes change after notifyAdapter.
        courses.drop(from).forEach { checked.remove(it.id) }
    }

    fun notifyAdapter() = notifyDataSetChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_coupon_course, parent, false))

    override fun getItemCount() = courses.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = courses[position]
        holder.name.text = course.name
        // toInt drops any fraction from the price.
        holder.price.text = course.price.toInt().toString()
        // Detached before isChecked is set, so that a recycled holder taking the new row's state
        // does not fire the previous row's listener and change checked or call the callback.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.visibility = if (selectAllEnabled) View.VISIBLE else View.GONE
        holder.check.isEnabled = course.price >= minimumCartValue
        holder.check.isChecked = checked.contains(course.id)
        holder.check.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checked.add(course.id)
                callback.onCourseChecked(course.id.toString())
            } else {
                checked.remove(course.id)
                callback.onCourseUnchecked(course.id.toString())
            }
        }
        holder.itemView.setOnClickListener { callback.onCourseClicked(course) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_course_name)!!
        val price: TextView = view.findViewById(R.id.tv_course_price)!!
        val check: CheckBox = view.findViewById(R.id.cb_course)!!
    }
}
