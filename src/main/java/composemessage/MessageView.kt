package composemessage

import android.net.Uri
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.GetBatchesModel
import co.valmera.app.data.model.sms.SmsCountDetailModel
import mvp.BaseMvpView

/** The compose screen (announcements, broadcasts, enquiry SMS) as its presenter sees it. */
interface MessageView : BaseMvpView {
    fun onBroadcastSent()
    fun onBatchesLoaded(list: ArrayList<BatchList>)
    fun onSmsCountFetched(smsCountDetailModel: SmsCountDetailModel)
    fun onSmsSent()
    fun onBatchesFetched(getBatchesModel: GetBatchesModel)

    /** The files too big to send (unFiltered) and the ones accepted (filtered), of a type (Image, Doc, Voice). */
    fun onFilesSelected(unFiltered: ArrayList<Uri>, filtered: ArrayList<Uri>, type: String)
    fun hideProgress()
}
