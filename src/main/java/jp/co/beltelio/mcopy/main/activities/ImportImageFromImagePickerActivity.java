/*
 * Opens the system image picker, which allows multiple selection and can be limited to a package
 * named in the launching intent, and turns the chosen images into an import list. onActivityResult
 * sorts each returned URI into content URIs or file paths and checks storage read access. It then
 * hands both lists to an ImportImageFromImagePickerFragment added to the layout. Cancelling the
 * picker or pressing back returns to the file choice screen, and leaving this screen resets the
 * shared ShareFileManager.
 */
package jp.co.beltelio.mcopy.main.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.model.PrintSettings;
import app.util.AndroidHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.ShareFileManager;
import jp.co.beltelio.mcopy.help.activities.TalrovelPermissionErrorActivity;
import jp.co.beltelio.mcopy.main.fragment.ImportImageFromImagePickerFragment;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;

public class ImportImageFromImagePickerActivity extends Activity
{
	private final static int REQUEST_CODE_IMPORT_IMAGE_FOR_IMAGE_PICKER = 9009;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_image_from_image_picker);
		Intent intent = getIntent();
		String packageName = intent.getStringExtra("extra_package_name");
		// A recreated screen is still waiting for the picker it started before.
		if(savedInstanceState == null)
		{
			pickImages(packageName);
		}
	}

	/**
	 * The file choice screen is launched before this one finishes, so it replaces this screen
	 * instead of stacking on top of it.
	 */
	public final void openFileChoiceMode()
	{
		Intent intent = new Intent(getApplicationContext(), TalrovelFileChoiceModeActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
		finish();
	}

	@Override
	public void onDestroy()
	{
		// Shared import state in the ShareFileManager singleton is cleared whenever this screen is
		// destroyed.
		ShareFileManager.getInstance().reset();
		super.onDestroy();
	}

	public final void pickImages(String packageName)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		// An empty or missing package name leaves the pick intent open to any app that handles it.
		if(TextUtils.isEmpty(packageName) == false)
		{
			intent.setPackage(packageName);
		}
		startActivityForResult(intent, REQUEST_CODE_IMPORT_IMAGE_FOR_IMAGE_PICKER);
	}

	public final boolean hasClipData(Intent data)
	{
		return data.getClipData() != null;
	}

	/**
	 * Both paths are resolved canonically, so ".." segments and symbolic links can't hide where a
	 * path points. A path matches the data directory itself or anything below it. The separator is
	 * appended so that, with a data directory of /data/data/a, the path /data/data/ab/x does not
	 * match. A null path counts as outside. A path that can't be resolved counts as inside, so the
	 * caller drops it.
	 */
	private boolean isInsideAppDataDir(String path)
	{
		if(path == null)
		{
			return false;
		}
		try
		{
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		}
		catch(IOException e)
		{
			return true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if((requestCode == REQUEST_CODE_IMPORT_IMAGE_FOR_IMAGE_PICKER) && (resultCode == RESULT_OK))
		{
			ArrayList<Uri> contentUris = new ArrayList<Uri>();
			ArrayList<String> filePaths = new ArrayList<String>();
			// Multiple selection returns its items in ClipData, while a single pick may arrive
			// only as the intent's data URI.
			if(hasClipData(data) == true)
			{
				ClipData clipData = data.getClipData();
				if(clipData != null)
				{
					int count = clipData.getItemCount();
					for(int index = 0; index < count; index++)
					{
						ClipData.Item item = clipData.getItemAt(index);
						Uri uri = item.getUri();
						if(uri != null)
						{
							if(AndroidHelper.isContentUri(uri))
							{
								contentUris.add(uri);
							}
							else
							{
								// Non-content URIs are kept as file paths, except those that
								// resolve into this app's own data directory.
								String path = uri.getPath();
								if(isInsideAppDataDir(path) == false)
								{
									filePaths.add(path);
								}
							}
						}
					}
				}
			}
			else
			{
				Uri uri = data.getData();
				if(uri != null)
				{
					if(AndroidHelper.isContentUri(uri))
					{
						contentUris.add(uri);
					}
					else
					{
						String path = uri.getPath();
						if(isInsideAppDataDir(path) == false)
						{
							filePaths.add(path);
						}
					}
				}
			}

			// Permission is checked after the URIs are collected. Without it the lists are dropped
			// and the error screen is marked as coming from adding files.
			boolean hasExternalReadPermission = PrintSettings.hasPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
			if(hasExternalReadPermission == false)
			{
				Intent intent = new Intent(this, TalrovelPermissionErrorActivity.class);
				intent.putExtra("KEY_INTENT_FROM", "KEY_INTENT_FROM_ADD_FILE");
				intent.putExtra("KEY_INTENT_TITLE", getResources().getString(R.string.title_add_images));
				startActivity(intent);
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				finish();
			}
			else
			{
				ImportImageFromImagePickerFragment fragment = new ImportImageFromImagePickerFragment();
				fragment.setImportFiles(contentUris, filePaths);
				getFragmentManager().beginTransaction().add(R.id.fragmentViewGroup, fragment).commit();
			}
		}
		else if((requestCode == REQUEST_CODE_IMPORT_IMAGE_FOR_IMAGE_PICKER) && (resultCode == RESULT_CANCELED))
		{
			// A cancelled pick goes back to the file choice screen.
			openFileChoiceMode();
		}
	}


	@Override
	public void onBackPressed()
	{
		ShareFileManager.getInstance().reset();
		openFileChoiceMode();
		super.onBackPressed();
	}
}
