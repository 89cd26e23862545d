package co.valmera.app.data.model.freeresources;

import com.google.gson.annotations.SerializedName;

/** A batch's external study-material link: the URL, its name and who set it. */
public class StudyMaterialModel {

    @SerializedName("batchStudyMaterialUrl")
    private String batchStudyMaterialUrl;

    @SerializedName("name")
    private String name;

    @SerializedName("createdByName")
    private String createdByName;

    public String getBatchStudyMaterialUrl() {
        return batchStudyMaterialUrl;
    }

    public String getName() {
        return name;
    }

    public String getCreatedByName() {
        return createdByName;
    }
}
