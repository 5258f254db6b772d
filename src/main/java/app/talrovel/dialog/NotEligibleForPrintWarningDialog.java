/*
 * Warning dialog built from a fixed layout with a positive button and a Cancel button. Each button
 * forwards the caller's dialog identifier to the target fragment and then dismisses the dialog.
 * newInstance stores the file path and the identifier in the arguments bundle, and only the
 * identifier is read back when a callback fires, which lets one target fragment tell apart several
 * dialogs it has opened. Callbacks are delivered only when the target fragment implements
 * OnDialogButtonListener or OnDialogCancelListener; otherwise the buttons just close the dialog
 * and a cancel goes unreported.
 */
package app.talrovel.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import app.util.AppLog;
import jp.co.beltelio.mcopy.R;

/**
 * Jukou非対応ファイル選択時の警告のダイアログ
 */
public class NotEligibleForPrintWarningDialog extends BaseTalrovelDialogFragment {

    /** ログタグ */
    public static final String TAG = AppLog.formatTag("TalrovelNotEligibleForPrintWarningDialog");

    /**
     * Factory Method
     *
     * @param dialogIdentifier 共通処理ダイアログのダイアログ呼び出しを識別する文字列
     * @return NotEligibleForPrintWarningDialog
     */
    public static NotEligibleForPrintWarningDialog newInstance(
            final String fullFilePath, final String dialogIdentifier) {
        // The full path is written to the info log here as well as being kept in the arguments.
        AppLog.logInfo(TAG, "newInstance : " + fullFilePath);
        AppLog.logInfo(TAG, "dialogIdentifier : " + dialogIdentifier);
        NotEligibleForPrintWarningDialog dialog = new NotEligibleForPrintWarningDialog();
        Bundle argment = new Bundle();
        argment.putString("KEY_FILE_PATH", fullFilePath);
        argment.putString("DIALOG_IDENTIFIER", dialogIdentifier);
        dialog.setArguments(argment);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Fragment fragment = getTargetFragment();
        // The cancel is reported only to a target that implements OnDialogCancelListener, and it
        // carries the identifier given to newInstance.
        if (fragment instanceof BaseTalrovelDialogFragment.OnDialogCancelListener) {
            BaseTalrovelDialogFragment.OnDialogCancelListener listener =
                    (BaseTalrovelDialogFragment.OnDialogCancelListener) fragment;
            listener.onDialogCancel(getArguments().getString("DIALOG_IDENTIFIER"));
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not applied; the
        // InflateParams suppression covers this call.
        final View dialogView = LayoutInflater.from(
                getActivity().getApplicationContext())
                .inflate(R.layout.dialog_warning_print, null,
                        false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.general_view,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = getTargetFragment();
                        if (fragment instanceof BaseTalrovelDialogFragment.OnDialogButtonListener) {
                            OnDialogButtonListener listener =
                                    (BaseTalrovelDialogFragment.OnDialogButtonListener) fragment;
                            listener.onPositiveClicked(
                                    getArguments().getString("DIALOG_IDENTIFIER"));
                        }
                        // Dismissed whether or not a listener was found, so the dialog closes even
                        // when there is no callback target.
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = getTargetFragment();
                        if (fragment instanceof BaseTalrovelDialogFragment.OnDialogButtonListener) {
                            OnDialogButtonListener listener =
                                    (BaseTalrovelDialogFragment.OnDialogButtonListener) fragment;
                            listener.onNegativeClicked(
                                    getArguments().getString("DIALOG_IDENTIFIER"));
                        }
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        // Asks for a window with no title bar, leaving all the content to the inflated layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        return dialog;
    }
}
