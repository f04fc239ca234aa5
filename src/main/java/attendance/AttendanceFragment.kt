package attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentHomeTabBinding

/** A batch's attendance tab; it has no data of its own yet, so it shows its name. */
class AttendanceFragment : BaseFragment() {

    companion object {
        /** The tab's name in notifications and deeplinks (PARAM_TAB_NAME). */
        const val TAB_NAME = "AttendanceFragment"
    }

    private var binding: FragmentHomeTabBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHomeTabBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        binding?.tvEmpty?.apply {
            setText(R.string.tab_name_attendance)
            visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
