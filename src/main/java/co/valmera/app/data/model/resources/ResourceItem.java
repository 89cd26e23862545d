/*
 * Describes one video of a resources page, filled by Gson from the server's JSON and read through
 * getters. How key is read depends on type, and the flags stay as the raw ints the server sends.
 */
package co.valmera.app.data.model.resources;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.base.NameId;

/**
 * A video resource. type is a ShareUtils.VideoType value for YouTube videos (key = the YouTube id), else the
 * kind of file (key = its URL); duration is in seconds; isLive, isHidden and speedControl are ChatOption values.
 */
public class ResourceItem {

    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("key")
    private String key;

    @SerializedName("type")
    private String type;

    @SerializedName("url")
    private String url;

    @SerializedName("thumbnailUrl")
    private String thumbnailUrl;

    /**
     * Empty by default, so getTags is non-null when the key is absent.
     */
    @SerializedName("tags")
    private ArrayList<NameId> tags = new ArrayList<>();

    @SerializedName("createdByName")
    private String createdByName;

    /**
     * An absent flag reads as 0.
     */
    @SerializedName("isLive")
    private int isLive;

    /**
     * Seconds, but held as text, so reading it as a number needs parsing.
     */
    @SerializedName("duration")
    private String duration;

    @SerializedName("isHidden")
    private int isHidden;

    @SerializedName("speedControl")
    private int speedControl;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The only setter, which lets a caller rename the item after parsing.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public ArrayList<NameId> getTags() {
        return tags;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public int getIsLive() {
        return isLive;
    }

    public String getDuration() {
        return duration;
    }

    public int getIsHidden() {
        return isHidden;
    }

    public int getSpeedControl() {
        return speedControl;
    }
}
