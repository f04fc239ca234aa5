package transformers

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/** Fades and shrinks the onboarding pages as they slide away from the centre. */
class OnboardingPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val distance = abs(position).coerceAtMost(1f)
        page.alpha = 1f - distance * 0.5f
        val scale = 1f - distance * 0.15f
        page.scaleX = scale
        page.scaleY = scale
    }
}
