package utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import api.ApiService

/** Hint bubbles (coach marks) that point at a view. */
object BalloonUtils {

    /**
     * A coach mark with its text and a button; the button closes it for good (the stored shown
     * count is set to visibilityCount, so it is not shown on later days).
     */
    @JvmStatic
    fun createCoachMarkBalloon(
        context: Context,
        text: String,
        ctaText: String,
        visibilityCount: Int,
        dataManager: ApiService
    ): CoachMarkBalloon {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            setBackgroundColor(Color.parseColor("#37474F"))
        }
        content.addView(TextView(context).apply {
            this.text = text
            setTextColor(Color.WHITE)
        })
        val button = Button(context).apply { this.text = ctaText }
        content.addView(button)
        val balloon = CoachMarkBalloon(content)
        button.setOnClickListener {
            dataManager.setCoachMarkShownCount(visibilityCount)
            balloon.dismiss()
        }
        return balloon
    }

    /** A bubble shown under its anchor until its button or the outside is tapped. */
    class CoachMarkBalloon(content: View) {
        private val popup = PopupWindow(
            content,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }

        fun showAlignBottom(anchor: View) {
            anchor.post { if (anchor.windowToken != null) popup.showAsDropDown(anchor, 0, 0, Gravity.START) }
        }

        fun dismiss() = popup.dismiss()
    }
}
