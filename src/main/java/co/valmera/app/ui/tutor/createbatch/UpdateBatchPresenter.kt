/*
 * Sends batch requests to the backend and reports to the view through two outcomes. loadSubjects
 * ends in onSubjectsLoaded, while createBatch, updateBatch and saveCoownerSettings all go through
 * save and end in onBatchSaved with the response's data.batch object. Every request reads the
 * access token when it is made. Every request is handed to the base class's load with onSaveError
 * as the failure path, so loading and saving report failures the same way.
 */
package co.valmera.app.ui.tutor.createbatch

import api.ApiService
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Creates a batch or changes one (its name, subjects or co-owners' permissions) on the backend. */
open class UpdateBatchPresenter<V : UpdateBatchView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The organisation's subjects, then those of the batch (batchId null: a new batch, which has none). */
    fun loadSubjects(batchId: Int?) {
        val token = getDataManager().getAccessToken()
        // For a new batch no request is made and the batch's own list is empty, so no subject
        // starts checked.
        val batchSubjects: Observable<ArrayList<NameId>> = if (batchId == null) Observable.just(arrayListOf())
        else getDataManager().fetchClassSubjects(token, batchId).map { subjectsOf(it) }
        // flatMap asks for the batch's subjects only after the organisation's list arrives.
        // Example: organisation [1 Maths, 2 Physics] and batch [2 Physics] give onSubjectsLoaded
        // with both subjects and the id set {2}.
        val call = getDataManager().fetchSubjects(token).map { subjectsOf(it) }.flatMap { all -> batchSubjects.map { own -> Pair(all, own) } }
        load(call, ::onSaveError) {
            mvpView.onSubjectsLoaded(it.first, it.second.map { subject -> subject.id }.toSet())
        }
    }

    /**
     * Reads data.subjects from the response. A response without those members fails the stream,
     * which then reaches onSaveError.
     */
    private fun subjectsOf(response: JsonObject): ArrayList<NameId> =
        Gson().fromJson(response.getAsJsonObject("data").getAsJsonArray("subjects"), object : TypeToken<ArrayList<NameId>>() {}.type)

    /** A new batch with its name and subjects. */
    fun createBatch(name: String, subjectIds: List<Int>) =
        save(getDataManager().createBatch(getDataManager().getAccessToken(), batchBody(name, subjectIds)))

    /** Keeps the batch's name and subjects. */
    fun updateBatch(batchCode: String?, name: String, subjectIds: List<Int>) =
        save(getDataManager().updateBatch(getDataManager().getAccessToken(), batchCode, batchBody(name, subjectIds)))

    /**
     * Example: name "Class 10" with ids [3, 7] gives {"name":"Class 10","subjectIds":[3,7]}. An
     * empty id list still sends an empty array.
     */
    private fun batchBody(name: String, subjectIds: List<Int>) = JsonObject().apply {
        addProperty("name", name)
        add("subjectIds", JsonArray().apply { subjectIds.forEach { add(it) } })
    }

    /** Keeps what the batch's co-owners may do (the backend's batchCoownerSettings). */
    fun saveCoownerSettings(batchCode: String?, settings: JsonObject) =
        save(getDataManager().updateBatch(getDataManager().getAccessToken(), batchCode, JsonObject().apply { add("batchCoownerSettings", settings) }))

    private fun save(call: Observable<JsonObject>) {
        load(call, ::onSaveError) { mvpView.onBatchSaved(it.getAsJsonObject("data").getAsJsonObject("batch")) }
    }

    /**
     * A RetrofitException goes to the base class's handleError. Any other throwable shows its
     * message, which may be null.
     */
    private fun onSaveError(throwable: Throwable) {
        if (throwable is RetrofitException) handleError(throwable, null, null) else mvpView.onError(throwable.message)
    }
}
