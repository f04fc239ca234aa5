package profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** A home's profile tab: the signed-in user's name; the full profile comes with the profile area. */
class ProfileFragment : BaseFragment() {

    /** The home, as the profile tab sees it. */
    interface ProfileListener {
        /** The profile was edited (success or not); the home passes it on to this tab. */
        fun onProfileUpdated(success: Boolean)

        fun onProfileNameUpdated(name: String)
    }

    /** The parent home, as the profile tab sees it. */
    interface ProfileFragmentListener {
        fun onProfileVisibilityChanged(isEnable: Boolean)

        fun onNameUpdated(name: String)
    }

    private var textView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        SwipeRefreshLayout(inflater.context).apply {
            addView(TextView(inflater.context).apply { setPadding(32, 32, 32, 32) })
        }

    override fun setUpViews(view: View) {
        textView = (view as ViewGroup).getChildAt(0) as TextView
        updateProfileName(arguments?.getString(PARAM_NAME) ?: "")
    }

    fun handleProfileUpdate(success: Boolean) {
        if (!success) showToast(getString(R.string.tutor_home_profile_update_failed))
    }

    /** Pull to refresh is on only while the host allows it. */
    fun setSwipeRefresh(isEnable: Boolean) {
        view?.isEnabled = isEnable
    }

    fun updateProfileName(name: String) {
        arguments?.putString(PARAM_NAME, name)
        textView?.text = getString(R.string.tutor_home_profile, name)
    }

    companion object {
        const val PARAM_USER_ID = "PARAM_USER_ID"
        const val PARAM_NAME = "PARAM_NAME"

        @JvmStatic
        fun newInstance(userId: Int, name: String): ProfileFragment = ProfileFragment().apply {
            arguments = Bundle().apply {
                putInt(PARAM_USER_ID, userId)
                putString(PARAM_NAME, name)
            }
        }
    }
}
