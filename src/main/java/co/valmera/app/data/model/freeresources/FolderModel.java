package co.valmera.app.data.model.freeresources;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.base.NameId;

/** A folder of study material or of videos: its name, tags and who made it. */
public class FolderModel {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("tags")
    private ArrayList<NameId> tags = new ArrayList<>();

    @SerializedName("createdByName")
    private String createdByName;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<NameId> getTags() {
        return tags;
    }

    public String getCreatedByName() {
        return createdByName;
    }
}
