/*
 * Holds the answer for one page of a resources folder, wrapped in the shared base response. Gson
 * fills Data from the "data" key, and callers read the two lists, the separate totals and the
 * share and organisation details through getters.
 */
package co.valmera.app.data.model.resources;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.freeresources.FolderModel;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.ui.common.appSharability.data.AppSharingData;

/** One page of a resources folder (free or a batch's): folders, then videos, their totals, the video share card and the organisation. */
public class FreeResourceV2ApiModel extends BaseResponseModel {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * Starting as empty lists keeps getFolders and getVideos non-null when a key is absent
         * from the page.
         */
        @SerializedName("folders")
        private ArrayList<FolderModel> folders = new ArrayList<>();

        @SerializedName("videos")
        private ArrayList<ResourceItem> videos = new ArrayList<>();

        /**
         * The totals come from the server on their own and are not derived from the list sizes.
         */
        @SerializedName("foldersCount")
        private int foldersCount;

        @SerializedName("videoCount")
        private int videoCount;

        @SerializedName("sharingData")
        private AppSharingData sharingData;

        @SerializedName("organization")
        private OrganizationDetails organization;

        /**
         * Returns the held list itself, so a caller's changes alter this page's data.
         */
        public ArrayList<FolderModel> getFolders() {
            return folders;
        }

        public ArrayList<ResourceItem> getVideos() {
            return videos;
        }

        public int getFoldersCount() {
            return foldersCount;
        }

        public int getVideoCount() {
            return videoCount;
        }

        public AppSharingData getSharingData() {
            return sharingData;
        }

        public OrganizationDetails getOrganization() {
            return organization;
        }
    }
}
