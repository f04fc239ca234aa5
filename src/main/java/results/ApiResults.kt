package results

import co.valmera.app.data.network.retrofit.ApiResult

/** True when the call succeeded: it has no error (its data may still be null). */
fun <T> ApiResult<T>.isSuccess(): Boolean = error == null
