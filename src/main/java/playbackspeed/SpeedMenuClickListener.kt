package playbackspeed

import android.view.View
import android.widget.PopupWindow
import co.valmera.app.ui.common.offline.player.SpeedOption

/** A tap on a speed menu item: its id less the base is the option's index; the option is applied. */
class SpeedMenuClickListener(
    private val optionAt: (Int) -> SpeedOption?,
    private val apply: (SpeedOption?) -> Unit,
    private val baseId: Int,
    private val popup: PopupWindow?
) : View.OnClickListener {
    override fun onClick(v: View) {
        apply(optionAt(v.id - baseId))
        popup?.dismiss()
    }
}
