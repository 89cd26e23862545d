/*
 * Stand-in for the SurveyMonkey Android SDK's survey fragment (not served here): only the members the
 * app calls. It shows the survey page it was given in a WebView.
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class SMFeedbackFragment extends Fragment {

    private static final String ARG_URL = "url";
    private static final String ARG_HTML = "html";

    /** A fragment showing the survey at url, whose page is html. */
    public static SMFeedbackFragment a3(String url, String html, boolean embedded) {
        SMFeedbackFragment fragment = new SMFeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_HTML, html);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.loadDataWithBaseURL(requireArguments().getString(ARG_URL), requireArguments().getString(ARG_HTML),
                "text/html", "utf-8", null);
        return webView;
    }
}
