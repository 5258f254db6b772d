/*
 * Shows the permission error screen and decides where Back goes. onCreateView sets the activity
 * title from the intent and keeps the screen the user came from. onBackPressed returns to file
 * choice when that screen was adding a file, otherwise to the main menu, and finishes this
 * activity.
 */
package jp.co.beltelio.mcopy.help.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;

public class TalrovelPermissionErrorFragment extends TalrovelBaseFragment {

    public String mSourceExtra;

    public View mView;

    @Override
    public String getLogName() {
        return "TalrovelPermissionErrorFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_permission_error, container, false);

        Activity activity = getActivity();

        Intent intent = activity.getIntent();
        String title = intent.getStringExtra("KEY_INTENT_TITLE");
        activity.setTitle(title);

        // Kept for onBackPressed; null when the extra is absent.
        mSourceExtra = intent.getStringExtra("KEY_INTENT_FROM");

        return mView;
    }

    public void onBackPressed() {
        // The constant is the receiver, so a null mSourceExtra falls through to the main menu
        // instead of throwing.
        if("KEY_INTENT_FROM_ADD_FILE".equals(mSourceExtra)){
            openFileChoice();
        } else {
            openMainMenu();
        }
    }

    public final void openMainMenu() {
        Activity activity = getActivity();
        Intent mainMenuIntent = new Intent(activity, TalrovelMainMenuActivity.class);

        // With CLEAR_TOP, if the main menu is already in the task, the activities above it are
        // closed.
        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(mainMenuIntent);
        // The back animations make the move look like a return rather than a forward step.
        activity.overridePendingTransition(R.anim.scale_back, R.anim.hold_back);
        activity.finish();
    }

    public final void openFileChoice() {
        Activity activity = getActivity();
        Intent fileChoiceIntent = new Intent(activity, TalrovelFileChoiceModeActivity.class);

        // Same flags as openMainMenu, with file choice as the target.
        fileChoiceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fileChoiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(fileChoiceIntent);
        activity.overridePendingTransition(R.anim.scale_back, R.anim.hold_back);
        activity.finish();
    }

}
