/*
 * Gson maps the answer's "data" object to BatchesModel and its "batchesList" array to a list of
 * BatchBaseModel, which the getters hand back.
 */
package co.valmera.app.data.model.batch.list;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.base.BatchBaseModel;

/** {"data": {"batchesList": [{"id", "batchCode", "name"}]}}: the tutor's batches to announce to. */
public class GetBatchesModel {

    @SerializedName("data")
    private BatchesModel batchesModel;

    public BatchesModel getBatchesModel() {
        return batchesModel;
    }

    public static class BatchesModel {
        @SerializedName("batchesList")
        private ArrayList<BatchBaseModel> batchesList;

        /**
         * Returns the parsed list as it is, so the result is null when the array is absent.
         */
        public ArrayList<BatchBaseModel> getBatchesList() {
            return batchesList;
        }
    }
}
