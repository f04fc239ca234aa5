package practice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import stepintro.StepIntroFragment

/** A practice paper's question paper upload: not in the app yet, so it says so. */
class PracticePaperFragment : Fragment() {

    /** The create and update test screens. */
    interface PracticePaperListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        StepIntroFragment.notAvailable(inflater)

    /** Shows an attachment's upload state (the page lists none). */
    fun updateAttachment(attachment: Attachment) {}

    companion object {
        @JvmStatic
        fun newInstance(batch: BatchBaseModel?) = PracticePaperFragment()

        @JvmStatic
        fun newInstance(batch: BatchBaseModel?, test: TestBaseModel?, isUpdate: Boolean, isEditable: Int,
                        attachments: ArrayList<Attachment>?, correctMarks: Double, incorrectMarks: Double,
                        totalQuestions: Int) = PracticePaperFragment()
    }
}
