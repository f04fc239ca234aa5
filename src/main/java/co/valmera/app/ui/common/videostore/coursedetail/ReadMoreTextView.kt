package co.valmera.app.ui.common.videostore.coursedetail

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text that shows its first trimLength characters until it is expanded (toggle). */
class ReadMoreTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    /** How many characters show while collapsed. */
    var trimLength = 150

    var isExpanded = false
        private set

    private var fullText: CharSequence = ""

    /** The length of the whole text. */
    val originalLength: Int
        get() = fullText.length

    override fun setText(text: CharSequence?, type: BufferType?) {
        if (!updating) fullText = text ?: ""
        super.setText(if (isExpanded || fullText.length <= trimLength) fullText else fullText.subSequence(0, trimLength).toString() + "…", type)
    }

    private var updating = false

    fun toggle() {
        isExpanded = !isExpanded
        updating = true
        text = fullText
        updating = false
    }
}
