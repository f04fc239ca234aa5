/*
 * Looks up the Provider bound to the requested view model class in the injected map and asks it
 * for an instance; a class with no binding fails with IllegalArgumentException.
 */
package common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider

/** Creates the screens' view models through Dagger (see modules.ViewModelModule). */
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val creator = creators[modelClass]
            ?: throw IllegalArgumentException("No view model is bound for $modelClass")
        return creator.get() as T
    }
}
