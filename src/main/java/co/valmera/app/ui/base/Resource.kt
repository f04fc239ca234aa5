package co.valmera.app.ui.base

/** Where a request stands. */
enum class ResourceState { LOADING, SUCCESS, ERROR }

/** A request's state with its data or its error, as the view models post it to the screens. */
data class Resource<out T>(val status: ResourceState, val data: T?, val error: Throwable?) {
    companion object {
        fun <T> loading(data: T? = null): Resource<T> = Resource(ResourceState.LOADING, data, null)
        fun <T> success(data: T?): Resource<T> = Resource(ResourceState.SUCCESS, data, null)
        fun <T> error(error: Throwable?, data: T? = null): Resource<T> = Resource(ResourceState.ERROR, data, error)
    }
}
