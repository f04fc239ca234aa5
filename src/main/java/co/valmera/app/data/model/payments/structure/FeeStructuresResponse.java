package co.valmera.app.data.model.payments.structure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The backend's fee structures. */
public class FeeStructuresResponse {

    /**
     * The list starts empty, so a response without a "data" key yields an empty list rather than
     * null.
     */
    @SerializedName("data")
    @Expose
    private ArrayList<FeeStructure> structures = new ArrayList<>();

    public ArrayList<FeeStructure> getStructures() {
        return structures;
    }
}
