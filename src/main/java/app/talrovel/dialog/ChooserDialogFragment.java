/*
 * Single-choice list dialog whose items and title come from the arguments bundle built by
 * newInstance. The built dialog and the selected index are static, so every instance shares them:
 * onCreateDialog returns the cached dialog while one exists, and onDestroy clears it. Tapping an
 * item only records its index. OK reports the index and the item text, and Cancel reports the
 * cancel, both to the target fragment, which must implement ChooserItemListener or the click
 * throws IllegalStateException.
 */
package app.talrovel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.util.AppLog;
import jp.co.beltelio.mcopy.R;

/**
 * チューザー選択ダイアログのクラス <br>
 */
public class ChooserDialogFragment extends BaseTalrovelDialogFragment {

    /** ログタグ */
    public static final String TAG = AppLog.formatTag("TalrovelChooserDialog");

    /** 選択したインデックス */
    public static int selectedIndex;

    /**
     * チューザー選択ダイアログアイテムリスナー
     */
    public interface ChooserItemListener {
        /**
         * アイテムを選択した場合の処理
         *
         * @param dialog ダイアログ
         * @param index  選択したインデックス
         * @param item   選択したアイテム
         */
        void onItemClick(DialogInterface dialog, int index, String item);

        /**
         * キャンセルを選択した場合の処理
         *
         * @param dialog ダイアログ
         */
        void onCancel(DialogInterface dialog);
    }

    /** チューザー選択ダイアログのインスタンス */
    public static Dialog dialog;

    /** チューザー選択ダイアログ　リスナー */
    public ChooserItemListener listener;

    /**
     * インスタンス作成
     *
     * @param dialogItems ダイアログの項目
     * @param dialogTitle ダイアログのタイトル
     * @return ChooserDialogFragment
     */
    public static ChooserDialogFragment newInstance(CharSequence[] dialogItems,
            String dialogTitle) {
        AppLog.logInfo(TAG, "TalrovelChooserDialog_newInstance");
        ChooserDialogFragment fragment = new ChooserDialogFragment();

        Bundle argment = new Bundle();
        argment.putCharSequenceArray("BUNDLE_KEY_DIALOG_ITEMS", dialogItems);
        argment.putString("BUNDLE_KEY_DIALOG_TITLE", dialogTitle);
        fragment.setArguments(argment);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "ChooserDialog_onCreateDialog");
        if (dialog != null) {
            return dialog;
        }
        String dialogTitle = getArguments().getString("BUNDLE_KEY_DIALOG_TITLE");
        final CharSequence[] dialogItems = getArguments().getCharSequenceArray(
                "BUNDLE_KEY_DIALOG_ITEMS");

        // Reset to 0 only when a new dialog is built, matching the preselected first row; a cached
        // dialog keeps whatever index was last recorded.
        selectedIndex = 0;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(dialogTitle);
        // Passing selectedIndex preselects that row, so pressing OK without tapping any row
        // reports item 0.
        alertDialogBuilder.setSingleChoiceItems(dialogItems, selectedIndex,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = getTargetFragment();
                        if (fragment instanceof ChooserDialogFragment.ChooserItemListener) {
                            listener = (ChooserDialogFragment.ChooserItemListener)
                                    getTargetFragment();
                            // The index is stored only after the target check passes, so a tap
                            // with no valid target throws before anything is recorded.
                            selectedIndex = which;
                        } else {
                            throw new IllegalStateException("TargetFragmentにCallbacksが実装されていない");
                        }
                    }
                });

        alertDialogBuilder.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = getTargetFragment();
                        if (fragment instanceof ChooserDialogFragment.ChooserItemListener) {
                            listener = (ChooserDialogFragment.ChooserItemListener)
                                    getTargetFragment();
                            CharSequence[] dialogItems = getArguments().getCharSequenceArray(
                                    "BUNDLE_KEY_DIALOG_ITEMS");
                            // The array is read again from the arguments; when it is null nothing
                            // is reported. Example: with items {"A", "B", "C"}, tapping the third
                            // row and then OK calls onItemClick(dialog, 2, "C").
                            if (dialogItems != null) {
                                listener.onItemClick(dialog, selectedIndex,
                                        dialogItems[selectedIndex].toString());
                            }
                        } else {
                            throw new IllegalStateException("TargetFragmentにCallbacksが実装されていない");
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = getTargetFragment();
                        if (fragment instanceof ChooserDialogFragment.ChooserItemListener) {
                            listener = (ChooserDialogFragment.ChooserItemListener)
                                    getTargetFragment();
                            listener.onCancel(dialog);
                        } else {
                            throw new IllegalStateException("TargetFragmentにCallbacksが実装されていない");
                        }
                    }
                });

        // Stored in the static field, so later onCreateDialog calls on any instance reuse this
        // same dialog until onDestroy runs.
        ChooserDialogFragment.dialog = alertDialogBuilder.create();
        return ChooserDialogFragment.dialog;
    }

    /**
     * 保持しているダイアログを破棄する
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the cache lets the next fragment build a fresh dialog from its own arguments
        // instead of showing the previous items.
        dialog = null;
        AppLog.logInfo(TAG, "ChooserDialog_onDestroy");
    }
}
