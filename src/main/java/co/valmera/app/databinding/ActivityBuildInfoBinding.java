/*
 * Holds the build-info screen's views, each looked up by id once in the private constructor. These
 * are a scroll view, two linear layouts for the environment section and its container, and four
 * buttons for showing and hiding the environment and for updating and deleting the save. Seven
 * text views hold the app info, version code and name, host, detail, extra text and build version.
 * The fields are final, so the set of views is fixed once inflate returns, and a view missing from
 * the layout leaves its field null.
 */
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.valmera.mark.R;

/** View binding of activity_build_info. */
public final class ActivityBuildInfoBinding {
    private final View root;
    public final ScrollView scrollView;
    public final LinearLayout layoutEnvSection;
    public final LinearLayout llEnvContainer;
    public final Button btShowEnv;
    public final Button btHideEnv;
    public final Button btUpdateSave;
    public final Button btDeleteSave;
    public final TextView tvAppInfo;
    public final TextView tvVersionCode;
    public final TextView tvVersionName;
    public final TextView tvHost;
    public final TextView tvDetail;
    public final TextView tvExtra;
    public final TextView tvBuildVersion;

    private ActivityBuildInfoBinding(View root) {
        this.root = root;
        scrollView = root.findViewById(R.id.scrollView);
        layoutEnvSection = root.findViewById(R.id.layoutEnvSection);
        llEnvContainer = root.findViewById(R.id.llEnvContainer);
        btShowEnv = root.findViewById(R.id.btShowEnv);
        btHideEnv = root.findViewById(R.id.btHideEnv);
        btUpdateSave = root.findViewById(R.id.btUpdateSave);
        btDeleteSave = root.findViewById(R.id.btDeleteSave);
        tvAppInfo = root.findViewById(R.id.tvAppInfo);
        tvVersionCode = root.findViewById(R.id.tvVersionCode);
        tvVersionName = root.findViewById(R.id.tvVersionName);
        tvHost = root.findViewById(R.id.tvHost);
        tvDetail = root.findViewById(R.id.tvDetail);
        tvExtra = root.findViewById(R.id.tvExtra);
        tvBuildVersion = root.findViewById(R.id.tvBuildVersion);
    }

    public View getRoot() {
        return root;
    }

    /**
     * Inflates detached from any parent, so the caller attaches getRoot() itself.
     */
    public static ActivityBuildInfoBinding inflate(LayoutInflater inflater) {
        return new ActivityBuildInfoBinding(inflater.inflate(R.layout.activity_build_info, null, false));
    }
}
