package dynamicscreen

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The dynamic screen's presenter: the screen asks it only whether the user is a tutor (isTutor). */
class DynamicScreenPresenter<V> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<BaseMvpView>(dataManager, schedulerProvider, compositeDisposable)
