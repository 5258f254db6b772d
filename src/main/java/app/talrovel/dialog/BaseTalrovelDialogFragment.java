/*
 * Base for the app's dialog fragments that puts off a dismiss requested while the fragment is not
 * resumed and carries it out on the next onResume. show records the tag under which the fragment
 * is added, and onResume later finds the fragment by that same tag, so a put-off dismiss can only
 * be replayed for fragments shown through this show. The two nested interfaces are callback
 * contracts that subclasses look for on their target fragment.
 */
package app.talrovel.dialog;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;

import app.util.AppLog;

/**
 * DialogFragmentのベースとなるクラス
 */
public abstract class BaseTalrovelDialogFragment extends DialogFragment {
    /** ログタグ */
    public static final String TAG = AppLog.formatTag("TalrovelBaseDialog");

    /**
     * ダイアログボタンリスナー.<br>
     */
    public interface OnDialogButtonListener {
        /**
         * 肯定ボタンタップリスナー
         *
         * @param dialogIdentifier ダイアログ識別用文字列
         */
        void onPositiveClicked(String dialogIdentifier);
        /**
         * 否定ボタンタップリスナー
         *
         * @param dialogIdentifier ダイアログ識別用文字列
         */
        void onNegativeClicked(String dialogIdentifier);
    }

    /**
     * ダイアログキャンセルリスナー.<br>
     */
    public interface OnDialogCancelListener {
        /**
         * ダイアログキャンセルリスナー
         *
         * @param dialogIdentifier ダイアログ識別用文字列
         */
        void onDialogCancel(String dialogIdentifier);
    }

    /**
     * Set by dismiss when the fragment is not resumed, and cleared only after onResume has
     * dismissed and removed the tagged fragment.
     */
    public boolean dismissPending;
    /**
     * The tag passed to show; it is null if the fragment was added some other way, in which case a
     * pending dismiss is logged and never carried out.
     */
    public String dialogTag;

    @Override
    public void dismiss() {

        if (isResumed()) {
            AppLog.logDebug(TAG, "call dismiss");
            super.dismiss();
        } else {
            //再開していない場合は終了を保留し、onResumeで閉じる
            AppLog.logDebug(TAG, "not dismiss isResumed()=>" + this.isResumed());
            this.dismissPending = true;
        }
    }

    @Override
    public void onResume() {
        try {
            if (this.dismissPending) {
                //タグがない場合は終了
                if (TextUtils.isEmpty(this.dialogTag)) {
                    AppLog.logError(TAG, "タグ未設定");
                    return;
                }

                //保留中のダイアログを閉じる
                Fragment fragment = getFragmentManager().findFragmentByTag(dialogTag);
                AppLog.logDebug(TAG, "fragment=>" + fragment);
                AppLog.logDebug(TAG, "mDialogTag=>" + dialogTag);
                // If the tag finds nothing, or finds a fragment that is not a dialog,
                // dismissPending stays true and the check runs again on the next resume.
                if (fragment instanceof DialogFragment) {
                    DialogFragment dialog = (DialogFragment)fragment;
                    dialog.dismiss();
                    getFragmentManager().beginTransaction().remove(fragment).commit();
                    this.dismissPending = false;
                }
            }
        } finally {
            // Placed in finally so the required super.onResume still runs on the early return for
            // a missing tag.
            super.onResume();
        }
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // show is final, so no subclass can skip storing the tag that onResume depends on.
        this.dialogTag = tag;

        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(this, this.dialogTag);
        // Committing while allowing state loss lets show be called after the activity has saved
        // its state, at the cost that the add can be lost if that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
