/*
 * Holds an id and a name from the server, plus a selection flag that pickers use through
 * Selectable. Equality and hashing use only the id, so two items with the same id but different
 * names or selection count as one in sets and list lookups. The Parcel form carries the flag as
 * well, as a byte after the id and the name.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.ui.base.Selectable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A named item with a numeric id (tag, category, subject, faculty ...). Two are equal when their ids are. */
public class NameId implements Selectable {

    @Expose
    @SerializedName("id")
    private int id = -1;

    @Expose
    @SerializedName("name")
    private String name;

    private boolean isSelected;

    public NameId() {
    }

    public NameId(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Reads back in writeToParcel's order: the id, then the name, then the flag.
     */
    protected NameId(Parcel in) {
        id = in.readInt();
        name = in.readString();
        isSelected = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getItemId() {
        return String.valueOf(id);
    }

    /** Sets the id from its text form (as {@link #getItemId()} gives it). */
    public void setItemId(String itemId) {
        // Throws NumberFormatException for text that is not a whole number; for example, "12" sets
        // 12, but "abc" fails.
        this.id = Integer.parseInt(itemId);
    }

    @Override
    public String getItemName() {
        return name;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Does the same as setIsSelected; both names write the one flag.
     */
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts: NameId("Maths", 3) equals NameId("Physics", 3), and so does any
        // subclass instance with id 3.
        return other instanceof NameId && ((NameId) other).id == id;
    }

    @Override
    public int hashCode() {
        // Matches equals, so hashed collections keep one entry per id.
        return id;
    }

    @Override
    public String toString() {
        // Lets the item show its name wherever toString is used for display, as in an
        // ArrayAdapter. It returns null when there is no name.
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        // The flag is stored as 1 or 0, and on reading, any non-zero byte counts as true.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NameId> CREATOR = new Creator<NameId>() {
        @Override
        public NameId createFromParcel(Parcel in) {
            return new NameId(in);
        }

        @Override
        public NameId[] newArray(int size) {
            return new NameId[size];
        }
    };
}
