/*
 * Shows one help page: loadHelpContent takes the HelpType from the activity's intent, sets the
 * activity title from it and loads its URL into the WebView.
 */
package jp.co.beltelio.mcopy.help.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.util.AppLog;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.HelpType;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;

public class TalrovelShowHowToUseFragment extends TalrovelBaseFragment {

    public static final String TAG = AppLog.formatTag("TalrovelShowHowToUseFragment");

    public View mView;

    @Override
    public String getLogName() {
        return "TalrovelShowHowToUseFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelShowHowToUseFragment-CreateView");

        mView = inflater.inflate(R.layout.activity_how_to_show, container, false);

        // Must follow inflation, because loadHelpContent finds the WebView in mView.
        loadHelpContent();

        return mView;
    }

    public final void loadHelpContent() {
        // Relies on the HELP_TYPE extra set by TalrovelHowToUseFragment.openHelpType. Without it
        // helpType is null and the next line throws.
        HelpType helpType = (HelpType)getActivity().getIntent().getSerializableExtra("HELP_TYPE");

        getActivity().setTitle(helpType.getTitleResId());

        WebView webView = (WebView) mView.findViewById(R.id.webview_HowToShow);
        // The page shown is whatever URL the HelpType returns.
        webView.loadUrl(helpType.getUrl());
    }
}
