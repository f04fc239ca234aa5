// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle, not served here): the
// device's cameras bound to a lifecycle. It is ready at once; binding records the use cases (the
// stand-in opens no camera), unbinding drops them.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<Any>()

    var boundSelector: CameraSelector? = null
        private set

    fun isBound(useCase: Any): Boolean = bound.contains(useCase)

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: Any) {
        boundSelector = selector
        bound.addAll(useCases)
    }

    fun unbindAll() {
        bound.clear()
        boundSelector = null
    }

    fun hasBindings(): Boolean = bound.isNotEmpty()

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = object : ListenableFuture<ProcessCameraProvider> {
            override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
            override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false
            override fun isCancelled(): Boolean = false
            override fun isDone(): Boolean = true
            override fun get(): ProcessCameraProvider = instance
            override fun get(timeout: Long, unit: TimeUnit): ProcessCameraProvider = instance
        }
    }
}
