/*
 * Lists the recommended bundle's courses, without the course being bought, as checkboxes with each
 * course's price. The picked course ids live in selected. Every check or uncheck updates that set
 * and sends the listener a fresh copy, and getSelectedCourseIds also returns a copy, so no caller
 * holds the live set. bindBundle replaces the rows but keeps earlier picks, and refreshPrices only
 * redraws.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import utils.CurrencyFormatter

/**
 * The courses recommended with the course being bought (the bundle from the backend): each with its
 * price, picked or not; each change of the picks goes to the listener.
 */
class RecommendBundleAdapter(
    private val listener: Listener,
    private val courseOverview: GetOverviewModel.OverViewCourseModel?
) : RecyclerView.Adapter<RecommendBundleAdapter.Holder>() {

    interface Listener {
        fun onCoursesSelected(selectedCourses: HashSet<Int>)
    }

    private val courses = ArrayList<BaseBundleModel.BundleCourse>()
    private val selected = HashSet<Int>()

    fun bindBundle(model: BaseBundleModel) {
        courses.clear()
        // Drops the course whose id equals the overview's course id. When the overview or its
        // details are null, each id is compared with null and no course is dropped.
        model.data?.courses?.let { list -> courses.addAll(list.filter { it.id != courseOverview?.details?.id }) }
        notifyDataSetChanged()
    }

    fun getSelectedCourseIds(): HashSet<Int> = HashSet(selected)

    /** The order's prices changed: the rows are drawn again. */
    fun refreshPrices() = notifyDataSetChanged()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val pick: CheckBox = view.findViewById(R.id.cb_bundle_course)!!
        val price: TextView = view.findViewById(R.id.tv_bundle_course_price)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_bundle_course, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = courses[position]
        // The old listener is cleared before isChecked is set; otherwise binding a recycled row
        // would fire the previous course's listener and change that course's pick.
        holder.pick.setOnCheckedChangeListener(null)
        holder.pick.text = course.name
        holder.pick.isChecked = selected.contains(course.id)
        // The discounted price wins when present. 49900 reaches the formatter as the string 499.0,
        // and a course with neither price shows empty text.
        val price = course.discountedPrice ?: course.price
        holder.price.text = price?.let { CurrencyFormatter.getInstance().format((it / 100.0).toString()) }
        // The lambda captures this row's course, so each rebind attaches a listener for the course
        // now shown.
        holder.pick.setOnCheckedChangeListener { _, checked ->
            if (checked) selected.add(course.id) else selected.remove(course.id)
            // Sends a copy, so later taps do not change a set the listener has kept.
            listener.onCoursesSelected(HashSet(selected))
        }
    }

    override fun getItemCount() = courses.size
}
