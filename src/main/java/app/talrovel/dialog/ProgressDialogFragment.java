/*
 * Shows the progress dialog made by DialogUtil, kept in a static field so every instance reuses
 * that one dialog until an instance is destroyed and clears it for the next creation.
 */
package app.talrovel.dialog;

import android.app.Dialog;
import android.os.Bundle;

import app.util.DialogUtil;

/**
 * ダイアログ　プログレスのクラス<br>
 */
public class ProgressDialogFragment extends BaseTalrovelDialogFragment {

    public static Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (ProgressDialogFragment.dialog != null) {
            return dialog;
        }
        ProgressDialogFragment.dialog = DialogUtil
                .createProgressDialog(getActivity());

        return ProgressDialogFragment.dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressDialogFragment.dialog = null;
    }

}
