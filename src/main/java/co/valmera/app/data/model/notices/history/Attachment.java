/*
 * Carries one attachment between the server, the device and Android screens. Gson fills only id,
 * url and fileName, because the other three fields are transient. The Parcel constructor and
 * writeToParcel copy all six fields in the same fixed order, so a device-only file and its upload
 * state survive being passed in a Bundle or Intent.
 */
package co.valmera.app.data.model.notices.history;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A file attached to a notice, homework, test or study material: on the server (url, id) and/or on
 * the device (localPath, pathUri) while it waits for its upload. id is -1 until the server gives one,
 * url is blank until the file is uploaded.
 */
public class Attachment implements Parcelable {

    private int id = -1;
    /**
     * Either key is read into url. Gson builds the object through the no-arg constructor, so the
     * -1 id and the empty url stay when their keys are absent.
     */
    @SerializedName(value = "url", alternate = {"attachment"})
    private String url = "";
    @SerializedName(value = "fileName", alternate = {"filename"})
    private String fileName;
    /**
     * Transient fields are neither read nor written by Gson, so localPath, pathUri and isUploaded
     * live only on the device and in the parcel.
     */
    private transient String localPath;
    private transient Uri pathUri;
    /** AppConstants.UploadStatus: 0 pending, 1 uploaded, 2 failed. */
    private transient int isUploaded;

    public Attachment() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; changing one side alone shifts every
     * later field.
     */
    protected Attachment(Parcel in) {
        id = in.readInt();
        url = in.readString();
        fileName = in.readString();
        localPath = in.readString();
        // Passing Uri's class loader lets the parcel rebuild the Uri.
        pathUri = in.readParcelable(Uri.class.getClassLoader());
        isUploaded = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Uri getPathUri() {
        return pathUri;
    }

    public void setPathUri(Uri pathUri) {
        this.pathUri = pathUri;
    }

    public int getIsUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(int isUploaded) {
        this.isUploaded = isUploaded;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(fileName);
        dest.writeString(localPath);
        dest.writeParcelable(pathUri, flags);
        dest.writeInt(isUploaded);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
