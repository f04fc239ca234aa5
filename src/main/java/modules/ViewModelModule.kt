/*
 * Fills a Dagger map from view model class to view model, one entry per abstract @Binds method, so
 * whatever injects that map can build a requested view model without knowing its constructor. Each
 * method takes the concrete view model, which Dagger must be able to create through an @Inject
 * constructor or another binding, and returns it typed as ViewModel. @IntoMap with @ViewModelKey
 * files each one under its own class. The module is abstract and holds no state, and Dagger
 * generates the code behind every method.
 */
package modules

import androidx.lifecycle.ViewModel
import co.valmera.app.ui.common.loginV2.LoginV2ViewModel
import co.valmera.app.ui.common.loginV2.LoginViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap
import di.ViewModelKey

/** The view models that common.ViewModelFactory creates. */
@Module
abstract class ViewModelModule {
    /**
     * To add a screen's view model, copy this three-annotation shape. Using the same class as a
     * key twice makes Dagger fail at build time with a duplicate map key.
     */
    @Binds
    @IntoMap
    @ViewModelKey(LoginViewModel::class)
    abstract fun loginViewModel(viewModel: LoginViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(LoginV2ViewModel::class)
    abstract fun loginV2ViewModel(viewModel: LoginV2ViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.student.home.StudentHomeViewModel::class)
    abstract fun studentHomeViewModel(viewModel: co.valmera.app.ui.student.home.StudentHomeViewModel): ViewModel

    /**
     * In every entry here the key class and the parameter type are the same class, so a lookup by
     * class returns an instance of that class.
     */
    @Binds
    @IntoMap
    @ViewModelKey(categories.CategoriesViewModel::class)
    abstract fun categoriesViewModel(viewModel: categories.CategoriesViewModel): ViewModel

    // ---- batches and classes
    @Binds
    @IntoMap
    @ViewModelKey(viewmodel.BatchDetailsViewModel::class)
    abstract fun batchDetailsViewModel(viewModel: viewmodel.BatchDetailsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(viewmodel.BatchTimingsViewModel::class)
    abstract fun batchTimingsViewModel(viewModel: viewmodel.BatchTimingsViewModel): ViewModel

    // ---- recharge and pay
    @Binds
    @IntoMap
    @ViewModelKey(recharge.CommonRechargeViewModel::class)
    abstract fun commonRechargeViewModel(viewModel: recharge.CommonRechargeViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(wallet.RechargeViewModel::class)
    abstract fun rechargeViewModel(viewModel: wallet.RechargeViewModel): ViewModel

    // ---- media and profile
    @Binds
    @IntoMap
    @ViewModelKey(bottomsheet.OtpVerifyViewModel::class)
    abstract fun otpVerifyViewModel(viewModel: bottomsheet.OtpVerifyViewModel): ViewModel

    // ---- media
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.common.offline.player.SpeedViewModel::class)
    abstract fun speedViewModel(viewModel: co.valmera.app.ui.common.offline.player.SpeedViewModel): ViewModel

    // ---- live classes
    @Binds
    @IntoMap
    @ViewModelKey(viewmodel.CourseListViewModel::class)
    abstract fun courseListViewModel(viewModel: viewmodel.CourseListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(viewmodel.SessionPreviewViewModel::class)
    abstract fun sessionPreviewViewModel(viewModel: viewmodel.SessionPreviewViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(viewmodel.SubjectiveTestViewModel::class)
    abstract fun subjectiveTestViewModel(viewModel: viewmodel.SubjectiveTestViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(viewmodel.LiveSessionViewModel::class)
    abstract fun liveSessionViewModel(viewModel: viewmodel.LiveSessionViewModel): ViewModel
}
