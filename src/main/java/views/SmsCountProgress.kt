package views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * How many SMS a message takes (the text) and how full the last one is (the progress, out of
 * max).
 */
class SmsCountProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    var max: Int = 100
        private set
    var progress: Float = 0f
        private set

    fun setMax(max: Int) {
        this.max = max
    }

    fun setProgress(progress: Float) {
        this.progress = progress
    }

    fun setProgress(progress: Int) {
        this.progress = progress.toFloat()
    }
}
