/*
 * Lists the imported scan files and starts a scan connection from the action bar. refreshList runs
 * a ScanFilesTask on a thread pool, stores the result in pendingResult and binds it through
 * initAdapter, and the adapter's selection count then drives the footer buttons and counters. The
 * connect button runs checkWifiSettings, which either opens a how-to screen or hands off to
 * WifiHelper's auto-connect. onManualConnect starts DFEConnectionService with a Messenger around
 * FragmentHandler, whose replies reach handleServiceMessage. Dialog results come back by tag to
 * onPositiveClicked, and initViews must have run before initAdapter, updateCounts or
 * updateButtonStates touch the views.
 */
package jp.co.beltelio.mcopy.scan.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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

import app.filetask.FileDeleteTask;
import app.filetask.ScanFilesTask;
import app.filetask.WifiConnectTask;
import app.file.DocumentFileOperator;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.model.PrintSettings;
import app.scan.adapter.ImportedScanFileListAdapter;
import app.scan.adapter.ScanFileListBaseAdapter;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.SdCardHelper;
import jp.co.beltelio.mcopy.wifi.WifiChangeReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToConnectDfeActivity;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanProcessActivity;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelFragmentProgressDialogWithCancel;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;
import jp.co.beltelio.mcopy.utils.WifiHelper;

public class TalrovelImportedScanFileListFragment extends TalrovelBaseFragment
		implements
			BaseTalrovelDialogFragment.OnDialogButtonListener,
			TalrovelFragmentProgressDialogWithCancel.CancelListener,
			WifiChangeReceiver.WifiChangeListener,
			View.OnClickListener,
			ScanFileListBaseAdapter.NotifyListener,
			WifiHelper.WifiCallback {

	/**
	 * Tag passed to every AppLog and Log call in this class, built by AppLog.formatTag from the
	 * class name.
	 */
	public static final String LOG_TAG = AppLog
			.formatTag("TalrovelImportedScanFileListFragment");
	@Override
	public String getLogName() {
		return "TalrovelImportedScanFileListFragment";
	}
	// メンバー変数
	public boolean mAppModeOnStartActivityForResult;

	public View mRootView;
	public ListView mListView;
	public LinearLayout mListHeader;

	public ImageButton mPreviewButton;
	public ImageButton mEditButton;
	public ImageButton mSendButton;

	public TextView mSelectHintText;
	public TextView mEmptyText;
	public TextView mStorageText;
	public TextView mModeText;
	/**
	 * Stays null until the first ScanFilesTask result reaches initAdapter; methods that read it
	 * without a null check (getSelectedDocuments, openScanProcess, updateCounts, showDeleteDialog,
	 * deleteSelected) may only run after that first load.
	 */
	public ImportedScanFileListAdapter mAdapter;

	public TextView mTitleText;
	public TextView mTitleCountText;

	public TextView mCountText;
	public View mWifiListItem;
	public TextView mWifiText;
	public ImageView mWifiIcon;

	/**
	 * One operator shared by refreshList, which hands it to ScanFilesTask, and deleteSelected,
	 * which calls startDelete on it.
	 */
	public final DocumentFileOperator asyncRunner = new DocumentFileOperator();

	/**
	 * Wrapped in a Messenger in onManualConnect so the connection service can post its replies
	 * back to this fragment.
	 */
	public final Handler mMessageHandler = new FragmentHandler(this);

	/**
	 * Handed in by WifiHelper through setTask; it is cancelled on progress-dialog cancel and in
	 * onDestroy, and while non-null ensureDataLoaded skips its reload.
	 */
	public WifiConnectTask mTask;
	public WifiChangeReceiver mWifiChangeReceiver;

	/**
	 * Latest scan result, null until the first load completes; refreshAll only binds the adapter
	 * once it is set.
	 */
	public ScanFilesTask.ScanResult pendingResult;

	@Override
	public void onCancelClicked(String dialogTag) {
		// The cancel button does nothing unless a connect task was handed over through setTask.
		if (mTask != null) {
			mTask.cancelTask();
		}
	}

	public void onScanDirectoryCreated() {
	    // The list is refreshed whether or not createScanDirectory reports success; only the
	    // success is logged.
	    if (AppBean.getInstance().createScanDirectory()) {
    		AppLog.logInfo(LOG_TAG,"scanディレクトリ生成成功");
	    }
		refreshList();
		refreshAll();
	}

	@Override
	public void onClick(View v) {
		// Only the Wi-Fi action view is handled here, and mWifiListItem is assigned in
		// initActionBarIcon. A null error means no specific cause, so the generic Wi-Fi dialog is
		// shown. Otherwise the cause is stored as the last error before the detail screen opens.
		if (v.getId() == mWifiListItem.getId()) {
			Constant.TalrovelErrorType error = WifiHelper.getConnectionError();
			if (error == null) {
				WifiHelper.showWifiErrorDialog(this);
			} else {
				PrintSettings.setLastError(error);
				startActivity(new Intent(getActivity(),
						TalrovelErrorDetailActivity.class));
				getActivity().overridePendingTransition(
						R.anim.slide_in_right, R.anim.stay);
			}
		}
	}

	// 選択を解除してリストを再読み込みします.
	public void reloadData() {
		if (mAdapter != null) {
			mAdapter.uncheckAll();
		}
		// refreshList starts an asynchronous reload, while refreshAll rebinds the views at once
		// with whatever pendingResult already holds.
		refreshList();
		refreshAll();
	}

	/**
	 * Static, and holding the fragment only through a WeakReference, so queued service messages do
	 * not keep the fragment alive; a message that arrives after the fragment is collected is
	 * dropped.
	 */
	public static class FragmentHandler extends Handler {
		public final WeakReference<TalrovelImportedScanFileListFragment> fragmentRef;

		public FragmentHandler(TalrovelImportedScanFileListFragment fragment) {
			fragmentRef = new WeakReference<TalrovelImportedScanFileListFragment>(
					fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			TalrovelImportedScanFileListFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.handleServiceMessage(msg);
			}
		}
	}

	@Override
	public void onAutoConnect() {
		// Only logs an error; this screen starts the service itself through onManualConnect
		// instead.
		Log.e(LOG_TAG, "goToFileSendActivity: Wrong call form TalrovelImportedScanFileListFragment");
	}

	@Override
	public void onManualConnect() {
    	// サービスを起動
    	Intent intent = new Intent(getActivity().getApplicationContext(), DFEConnectionService.class);
    	Messenger messenger = new Messenger(mMessageHandler);
    	// The service replies through this Messenger, so handleServiceMessage runs on the thread
    	// of mMessageHandler.
    	intent.putExtra("INTENT_KEY_MESSENGER", messenger);
    	// No documents are sent, so the selected-document list extra is null and the
    	// confirm-number extra is empty.
    	intent.putParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT", null);
    	// The same "02" app type is passed to the how-to screen, handleAutoConnect and
    	// confirmAutoConnect.
    	intent.putExtra("INTENT_KEY_APP_TYPE", "02");
    	intent.putExtra("BUNDLE_KEY_CONNECTION_CONFIRM_NUMBER", "");
    	intent.putExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE", "30");
    	// Started through the application context rather than the activity.
    	getActivity().getApplicationContext().startService(intent);
	}

	@Override
	public void onFailure() {
		startActivity(new Intent(getActivity(), TalrovelErrorDetailActivity.class));
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.stay);
	}

	/**
	 * msg.obj must be a DFEServiceMessageType: any other type fails the cast, and null reaches the
	 * switch in mapErrorType, which throws when the SD card is ready. Every value other than
	 * FINISH_INITIALIZE is handled as an error.
	 */
	public final void handleServiceMessage(final Message msg) {
		AppLog.logDebug(LOG_TAG, "msg=>" + msg.obj);
		if ((DFEServiceMessageType) msg.obj == DFEServiceMessageType.FINISH_INITIALIZE) {
			openScanProcess();
		} else {
			showErrorDetail((DFEServiceMessageType) msg.obj);
		}
	}

	/**
	 * Show Error Detail Screen
	 */
	public final void showErrorDetail(final DFEServiceMessageType msg) {
		// The SD card check wins over the message: for example, MEMORY_ACCESS_ERROR arriving with
		// the card removed shows SDCARD_ERR_UNPLUG, not SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED.
		if (!TalrovelHelper.isSdCardReady()) {
			PrintSettings.setLastError(Constant.TalrovelErrorType.SDCARD_ERR_UNPLUG);
			startActivity(new Intent(getActivity(),
					TalrovelErrorDetailActivity.class));
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.stay);
			return;
		}

		final Constant.TalrovelErrorType detail = mapErrorType(msg);
		// Types that mapErrorType does not know yield null, so nothing is shown beyond the log
		// line.
		if (detail != null) {
			PrintSettings.setLastError(detail);
			startActivity(new Intent(getActivity(),
					TalrovelErrorDetailActivity.class));
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.stay);
		}
	}

	/**
	 * DFEServiceMessageType種類に応じて、TalrovelErrorType種類に変換する。
	 */
	public final Constant.TalrovelErrorType mapErrorType(final DFEServiceMessageType msg) {
		// Two message types share one error: DFE_PREPARATION_SCAN_FLAG_ERROR and IF_VERSION_ERROR
		// both give VERSION_ERR_NOT_MATCH. FINISH_INITIALIZE, if passed here, falls into default
		// and returns null.
		Constant.TalrovelErrorType detail = null;
		switch (msg) {
			case COMMAND_ID_ERROR :
				detail = Constant.TalrovelErrorType.SCAN_ERR_DFE_IN_CONNECTED_OTHER;
				break;
			case DFE_PREPARATION_SCAN_FLAG_ERROR :
			case IF_VERSION_ERROR :
				detail = Constant.TalrovelErrorType.VERSION_ERR_NOT_MATCH;
				break;
			case DFE_SERVICE_ERROR :
				detail = Constant.TalrovelErrorType.SERVICE_ERR_APP_DIFF_FROM_DFE;
				break;
			case MEMORY_ACCESS_ERROR :
				detail = Constant.TalrovelErrorType.SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED;
				break;
			case OTHER_ERROR :
				detail = Constant.TalrovelErrorType.SCAN_ERR_SYSTEM_OTHER;
				break;
			default :
				AppLog.logError(LOG_TAG, "unkown DFEServiceMessageType : " + msg);
				break;
		}
		return detail;
	}

	@Override
	public void setTask(WifiConnectTask task) {
		mTask = task;
	}

	// 選択中の文書を外部アプリへ送信します.
	public void sendToExternalApp(TalrovelHelper.IntentType actionType) {
		ArrayList<TalrovelDocument> documents = getSelectedDocuments();
		// Only the two failure results below open a dialog, each with its own message but the same
		// tag; any other result shows nothing.
		TalrovelHelper.ThrowIntentResult result = TalrovelHelper.launchDocumentIntent(getActivity().getApplicationContext(), documents, actionType);

		if (result == TalrovelHelper.ThrowIntentResult.CANNOT_START_INTENT) {
			// onPositiveClicked only logs for this tag, so OK has no further effect.
			DialogHelper.showConfirmDialog(getFragmentManager(),
					this,
					getString(R.string.error_talrovel_dialog_title), // タイトル
					getString(R.string.error_no_app_message), // 本文テキスト
					getString(R.string.dialog_ok), // OKボタン名
					"SEND_EXTERNAL_APP_ERROR");
		} else if (result == TalrovelHelper.ThrowIntentResult.CANNOT_CREATE_INTENT) {
			DialogHelper.showConfirmDialog(getFragmentManager(),
					this,
					getString(R.string.error_talrovel_dialog_title), // タイトル
					getString(R.string.error_file_format_message),// 本文テキスト
					getString(R.string.dialog_ok), // OKボタン名
					"SEND_EXTERNAL_APP_ERROR");
		}
	}

	// ライフサイクルメソッド
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for the options menu whose items initActionBarIcon fills.
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// On re-creation from saved state, dialogs are dismissed through DialogHelper before
			// the new load starts.
			DialogHelper.dismissForciblyDialog(getFragmentManager());
		}
		// Loading starts here, before onCreateView has inflated any view.
		refreshList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.logInfo(LOG_TAG,"TalrovelImportedScanFileListFragment-CreateView");
		// Inflated without attaching; the container attaches the returned root.
		this.mRootView = inflater.inflate(
				R.layout.talrovel_imported_scan_file_list_fragment, container,
				false);
		// Finds the views and disables the buttons; the adapter is bound only if a scan result
		// already arrived.
		refreshAll();

		// Registered once, on the first view, and unregistered in onDestroy; keep the two calls
		// paired.
		if (mWifiChangeReceiver == null) {
			mWifiChangeReceiver = new WifiChangeReceiver();
			WifiHelper.registerWifiReceiver(mWifiChangeReceiver, getActivity(), this);
		}

		return this.mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any connect task and unregisters the receiver created in onCreateView.
		if (mTask != null) {
			mTask.cancelTask();
		}
		if(mWifiChangeReceiver != null) {
			WifiHelper.unregisterWifiReceiver(mWifiChangeReceiver, getActivity());
		}
	}

	// アクションバーの手動接続ボタンとWi-Fi表示を初期化します.
	public void initActionBarIcon(Menu actionMenu) {
		// Returns early when no menu is given, so the Wi-Fi views stay unset and onWifiChanged
		// keeps returning early.
		if (actionMenu == null) {
			AppLog.logError(LOG_TAG, "initActionBarIcon() mActionMenu is NULL");
			return;
		}

		final MenuItem connectMenuItem = actionMenu
				.findItem(R.id.talrovel_menu_manual_connect);
		final LayoutInflater layoutInflater = LayoutInflater
				.from(getActivity());

		MenuItem wifiMenuItem = actionMenu
				.findItem(R.id.talrovel_menu_wifi_state);

		//手動接続ボタンの描画処理
		final View connectView = layoutInflater.inflate(
				R.layout.talrovel_manual_connect_layout, null);
		final Button connectButton = (Button) connectView.findViewById(R.id.talrovel_menu_manual_connect_id);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click only acts when DialogHelper.canExecuteClickEvent allows it.
				if (DialogHelper.canExecuteClickEvent()) {
					checkWifiSettings();
				}
			}
		});
		connectMenuItem.setActionView(connectView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		//ネットワーク表示ボタンの描画処理
		final View wifiView = layoutInflater.inflate(R.layout.talrovel_menu_wifi, null);
		mWifiText = (TextView) wifiView.findViewById(R.id.talrovel_menu_wifi_text);
		mWifiIcon = (ImageView) wifiView.findViewById(R.id.talrovel_menu_wifi_icon);
        // Kept in a field so onClick can match the clicked view by id.
        mWifiListItem = wifiView;
		mWifiListItem.setOnClickListener(this);

		wifiMenuItem.setActionView(wifiView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Called after mWifiIcon is set so the first Wi-Fi state is drawn; earlier calls returned
		// early.
		onWifiChanged();
	}

	// 選択状態の表示項目をリロードします.
	public final void initAdapter() {
		// Precondition: pendingResult is non-null and initViews has run, since both the
		// constructor and setDocuments read the result and mListView must exist.
		if (mAdapter == null) {
			// アダプター未生成の場合は新規生成
			mAdapter = new ImportedScanFileListAdapter(this, this.mRootView.getContext(), pendingResult.getDocuments());
			mAdapter.setFragment(this);
		} else {
			// アダプター生成済みの場合は表示リストのみ更新
			mAdapter.setDocuments(pendingResult.getDocuments());
		}
		// Set on every call because initViews may have found a new ListView since the last
		// binding.
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		updateCounts();
		updateButtonStates();
	}

	// 表示項目をリロードします.
	public final void refreshAll() {
		// initViews finds the views again and resets all three buttons to disabled;
		// updateButtonStates then restores them from the adapter's selection.
		initViews();
		if (pendingResult != null) {
			initAdapter();
			// Thumbnails load after a refresh. The scroll listener shows only icons during a
			// touch scroll and loads the thumbnails again when scrolling stops.
			mAdapter.setIconsOnly(false);
		}
		// セットしたアダプターのステートに従って、ボタンの活性化を初期化
		updateButtonStates();
	}

	@Override
	public void onNotifyChanged() {
		updateButtonStates();
		updateCounts();
	}

	@Override
	public void onWifiChanged() {
		// The Wi-Fi receiver can fire before the action bar views exist; it returns without work
		// until then.
		if(mWifiIcon == null) {
			return;
		}
		WifiHelper.updateState();
		mWifiText.setText(WifiHelper.getStatusText());
		mWifiIcon.setImageResource(WifiHelper.getIconResId());
	}

	public final void dismissProgressDialog() {
		AppLog.logInfo(LOG_TAG,"dismissProgressDialog");
		DialogHelper.dismissProgressDialog(getFragmentManager());

	}

	public final void showProgressDialog() {
		AppLog.logInfo(LOG_TAG,"showProgressDialog");
		DialogHelper.showIndeterminateProgress(getFragmentManager());
	}

	public final ArrayList<TalrovelDocument> getSelectedDocuments() {
		// Precondition: the adapter exists, which holds only after the first load.
		return mAdapter.getSelectedDocuments();
	}

	public final void openScanProcess() {
		// Selection is cleared before the scan process screen opens.
		mAdapter.uncheckAll();
		startActivity(new Intent(this.getActivity().getApplicationContext(),
				TalrovelScanProcessActivity.class));
	}

	public void ensureDataLoaded() {
		if (mAdapter == null) {
			AppLog.logError(LOG_TAG,"mAdapter is null");
			return;
		}
		// SDカード未装着、または未選択かつ接続処理中でない場合のみ再読み込みする
		if (!TalrovelHelper.isSdCardReady() || (mAdapter.getSelectedCount() == 0 && mTask == null)) {
			refreshList();
			refreshAll();
		}
	}

	// 描画要素の初期化
	public final void initViews() {
		View fabView = this.mRootView.findViewById(R.id.floating_search_menu);
		// The floating search menu in the shared layout is hidden on this screen.
		fabView.setVisibility(View.GONE);
		mPreviewButton = (ImageButton) this.mRootView
				.findViewById(R.id.preview_button);
		// Buttons start disabled and grey until updateButtonStates applies the selection.
		mPreviewButton.setEnabled(false);
		mPreviewButton.setImageResource(R.drawable.footer_bt_gray_detaile);

		mEditButton = (ImageButton) this.mRootView
				.findViewById(R.id.edit_button);
		mEditButton.setEnabled(false);
		mEditButton.setImageResource(R.drawable.footer_bt_gray_edit);

		mSendButton = (ImageButton) this.mRootView
				.findViewById(R.id.send_button);
		mSendButton.setEnabled(false);
		mSendButton.setImageResource(R.drawable.footer_bt_gray_send);

		mSelectHintText = (TextView) this.mRootView
				.findViewById(R.id.no_content_text);
		mEmptyText = (TextView) this.mRootView
				.findViewById(R.id.content_empty_text);
		mStorageText = (TextView) this.mRootView
				.findViewById(R.id.talrovel_storage_information);
	    // Runs after mStorageText is found; likewise updateModeText needs mModeText.
	    updateStorageText();
		mModeText = (TextView) this.mRootView
				.findViewById(R.id.talrovel_print_mode_information);
		updateModeText();
		mListView = (ListView) this.mRootView.findViewById(R.id.content_list);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount,
					int totalItemCount) {
				// Scroll positions are only logged.
				AppLog.logInfo(LOG_TAG,"onScroll "
						+ String.format(
								"firstVisibleItem=>%d visibleItemCount=>%d totalItemCount=>%d",
								firstVisibleItem, visibleItemCount,
								totalItemCount));
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
						AppLog.logInfo(LOG_TAG,"スクロールしていない OnScrollListener.SCROLL_STATE_IDLE");
						// When scrolling stops, thumbnails load again and the list is redrawn.
						mAdapter.setIconsOnly(false);
						mAdapter.notifyDataSetChanged();
						break;

					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
						AppLog.logInfo(LOG_TAG,"スクロール中 OnScrollListener.SCROLL_STATE_TOUCH_SCROLL");
						// Only touch scrolling switches to icons only; a fling leaves the flag as
						// it was until the list goes idle.
						mAdapter.setIconsOnly(true);

						break;

					case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
						AppLog.logInfo(LOG_TAG,"はじいたとき OnScrollListener.SCROLL_STATE_FLING");
						break;
				}
			}
		});

		mListHeader = (LinearLayout) this.mRootView
				.findViewById(R.id.list_header);
		mCountText = (TextView) this.mRootView
				.findViewById(R.id.selecte_count_label);
		mTitleText = (TextView) this.mRootView
				.findViewById(R.id.header_title_text);
		mTitleCountText = (TextView) this.mRootView
				.findViewById(R.id.header_select_count_text);
		TextView pathText = (TextView) this.mRootView
				.findViewById(R.id.path_text);
		// Fixed title text for the path bar.
		pathText.setText(R.string.message_name_list);

		// Navigation drawer がある場合lockする
		DrawerLayout drawer = (DrawerLayout) this.mRootView.findViewById(R.id.talrovel_drawer_layout);
		if (drawer != null) {
			// If the layout has a drawer, it is locked closed on this screen.
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	// 表示項目選択状態を更新します.
	public final void updateCounts() {
		// mCountText shows countActive, while the header count shows getSelectedCount; they are
		// separate adapter figures.
		final int itemCount = mAdapter.getCount();
		mCountText.setText(mAdapter.countActive() + "");
		mTitleText.setText(getString(R.string.count_file));
		mTitleCountText.setText(mAdapter.getSelectedCount() + "");

		// With items, the hint and header show and the empty text hides; with zero items, for
		// example after deleting the last file, the empty text shows instead.
		if (itemCount != 0) {

			mSelectHintText.setVisibility(View.VISIBLE);
			mEmptyText.setVisibility(View.GONE);
			mListHeader.setVisibility(View.VISIBLE);
		} else {
			mSelectHintText.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.VISIBLE);
			mListHeader.setVisibility(View.GONE);
		}
	}

	// ボタンのアクティブ/非アクティブを更新します.
	public final void updateButtonStates() {
		ImportedScanFileListAdapter adapter = this.mAdapter;

		// Safe before the first load: the buttons keep the disabled state set by initViews.
		if (adapter == null) {
			return;
		}

		final int selectCount = adapter.getSelectedCount();

		// 0 selected disables all three buttons; exactly 1 enables all; 2 or more enable preview
		// and send but keep edit disabled and grey.
		if (selectCount == 0) {
			mPreviewButton.setEnabled(false);
			mPreviewButton
					.setImageResource(R.drawable.footer_bt_gray_detaile);
			mSendButton.setEnabled(false);
			mSendButton.setImageResource(R.drawable.footer_bt_gray_send);
			mEditButton.setEnabled(false);
			mEditButton.setImageResource(R.drawable.footer_bt_gray_edit);
		} else if (selectCount == 1) {
			mPreviewButton.setEnabled(true);
			mPreviewButton.setImageResource(R.drawable.footer_bt_detaile);
			mSendButton.setEnabled(true);
			mSendButton.setImageResource(R.drawable.footer_bt_send);
			mEditButton.setEnabled(true);
			mEditButton.setImageResource(R.drawable.footer_bt_edit);
		} else if (selectCount > 1) {
			mPreviewButton.setEnabled(true);
			mPreviewButton.setImageResource(R.drawable.footer_bt_detaile);
			mSendButton.setEnabled(true);
			mSendButton.setImageResource(R.drawable.footer_bt_send);
			mEditButton.setEnabled(false);
			mEditButton.setImageResource(R.drawable.footer_bt_gray_edit);
		}
	}

	/**
	 * 記憶場所テキストの更新
	 */
	public final void updateStorageText() {
		// Label followed by the free-space text from TalrovelHelper for this activity.
		mStorageText.setText(getText(R.string.label_storage)
		        + TalrovelHelper.getAvailableSpaceText(getActivity()));
	}

    public final void updateModeText() {
        // Both branches build the same label, colon, space and trailing text, differing only in SD
        // card or built-in memory.
        if (AppBean.getInstance().isScanSaveToSdCard()) {
            mModeText.setText(getString(R.string.label_saved_place)
                    + getString(R.string.label_colon)
                    + getString(R.string.label_space)
                    + getString(R.string.listitem_name_sdcardmemory)
                    + getString(R.string.label_stop_searching));
        } else {
            mModeText.setText(getString(R.string.label_saved_place)
                    + getString(R.string.label_colon)
                    + getString(R.string.label_space)
                    + getString(R.string.listitem_name_builtinmemory)
                    + getString(R.string.label_stop_searching));
        }
    }

	// 選択項目の削除確認ダイアログを表示します.
	public void showDeleteDialog() {
		// The count, for example 3, is formatted into the confirm message with the file unit. OK
		// returns the tag to onPositiveClicked, which calls deleteSelected.
		final int selectCount = mAdapter.getSelectedCount();
		DialogHelper.showConfirmDialogWithNegative(getFragmentManager(),
				this,
				getString(R.string.dialog_title_delete_confirm),
				getString(R.string.message_delete_confirm, selectCount,
						getString(R.string.label_file_unit)),
				getString(R.string.dialog_button_delete),
				getString(R.string.dialog_button_cancel),
				"DELETE_DIALOG_IDENTIFIER");
	}

	/**
	 * Steps in order: location permission, location setting, then SD card space when saving to the
	 * card, and finally the how-to screen or auto-connect. The first failing step stops it.
	 */
	public final void checkWifiSettings() {
		//位置情報か、位置情報へのアクセス権限が無効に設定されている場合は、エラー画面を表示し、以降の処理を行わない。
		Constant.TalrovelErrorType error = null;
		// Permission is checked first, so when both are off the permission error is reported.
		if (!WifiHelper.hasLocationPermission()) {
			error = Constant.TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_PERMISSION_OFF;
		} else if (WifiHelper.isLocationOff()) {
			error = Constant.TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_OFF;
		}
		if (error != null) {
			PrintSettings.setLastError(error);
			startActivity(new Intent(getActivity(),
					TalrovelErrorDetailActivity.class));
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.stay);
			return;
		}

		// Free space is logged at error level on every connect attempt.
		AppLog.logError(LOG_TAG,"保存可能サイズ=>" + TalrovelHelper.getFreeSpaceBytes());
		if (AppBean.getInstance().isScanSaveToSdCard()) {
			// When saving to the card, no mounted volume or zero free bytes stops here. The
			// dialog's positive button switches to internal storage and runs this method again.
			if (SdCardHelper.getMountedVolumes().isEmpty() ||
					TalrovelHelper.getFreeSpaceBytes() == 0) {
				showSdEjectDialog();
				return;
			}
		}
		// While AppBean asks for the how-to screen, it opens instead of connecting; otherwise
		// WifiHelper takes over with this fragment as both listener and callback.
		if(AppBean.getInstance().isShowHowToConnect()) {
			final Intent intent = new Intent(this.getActivity()
					.getApplicationContext(), TalrovelHowToConnectDfeActivity.class);
			intent.putExtra("INTENT_KEY_APP_TYPE", "02");
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.stay);
		} else {
			WifiHelper.handleAutoConnect(this, this, "02");
		}
	}

	public final void openWifiSettings() {
		// Opens the system Wi-Fi settings; reached from the Wi-Fi state settings dialog tag.
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	public final void refreshList() {
		AppLog.logInfo(LOG_TAG, "refreshList");
		// The progress dialog is dismissed in onLoaded and again in onFinish.
		showProgressDialog();
		// THREAD_POOL_EXECUTOR lets overlapping refreshes run in parallel, so pendingResult holds
		// whichever onLoaded arrives last.
		new ScanFilesTask(asyncRunner, new ScanFilesTask.ScanListener() {
			@Override
			public void onLoaded(ScanFilesTask.ScanResult result) {
				// Selection is cleared only when the card is ready and an adapter exists;
				// otherwise the new result is bound as is.
				if (TalrovelHelper.isSdCardReady() && mAdapter != null) {
					mAdapter.uncheckAll();
				}
				pendingResult = result;
				// Binds straight into the views, so this relies on onCreateView having run by the
				// time the result is delivered.
				initAdapter();
				dismissProgressDialog();
			}

			@Override
			public void onFinish() {
				dismissProgressDialog();
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public final void showSdEjectDialog() {
		//カード保存時のみ表示。端末メモリの場合は表示しない。
		if (AppBean.getInstance().isScanSaveToSdCard()) {
			DialogHelper.showConfirmDialogWithNegative(getFragmentManager(),
					this, null,
					getString(R.string.error_sdcard_eject_message),
					getString(R.string.dialog_button_setting),
					getString(R.string.dialog_cancel),
					"SD_EJECT_DIALOG");
		}
	}

	@Override
	public void onPositiveClicked(String dialogTag) {
		// Routes by tag. Tags without a branch here, such as the one from showDfeErrorDialog, do
		// nothing on OK.
		if ("DELETE_DIALOG_IDENTIFIER".equals(dialogTag)) {
			deleteSelected();
		} else if ("ERROR_DIALOG_IDENTIFIER".equals(dialogTag)) {
			getActivity().finish();
		} else if ("SD_EJECT_DIALOG".equals(dialogTag)) {
			// Switch to internal storage, clear the selection, refresh the labels and list, then
			// retry the connect checks, which now skip the SD card test.
			AppBean.getInstance().switchToInternalStorage();
            mAdapter.uncheckAll();
            updateButtonStates();
			updateStorageText();
			updateModeText();
            refreshList();
			checkWifiSettings();
        } else if ("WIFI_AUTO_CONNECT_CONFIRM_DIALOG_IDENTIFIER".equals(dialogTag)) {
			// Confirms the auto-connect with the current task and the same "02" app type.
			WifiHelper.confirmAutoConnect(this, this, mTask, dialogTag, "02");
		} else if ("SEND_EXTERNAL_APP_ERROR".equals(dialogTag)) {
			AppLog.logError(LOG_TAG, "application not found error!!!");
		} else if ("WIFI_STATE_SETTING_DIALOG_IDENTIFIER".equals(dialogTag)) {
			openWifiSettings();
		}
	}

	//onPause
	@Override
	public void onPause() {
		super.onPause();
		// Only after the first load; before that there are no documents to store.
		if (mAdapter != null) {
			// 最新の選択状態を保存する
			AppBean.getInstance().setDocuments(mAdapter.getDocuments());
		}
	}

	//Nagative
	@Override
	public void onNegativeClicked(String dialogTag) {
	}

	//---------選択項目の削除-----------
	public final void deleteSelected() {
		// 最新の選択状態を保存する
		AppBean.getInstance().setDocuments(mAdapter.getDocuments());

		showProgressDialog();
		asyncRunner.startDelete(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onFailure() {
				// Failure closes the progress dialog and shows an error whose OK, through
				// ERROR_DIALOG_IDENTIFIER, finishes the activity.
				dismissProgressDialog();

				// ファイル削除に失敗した場合エラーを表示
				DialogHelper.showConfirmDialog(
						getFragmentManager(), //FragmentManager
						TalrovelImportedScanFileListFragment.this, //OnDialogButtonListener
						getString(R.string.error_talrovel_dialog_title), // タイトル
						getString(R.string.error_file_delete_message), // 本文テキスト
						getString(R.string.dialog_ok), // OKボタン名
						"ERROR_DIALOG_IDENTIFIER");
				}

			@Override
			public void onSuccess() {
				// Success does not dismiss the progress dialog here; refreshList shows it again
				// and its onLoaded or onFinish closes it.
				refreshList();
			}
		});
	}

	public void handleNewIntent(Intent intent) {
		AppLog.logInfo(LOG_TAG, "receiveNewIntent");
		// The intent's content is ignored; the list simply reloads.
		refreshList();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logInfo(LOG_TAG, "onActivityResult"
				+ "  requestCode  => " + requestCode + " resultCode => " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Request code 2 pairs with the mode captured in startActivityForResult below.
			case 2:
				if (mAdapter == null) {
					return;
				}
				boolean newMode = AppBean.getInstance().isScanSaveToSdCard();
				//保存先が変わった場合は、リスト表示を強制更新する。
				if(newMode != mAppModeOnStartActivityForResult) {
					mAdapter.uncheckAll();
					updateButtonStates();
					updateStorageText();
					updateModeText();
					refreshList();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Records the storage mode only for request code 2, before delegating.
		if (requestCode == 2) {
			mAppModeOnStartActivityForResult = AppBean.getInstance().isScanSaveToSdCard();
		}
		super.startActivityForResult(intent, requestCode);
	}

	public void showDfeErrorDialog() {
		// エラーダイヤログ表示
		// エラーダイヤログの文言読込
		final String errorTitle = getString(R.string.error_talrovel_dialog_title);
		final String errorMessage = getString(R.string.error_data_broken_message);
		final String errorBtn = getString(R.string.error_talrovel_button_text);

		// Its tag has no branch in onPositiveClicked, so the button triggers nothing there.
		DialogHelper.showConfirmDialog(getFragmentManager(), this, errorTitle,
				errorMessage, errorBtn, "DFE_SERVICE_RESULT_DIALOG_IDENTIFIER");
	}
}
