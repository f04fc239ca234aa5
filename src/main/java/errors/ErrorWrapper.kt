package errors

import co.valmera.app.data.network.retrofit.RetrofitException

/** A failed call as a screen shows it: its message is the backend's message when there is one. */
class ErrorWrapper(val exception: RetrofitException?) :
    Throwable(exception?.errorMessage ?: exception?.message, exception)
