/*
 * Wraps one page of a study-material folder in the common response envelope. Gson puts the page
 * under data into MultilevelFolder, whose getters only read it. folders and attachments hold just
 * this page. foldersCount and attachmentsCount give the folder's totals, which tells the caller
 * whether more remains to load.
 */
package co.valmera.app.data.model.freeresources;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.notices.history.Attachment;

/** One page of a study-material folder: its sub-folders and files, their totals and the batch's link. */
public class MultilevelFolderResponse extends BaseResponseModel {

    /**
     * Null when the response has no data key, so callers must check getData before using it.
     */
    @SerializedName("data")
    private MultilevelFolder data;

    public MultilevelFolder getData() {
        return data;
    }

    /**
     * Static, so Gson can create it without an enclosing MultilevelFolderResponse.
     */
    public static class MultilevelFolder {

        /**
         * Starts as an empty list, so a page without this key gives an empty list rather than
         * null.
         */
        @SerializedName("folders")
        private ArrayList<FolderModel> folders = new ArrayList<>();

        @SerializedName("attachments")
        private ArrayList<Attachment> attachments = new ArrayList<>();

        /**
         * Null when the batch has no external link set.
         */
        @SerializedName("studyMaterialUrl")
        private StudyMaterialModel studyMaterialUrl;

        /**
         * A total across all pages, not this page's list size: 3 folders listed with foldersCount
         * 10 leaves 7 still to load.
         */
        @SerializedName("foldersCount")
        private int foldersCount;

        @SerializedName("attachmentsCount")
        private int attachmentsCount;

        public ArrayList<FolderModel> getFolders() {
            return folders;
        }

        public ArrayList<Attachment> getAttachments() {
            return attachments;
        }

        public StudyMaterialModel getStudyMaterialUrl() {
            return studyMaterialUrl;
        }

        public int getFoldersCount() {
            return foldersCount;
        }

        public int getAttachmentsCount() {
            return attachmentsCount;
        }
    }
}
