/*
 * Carries a link's target screen and up to seven string parameters from the JSON the backend sends
 * to Android components. Gson fills the private fields by their @SerializedName keys, and the
 * Parcelable side lets the same object travel in an Intent or Bundle. writeToParcel and the Parcel
 * constructor must handle the fields in one shared order, and that order puts paramTracking
 * between paramFour and paramFive.
 */
package co.valmera.app.data.model.common.deeplink;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Where a link inside the app leads: the screen and its parameters, as the backend sends them. */
public class DeeplinkModel implements Parcelable {

    @SerializedName("screen")
    @Expose
    private String screen;

    @SerializedName("paramOne")
    @Expose
    private String paramOne;

    @SerializedName("paramTwo")
    @Expose
    private String paramTwo;

    @SerializedName("paramThree")
    @Expose
    private String paramThree;

    @SerializedName("paramFour")
    @Expose
    private String paramFour;

    @SerializedName("paramFive")
    @Expose
    private String paramFive;

    @SerializedName("paramSource")
    @Expose
    private String paramSource;

    @SerializedName("paramTracking")
    @Expose
    private String paramTracking;

    /**
     * Gson uses this empty constructor, and so does code that builds a link field by field; every
     * field stays null until it is set.
     */
    public DeeplinkModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel has no keys, so
     * swapping two reads would put, for example, the tracking value into paramFive. readString
     * gives back null for a field that was written as null.
     */
    protected DeeplinkModel(Parcel in) {
        screen = in.readString();
        paramOne = in.readString();
        paramTwo = in.readString();
        paramThree = in.readString();
        paramFour = in.readString();
        paramTracking = in.readString();
        paramFive = in.readString();
        paramSource = in.readString();
    }

    /**
     * The Android runtime looks up this static CREATOR to rebuild a DeeplinkModel from a Parcel.
     */
    public static final Creator<DeeplinkModel> CREATOR = new Creator<DeeplinkModel>() {
        @Override
        public DeeplinkModel createFromParcel(Parcel in) {
            return new DeeplinkModel(in);
        }

        @Override
        public DeeplinkModel[] newArray(int size) {
            return new DeeplinkModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is screen, one to four, tracking, five, then source, and it must stay the same
        // as the reads in the Parcel constructor.
        dest.writeString(screen);
        dest.writeString(paramOne);
        dest.writeString(paramTwo);
        dest.writeString(paramThree);
        dest.writeString(paramFour);
        dest.writeString(paramTracking);
        dest.writeString(paramFive);
        dest.writeString(paramSource);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getParamOne() {
        return paramOne;
    }

    public void setParamOne(String paramOne) {
        this.paramOne = paramOne;
    }

    public String getParamTwo() {
        return paramTwo;
    }

    public void setParamTwo(String paramTwo) {
        this.paramTwo = paramTwo;
    }

    public String getParamThree() {
        return paramThree;
    }

    public void setParamThree(String paramThree) {
        this.paramThree = paramThree;
    }

    public String getParamFour() {
        return paramFour;
    }

    public void setParamFour(String paramFour) {
        this.paramFour = paramFour;
    }

    public String getParamTracking() {
        return paramTracking;
    }

    public String getParamFive() {
        return paramFive;
    }

    public void setParamFive(String paramFive) {
        this.paramFive = paramFive;
    }

    public String getParamSource() {
        return paramSource;
    }

    public void setParamSource(String paramSource) {
        this.paramSource = paramSource;
    }
}
