/*
 * Holds one fee structure as Gson reads it from the backend, and moves it between Android
 * components as a single JSON string. writeToParcel serializes the whole object and CREATOR parses
 * that string back into a new one. Only getters are offered, so once parsed the object is
 * read-only to callers.
 */
package co.valmera.app.data.model.payments.structure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A fee structure: its name, total amount, tax type, EMI offer and instalments. Parcelled as its JSON. */
public class FeeStructure implements Parcelable {

    @SerializedName("id") @Expose private int id;
    @SerializedName("name") @Expose private String name;
    @SerializedName("amount") @Expose private double amount;
    @SerializedName("taxType") @Expose private int taxType;
    /**
     * Boxed, with a start value of 0, so JSON without this key keeps 0. Plain Gson leaves null
     * fields out when writing, so a null here comes back from a parcel as 0.
     */
    @SerializedName("ezEMIAllowed") @Expose private Integer ezEMIAllowed = 0;
    @SerializedName("instalments") @Expose private ArrayList<StructureInstalment> instalments = new ArrayList<>();

    public int getId() { return id; }
    public String getName() { return name; }
    public double getAmount() { return amount; }
    public int getTaxType() { return taxType; }
    public Integer getEzEMIAllowed() { return ezEMIAllowed; }
    public ArrayList<StructureInstalment> getInstalments() { return instalments; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeStructure> CREATOR = new Creator<FeeStructure>() {
        @Override
        public FeeStructure createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), FeeStructure.class);
        }

        @Override
        public FeeStructure[] newArray(int size) {
            return new FeeStructure[size];
        }
    };
}
