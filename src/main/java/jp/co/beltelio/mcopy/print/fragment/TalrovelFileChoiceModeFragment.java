/*
 * Inflates the file-choice-mode layout. When the app-wide service type is photo print, its
 * talrovel_file_choice_fragment container is hidden.
 */
package jp.co.beltelio.mcopy.print.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.util.AppLog;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;

public class TalrovelFileChoiceModeFragment extends TalrovelBaseFragment {
    /**
     * TAG
     */
    public final static String TAG = AppLog.formatTag("TalrovelFileChoiceModeFragment");

    private View rootView;

    /** {@inheritDoc} */
    @Override
    public String getLogName() {
        return "TalrovelFileChoiceModeFragment";
    }

    private void updateLayoutVisibility() {
        RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.talrovel_file_choice_fragment);
        // The check runs only once, when the view is created, and it only hides; for any other
        // service type the container keeps the visibility set in the layout.
        if (AppBean.getInstance().getServiceType().equals(ServiceType.PHOTO_PRINT)) {
            relativeLayout.setVisibility(View.GONE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelFileChoiceModeFragment-CreateView");
        rootView = inflater.inflate(R.layout.talrovel_file_choice_mode_fragment, container, false);
        updateLayoutVisibility();
        return rootView;
    }
}
