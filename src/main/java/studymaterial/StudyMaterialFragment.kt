package studymaterial

import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.base.MessageTabFragment

/** A batch's study material tab; the material comes with the courses area, so it shows its name. */
class StudyMaterialFragment : MessageTabFragment(R.string.view_pager_batch_details_study_material) {

    /** The batch screen that hosts the tab. */
    interface StudyMaterialListener

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {}

    companion object {
        @JvmStatic
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?, isOnlineCourse: Boolean, courseId: Int) =
            StudyMaterialFragment()
    }
}
