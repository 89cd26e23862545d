/*
 * Holds one batch's details as Parcelable, adding four fields to those of BatchBaseModel. Gson
 * fills the fields from the server's keys, and the getters only read them. To pass the batch
 * between screens, writeToParcel writes the base fields and then these four. The Parcel
 * constructor reads them back in the same order, and CREATOR calls that constructor to rebuild the
 * object.
 */
package co.valmera.app.data.model.batch.list;

import android.os.Parcel;

import java.util.ArrayList;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.batch.overview.Timing;
import com.google.gson.annotations.SerializedName;

/** A batch with its details as the batch details screen loads them. */
public class BatchList extends BatchBaseModel {

    @SerializedName("createdDate")
    private String createdDate;

    @SerializedName("timings")
    private ArrayList<Timing> timings;

    @SerializedName("ownerName")
    private String ownerName;

    /** 1 when the batch shows its resources (videos) tab. */
    @SerializedName("resourcesEnabled")
    private int resourcesEnabled;

    public BatchList() {
    }

    /**
     * Reads the base fields through super first, then these four in exactly the order
     * writeToParcel writes them; changing the order in only one of the two places misreads every
     * later value.
     */
    protected BatchList(Parcel in) {
        super(in);
        createdDate = in.readString();
        // Pairs with writeTypedList below, so a null timings list comes back as null and each
        // Timing is rebuilt through its own CREATOR.
        timings = in.createTypedArrayList(Timing.CREATOR);
        ownerName = in.readString();
        resourcesEnabled = in.readInt();
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public ArrayList<Timing> getTimings() {
        return timings;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getResourcesEnabled() {
        return resourcesEnabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(createdDate);
        dest.writeTypedList(timings);
        dest.writeString(ownerName);
        dest.writeInt(resourcesEnabled);
    }

    /**
     * Android looks up this static CREATOR to rebuild a BatchList from a parcel; newArray only
     * sizes an empty array.
     */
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
