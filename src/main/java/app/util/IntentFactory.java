/*
 * Builds view and share intents for local files. Each file is copied to a shared directory by
 * FileProviderHelper and exposed as a FileProvider content URI. Read permission on that URI goes
 * to every app whose activity resolves the intent. createIntent dispatches by action and records
 * each intent it returns in the static intents list, which nothing here empties.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Intent生成のファクトリークラスです。
 * 
 *
 */
public class IntentFactory {

	public static final String TAG = AppLog.formatTag("IntentFactory");

	/**
	 * Shared by all callers; it grows by one for each non-null intent that createIntent returns.
	 */
	public static final ArrayList<Intent> intents = new ArrayList<Intent>();

	/**
	 * 単一ファイルを対象とするIntentを生成します。
	 * 
	 * @param action {@link Intent#setAction Intent.setAction()}に使用される文字列
	 * @param largeFilePath 元ファイルのパス
	 * @return 生成されたIntent。ファイルのコピーに失敗した場合はnull。
	 */
	public static Intent createSingleIntent(Context context, final String action, final String largeFilePath) {

	    final File largeFile = new File(largeFilePath);
	    final File dest = FileProviderHelper.copyToSharedDir(context, largeFile);

	    // A failed copy gives null and no intent.
	    if (dest == null) {
	    	return null;
	    }
	    
	    final Intent intent = new Intent();
		intent.setAction(action);

		Uri contentUri = FileProvider.getUriForFile(context, "jp.co.beltelio.mcopy.fileprovider", dest);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// The MIME type comes from the original file's path, not the copy's.
		intent.setDataAndType(contentUri, AndroidHelper.getMimeType(largeFile.getAbsolutePath()));

		// Must follow setDataAndType, because the grant resolves activities from the intent's data
		// and type.
		grantUriPermission(context, intent, contentUri);

		return intent;
	}

	/**
	 * Intent生成メソッドです。
	 * 
	 * @param action {@link Intent#setAction Intent.setAction()}に使用される文字列
	 * @param filePathList この後で操作するさいの元ファイル
	 * @return 生成されたIntent
	 */
	public static Intent createIntent(Context context, final String action, LinkedList<String> filePathList) {

		Intent intent = null;

        // ACTION_VIEW opens only the first path and ignores the rest. Any action other than view,
        // send or send-multiple throws.
        if (Intent.ACTION_VIEW.equals(action)) {
        	intent = createSingleIntent(context, action, filePathList.get(0));
		} else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			intent = createSendIntent(context, action, filePathList);
        } else {
        	throw new RuntimeException("unsupported action=>" + action);
        }
        
        // A null from a failed copy is returned without being added to intents.
        if (intent == null) {
        	return null;
        }
        
		intents.add(intent);
		AppLog.logInfo(TAG, "mIntents size => " + intents.size());

		return intent;
	}

	public static void grantUriPermission(Context context, Intent intent, Uri contentUri) {

		PackageManager pm = context.getPackageManager();
		// Only activities that match with the default category get read access. If no app resolves
		// the intent, nothing is granted.
		final List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (final ResolveInfo activity : activities) {
			context.grantUriPermission(activity.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	public static Intent createSendIntent(Context context, final String action, LinkedList<String> filePathList) {
		
		final Intent intent = new Intent();
		intent.setAction(action);

		// FileProviderから提供されるUriのリスト
		ArrayList<Uri> uriList = null;
		// SEND shares only the first path, as a single EXTRA_STREAM URI.
		if (Intent.ACTION_SEND.equals(action)) {
			String filePath = filePathList.get(0);
			File largeFile = new File(filePath);

			File dest = FileProviderHelper.copyToSharedDir(context, largeFile);
			if (dest == null) {
				return null;
			}

			Uri contentUri = FileProvider.getUriForFile(context, "jp.co.beltelio.mcopy.fileprovider", dest);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			intent.setType(AndroidHelper.getMimeType(largeFile.getAbsolutePath()));

			grantUriPermission(context, intent, contentUri);

		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {

			// Each pass sets the type to that file's MIME type before granting, so apps matching
			// each file's own type get read access. The single EXTRA_STREAM set each time is
			// replaced by the list after the loop. One failed copy returns null for the whole
			// batch.
			uriList = new ArrayList<Uri>(filePathList.size()); 
			for (String path : filePathList) {
				File largeFile = new File(path);

				File dest = FileProviderHelper.copyToSharedDir(context, largeFile);
				if (dest == null) {
					return null;
				}

				Uri contentUri = FileProvider.getUriForFile(context, "jp.co.beltelio.mcopy.fileprovider", dest);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.putExtra(Intent.EXTRA_STREAM, contentUri);
				intent.setType(AndroidHelper.getMimeType(largeFile.getAbsolutePath()));
				grantUriPermission(context, intent, contentUri);
				
				uriList.add(contentUri);
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			// Any type, so the apps of every file's type are offered, each with read access to all files.
			intent.setType("*/*");
			for (Uri contentUri : uriList) {
				grantUriPermission(context, intent, contentUri);
			}
		}
		return intent;
	}
}
