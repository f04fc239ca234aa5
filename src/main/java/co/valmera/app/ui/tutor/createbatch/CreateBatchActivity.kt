package co.valmera.app.ui.tutor.createbatch

import android.content.Intent
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import com.google.gson.JsonObject

/**
 * Creates a batch: its name and the subjects taught in it. Returns RESULT_OK with the new batch's
 * PARAM_BATCH_CODE, and the batch screen then opens on it.
 */
class CreateBatchActivity : UpdateBatchActivity() {

    override val creating = true

    override fun onBatchSaved(batch: JsonObject) {
        setResult(RESULT_OK, Intent().putExtra("PARAM_BATCH_CODE", batch.get("batchCode").asString))
        finish()
    }
}
