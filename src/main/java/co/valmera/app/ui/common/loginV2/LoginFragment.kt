/*
 * Builds one onboarding slide from a position kept in its arguments. newInstance stores the
 * position in a Bundle, and onCreateView reads it back, clamps it to the slide range, and picks
 * the picture, title and text at that index from three parallel resource arrays.
 */
package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.R
import databinding.FragmentLoginOnboardingBinding

/** One page of the login screen's onboarding slides: its picture, title and text. */
class LoginFragment : Fragment() {

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"

        /**
         * The three arrays are read at the same index, so the entries at each index must describe
         * the same slide.
         */
        private val titles = intArrayOf(
            R.string.onboarding_title_classes, R.string.onboarding_title_chat, R.string.onboarding_title_progress
        )
        private val texts = intArrayOf(
            R.string.onboarding_text_classes, R.string.onboarding_text_chat, R.string.onboarding_text_progress
        )
        private val pictures = intArrayOf(
            R.drawable.bg_onboarding_classes, R.drawable.bg_onboarding_chat, R.drawable.bg_onboarding_progress
        )

        fun newInstance(position: Int): LoginFragment = LoginFragment().apply {
            arguments = Bundle().apply { putInt(ARG_POSITION, position) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLoginOnboardingBinding.inflate(inflater, container, false)
        // A missing argument reads as 0, and coerceIn clamps the rest: position 5 shows slide 2,
        // and -1 shows slide 0. Only titles bounds the index, so texts and pictures need at least
        // as many entries.
        val position = (arguments?.getInt(ARG_POSITION) ?: 0).coerceIn(0, titles.size - 1)
        binding.ivOnboarding.setImageResource(pictures[position])
        binding.tvOnboardingTitle.setText(titles[position])
        binding.tvOnboardingText.setText(texts[position])
        return binding.root
    }
}
