package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.TestFolderListItem

/** The free test picker (the org's test folders and tests): not in the app yet, so its page says so. */
object FreeTestFragmentFactory {
    const val mainTag = "FreeTestMainFragment"
    const val subTag = "FreeTestSubFragment"

    /** The screen that a picked folder or test goes to. */
    interface FreeTestListener {
        fun onTestFolderSelected(tf: TestFolderListItem)
        fun setCmsTest(testFolderData: TestFolderListItem)
    }

    @JvmStatic
    fun createFragment(folderId: String?, batchId: Int?, isNewApp: Boolean): Fragment = NotAvailableFragment()

    /** A page that says the picker is not in the app yet. */
    class NotAvailableFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val padding = (16 * inflater.context.resources.displayMetrics.density).toInt()
            return TextView(inflater.context).apply {
                setPadding(padding, padding, padding, padding)
                setText(R.string.test_step_not_available)
            }
        }
    }
}
