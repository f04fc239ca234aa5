package playbackspeed

import android.view.View
import android.widget.PopupWindow

/** A tap on a menu item (a speed, a quality): its id less the base is the option's index; the option is applied. */
class SpeedMenuClickListener<T>(
    private val optionAt: (Int) -> T?,
    private val apply: (T?) -> Unit,
    private val baseId: Int,
    private val popup: PopupWindow?
) : View.OnClickListener {
    override fun onClick(v: View) {
        apply(optionAt(v.id - baseId))
        popup?.dismiss()
    }
}
