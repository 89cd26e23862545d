/*
 * Stand-in for the SurveyMonkey Android SDK's survey URL builder (its minified name kept, as the app
 * calls it; the SDK is not served here). The URL names a host that is never contacted.
 */
package f.t.a.h;

import android.net.Uri;

import org.json.JSONObject;

import java.util.Iterator;

public final class b {

    private b() {
    }

    /** The URL of the survey hash, with the custom variables as its query. */
    public static String b(String surveyHash, JSONObject customVariables) {
        Uri.Builder builder = Uri.parse("https://surveys.example/r/").buildUpon().appendPath(surveyHash);
        for (Iterator<String> keys = customVariables.keys(); keys.hasNext(); ) {
            String key = keys.next();
            builder.appendQueryParameter(key, customVariables.optString(key));
        }
        return builder.build().toString();
    }
}
