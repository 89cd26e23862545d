/*
 * Holds the category list that Gson fills from a response's "data" array, each entry a
 * CategoryResponse that adds a sub-category list to the id and name it inherits. CategoryResponse
 * is Parcelable: it writes its parent's fields and then its sub-categories, and reads them back in
 * that same order.
 */
package co.valmera.app.data.model.videostore.categories;

import android.os.Parcel;

import java.util.ArrayList;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.NameId;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The store's course categories, each with its sub-categories. */
public class CategoryResponseModel extends BaseResponseModel {

    /**
     * Null when the response has no "data" key, so callers of getData must check before iterating.
     */
    @Expose
    @SerializedName("data")
    private ArrayList<CategoryResponse> data;

    public ArrayList<CategoryResponse> getData() {
        return data;
    }

    /** A category (id, name; selectable by its id) and its sub-categories. */
    public static class CategoryResponse extends NameId {

        @Expose
        @SerializedName("subCat")
        private ArrayList<NameId> subCat;

        public CategoryResponse() {
        }

        /**
         * Reads the parent's fields first and the sub-category list after, mirroring
         * writeToParcel; swapping the two would misread the parcel.
         */
        protected CategoryResponse(Parcel in) {
            super(in);
            subCat = in.createTypedArrayList(NameId.CREATOR);
        }

        public ArrayList<NameId> getSubCat() {
            return subCat;
        }

        public void setSubCat(ArrayList<NameId> subCat) {
            this.subCat = subCat;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Must come after the super call, because the parcel constructor reads the list only
            // after the parent's fields.
            dest.writeTypedList(subCat);
        }

        /**
         * Android uses this to rebuild CategoryResponse objects from a parcel, and newArray to
         * size typed arrays of them.
         */
        public static final Creator<CategoryResponse> CREATOR = new Creator<CategoryResponse>() {
            @Override
            public CategoryResponse createFromParcel(Parcel in) {
                return new CategoryResponse(in);
            }

            @Override
            public CategoryResponse[] newArray(int size) {
                return new CategoryResponse[size];
            }
        };
    }
}
