/*
 * Carries a batch's ids, code, names and owner between screens as a Parcelable, filled by Gson
 * from the server's JSON field names. Every field is read-only except the batch code. The Parcel
 * form writes the ten fields in a fixed order, and the Parcel constructor reads them back in that
 * same order. Adding a field therefore means adding it at the same place in both.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** A batch as the batch screens pass it around ("param_batch_details"): ids, code, names and owner. */
public class BatchBaseModel implements Parcelable {

    @SerializedName("batchId")
    private int batchId;

    @SerializedName("batchCode")
    private String batchCode;

    @SerializedName("name")
    private String name;

    @SerializedName("categoryName")
    private String categoryName;

    @SerializedName("subjectId")
    private int subjectId;

    @SerializedName("subjectName")
    private String subjectName;

    @SerializedName("courseId")
    private int courseId;

    @SerializedName("courseName")
    private String courseName;

    @SerializedName("ownerId")
    private int ownerId;

    /** The owner's premium status, an AppConstants.YesNo value. */
    @SerializedName("ownerPremiumStatus")
    private int ownerPremiumStatus;

    /**
     * Leaves the ints at 0 and the strings null until Gson or a Parcel fills them.
     */
    public BatchBaseModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: an int, three strings, an int and a string
     * twice, then two ints. Any mismatch shifts every later field.
     */
    protected BatchBaseModel(Parcel in) {
        batchId = in.readInt();
        batchCode = in.readString();
        name = in.readString();
        categoryName = in.readString();
        subjectId = in.readInt();
        subjectName = in.readString();
        courseId = in.readInt();
        courseName = in.readString();
        ownerId = in.readInt();
        ownerPremiumStatus = in.readInt();
    }

    public int getBatchId() {
        return batchId;
    }

    public String getBatchCode() {
        return batchCode;
    }

    /**
     * This is the only setter, so the code is the one field a screen can change after the batch
     * arrives.
     */
    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public String getName() {
        return name;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getOwnerPremiumStatus() {
        return ownerPremiumStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(batchId);
        dest.writeString(batchCode);
        dest.writeString(name);
        dest.writeString(categoryName);
        dest.writeInt(subjectId);
        dest.writeString(subjectName);
        dest.writeInt(courseId);
        dest.writeString(courseName);
        dest.writeInt(ownerId);
        dest.writeInt(ownerPremiumStatus);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are needed.
        return 0;
    }

    /**
     * The Parcelable contract looks up this field by name, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<BatchBaseModel> CREATOR = new Creator<BatchBaseModel>() {
        @Override
        public BatchBaseModel createFromParcel(Parcel in) {
            return new BatchBaseModel(in);
        }

        @Override
        public BatchBaseModel[] newArray(int size) {
            return new BatchBaseModel[size];
        }
    };
}
