/*
 * Shows the splash layout and, 2000 ms after the view is created, opens the next screen and closes
 * its own activity. The next screen is chosen once, at that moment, from AppBean's how-to-guide
 * setting and the permission rationale check.
 */
package jp.co.beltelio.mcopy.splash.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.help.activities.HowToApplicationGuideActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelExplainPermissionActivity;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;

public class TalrovelSplashFragment extends TalrovelBaseFragment {

    public final Runnable navigateTask = new Runnable() {
        @Override
        public void run() {
            navigateToNextScreen();
        }
    };

    @Override
    public String getLogName() {
        return TalrovelSplashFragment.class.getSimpleName();
    }

    public final void navigateToNextScreen() {
        // The task runs two seconds after creation, when the fragment may no longer have a usable
        // activity; in that case nothing is started.
        if (isActivityUnavailable()) {
            return;
        }

        Activity activity = getActivity();
        Class<?> nextScreen = TalrovelMainMenuActivity.class;
        // The how-to guide comes before the permission screen, which comes before the main menu:
        // with the guide setting on, the guide opens even if a rationale is needed.
        if (AppBean.getInstance().isShowHowToGuide()) {
            nextScreen = HowToApplicationGuideActivity.class;
        } else if (TalrovelExplainPermissionActivity.shouldShowPermissionRationale(activity)) {
            nextScreen = TalrovelExplainPermissionActivity.class;
        }
        Intent intent = new Intent(AppBean.getContext(), nextScreen);
        startActivity(intent);

        // Finishing the host activity means that Back from the next screen does not return to the
        // splash.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_talrovel_splash, container, false);
        new Handler().postDelayed(navigateTask, 2000);
        return root;
    }
}
