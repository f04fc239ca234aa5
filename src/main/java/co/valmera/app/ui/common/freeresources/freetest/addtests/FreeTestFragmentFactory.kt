package co.valmera.app.ui.common.freeresources.freetest.addtests

import androidx.fragment.app.Fragment
import co.valmera.app.data.model.freeresources.TestFolderListItem
import stepintro.StepIntroFragment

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
    fun createFragment(folderId: String?, batchId: Int?, isNewApp: Boolean): Fragment = StepIntroFragment()
}
