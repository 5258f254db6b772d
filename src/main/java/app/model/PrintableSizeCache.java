/*
 * Decides whether an image is large enough to print and remembers each verdict in one shared map
 * keyed by canonical path. checkImageSize reads the image bounds, judges them and stores the
 * result. isImageSizeEnough answers from the map and only computes when asked to.
 */
package app.model;

import android.graphics.BitmapFactory;

import app.util.AppLog;
import app.util.FileHelper;
import app.util.ImageHelper;
import app.util.ThumbnailLoader;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrintableSizeCache {
	public static final PrintableSizeCache instance = new PrintableSizeCache();
	public static final String logTag = AppLog.formatTag("StoredConfirmedImageSizeForPrint");
	/**
	 * A concurrent map, so checks and lookups from different threads can share the single static
	 * instance.
	 */
	public final Map<String, Boolean> confirmedSizes = new ConcurrentHashMap<>();

	public static PrintableSizeCache getInstance() {
		return instance;
	}

	public void clear() {
		confirmedSizes.clear();
	}

	public boolean checkImageSize(String path, BitmapFactory.Options options) {
		File imageFile = new File(path);
		final String canonicalPath;
		// Cases that cannot be judged (a path that cannot be resolved, a non-image extension,
		// unreadable bounds) return true and store nothing.
		try {
			canonicalPath = imageFile.getCanonicalPath();
		} catch (IOException e) {
			return true;
		}

		String ext = FileHelper.getExtension(imageFile.getName());
		if (!ThumbnailLoader.isImageFile(ext)) {
			return true;
		}

		if (options == null) {
			options = ImageHelper.readBounds(path);
		}
		if (options == null) {
			return true;
		}
		int width = options.outWidth;
		int height = options.outHeight;

		AppLog.logInfo(logTag, " Path : " + path + " 幅  = " + width + " & 高さ = " + height);

		int maxLLength = Math.max(width, height);
		int minLLength = Math.min(width, height);
		// Orientation does not matter: 400x300 and 300x400 both give a max of 400 and a min of 300
		// and pass, while 500x250 fails because its short side is under 251.
		boolean hasEnoughSize = (maxLLength >= 352) && (minLLength >= 251);

		AppLog.logInfo(logTag, "hasEnoughSize : " + hasEnoughSize);
		confirmedSizes.put(canonicalPath, hasEnoughSize);
		return hasEnoughSize;
	}

	public boolean isImageSizeEnough(String path, boolean checkIfMissing) {
		// The lookup uses the path as given, so it hits only when that string equals the canonical
		// form stored by checkImageSize. A miss without checkIfMissing returns true.
		if (confirmedSizes.containsKey(path)) {
			return confirmedSizes.get(path);
		} else if (checkIfMissing) {
			return checkImageSize(path, null);
		}
		return true;
	}
}
