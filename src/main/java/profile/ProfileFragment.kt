package profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.settings.SettingsActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity

/**
 * A home's profile tab: the signed-in user's name, with the ways to that user's full profile
 * (UserProfileActivity, loaded from the backend) and to the settings.
 */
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
    private var column: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(TextView(context))
            addView(Button(context).apply { setText(R.string.profile_view) })
            addView(Button(context).apply { setText(R.string.settings) })
        }
        this.column = column
        return SwipeRefreshLayout(context).apply { addView(column) }
    }

    override fun setUpViews(view: View) {
        val column = column ?: return
        textView = column.getChildAt(0) as TextView
        updateProfileName(arguments?.getString(PARAM_NAME).takeUnless { it.isNullOrEmpty() }
            ?: getBaseActivity().dataManager.getUserName() ?: "")
        column.getChildAt(1).setOnClickListener {
            val userId = arguments?.getInt(PARAM_USER_ID) ?: -1
            startActivity(UserProfileActivity.createIntent(requireContext(), userId.toString()))
        }
        column.getChildAt(2).setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }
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
