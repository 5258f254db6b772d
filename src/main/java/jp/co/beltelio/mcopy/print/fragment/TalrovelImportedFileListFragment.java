/*
 * Shows the imported documents for the current service type as a selectable list, with delete and
 * add buttons, and puts a send button and a Wi-Fi status view in the action bar. refreshList loads
 * documents with ImportedFilesTask on a background executor; onLoaded stores the result and
 * setupAdapter pushes it into the adapter, then refreshes counts, toggles and buttons. Sending
 * runs validateAndSend (location permission and setting, storage, count and size limits), then
 * startSendOrConnect, which opens either a how-to screen or the Wi-Fi auto-connect flow that ends
 * in onAutoConnect starting the send screen. Dialog buttons come back as string identifiers that
 * onPositiveClicked dispatches. sendButton and wifiIcon exist only after initActionBarIcons, so
 * code that touches them checks for the menu or the icon first.
 */
package jp.co.beltelio.mcopy.print.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.adapter.talrovel.TalrovelImportedFileListAdapter;
import app.file.DocumentFileOperator;
import app.filetask.FileDeleteTask;
import app.filetask.ImportedFilesTask;
import app.filetask.WifiConnectTask;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.model.PrintSettings;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.DialogUtil;
import jp.co.beltelio.mcopy.wifi.WifiChangeReceiver;

import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.app.ShareFileManager;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToConnectDfeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileSendActivity;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelFragmentProgressDialogWithCancel;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;
import jp.co.beltelio.mcopy.utils.WifiHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the list of imported files and handles sending them, including the DFE connection.
 */
public class TalrovelImportedFileListFragment extends TalrovelBaseFileSelectFragment
        implements BaseTalrovelDialogFragment.OnDialogButtonListener, WifiChangeReceiver.WifiChangeListener,
        TalrovelFragmentProgressDialogWithCancel.CancelListener,View.OnClickListener,TalrovelImportedFileListAdapter.ImportedFileChangeListener, WifiHelper.WifiCallback {


    /**
     * Log tag for every AppLog call in this fragment.
     */
    public static final String TAG = AppLog
            .formatTag("TalrovelImportedFileListFragment");

    /**
     * One operator instance is shared by refreshList, which passes it to ImportedFilesTask, and
     * deleteSelectedFiles, which calls startDelete on it.
     */
    public final DocumentFileOperator loader = new DocumentFileOperator();

    public LinearLayout listLayout;
    public TextView totalCountText;
    public ToggleButton selectAllToggle;
    public ListView listView;

    public TextView emptyText;

    public TextView titleText;
    public TextView selectedCountText;

    /**
     * Stays null until the first load result arrives. updateCountViews, updateSelectAllToggle,
     * updateAddButton, showDeleteConfirmDialog and isOverSendLimit use it without a null check, so
     * they must only run after setupAdapter.
     */
    public TalrovelImportedFileListAdapter adapter;

    /**
     * Null until initActionBarIcons runs; refreshMenuState treats a non-null menu as proof that
     * sendButton exists.
     */
    public Menu optionsMenu;

    public ImageButton deleteButton;

    public ImageButton addButton;

    /**
     * Latest load result; setupViews reuses it to rebuild the list when the view is recreated
     * after the data has already loaded.
     */
    public ImportedFilesTask.ImportResult loadResult;


    public Button sendButton;
    public View wifiActionView;
    public TextView wifiNameText;
    public ImageView wifiIcon;
    public WifiChangeReceiver wifiChangeReceiver;
    /**
     * Set through setTask. While it is non-null, handleOnResume skips reloading the list.
     * onDestroy and onCancelClicked cancel it.
     */
    public WifiConnectTask wifiConnectTask;

    /**
     * Read once when the fragment is constructed and used both for loading files and for the
     * service code sent to the next screens.
     */
    public final ServiceType serviceType = AppBean.getInstance().getServiceType();

    @Override
    public String getLogName() {
        return "TalrovelImportedFileListFragment";
    }

    /**
     * Updates the delete button UI based on whether files are selected.
     */
    public final void updateDeleteButton() {
        Drawable drawable;
        // The drawable and the enabled state change together, so a disabled delete button always
        // shows the dummy image.
        if (hasSelectedFiles()) {
            drawable = DialogUtil.getDrawableCompat(getActivity(), R.drawable.btn_trash,
                    getActivity().getTheme());
            deleteButton.setImageDrawable(drawable);
            deleteButton.setEnabled(true);
        } else {
            drawable = DialogUtil.getDrawableCompat(getActivity(), R.drawable.btn_trash_dummy,
                    getActivity().getTheme());
            deleteButton.setImageDrawable(drawable);
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Updates the enabled state of the send button based on file selection.
     */
    public final void updateSendButtonState() {
        // A null adapter counts as no selection, which disables sending.
        int selectedCount = adapter != null ? adapter.getSelectedCount() : 0;
        boolean hasSelection = selectedCount > 0;
        // Requires sendButton, which initActionBarIcons creates; callers go through
        // refreshMenuState for that reason.
        sendButton.setEnabled(hasSelection);
    }

    /**
     * Configures the select-all toggle button behavior.
     */
    public final void setupSelectAllToggle() {
        // Starts unchecked; updateSelectAllToggle later sets the real state from the adapter
        // counts.
        selectAllToggle.setChecked(false);
        selectAllToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // By the time onClick runs, the toggle has already flipped, so isChecked is the
                // state the user just chose.
                if (selectAllToggle.isChecked()) {
                    adapter.selectAll();
                } else {
                    adapter.deselectAll();
                }

                updateDeleteButton();

                // Redraws the rows so their check state matches the new selection.
                adapter.notifyDataSetChanged();

                refreshMenuState();
                updateCountViews();
                // Resyncs the toggle from the counts, e.g. selecting all of 5 documents gives 5 ==
                // 5 and leaves it checked.
                updateSelectAllToggle();
            }
        });
    }

    /**
     * Starts the send or DFE connect operation based on current state.
     */
    public final void startSendOrConnect() {
        // When the how-to flag is set, the guide screen receives the selection and service code
        // instead of connecting here.
        if (AppBean.getInstance().isShowHowToConnect()) {
            Intent intent = new Intent(getActivity().getApplicationContext(), TalrovelHowToConnectDfeActivity.class);
            intent.putExtra("INTENT_KEY_APP_TYPE", "01");
            intent.putParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT", getSelectedDocuments());
            intent.putExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE", getServiceTypeCode(serviceType));
            // The fragment's own id is the request code, which onActivityResult matches before
            // refreshing.
            startActivityForResult(intent, this.getId());
            getActivity().overridePendingTransition(R.anim.transition_infra_activity_rtl, R.anim.static_infra);
        } else {
            connectWifi();
        }
    }

    /**
     * Shows the import result dialog if there are files to display.
     */
    public final void showImportResultDialog() {
        String message = ShareFileManager.getInstance().getImportMessage();
        // An empty or null message means there is nothing to report from the import, so no dialog
        // is shown.
        if (StringUtils.isEmpty(message)) {
            return;
        }
        // Cleared before the dialog opens, so a later refreshList does not show the same message
        // again.
        ShareFileManager.getInstance().reset();
        DialogHelper.showConfirmDialog(getFragmentManager(), this, getString(R.string.string_dialog_title_error), message, getString(R.string.string_dialog_button_ok), "IMPORT_RESULT_DIALOG");
    }

    public final void showDeleteConfirmDialog() {
        int selectedCount = adapter.getSelectedCount();

        final String title = getString(R.string.string_dialog_title_confirm_delete);
        // The selected count and a unit string are formatted into the message, e.g. 3 selected
        // files give a message built from 3 and the unit.
        final String message = getString(R.string.string_dialog_message_confirm_delete,
                selectedCount, getString(R.string.string_dialog_message_print_send_file_count_unit));
        final String positiveButton = getString(R.string.string_delete);
        final String negativeButton = getString(R.string.string_cancel);

        // Its identifier makes a positive click run deleteSelectedFiles.
        DialogHelper.showConfirmDialogWithNegative(getFragmentManager(),
                this, title, message, positiveButton,
                negativeButton, "DELETE_DIALOG_IDENTIFIER");
    }

    public final void showProgressDialog() {
        DialogHelper.showIndeterminateProgress(getFragmentManager());
    }

    public final void connectWifi() {
        // This fragment is passed both as the host and as the WifiCallback whose setTask,
        // onAutoConnect, onManualConnect and onFailure are implemented below.
        WifiHelper.handleAutoConnect(this, this, "01");
    }

    /**
     * Initiates the deletion of selected files.
     */
    public final void deleteSelectedFiles() {
        // The adapter's documents are stored in AppBean before the delete starts, so the shared
        // state matches what the list shows.
        AppBean.getInstance().setDocuments(adapter.getDocuments());
        // On success, refreshList shows the progress dialog again and its listener dismisses it;
        // on failure it is dismissed directly in onFailure.
        showProgressDialog();
        loader.startDelete(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onSuccess() {
                // delete後の処理
                refreshList();
            }

            @Override
            public void onFailure() {
                dismissProgressDialog();
                // A positive click on this dialog finishes the activity, as dispatched in
                // onPositiveClicked.
                DialogHelper.showConfirmDialog(getFragmentManager(), TalrovelImportedFileListFragment.this, getString(R.string.string_dialog_title_error),
                        getString(R.string.string_dialog_message_file_list_update_failed), getString(R.string.string_dialog_button_ok), "ERROR_DIALOG_IDENTIFIER");

            }
        });
    }

    /**
     * Updates the send button only once the options menu exists.
     */
    public final void refreshMenuState() {
        // sendButton is only created in initActionBarIcons, so touching it before the menu exists
        // would throw. Until then the send button state is left alone.
        if (optionsMenu != null) {
            updateSendButtonState();
        }
    }

    @Override
    public void onPositiveClicked(String identifier) {
        // Each dialog is told apart only by its identifier string; an identifier not listed here
        // is just logged.
        AppLog.logInfo(TAG, "positive identifier : " + identifier);
        if ("DELETE_DIALOG_IDENTIFIER".equals(identifier)) {
            deleteSelectedFiles();
        } else if ("SELECTED_ERROR_DIALOG_IDENTIFIER".equals(identifier)) {
            dismissProgressDialog();
        } else if ("ERROR_DIALOG_IDENTIFIER".equals(identifier)) {
            getActivity().finish();
        }else if("WIFI_AUTO_CONNECT_CONFIRM_DIALOG_IDENTIFIER".equals(identifier)) {
            // The current connect task is passed on so the helper can carry on the auto-connect
            // the user just confirmed.
            WifiHelper.confirmAutoConnect(this, this, wifiConnectTask, identifier, "01");
        }else if("PRINT_SEND_FREE_STORAGE_SIZE_ERROR".equals(identifier)) {
            // Only logged; closing the dialog does nothing else.
            AppLog.logError(TAG, "It is beyond the capacity required to send print...");
        } else if ("PRINT_FILE_SEND_WARNING_DIALOG_IDENTIFIER".equals(identifier)) {
            // Proceed with the operation
            startSendOrConnect();
        } else if ("WIFI_STATE_SETTING_DIALOG_IDENTIFIER".equals(identifier)) {
            openWifiSettings();
        }

    }

    public final void updateCountViews() {
        int docCount = adapter.getCount();

        // Concatenation turns the count into a String, since setText with a bare int would look it
        // up as a resource id.
        totalCountText.setText("" + docCount);
        titleText.setText(getString(R.string.string_title_file_select));

        selectedCountText.setText("" + adapter.getSelectedCount());

        // Passes only the selected documents, so the shown total size is that of the selection.
        updateTotalSize(adapter.getSelectedDocuments());

        // An empty list hides the list and its total-count layout and shows the empty message
        // instead.
        if (docCount == 0) {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void updateSelectAllToggle() {
        int totalCount = adapter.getCount();
        int selectedCount = adapter.getSelectedCount();

        // Checked only when every document is selected. With 0 documents, 0 == 0 checks it, but
        // the next line disables it.
        selectAllToggle.setChecked(totalCount == selectedCount);
        selectAllToggle.setEnabled(totalCount != 0);
    }

    /**
     * Maps three service types to the codes sent in intent extras; any other type, or null, yields
     * null, which is still put into the extra.
     */
    public final String getServiceTypeCode(ServiceType serviceType) {
        if (serviceType == ServiceType.PHOTO_PRINT) {
            return "01";
        } else if (serviceType == ServiceType.PLAIN_PAPER_PRINT) {
            return "02";
        } else if (serviceType == ServiceType.POSTCARD_PRINT) {
            return "04";
        }
        return null;
    }

    @Override
    public void onNegativeClicked(String identifier) {
        AppLog.logInfo(TAG, "negative identifier : " + identifier);
    }

    @Override
    public void onNotifyChanged() {
        refreshViews();
    }

    public final void refreshViews() {
        try {
            // updateSelectAllToggle sits in finally, so the toggle is resynced even if one of
            // these updates throws.
            updateDeleteButton();
            refreshMenuState();
            updateCountViews();
        } finally {
            updateSelectAllToggle();
        }
    }

    /**
     * Persists document state when the fragment is no longer visible.
     */
    public void handleOnPause() {
        AppLog.logDebug(TAG, "handleOnPause");
        if (adapter != null) {
            // Saves the adapter's documents to AppBean when paused; before the first load there is
            // nothing to save.
            AppBean.getInstance().setDocuments(adapter.getDocuments());
        }
    }

    /**
     * Refreshes the document list when the fragment becomes visible.
     */
    public void handleOnResume() {
        AppLog.logDebug(TAG, "handleOnResume");
        // Skips reloading while a Wi-Fi connect task is set, so the list and progress dialog are
        // not redone mid-connect.
        if (adapter != null && this.wifiConnectTask == null) {
            refreshList();
        }
    }

    /**
     * Determines if any files are selected for operations.
     */
    public final boolean hasSelectedFiles() {
        // False before the adapter exists, which keeps the delete button disabled.
        return adapter != null && adapter.getSelectedCount() > 0;
    }

    public final void setupActionBar() {
        Activity activity = getActivity();
        // getActionBar can return null, so the title and up button are only set when a bar exists.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(AppBean.getInstance().getServiceType().toString());
        }
    }

    /**
     * Checks if the selected files exceed send limitations.
     */
    public final boolean isOverSendLimit() {
        // Over the limit when more than 60 files are selected or their total size exceeds
        // 377539788 bytes, e.g. 61 small files, or 2 files of 200000000 bytes each.
        return (adapter.getSelectedCount() > 60)
                || (adapter.getSelectedSize() > 377539788L);
    }

    /**
     * Verifies if there is enough storage space for file operations.
     */
    public final boolean hasEnoughStorage() {
        long freeSize = AppBean.getInstance().getCurrentDirFreeSpace();
        // The selected size after TalrovelHelper.applyOffset is what gets compared with the free
        // space.
        long fileSize = TalrovelHelper.applyOffset(adapter.getSelectedSize());
        AppLog.logInfo(TAG, "空き容量サイズ : " + freeSize + "Byte");
        AppLog.logInfo(TAG, "送信ファイルサイズ : " + fileSize + "Byte");
        // Equal sizes pass: with 1000 bytes free and an adjusted size of 1000, this returns true.
        if (freeSize < fileSize) {
            return false;
        }
        return true;
    }

    /**
     * Opens the file choice screen to add files.
     */
    public final void openFileChoiceMode() {
        Intent intent = new Intent(getActivity(), TalrovelFileChoiceModeActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.transition_infra_activity_rtl, R.anim.static_infra);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, which is the only place sendButton and the Wi-Fi
        // view get built.
        setHasOptionsMenu(true);

        // When the fragment is recreated, dialogs left over from the old instance are closed
        // before a new progress dialog is shown.
        if (savedInstanceState != null) {
            // Dismiss dialogs left over from the previous instance.
            DialogHelper.dismissForciblyDialog(getFragmentManager());
        }

        // The load starts here, before any view exists; if it finishes first, setupViews builds
        // the list from loadResult.
        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelImportedFileListFragment-CreateView");

        // rootView is inherited from the base fragment; findViews reads every child view through
        // it.
        rootView = inflater.inflate(R.layout.talrovel_file_area, container, false);

        setupViews();

        // Registered once per instance; onDestroy unregisters it.
        if (wifiChangeReceiver == null) {
            wifiChangeReceiver = new WifiChangeReceiver();
            WifiHelper.registerWifiReceiver(wifiChangeReceiver, getActivity(), this);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wifiConnectTask != null) {
            // Cancels a connect still running, so it does not carry on after the fragment is gone.
            wifiConnectTask.cancelTask();
        }
        if (wifiChangeReceiver != null) {
            WifiHelper.unregisterWifiReceiver(wifiChangeReceiver, getActivity());
        }
    }

    @Override
    public void findViews() {
        // The base class finds its own views first; updateCountViews later calls updateTotalSize,
        // which comes from it.
        super.findViews();
        listLayout = (LinearLayout) rootView.findViewById(R.id.total_list_layout);

        // Total count (displayed at the bottom)
        totalCountText = (TextView) rootView.findViewById(R.id.txt_count2);

        titleText = (TextView) rootView.findViewById(R.id.txt_title);

        // 選択数
        selectedCountText = (TextView) rootView.findViewById(R.id.txt_selected_count);

        // 削除ボタン
        deleteButton = (ImageButton) rootView.findViewById(R.id.btn_delete);
        // Disabled until something is selected; updateDeleteButton enables it later.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(this);


        addButton = (ImageButton) rootView.findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);

        // 選択empty文字
        emptyText = (TextView) rootView.findViewById(R.id.txt_empty_selected_empty);

        // 通常:全選択チェックボックス
        selectAllToggle = (ToggleButton) rootView.findViewById(R.id.allcheckbase);

        // Select list
        listView = (ListView) rootView.findViewById(R.id.imglist);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                AppLog.logInfo(TAG, "onScroll " + String.format(
                        "firstVisibleItem=>%d visibleItemCount=>%d totalItemCount=>%d", firstVisibleItem,
                        visibleItemCount, totalItemCount));
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        AppLog.logInfo(TAG, "はじいたとき OnScrollListener.SCROLL_STATE_FLING");
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        AppLog.logInfo(TAG, "スクロール中 OnScrollListener.SCROLL_STATE_TOUCH_SCROLL");

                        // Dragging makes the adapter selectable and the idle state turns it off
                        // again; scrolling needs the adapter to be set already.
                        adapter.setSelectable(true);

                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        AppLog.logInfo(TAG, "スクロールしていない OnScrollListener.SCROLL_STATE_IDLE");
                        // After scrolling stops, selectable is turned off and the list is redrawn.
                        adapter.setSelectable(false);
                        // Redraw the list once scrolling stops.
                        adapter.notifyDataSetChanged();

                        break;
                }
            }
        });

        // The action bar is configured as part of finding views, so it is set up again each time
        // the view is created.
        setupActionBar();
    }

    /**
     * Sets up the views, and the list as well if a load result is already there.
     */
    public final void setupViews() {
        // findViews has to run first, because the toggle setup and setupAdapter use
        // selectAllToggle and listView.
        findViews();
        setupSelectAllToggle();
        // Null on the first creation until ImportedFilesTask calls onLoaded, which then runs
        // setupAdapter itself.
        if (loadResult != null) {
            setupAdapter();
            // Starts non-selectable, matching the idle scroll state.
            adapter.setSelectable(false);
        }
        // Does nothing when the menu is not built yet; initActionBarIcons calls it again.
        refreshMenuState();
    }

    /**
     * Creates the adapter or hands it the loaded documents, then refreshes the views.
     */
    public final void setupAdapter() {
        // The first load creates the adapter with this fragment as listener, so onNotifyChanged
        // reaches refreshViews. Later loads only swap the document list in the same adapter.
        if (adapter == null) {
            adapter = new TalrovelImportedFileListAdapter(this,
                    rootView.getContext(), loadResult.getDocuments());
            adapter.setFragment(this);
        } else {
            adapter.setDocuments(loadResult.getDocuments());
        }
        // Set each time, so a newly created list view also gets the existing adapter.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        updateCountViews();
        updateDeleteButton();

        refreshMenuState();
        updateSelectAllToggle();
        updateAddButton();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.talrovel_menu_search, menu);
        // Builds sendButton and the Wi-Fi view from the just-inflated menu before the base class
        // handles the menu.
        initActionBarIcons(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setTask(WifiConnectTask wifiConnectTask) {
        // Holds the task so handleOnResume, onCancelClicked and onDestroy can see and cancel it.
        this.wifiConnectTask = wifiConnectTask;
    }

    @Override
    public void onAutoConnect() {

        Intent intent = new Intent(getActivity().getApplicationContext(), TalrovelFileSendActivity.class);
        // Uses getSelectedDocuments, so an over-limit selection arrives trimmed; the send screen
        // answers through onActivityResult with the same request code.
        intent.putParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT", getSelectedDocuments());
        intent.putExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE", getServiceTypeCode(serviceType));
        startActivityForResult(intent, this.getId());
    }

    @Override
    public void onManualConnect() {
        // Manual connect is not handled on this screen; the call is only logged.
        Log.e(TAG, "goToStartPreScanService: wrong call from TalrovelImportedFileListFragment");
    }

    public void receiveNewIntent(Intent intent) {
        AppLog.logInfo(TAG, "receiveNewIntent");
        // A new intent always triggers a full reload.
        refreshList();
    }

    public final void initActionBarIcons(Menu menu) {
        // Stored before the null check, so a null menu leaves optionsMenu null and
        // refreshMenuState keeps skipping.
        this.optionsMenu = menu;

        if (this.optionsMenu == null) {
            AppLog.logError(TAG, "initActionBarIcon() mActionMenu is NULL");
            return;
        }

        MenuItem sendItem = this.optionsMenu.findItem(R.id.menu_send_talrovel);
        MenuItem wifiItem = this.optionsMenu.findItem(R.id.menu_wifi_talrovel);

        // Send button
        View sendView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_view_send_button, null);
        MenuItem actionView = sendItem.setActionView(sendView);
        actionView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        wifiActionView = LayoutInflater.from(getActivity()).inflate(R.layout.view_menu_list_select, null);
        // The send button is taken out of the inflated send layout and becomes the send item's
        // action view.
        sendButton = (Button) sendView.findViewById(R.id.sendbutton_talrovel);

        actionView = sendItem.setActionView(sendButton);
        actionView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Enabled for now; refreshMenuState at the end sets it from the real selection.
        sendButton.setEnabled(true);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSend();
            }
        });

        // Wi-Fi icon
        wifiNameText = (TextView) wifiActionView.findViewById(R.id.txt_wifi_name);
        wifiIcon = (ImageView) wifiActionView.findViewById(R.id.wifi_icon);
        // The Wi-Fi view uses this fragment's onClick, which recognizes it by comparing ids.
        wifiActionView.setOnClickListener(this);

        // Apply
        actionView = wifiItem.setActionView(wifiActionView);
        actionView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Change WiFi status image and text.
        onWifiChanged();

        refreshMenuState();
    }

    /**
     * Reloads the imported file list.
     */
    public final void refreshList() {
        AppLog.logInfo(TAG, "refreshList");
        // The listener below dismisses it in both onLoaded and onFinish.
        showProgressDialog();

        // Runs on the thread-pool executor instead of the serial default, so this load does not
        // wait behind other AsyncTasks.
        new ImportedFilesTask(loader, serviceType, new ImportedFilesTask.ImportListener() {
            @Override
            public void onLoaded(ImportedFilesTask.ImportResult result) {
                // empty判断のためメンバ持ち
                loadResult = result;
                setupAdapter();
                dismissProgressDialog();
                refreshMenuState();
                updateCountViews();
                updateSelectAllToggle();
                updateDeleteButton();
                // Shown last, once the list and counts are up to date.
                showImportResultDialog();
            }
            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 追加ボタンの状態を更新する
     */
    public final void updateAddButton() {
        Drawable drawable;
        // The add button is enabled while fewer than 999 documents are listed: 998 keeps it
        // enabled, 999 disables it.
        if (adapter.getCount() < 999) {
            addButton.setEnabled(true);
            drawable = DialogUtil.getDrawableCompat(getActivity(), R.drawable.btn_add,
                    getActivity().getTheme());
            addButton.setImageDrawable(drawable);
        } else {
            addButton.setEnabled(false);
            drawable = DialogUtil.getDrawableCompat(getActivity(), R.drawable.btn_add_dummy,
                    getActivity().getTheme());
            addButton.setImageDrawable(drawable);
        }
    }

    /**
     * dismiss progress dialog.
     */
    public final void dismissProgressDialog() {
        DialogHelper.dismissProgressDialog(getFragmentManager());
    }

    @Override
    public void onClick(View v) {
        // Delete asks for confirmation first; add opens the file choice screen.
        switch (v.getId()) {
            case R.id.btn_delete: {
                showDeleteConfirmDialog();
                break;
            }
            case R.id.btn_add: {
                openFileChoiceMode();
                break;
            }
        }

        if (v.getId() == wifiActionView.getId()) {
            // The current connection error is stored in PrintSettings; with none, a generic Wi-Fi
            // dialog is shown, otherwise the error detail screen opens.
            PrintSettings.setLastError(WifiHelper.getConnectionError());
            if (PrintSettings.getLastError() == null) {

                WifiHelper.showWifiErrorDialog(this);
            } else {
                Intent intent = new Intent(getActivity(), TalrovelErrorDetailActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.transition_infra_activity_rtl, R.anim.static_infra);
            }
        }
    }

    public final String buildSendWarningMessage() {
        // The limits 60 and 360.0F are literals here, so changing the limits in isOverSendLimit
        // and getSelectedDocuments means updating this text as well.
        StringBuilder warningMessage = new StringBuilder();
        // Error message at top
        warningMessage.append(getString(R.string.string_dialog_message_print_send_file_size_warning))
                .append("\n  ");

        // File number error
        warningMessage.append(getString(R.string.string_dialog_message_print_send_file_count_collon))
                .append(getString(R.string.string_dialog_message_print_send_collon))
                .append(getString(R.string.string_dialog_message_print_send_file_count_less_than,
                        60, getString(R.string.string_dialog_message_print_send_file_count_unit)))
                .append("\n  ");

        // File size error
        float maxFileSizeMB = 360.0F;
        warningMessage.append(getString(R.string.string_dialog_message_print_send_file_size_collon))
                .append(getString(R.string.string_dialog_message_print_send_collon))
                .append(getString(R.string.string_dialog_message_print_send_file_size_less_than,
                        maxFileSizeMB, getString(R.string.string_dialog_message_print_send_file_size_unit)))
                .append("\n");

        // Last message
        warningMessage.append(getString(R.string.string_dialog_message_print_send_over_file_send));

        return warningMessage.toString();
    }

    /**
     * 送信情報の選択
     *
     * @return the documents to send
     */
    public final ArrayList<TalrovelDocument> getSelectedDocuments() {
        // Over the limit, this returns the longest leading run of the selected files in list order
        // that stays within 60 files and 377539788 bytes. It stops at the first file that would
        // break either limit and never skips ahead to smaller files. Example: sizes 200 MB, 200
        // MB, 10 MB give only the first file.
        ArrayList<TalrovelDocument> selectedFileList = new ArrayList<>();
        // Walks the adapter's selected documents in list order.
        List<TalrovelDocument> fileList = adapter.getSelectedDocuments();
        if (isOverSendLimit()) {
            int count = 0;
            long totalDataSize = 0;
            for (int i=0;i<fileList.size();i++) {
                TalrovelDocument document = fileList.get(i);
                // count is raised before the test, so the 61st file gives 61 > 60 and stops the
                // loop before being added.
                if (++count > 60
                        || (totalDataSize + document.getSize()) > 377539788L) {
                    return selectedFileList;
                }
                selectedFileList.add(fileList.get(i));
                totalDataSize += document.getSize();
            }
            return selectedFileList;
        } else {
            // Under the limit, the adapter's selected list is returned as is, without building a
            // new list.
            return adapter.getSelectedDocuments();
        }
    }

    public final void openWifiSettings() {
        // Opens the system Wi-Fi settings screen.
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logInfo(TAG, "TalrovelImportedFileListFragmentonActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data returns at once, so the list is not reloaded.
        if (data == null) {
            return;
        }

        Bundle extras = data.getExtras();

        // Only results for requests started with this fragment's id are handled here.
        if (requestCode == this.getId()) {

            // Adapter has already been freed
            if (adapter == null) {
                return;
            }
            // Refresh the list after uploading.
            if (extras != null
                    && extras.getBoolean("INTENT_KEY_UPLOAD_COMPLETE", false)) {
                if (adapter != null) {
                    AppLog.logInfo(TAG, "CurrentServiceType : " + serviceType);
                    refreshList();
                }
            }
        }
    }

    @Override
    public void onCancelClicked(String identifier) {
        // Cancelling the progress dialog also cancels any running connect task.
        if (wifiConnectTask != null) {
            wifiConnectTask.cancelTask();
        }
    }

    public final void validateAndSend() {
        // WiFi error check
        Constant.TalrovelErrorType detectedError = null;
        // Location permission is checked before the location setting; the first failure found is
        // the one reported.
        if (!WifiHelper.hasLocationPermission()) {
            detectedError = Constant.TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_PERMISSION_OFF;
        } else if (WifiHelper.isLocationOff()) {
            detectedError = Constant.TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_OFF;
        }

        if (detectedError != null) {
            // The error is stored first, then the detail screen is opened for it.
            PrintSettings.setLastError(detectedError);
            startActivity(new Intent(getActivity(), TalrovelErrorDetailActivity.class));
            getActivity().overridePendingTransition(R.anim.transition_infra_activity_rtl, R.anim.static_infra);
            return;
        }

        // Memory capacity check
        if (!hasEnoughStorage()) {
            Intent error = new Intent(getActivity(), TalrovelErrorDetailActivity.class);
            PrintSettings.setLastError(Constant.TalrovelErrorType.PRINT_ERR_DEVICE_MEMORY_HAS_NOT_ENOUGH);
            startActivity(error);
            getActivity().overridePendingTransition(R.anim.transition_infra_activity_rtl, R.anim.static_infra);
            return;
        }

        // There is a restriction on the number and size of files you can send
        if (isOverSendLimit()) {
            // Accepting this warning goes through onPositiveClicked to startSendOrConnect, and the
            // selection is trimmed when it is sent.
            DialogHelper.showConfirmDialogWithNegative(getFragmentManager(),
                    this,
                    getString(R.string.string_dialog_title_error),
                    buildSendWarningMessage(),
                    getString(R.string.string_dialog_message_send_start),
                    getString(R.string.string_cancel),
                    "PRINT_FILE_SEND_WARNING_DIALOG_IDENTIFIER");
        } else {
            startSendOrConnect();
        }
    }

    @Override
    public void onFailure() {
        // Opens the error detail screen without setting an error here, unlike validateAndSend.
        Intent intent = new Intent(getActivity(), TalrovelErrorDetailActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.transition_infra_activity_rtl, R.anim.static_infra);

    }

    @Override
    public void onWifiChanged() {
        // wifiIcon exists only after the menu is built. Receiver callbacks that come earlier are
        // ignored, and initActionBarIcons calls this again once it exists.
        if (wifiIcon == null) {
            return;
        }

        // The helper state is refreshed before its status text and icon are read for the view.
        WifiHelper.updateState();
        wifiNameText.setText(WifiHelper.getStatusText());
        wifiIcon.setImageResource(WifiHelper.getIconResId());
    }
}
