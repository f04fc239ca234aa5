package editcourse

import api.ApiService
import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.MultipleValidityModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The edit course screen: loads the course's overview to fill the form, keeps the course's plans
 * (multiple validities) while they are edited, and saves the course through the backend.
 */
class Presenter<V : CourseEditView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var courseId = -1
    private var courseModel = GetOverviewModel.OverViewCourseModel()
    private val multipleValidities = ArrayList<MultipleValidityModel>()

    /** The internet handling charge (percent) added to each plan's price. */
    var handlingFactor: Float = 0f

    /** The plans with their prices to pay at the handling charge. */
    val validityOptions: ArrayList<MultipleValidityModel>
        get() {
            multipleValidities.forEach {
                val price = (it.price ?: 0f) - (it.discount ?: 0f)
                it.finalPrice = price + price * handlingFactor / 100
            }
            return ArrayList(multipleValidities)
        }

    fun getTutor(): TutorBaseModel {
        val tutor = TutorBaseModel()
        tutor.id = getDataManager().getUserId()
        tutor.tutorId = getDataManager().getTutorId()
        tutor.name = getDataManager().getUserName()
        return tutor
    }

    fun getCourseModel(): GetOverviewModel.OverViewCourseModel = courseModel

    /** The tutor edits the course's plans. */
    fun getEditMode(): Boolean = isTutor()

    fun fetchCourseDetails(courseId: Int, withDialog: Boolean) {
        this.courseId = courseId
        fetchCourseDetails()
    }

    /** The course's overview; the form is filled from it, after the tax slabs. */
    fun fetchCourseDetails() {
        if (courseId == -1) return
        load(getDataManager().getCourseOverview(getDataManager().getAccessToken(), courseId)) {
            it.data?.overViewCourseModel?.let { model -> courseModel = model }
            mvpView.V1(taxSlabs())
            mvpView.showOverview(it.data)
            fetchCategories()
        }
    }

    /** The org's course categories, for the categories sheet. */
    private fun fetchCategories() {
        load(getDataManager().fetchCategories(getDataManager().getAccessToken(), null)) { response ->
            mvpView.Ta(ArrayList(response.data?.categories.orEmpty().map { category ->
                CategoryResponseModel.CategoryResponse().apply {
                    id = category.id
                    name = category.name
                    subCat = ArrayList()
                }
            }))
        }
    }

    /** The plans come with the course's overview: the list starts again from the course's own. */
    fun fetchValidityPlans() {
        setMultipleValidity(courseModel.multipleValidity ?: ArrayList())
    }

    fun setMultipleValidity(list: ArrayList<MultipleValidityModel>) {
        multipleValidities.clear()
        multipleValidities.addAll(list)
        multipleValidities.forEachIndexed { index, plan -> if (plan.id == 0) plan.id = index + 1 }
    }

    fun getMultipleValidities(): ArrayList<MultipleValidityModel> = validityOptions

    /** The plans that are sent with the course. */
    fun getSelectedValidities(): ArrayList<MultipleValidityModel> = ArrayList(multipleValidities)

    fun addMultipleValidity(plan: MultipleValidityModel) {
        plan.id = (multipleValidities.maxOfOrNull { it.id } ?: 0) + 1
        multipleValidities.add(plan)
    }

    fun updateMultipleValidity(plan: MultipleValidityModel) {
        val index = multipleValidities.indexOfFirst { it.id == plan.id }
        if (index != -1) multipleValidities[index] = plan
    }

    fun deleteMultipleValidity(plan: MultipleValidityModel) {
        multipleValidities.removeAll { it.id == plan.id }
    }

    /** Saves the course ({"courseId", name, description, price, discount, validity, ...}); the screen then closes. */
    fun submitCourse(params: JsonObject, courseId: Int?, imagePath: String?) {
        courseId?.let { params.addProperty("courseId", it) }
        load(getDataManager().editCourse(getDataManager().getAccessToken(), params)) { mvpView.Oa(it.message) }
    }

    /** Saves the course with its newly uploaded image. */
    fun updateImageUrl(params: JsonObject, courseId: Int?, imagePath: String?) = submitCourse(params, courseId, imagePath)

    private fun taxSlabs(): ArrayList<TaxGstModel> =
        arrayListOf(TaxGstModel("0%", 0), TaxGstModel("5%", 5), TaxGstModel("12%", 12), TaxGstModel("18%", 18), TaxGstModel("28%", 28))

    private fun <T : Any> load(call: Observable<T>, onLoaded: (T) -> Unit) = load(call, { throwable ->
        if (throwable is RetrofitException && throwable.code == 401) handleError(throwable, null, null)
        else mvpView.showMessage2((throwable as? RetrofitException)?.errorMessage ?: throwable.message)
    }, onLoaded)
}
