/*
 * Stand-in for the SurveyMonkey Android SDK's survey-status task (its minified name kept, as the app
 * calls it; the SDK is not served here). The survey service can't be had, so execute answers for the
 * survey of the URL's last path segment: open, with a plain page for it. The answer is delivered on the
 * main thread, as the SDK's task does.
 */
package f.t.a.g;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class c {

    /** Receives the survey's status ("survey_status" with "collector_closed") and its page ("html"). */
    protected void onPostExecute(JSONObject survey) {
    }

    public final void execute(String... urls) {
        JSONObject survey = null;
        try {
            String hash = Uri.parse(urls[0]).getLastPathSegment();
            survey = new JSONObject()
                    .put("survey_status", new JSONObject().put("collector_closed", false))
                    .put("html", "<html><body><h3>Survey " + Html.escapeHtml(hash) + "</h3></body></html>");
        } catch (JSONException e) {
            // No answer: onPostExecute gets null.
        }
        JSONObject answer = survey;
        new Handler(Looper.getMainLooper()).post(() -> onPostExecute(answer));
    }
}
