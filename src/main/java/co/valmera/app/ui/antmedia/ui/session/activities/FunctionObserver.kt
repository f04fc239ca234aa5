/*
 * Adapts a plain function into a lifecycle Observer that forwards each value to it, exposing the
 * function as its delegate.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {

    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    // Two observers are equal when they wrap the same function
    override fun equals(other: Any?): Boolean {
        // The other side may be any Observer that also implements FunctionAdapter, not only this
        // class, and is compared by delegate alone.
        return other is Observer<*> &&
                other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        // Hashes the delegate so hashing stays consistent with equals.
        return getFunctionDelegate().hashCode()
    }
}
