/*
 * Binds each course in a shared, mutable list to a row whose check box writes the choice back into
 * the course model and reports it to a callback. The list passed in is the same one that
 * updateCourses changes and getCourses returns, so a caller reading it sees every choice made. The
 * row for entityId is always checked and its box is disabled.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import databinding.ItemLiveCourseBinding
import viewextensions.isTrue

/**
 * The go-live course picker's rows: a course's name and subscribers with its check box. The
 * course the screen was opened for (entityId) stays checked.
 */
class CourseListLiveAdapter(
    private val courses: ArrayList<LiveCourseModel>,
    private val callback: Callback,
    private val entityId: Int
) : RecyclerView.Adapter<CourseListLiveAdapter.ViewHolder>() {

    interface Callback {
        fun onCourseSelected(liveCourseModel: LiveCourseModel, position: Int, selected: Boolean)
    }

    inner class ViewHolder(val binding: ItemLiveCourseBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(course: LiveCourseModel) {
            binding.tvCourseName.text = course.name
            binding.tvSubscribers.text = binding.root.context.getString(R.string.live_course_subscribers, course.subscribers ?: 0)
            // The listener is removed before the box is set, so a recycled row showing a new
            // course does not report a change for it.
            binding.cbCourse.setOnCheckedChangeListener(null)
            binding.cbCourse.isChecked = course.isSelected.isTrue() || course.courseId == entityId
            binding.cbCourse.isEnabled = course.courseId != entityId
            binding.cbCourse.setOnCheckedChangeListener { _, checked ->
                course.isSelected = if (checked) 1 else 0
                callback.onCourseSelected(course, absoluteAdapterPosition, checked)
            }
            // A tap on the row toggles the box, which runs the listener above; the disabled
            // entityId row ignores taps.
            binding.root.setOnClickListener { if (binding.cbCourse.isEnabled) binding.cbCourse.toggle() }
        }
    }

    fun getCourses(): ArrayList<LiveCourseModel> = courses

    /** A refresh (a new search) replaces the rows; a next page adds to them. */
    fun updateCourses(refresh: Boolean, newCourses: ArrayList<LiveCourseModel>) {
        if (refresh) courses.clear()
        courses.addAll(newCourses)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemLiveCourseBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = courses.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(courses[position])
}
