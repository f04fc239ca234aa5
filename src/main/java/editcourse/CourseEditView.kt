package editcourse

import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import mvp.BaseMvpView

/** The edit course screen (EditCourseActivity), as its presenter drives it. */
interface CourseEditView : BaseMvpView {
    /** The course's overview to fill the form from. */
    fun showOverview(overViewModel: GetOverviewModel.OverViewModel?)

    /** The org's course categories, to pick from. */
    fun Ta(list: ArrayList<CategoryResponseModel.CategoryResponse>?)

    /** The tax (GST) slabs, for the tax spinner. */
    fun V1(taxValuesArray: ArrayList<TaxGstModel>)

    fun onCategoriesFetched(categories: ArrayList<CategoryResponseModel.CategoryResponse>?)

    /** The course is saved: the backend's message. */
    fun Oa(s: String?)

    fun showMessage2(s: String?)
}
