/*
 * Receives content shared into the app through ACTION_SEND or ACTION_SEND_MULTIPLE, gathers the
 * shared streams and texts into three lists, and imports them in the background through
 * DocumentFileOperator. When the view is created, handleIncomingIntent parses the host activity's
 * intent, startImport shows a progress dialog and starts the load task, and importListener
 * receives the outcome for each item. handleResults then reports problems one kind per dialog. The
 * confirm buttons of the download, unsupported, name and size dialogs call it again while outcomes
 * remain. Empty input, no network or nothing importable ends the screen.
 */
package jp.co.beltelio.mcopy.main.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.file.DocumentFileOperator;
import app.filetask.CreateImportFileListTask;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AndroidHelper;
import app.util.AppLog;
import app.util.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.app.ShareFileManager;
import jp.co.beltelio.mcopy.print.activities.TalrovelSelectServiceActivity;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class ImportFileFromExternalAppFragment extends TalrovelBaseFragment implements BaseTalrovelDialogFragment.OnDialogButtonListener
{
	public static final String TAG = AppLog.formatTag(ImportFileFromExternalAppFragment.class.getSimpleName());
	public final DocumentFileOperator documentFileOperator = new DocumentFileOperator();
	/**
	 * Shared streams are split by scheme: content provider URIs go here, and other URIs go into
	 * filePaths as their path strings.
	 */
	public final ArrayList<Uri> contentUris = new ArrayList<Uri>();
	public final ArrayList<String> filePaths = new ArrayList<String>();
	/**
	 * Plain and HTML text shared with the files, or instead of them, goes into this one list.
	 */
	public ArrayList<String> textItems = new ArrayList<String>();

	/**
	 * Outcomes from the load task, which can repeat a kind. The list shrinks as handleResults
	 * removes each kind it reports.
	 */
	public ArrayList<ImportResults> results;
	
	public final CreateImportFileListTask.FileListCallback importListener = new CreateImportFileListTask.FileListCallback()
	{
		@Override
		public void onResult(ArrayList<ImportResults> results)
		{
			// The progress dialog opened by startImport is dismissed before the results are
			// examined.
			DialogHelper.dismissProgressDialog(getFragmentManager());
			ImportFileFromExternalAppFragment.this.results = results;
			handleResults();
		}
	};

	public final void handleSendIntent(Intent intent)
	{
		AppLog.logDebug(TAG, "handleSendIntent");
		Uri item = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		String html = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
		// A share with no stream, text or HTML closes the host activity without starting an
		// import.
		if((item == null) && (text == null) && (html == null))
		{
			AppLog.logDebug(TAG, "import file empty");
			getActivity().finish();
			return;
		}
		if(TextUtils.isEmpty(text) == false)
		{
			textItems.add(text);
		}
		if(TextUtils.isEmpty(html) == false)
		{
			textItems.add(html);
		}
		if(item != null)
		{
			if(AndroidHelper.isContentUri(item) == true)
			{
				AppLog.logDebug(TAG, "handle ContentProvider");
				contentUris.add(item);
			}
			else
			{
				AppLog.logDebug(TAG, "handle FilePath");
				String path = item.getPath();
				// Paths that resolve inside this app's data directory are left out of the import.
				if(isInsideAppDataDir(path) == false)
				{
					filePaths.add(path);
				}
			}
		}
		startImport();
	}

	/**
	 * Canonical paths are compared so that ".." segments and symbolic links are resolved first.
	 * Appending the separator keeps /data/data/ab from matching /data/data/a. A null path counts
	 * as outside. A path that can't be resolved counts as inside, so the caller drops it.
	 */
	private boolean isInsideAppDataDir(String path)
	{
		if(path == null)
		{
			return false;
		}
		try
		{
			String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		}
		catch(IOException e)
		{
			return true;
		}
	}

	public final boolean hasNoInternetAccess(ArrayList<ImportResults> result)
	{
		return result.contains(ImportResults.NO_INTERNET_ACCESS);
	}

	public final void handleSendMultipleIntent(Intent intent)
	{
		AppLog.logDebug(TAG, "handleSendMultipleIntent");
		ArrayList<Uri> items = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		ArrayList<String> textList = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
		ArrayList<String> htmlList = intent.getStringArrayListExtra(Intent.EXTRA_HTML_TEXT);
		// Each extra may be absent or empty, and the screen closes only when all three are.
		if((TalrovelHelper.isNullOrEmpty(items) == true) && (TalrovelHelper.isNullOrEmpty(textList) == true) && (TalrovelHelper.isNullOrEmpty(htmlList) == true))
		{
			AppLog.logDebug(TAG, "import file empty");
			getActivity().finish();
			return;
		}
		if(TalrovelHelper.isNullOrEmpty(textList) == false)
		{
			for(String text : textList)
			{
				textItems.add(text);
			}
		}
		if(TalrovelHelper.isNullOrEmpty(htmlList) == false)
		{
			for(String html : htmlList)
			{
				textItems.add(html);
			}
		}
		if(TalrovelHelper.isNullOrEmpty(items) == false)
		{
			for(Uri uri : items)
			{
				if(AndroidHelper.isContentUri(uri) == true)
				{
					AppLog.logDebug(TAG, "handle ContentProvider");
					contentUris.add(uri);
				}
				else
				{
					AppLog.logDebug(TAG, "handle FilePath");
					String path = uri.getPath();
					if(isInsideAppDataDir(path) == false)
					{
						filePaths.add(path);
					}
				}
			}
		}
		startImport();
	}

	/**
	 * Returns true only when every entry is UNSUPPORTED_FILE. An empty list also gives true, which
	 * is why handleResults checks for emptiness first.
	 */
	public final boolean allUnsupported(ArrayList<ImportResults> results)
	{
		boolean allUnsupported = true;
		for(ImportResults result: results)
		{
			if(result != ImportResults.UNSUPPORTED_FILE)
			{
				return false;
			}
		}
		return allUnsupported;
	}

	public final void startImport()
	{
		DialogHelper.showIndeterminateProgress(getFragmentManager());
		// The progress dialog is already showing here. If filtering left all three lists empty,
		// the activity finishes instead of starting the task.
		if((TalrovelHelper.isNullOrEmpty(filePaths) == true) && (TalrovelHelper.isNullOrEmpty(contentUris) == true) && (TalrovelHelper.isNullOrEmpty(textItems) == true))
		{
			AppLog.logDebug(TAG, "import file empty");
			getActivity().finish();
			return;
		}
		documentFileOperator.startLoadTask(getActivity().getApplicationContext(), importListener, contentUris, filePaths, textItems);
	}

	@Override
	public String getLogName()
	{
		return "ImportFileFromExternalAppFragment";
	}

	public final void exitApp()
	{
		getActivity().finish();
		getActivity().moveTaskToBack(true);
	}
	
	public final void goToServiceSelection()
	{
		Intent intent = new Intent(getActivity(), TalrovelSelectServiceActivity.class);
		startActivity(intent);
		getActivity().finish();
	}

	public final void handleIncomingIntent()
	{
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only the two send actions with a MIME type set are handled; anything else closes the
		// host activity.
		if(Intent.ACTION_SEND.equals(action) && (type != null))
		{
			handleSendIntent(intent);
		}
		else if(Intent.ACTION_SEND_MULTIPLE.equals(action) && (type != null))
		{
			handleSendMultipleIntent(intent);
		}
		else
		{
			getActivity().finish();
		}
	}

	/**
	 * Dialogs follow a fixed priority: no network, all unsupported, download errors, unsupported
	 * files, name length, size, other failures, then success. Each error branch removes every
	 * entry of its kind before it shows its dialog. For example, [SUCCESS, DOWNLOAD_ERROR,
	 * FILE_SIZE_LIMIT_OVER] shows the download dialog, then after OK the size dialog, then after
	 * OK opens service selection.
	 */
	public final void handleResults()
	{
		if(results == null)
		{
			return;
		}
		if(results.isEmpty() == false)
		{
			boolean hasNoInternetAccess = hasNoInternetAccess(results);
			if(hasNoInternetAccess == true)
			{
				showNoInternetDialog();
				return;
			}

			boolean allUnsupported = allUnsupported(results);
			if(allUnsupported == true)
			{
				showNoFileSupportedDialog();
				return;
			}

			if(results.contains(ImportResults.DOWNLOAD_ERROR))
			{
				results.removeAll(Collections.singleton(ImportResults.DOWNLOAD_ERROR));
				showDownloadErrorDialog();
				return;
			}
			if(results.contains(ImportResults.UNSUPPORTED_FILE))
			{
				results.removeAll(Collections.singleton(ImportResults.UNSUPPORTED_FILE));
				showUnsupportedFileDialog();
				return;
			}
			if(results.contains(ImportResults.FILE_NAME_LIMIT_OVER))
			{
				results.removeAll(Collections.singleton(ImportResults.FILE_NAME_LIMIT_OVER));
				showFileNameLimitDialog();
				return;
			}
			if(results.contains(ImportResults.FILE_SIZE_LIMIT_OVER))
			{
				results.removeAll(Collections.singleton(ImportResults.FILE_SIZE_LIMIT_OVER));
				showFileSizeLimitDialog();
				return;
			}
			if(results.contains(ImportResults.FAILED))
			{
				results.removeAll(Collections.singleton(ImportResults.FAILED));
				TalrovelHelper.showImportErrorDialog(ImportResults.FAILED, getFragmentManager(), this, true,
						ShareFileManager.getInstance().countByResult(ImportResults.FAILED));
				return;
			}
			if(results.contains(ImportResults.SUCCESS))
			{
				// Only one SUCCESS entry is removed, because goToServiceSelection finishes the
				// activity anyway.
				results.remove(ImportResults.SUCCESS);
				goToServiceSelection();
			}
		}
	}

	public final void showNoFileSupportedDialog()
	{
		DialogHelper.showConfirmDialog(
				getFragmentManager(), this,
				getString(R.string.title_confirm),
				getString(R.string.message_no_printable_files),
				getString(R.string.button_alert_ok),
				"DIALOG_NO_FILE_SUPPORTED_PRINT");
	}

	public final void showFileNameLimitDialog()
	{
		// The count comes from ShareFileManager rather than the results list, whose entries of
		// this kind were already removed.
		int count = ShareFileManager.getInstance().countByResult(ImportResults.FILE_NAME_LIMIT_OVER);
		DialogHelper.showConfirmDialog(
				getFragmentManager(), this,
				getString(R.string.title_confirm),
				String.format(getString(R.string.message_file_name_too_long),count,getString(R.string.unit_files)),
				getString(R.string.button_alert_ok),
				"FILE_ADD_FAILURE_ERROR_DIALOG");
	}

	public final void showFileSizeLimitDialog()
	{
		int count = ShareFileManager.getInstance().countByResult(ImportResults.FILE_SIZE_LIMIT_OVER);
		// The format string receives six arguments in this order: the literal 10 with the MB unit,
		// the file count with the file unit, then 10 with the MB unit again.
		DialogHelper.showConfirmDialog(
				getFragmentManager(), this,
				getString(R.string.title_confirm),
				String.format(getString(R.string.message_file_too_large),
						10,getString(R.string.unit_mb),
						count, getString(R.string.unit_files),
						10, getString(R.string.unit_mb)),
				getString(R.string.button_alert_ok),
				"FILE_ADD_FAILURE_ERROR_DIALOG");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		AppLog.logInfo(TAG, "ImportFileFromExternalAppFragment-CreateView");
		View view = inflater.inflate(R.layout.fragment_import_file_from_external_app, container, false);
		// Parsing begins while the view is built, so the import starts as soon as this fragment is
		// shown.
		handleIncomingIntent();
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels the load task started by startImport when the fragment is destroyed.
		documentFileOperator.cancelLoadTask();
	}

	@Override
	public void onNegativeClicked(String identifier)
	{
		if("DIALOG_HAS_FILE_UNSUPPORTED_PRINT".equals(identifier))
		{
			exitApp();
		}
	}

	@Override
	public void onPositiveClicked(String identifier)
	{
		AppLog.logInfo(TAG,"identifier : "+identifier);
		if("DIALOG_HAS_FILE_UNSUPPORTED_PRINT".equals(identifier))
		{
			// Continue resumes with the outcomes that remain; if none are left, nothing further
			// happens.
			if(results.isEmpty() == false)
			{
				handleResults();
			}
		}
		else if("DIALOG_NO_FILE_SUPPORTED_PRINT".equals(identifier) || "DIALOG_NO_INTERNET_ACCESS".equals(identifier))
		{
			exitApp();
		}
		else if("FILE_ADD_FAILURE_ERROR_DIALOG".equals(identifier))
		{
			// A null list returns without doing anything, remaining outcomes lead to the next
			// dialog, and an emptied list calls exitApp.
			if (results == null)
			{
				return;
			}
			if (results.isEmpty() == false)
			{
				handleResults();
				return;
			}
			exitApp();
		}
	}
	
	public final void showDownloadErrorDialog() 
	{
		int count = ShareFileManager.getInstance().countByResult(ImportResults.DOWNLOAD_ERROR);
		DialogHelper.showConfirmDialog(
				getFragmentManager(), this,
				getString(R.string.title_confirm),
				String.format(getString(R.string.message_download_failed), count, getString(R.string.unit_files)),
				getString(R.string.button_alert_ok),
				"FILE_ADD_FAILURE_ERROR_DIALOG");
	}

	public final void showUnsupportedFileDialog()
	{
		int count = ShareFileManager.getInstance().countByResult(ImportResults.UNSUPPORTED_FILE);
		// Unlike the other error dialogs, this one offers cancel, which leads through
		// onNegativeClicked to exitApp.
		DialogHelper.showConfirmDialogWithNegative(
				getFragmentManager(), this,
				getString(R.string.title_confirm),
				String.format(getString(R.string.message_unsupported_files_continue), count, getString(R.string.unit_files)),
				getString(R.string.button_continue),
				getString(R.string.button_cancel),
				"DIALOG_HAS_FILE_UNSUPPORTED_PRINT");
	}

	public final void showNoInternetDialog()
	{
		DialogHelper.showConfirmDialog(
				getFragmentManager(), this,
				getString(R.string.title_confirm),
				getString(R.string.message_no_internet),
				getString(R.string.button_alert_ok),
				"DIALOG_NO_INTERNET_ACCESS");
	}
}
