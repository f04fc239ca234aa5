package co.valmera.app.data.model.tests;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.data.model.base.NameId;

/** A topic of a chapter that an online test can be on: its id and name, picked as a chapter is. */
public class Topic extends NameId {

    public Topic() {
    }

    protected Topic(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}
