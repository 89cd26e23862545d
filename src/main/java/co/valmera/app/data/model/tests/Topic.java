package co.valmera.app.data.model.tests;

import android.os.Parcel;

import co.valmera.app.data.model.base.NameId;

/** A topic of a chapter, picked when a test is assigned. */
public class Topic extends NameId {

    public Topic() {
    }

    protected Topic(Parcel in) {
        super(in);
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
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
