/*
 * Finds removable storage volumes and a usable directory on each. getMountedVolumes lists
 * removable volumes through StorageManager's getVolumeList, called by reflection. Before API 19 it
 * maps each volume to a built app path; from API 19 on, it uses the app's external files directory
 * on that volume. isOnSdCard checks a path against the result.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;

public class SdCardHelper {
	
	public static final String TAG = AppLog.formatTag("SDCardHelper");

	public static class StorageVolume {

		public final String path;

		public StorageVolume(String path) {
			this.path = path;
		}
	}
	
	/**
	 * Removes the primary storage root from the app's external files path and appends what is left
	 * to volumePath. With files dir /storage/emulated/0/Android/data/p/files and root
	 * /storage/emulated/0, volume /storage/sdcard1 gives /storage/sdcard1/Android/data/p/files.
	 */
	public static String buildAppPath(String volumePath) {
		String specificPortion = AppBean.getContext().getExternalFilesDir(null).getPath().replaceAll(Environment.getExternalStorageDirectory().getPath(), "");
		return volumePath + specificPortion;
	}
	
	public static List<StorageVolume> getVolumes() {

		List<StorageVolume> volumeList = new ArrayList<StorageVolume>();

		// getVolumeList is not public API, so it is called by reflection. A reflection failure is
		// logged and the volumes found up to then are returned.
		try {
			StorageManager storageManager = (StorageManager) AppBean.getContext().getSystemService(Context.STORAGE_SERVICE);
			Method getVolumeList = storageManager.getClass().getDeclaredMethod("getVolumeList");
			Object[] storageVolumes = (Object[]) getVolumeList.invoke(storageManager);
			
			if (storageVolumes == null || storageVolumes.length < 1) {
				return volumeList;
			}

			for (Object storageVolume : storageVolumes) {

				Method getPath = storageVolume.getClass().getDeclaredMethod("getPath");
				String path = (String) getPath.invoke(storageVolume);
				boolean removable = (Boolean) storageVolume.getClass().getDeclaredMethod("isRemovable").invoke(storageVolume);
				Method toString = storageVolume.getClass().getDeclaredMethod("toString");
				Object object = toString.invoke(storageVolume);
				AppLog.logInfo(TAG, "toString : " + object);
				// Only removable volumes are kept. The toString value above is only logged.
				if (removable) {
					volumeList.add(new StorageVolume(path));
				}
			}

		} catch (ClassCastException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
			AppLog.logWarnWithError(TAG, "", ex);
		}
		return volumeList;
	}
	
	public static List<StorageVolume> getMountedVolumesLegacy(List<StorageVolume> undeterminedStorages) {

		List<StorageVolume> mounted = new ArrayList<StorageVolume>();

		for (StorageVolume volume : undeterminedStorages) {

			File root = new File(volume.path);
			// A volume counts as mounted when its root exists and is executable and writable. The
			// stored path is the app directory built on that root, not the root itself.
			if (root.exists() && root.canExecute() && root.canWrite()) {
				String volumePath = buildAppPath(volume.path);
				mounted.add(new StorageVolume(volumePath));
			}
		}
		return mounted;
	}
	
	@TargetApi(19)
	public static List<StorageVolume> getMountedVolumesKitKat(List<StorageVolume> storageList) {

		List<StorageVolume> mountedList = new ArrayList<StorageVolume>();

		final File[] results = AppBean.getContext().getExternalFilesDirs(null);

		// 各ボリューム配下のアプリ固有ディレクトリを探し、無ければ書き込み可能なボリュームのルートを使う
		if (results == null || results.length == 0) {
			return mountedList;
		}

		// Volumes whose root is missing are skipped. Otherwise the first app files directory whose
		// path starts with the volume path is used, with a writable root as the fallback. Entries
		// in results may be null, hence the check.
		for (StorageVolume volume : storageList) {
			File volumeFile = new File(volume.path);
			if (!volumeFile.exists()) {
				continue;
			}
			boolean found = false;
			for (File result : results) {
				 AppLog.logInfo(TAG, String.valueOf(result));
				if (result != null) {
					final String resultPath = result.getPath();
					if (!TextUtils.isEmpty(resultPath) && resultPath.startsWith(volume.path)) {
						mountedList.add(new StorageVolume(result.getPath()));
						found = true;
						break;
					}
				}
			}
			if (!found) {
				if (volumeFile.canWrite()) {
					mountedList.add(new StorageVolume(volume.path));
				}
			}
		}
		return mountedList;
	}
	
	public static List<StorageVolume> getMountedVolumes() {
		
		List<StorageVolume> undeterminedStorages = getVolumes();
		AppLog.logDebug(TAG, "volumeList size =>" + undeterminedStorages.size());

		List<StorageVolume> mountedStorages;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mountedStorages = getMountedVolumesLegacy(undeterminedStorages);
		} else {
			mountedStorages = getMountedVolumesKitKat(undeterminedStorages);
		}
		
		AppLog.logDebug(TAG, "mounted storages count =>" + mountedStorages.size());
		return mountedStorages;
	}
	
	public static boolean isOnSdCard(String path) {
		
		List<StorageVolume> sdCardList = SdCardHelper.getMountedVolumes();
		for (StorageVolume item : sdCardList) {
			// A substring test, so a mounted path appearing anywhere in path counts. Volumes are
			// looked up again, by reflection and disk checks, on every call.
			if (path.contains(item.path)) {
				return true;
			}
		}
		return false;
	}
}
