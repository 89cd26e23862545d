package shared.app.core.data;

import android.content.Context;
import android.content.SharedPreferences;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.mark.R;
import com.google.gson.Gson;

/**
 * The data manager: the user's session kept in SharedPreferences (token, user, organisation) and the
 * backend's API services.
 */
public class AppPreferences {

    private static final String PREFS = "valmera_session";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_USER = "user";
    private static final String KEY_MOBILE = "mobile_number";

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public AppPreferences(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A Retrofit service of the backend, at the base URL of the selected build environment. */
    public <T> T api(Class<T> service) {
        return ((ValmeraApplication) context).getApiClient().create(service);
    }

    public String getAccessToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    /** Saves a verified user's session. */
    public void saveSession(String token, UserBaseModel user) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USER, gson.toJson(user)).apply();
    }

    public void clearSession() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply();
    }

    public UserBaseModel getCurrentUser() {
        String json = prefs.getString(KEY_USER, null);
        return json == null ? new UserBaseModel() : gson.fromJson(json, UserBaseModel.class);
    }

    public int getUserType() {
        return getCurrentUser().getType();
    }

    /** The organisation whose app this is. */
    public long getOrganizationId() {
        return context.getResources().getInteger(R.integer.organization_id);
    }

    public void saveMobileNumber(String mobile) {
        prefs.edit().putString(KEY_MOBILE, mobile).apply();
    }

    // --- hub: shared ---
    private static final String KEY_SURVEY_HASH = "last_survey_hash";

    /** The survey last shown to the user (its hash), so that it is not offered again. */
    public String getLastSurveyHash() {
        return prefs.getString(KEY_SURVEY_HASH, null);
    }

    public void setLastSurveyHash(String hash) {
        prefs.edit().putString(KEY_SURVEY_HASH, hash).apply();
    }

    // --- home screens ---

    // --- course store ---

    // --- coupons ---
    /** The currency amounts are shown in. */
    public String getCurrencySymbol() {
        return context.getString(R.string.rupee_symbol);
    }

    // --- chats and profiles ---

    // --- study material ---
    /** The logged-in tutor's user id. */
    public int getTutorId() {
        return getCurrentUser().getId();
    }

    // --- homework ---

    /** Whether voice notes may be attached to assignments (AppConstants.ChatOption value), as this app is built. */
    public int getVoiceNoteSetting() {
        return context.getResources().getInteger(R.integer.voice_note_setting);
    }

    // --- tests ---

    /** The user's hash, which the peer-challenge pages know the user by (the first 16 hex digits of SHA-256 of "user:" and the id). */
    public String getHash() {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(("user:" + getCurrentUser().getId()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder();
            for (int i = 0; i < 8; i++) hash.append(String.format("%02x", digest[i]));
            return hash.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- live classes ---
    public int getUserId() {
        return getCurrentUser().getId();
    }

    public String getUserName() {
        return getCurrentUser().getName();
    }

    /** The id shown to identify the user (the watermark of a live class). */
    public String getUserDisplayId() {
        return "ID " + getUserId();
    }

    public String getUserProfileImage() {
        return getCurrentUser().getImageUrl();
    }
}
