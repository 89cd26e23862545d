package co.valmera.app.data.model.batch.list;

import android.os.Parcel;

import co.valmera.app.data.model.base.BatchBaseModel;
import com.google.gson.annotations.SerializedName;

/** A batch with its details as the batch details screen loads them. */
public class BatchList extends BatchBaseModel {

    @SerializedName("createdDate")
    private String createdDate;

    public BatchList() {
    }

    protected BatchList(Parcel in) {
        super(in);
        createdDate = in.readString();
    }

    public String getCreatedDate() {
        return createdDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(createdDate);
    }

    public static final Creator<BatchList> CREATOR = new Creator<BatchList>() {
        @Override
        public BatchList createFromParcel(Parcel in) {
            return new BatchList(in);
        }

        @Override
        public BatchList[] newArray(int size) {
            return new BatchList[size];
        }
    };
}
