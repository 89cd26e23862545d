package co.valmera.app.data.model.login_signup_otp;

import com.google.gson.annotations.SerializedName;

/** The organisation whose app this is: its names, icon and the rules it sets for its content. */
public class OrganizationDetails {

    @SerializedName("id")
    private Integer id;

    @SerializedName("orgCode")
    private String orgCode;

    @SerializedName(value = "orgName", alternate = {"name"})
    private String orgName;

    @SerializedName("appIconUrl")
    private String appIconUrl;

    /** True when the organisation forbids playing its videos while the screen is cast. */
    @SerializedName("restrictScreenCast")
    private Boolean restrictScreenCast;

    public Integer getId() {
        return id;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public Boolean getRestrictScreenCast() {
        return restrictScreenCast;
    }

    // --- course store ---
    @SerializedName("isPremium")
    private Boolean premium;

    /** True for an organisation on the premium plan (sent with the course survey). */
    public boolean isPremium() {
        return Boolean.TRUE.equals(premium);
    }
}
