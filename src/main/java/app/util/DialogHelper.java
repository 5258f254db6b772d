/*
 * Shows and dismisses the app's dialog fragments through a FragmentManager, and adds two small UI
 * helpers for grid columns and click throttling. Each dialog kind lives under a fixed tag: confirm
 * dialogs under CONFIRM_DIALOG_TAG, guide dialogs under GUIDE_DIALOG_TAG, and both progress
 * variants under PROGRESS_DIALOG_TAG, so every show and dismiss method finds its dialog by that
 * tag. The confirm and guide show methods dismiss any dialog still under their tag before showing
 * a new one. The progress show methods instead return early if one is already added. Every public
 * method taking a FragmentManager returns quietly on null except dismissDialog, which expects a
 * non-null one.
 */
package app.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.AbsListView;

import app.talrovel.dialog.ProgressDialogFragment;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelConfirmDialog;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelFragmentProgressDialogWithCancel;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelGuideDialog;

public abstract class DialogHelper {
	
    public static final String TAG = AppLog.formatTag("UIHelper");
    /**
     * Time of the last accepted click in milliseconds since the epoch, shared by all callers; it
     * starts at 0, so the first call is accepted on any real clock.
     */
    public static long lastClickTime = 0;

    /**
     * Integer division runs before Math.round, so the result is already truncated: a screen x of
     * 1080 with thumbnailSize 300 gives 1080 / 300 = 3. A thumbnailSize of 0 throws
     * ArithmeticException.
     */
    public static int columnCount( final Context context, final int thumbnailSize ) {
        final Point screenSize = AndroidHelper.getScreenSize(context);
        final int numColumn = Math.round(screenSize.x / thumbnailSize);
        AppLog.logInfo(TAG, "numColumn=>" + numColumn);
        return numColumn;
    }
    
    /**
     * Looks up the AbsListView with the given id in the activity and searches its children for a
     * view carrying tag. Returns null when the activity is null or finishing, when no view has
     * that id, or when no child matches; a view with that id that is not an AbsListView throws
     * ClassCastException at the cast.
     */
    public static View findViewByTag( final Activity activity,final int id, final String tag) {

        if (activity == null || activity.isFinishing()) {
            AppLog.logWarn(TAG, "Activity Not Available...");
            return null;
        }

        final AbsListView list = (AbsListView) activity.findViewById(id);

        if (list == null) {
            AppLog.logWarn(TAG, "AbsListView Is Null...");
            return null;
        }

        return list.findViewWithTag(tag);
    }

    /**
     * Closes the dialog shown by showConfirmDialog or showConfirmDialogWithNegative, if it is
     * added.
     */
    public static void dismissConfirmDialog( final FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            AppLog.logInfo(TAG, "dismissProgressDialog FragmentManager is null");
            return;
        }

        dismissDialog( fragmentManager, "CONFIRM_DIALOG_TAG");
    }
    
    public static void showProgressDialog( final FragmentManager fragmentManager,
            final Fragment targetFragment, final String title, final String message,
            final String callbackMessage) {

        if (fragmentManager == null) {
            AppLog.logInfo(TAG, "showProgressDialog FragmentManager is null");
            return;
        }

        final DialogFragment fragment = (DialogFragment) fragmentManager
                .findFragmentByTag("PROGRESS_DIALOG_TAG");

        // An already-added progress dialog is kept as it is, so a second call does not change its
        // title or message.
        if (fragment != null && fragment.isAdded()) {
            return;
        }

        final TalrovelFragmentProgressDialogWithCancel pd = TalrovelFragmentProgressDialogWithCancel
                .newInstance(new TalrovelFragmentProgressDialogWithCancel.DialogSettings(title, true,
                        message, callbackMessage));
        // Back and outside touches do not close it; setting the target fragment with request code
        // 0 lets the dialog reach targetFragment through getTargetFragment.
        pd.setCancelable(false);
        pd.setTargetFragment(targetFragment, 0);
        pd.show(fragmentManager, "PROGRESS_DIALOG_TAG");
    }

    /**
     * Replaces any confirm dialog under the shared tag with a one-button dialog. It differs from
     * showConfirmDialogWithNegative only in passing false and "" as the fifth and sixth settings,
     * where that method passes true and negativeMessage.
     */
    public static void showConfirmDialog( final FragmentManager fragmentManager,
            final Fragment targetFragment, final String title, final String message,
            final String positiveMessage, final String successMessage) {

        if (fragmentManager == null) {
            AppLog.logInfo(TAG, "showSingleActionDialog FragmentManager is null");
            return;
        }

        // 前のDialog確認
        dismissDialog( fragmentManager, "CONFIRM_DIALOG_TAG");

        final TalrovelConfirmDialog dialog = TalrovelConfirmDialog
                .newInstance(new TalrovelConfirmDialog.DialogSettings(title, message, true,
                        positiveMessage, false, "", successMessage, false));
        dialog.setCancelable(false);
        dialog.setTargetFragment(targetFragment, 0);
        dialog.show(fragmentManager, "CONFIRM_DIALOG_TAG");
    }

    public static void showConfirmDialogWithNegative( final FragmentManager fragmentManager,
            final Fragment targetFragment, final String title, final String message,
            final String positiveMessage, final String negativeMessage,
            final String successMessage) {

        if (fragmentManager == null) {
            AppLog.logInfo(TAG, "showSingleActionDialog FragmentManager is null");
            return;
        }

        // 前のDialog確認
        dismissDialog( fragmentManager, "CONFIRM_DIALOG_TAG");

        final TalrovelConfirmDialog dialog = TalrovelConfirmDialog
                .newInstance(new TalrovelConfirmDialog.DialogSettings(title, message, true,
                        positiveMessage, true, negativeMessage, successMessage, false));
        dialog.setCancelable(false);
        dialog.setTargetFragment(targetFragment, 0);
        dialog.show(fragmentManager, "CONFIRM_DIALOG_TAG");
    }


    /**
     * guideDialogを表示
     * 
     * @param fragmentManager
     *            FragmentManager
     * @param targetFragment
     *            ターゲットFragment
     * @param title
     *            タイトル
     * @param message
     *            メッセージ
     * @param positiveMessage
     *            positiveボタンテキスト
     * @param url
     *            url
     * @param negativeMessage
     *            ネガティブボタンテキスト
     * @param successMessage
     *            successMessage
     */
    public static void showGuideDialog( final FragmentManager fragmentManager,
            final Fragment targetFragment, final String title, final String message,
            final String positiveMessage, final String url, final String negativeMessage,
            final String successMessage) {

        if (fragmentManager == null) {
            AppLog.logInfo(TAG, "showSingleActionDialog FragmentManager is null");
            return;
        }

        // 前のDialog確認
        dismissDialog( fragmentManager, "GUIDE_DIALOG_TAG");

        // The guide dialog has its own tag, so it can be open alongside a confirm or progress
        // dialog, and only a previous guide dialog is dismissed first.
        final TalrovelGuideDialog dialog = TalrovelGuideDialog.newInstance(new TalrovelGuideDialog.DialogSettings(
                title, message, negativeMessage, positiveMessage, url, successMessage, false));
        dialog.setCancelable(false);
        dialog.setTargetFragment(targetFragment, 0);
        dialog.show(fragmentManager, "GUIDE_DIALOG_TAG");
    }


    /**
     * Dismisses the dialog under tag only if it is added; a missing or detached fragment is left
     * alone. fragmentManager is dereferenced without a check, so callers must pass a non-null one,
     * as the other public methods here do. A fragment under tag that is not a DialogFragment
     * throws ClassCastException at the cast.
     */
    public static void dismissDialog( final FragmentManager fragmentManager,
            final String tag) {

        AppLog.logInfo(TAG, "dismissPreviousDialog");
        // 前のDialog確認
        final DialogFragment fragment = (DialogFragment) fragmentManager
                .findFragmentByTag(tag);
        if (fragment != null && fragment.isAdded()) {
            fragment.dismiss();
            AppLog.logInfo(TAG, "exec dismiss");
        }
    }

    /**
     * Debounces clicks app-wide: returns false when less than 100 ms have passed since the last
     * accepted click. Rejected calls leave lastClickTime unchanged, so with an accepted click at
     * 1000 ms, calls at 1050 and 1090 are rejected and one at 1100 is accepted, since elapsed is
     * 100.
     */
    public static boolean canExecuteClickEvent() {
        final long now = System.currentTimeMillis();

        final long elapsed = now - lastClickTime;

        if (elapsed < 100) {
            AppLog.logInfo(TAG, "canExecuteClickEvent retrun false");
            return false;
        }

        lastClickTime = now;
        AppLog.logInfo(TAG, "canExecuteClickEvent retrun true");
        return true;
    }

    /**
     * confirmDialogを強制削除
     * 
     * @param fm
     *            FragmentManager
     */
    public static void dismissForciblyDialog( final FragmentManager fm) {
        AppLog.logInfo(TAG, "dismissForciblyDialog");

        if (fm == null) {
            return;
        }

        final Fragment result = fm.findFragmentByTag("CONFIRM_DIALOG_TAG");

        // instanceof rather than a cast means a non-DialogFragment under the confirm tag is
        // ignored. Unlike dismissDialog, this does not check isAdded, and after dismiss it also
        // commits a transaction removing the fragment.
        if (result instanceof DialogFragment) {
            AppLog.logInfo(TAG, "call dismiss fragment => " + result);
            ((DialogFragment) result).dismiss();
            fm.beginTransaction().remove(result).commit();
        }
    }

    /**
     * Has the same effect as dismissProgressDialogWithCancel: both close whichever progress
     * dialog, the cancellable one or the indeterminate one, sits under the shared progress tag.
     */
    public static void dismissProgressDialog( final FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            AppLog.logInfo(TAG, "dismissProgressDialog FragmentManager is null");
            return;
        }

        dismissDialog( fragmentManager, "PROGRESS_DIALOG_TAG");
    }

    public static void dismissProgressDialogWithCancel( final FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            AppLog.logInfo(TAG, "dismissProgressDialogWithCancel FragmentManager is null");
            return;
        }

        dismissDialog( fragmentManager, "PROGRESS_DIALOG_TAG");
    }

    /**
     * indeterminate progressを表示
     * 
     * @param fragmentManager
     *            FragmentManager
     */
    public static void showIndeterminateProgress( final FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            AppLog.logInfo(TAG, "showProgressDialog FragmentManager is null");
            return;
        }

        final DialogFragment fragment = (DialogFragment) fragmentManager
                .findFragmentByTag("PROGRESS_DIALOG_TAG");

        if (fragment != null && fragment.isAdded()) {
            return;
        }

        // No target fragment is set for this variant. Because it shares the progress tag,
        // showProgressDialog will not stack a second dialog on it, and the reverse also holds.
        final DialogFragment dialog = new ProgressDialogFragment();

        dialog.setCancelable(false);

        dialog.show(fragmentManager, "PROGRESS_DIALOG_TAG");
    }

}
