package helpers

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object DrawableUtils {
    /** A drawable sized to its own bounds, as an error icon of a field needs. */
    @JvmStatic
    fun getDrawable(res: Int, context: Context): Drawable? =
        ContextCompat.getDrawable(context, res)?.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
}
