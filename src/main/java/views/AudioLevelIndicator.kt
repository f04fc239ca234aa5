/*
 * Shows a level as a horizontal row of ten round dots, coloring green every dot up to the chosen
 * index and light gray the rest.
 */
package views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/** The lobby's sound level: a row of dots, lit up to the current one (-1: none). */
class AudioLevelIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var litDot: Int = -1

    fun getCurrentProgressDot(): Int = litDot

    init {
        orientation = HORIZONTAL
        repeat(DOTS) {
            addView(View(context).apply {
                // Sizes are raw pixels: a 16-pixel dot with an 8-pixel gap after it.
                layoutParams = LayoutParams(DOT_SIZE, DOT_SIZE).apply { marginEnd = DOT_SIZE / 2 }
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            })
        }
        setCurrentProgressDot(-1)
    }

    fun setCurrentProgressDot(dot: Int) {
        // Only the top is capped. For example, 3 lights dots 0–3, 15 lights all ten, and -1 or any
        // negative lights none.
        litDot = dot.coerceAtMost(DOTS - 1)
        for (i in 0 until childCount) {
            (getChildAt(i).background as GradientDrawable).setColor(if (i <= litDot) Color.GREEN else Color.LTGRAY)
        }
    }

    companion object {
        private const val DOTS = 10
        private const val DOT_SIZE = 16
    }
}
