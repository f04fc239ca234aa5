package livesession

import androidx.fragment.app.Fragment

/** The hand-raise requests of the live session (the tutor's list), one for the session. */
class HandRaiseFragment : Fragment() {
    companion object {
        private var instance: HandRaiseFragment? = null

        fun getInstance(): HandRaiseFragment = instance ?: HandRaiseFragment().also { instance = it }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance === this) instance = null
    }
}
