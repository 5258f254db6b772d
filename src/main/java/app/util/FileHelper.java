package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.print.service.DfeService.ResponseData;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public abstract class FileHelper {
	public static final String TAG = AppLog.formatTag("FileHelper");

	public static String getTag() {
		return TAG;
	}

	/**
	 * Check whether {@code file} exists
	 *
	 * @param filePath complete path of the file
	 * @return True if {@code file} exists, otherwise false.
	 */
	public static boolean fileExists(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * transform the {@code inputStream} into {@code outputStream}
	 * @param inputStream data source
	 * @param outputStream data destination
	 * @throws IOException when inputStream or outputStream are turned off unexpectedly.
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		// Neither stream is closed or flushed here, so the caller owns both and must close them.
		final byte[] buffer = new byte[1024 * 4]; //4K
		int readLength;

		while (true) {
			readLength = inputStream.read(buffer);
			if (-1 == readLength) {
				break;
			}
			outputStream.write(buffer, 0, readLength);
		}
	}

	/**
	 * Remove any directories that do not have allowed files inside.
	 * @param dirs a list of directories.
	 * @param allowedExtentions the allowed file extensions
	 */
	public static void removeDirsWithoutAllowedFiles(List<File> dirs, Collection allowedExtentions) {
		List<File> removeDirs = new ArrayList<File>();
		// A directory is dropped when it directly holds any plain file whose extension is not in
		// allowedExtentions. Subdirectories are not inspected, and a directory holding no files
		// stays. Only the list changes, and nothing on disk is deleted.
		for (final File dir : dirs) {
			if(dir.isDirectory()) {
				final File[] files = dir.listFiles();
				for(File file : files) {
					if(!file.isDirectory()) {
						if (!allowedExtentions.contains(FileHelper.getExtension(file.getName()))) {
							removeDirs.add(dir);
						}
					}
				}
			}
		}

		dirs.removeAll(removeDirs);
	}

	/**
	 * Delete the folder if it is empty.
	 * @param dir
	 * @return True if the folder is deleted successfully.
	 */
	public static boolean deleteIfEmptyDir(File dir) {
		// Returns false for a plain file or a non-empty directory.
		if(dir.isDirectory() && dir.listFiles().length == 0) {
			return dir.delete();
		}

		return false;
	}

	/**
	 * Delete the file or empty folder
	 *
	 * @param filePath complete path of the file to be deleted
	 * @return False if {@code filePath} is null or empty; true if {@code filePath} does not exist or was deleted successfully; otherwise, false is returned
	 */
	public static boolean deleteFile(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			//invalid file path
			return false;
		}

		File file = new File(filePath);
		if (file.exists()) {
			// delete fails on a non-empty directory, so this returns false for one.
			return file.delete();
		} else {
			// A missing file counts as already deleted.
			return true;
		}
	}

	/**
	 * Lists the directories under {@code baseDir} and the files whose extension is in {@code extensions}
	 *
	 * @param baseDir
	 */
	public static Collection<File> listFilesFiltered(final File baseDir, final Collection<String> extensions, boolean includeBaseDir) {
		Collection<File> list = Collections.emptyList();

		if (baseDir != null && baseDir.isDirectory()) {
			// TrueFileFilter as the directory filter makes the walk descend into every
			// subdirectory.
			list = FileUtils.<File>listFilesAndDirs(baseDir, new IOFileFilter() {
				@Override
				public boolean accept(File dir, String name)
				{
					boolean accepted = false;

					String extension = FileHelper.getExtension(name);
					if(extensions != null)
						accepted = extensions.contains(extension);

					if(!accepted) {
						AppLog.logInfo(FileHelper.getTag(), "reject=>" + name);
						return false;
					}

					return true;
				}

				@Override
				public boolean accept(File file)
				{
					// Accepting every directory keeps directories in the result so
					// removeDirsWithoutAllowedFiles can prune them afterwards. A null extensions
					// collection rejects every file.
					if (file.isDirectory())
						return true;
					boolean accepted = false;

					String name = file.getName();
					String extension = FileHelper.getExtension(name);
					if(extensions != null)
						accepted = extensions.contains(extension);

					if(!accepted) {
						AppLog.logInfo(FileHelper.getTag(), "reject=>" + name);
						return false;
					}

					return true;
				}
			}, TrueFileFilter.INSTANCE);

			if(!includeBaseDir) {
				List<File> fileList = (List) list;
				final File rootDir = fileList.get(0);
				// The path check ensures only baseDir itself is taken off the head of the list.
				if(baseDir.getPath().equals(rootDir.getPath())) {
					fileList.remove(0);
					AppLog.logInfo(TAG, "remove rootDir");
				}
			}
			FileHelper.removeDirsWithoutAllowedFiles((List)list, extensions);
		}


		return list;
	}

	/**
	 * Convert the image format to JPEG when it is saved.
	 *
	 * @param sourcePath
	 * @param destPath
	 * @return true is conversion is successful, else false.
	 */
	public static boolean convertToJpeg(String sourcePath, String destPath) {
		boolean ret = false;
		FileOutputStream out = null;
		try {
			File file = new File(sourcePath);
			// A missing source returns false without creating destPath.
			if(file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				File destFile = new File(destPath);
				out = new FileOutputStream(destFile);
				// 100 is the highest JPEG quality. An undecodable source leaves bitmap null, and the
				// resulting exception returns false.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();

				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException ex) {
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Copy the file to a new file path.
	 *
	 * @param sourcePath file to be copied
	 * @param destPath destination file
	 * @return return true if successful.
	 */
	public static boolean copyFile(String sourcePath, String destPath) {
		// An existing file at destPath is overwritten.
		boolean successful = true;
		File sourceFile = new File(sourcePath);
		File destFile = new File(destPath);

		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel source = null;
		FileChannel destination = null;
		try {
			// Create dir if it not exists
			File destDir = new File(getParentPath(destPath, true));
			if (!destDir.exists()) {
				if (!destDir.mkdirs()) {
					AppLog.logWarn(TAG, "Create copy folder failed");
				}
			}

			// If mkdirs failed above, opening the output stream throws and the copy returns false.
			fis = new FileInputStream(sourceFile);
			fos = new FileOutputStream(destFile);

			// Use 4MB byte array
			byte bytes[] = new byte[1024 * 1024 * 4];

			source = fis.getChannel();
			destination = fos.getChannel();
			int len;
			while((len = fis.read(bytes))>=0)
			{
				fos.write(bytes,0,len);
			}

			// Always sync file before copy last modified date
			fos.getFD().sync();
			long srcFileModifiedDate = sourceFile.lastModified();
			// lastModified returns 0 when the date is unknown, and the copy then keeps the time it
			// was written.
			if (srcFileModifiedDate > 0 && !destFile.setLastModified(srcFileModifiedDate)) {
				AppLog.logWarn(TAG, "set last modified failed");
			}
		} catch (FileNotFoundException ex) {
			successful = false;
		} catch (IOException ex) {
			successful = false;
		} finally {
			// A failure closing any stream or channel also makes the result false, even after a
			// complete copy.
			try {
				if (source != null) source.close();
			} catch (IOException ex) {
				successful = false;
			}
			try {
				if (destination != null) destination.close();
			} catch (IOException ex) {
				successful = false;
			}
			try {
				if (fis != null) fis.close();
			} catch (IOException ex) {
				successful = false;
			}
			try {
				if (fos != null) fos.close();
			} catch (IOException ex) {
				successful = false;
			}
		}
		return successful;
	}

	/**
	 * Converting bytes to kb with decimal value
	 *
	 * @param bytes
	 * @return kb in decimal value with 1 decimal place, e.g. 123456789 bytes equals 120563.3 KB
	 */
	public static double bytesToKbDecimal(long bytes) {
		// Going through String.valueOf gives BigDecimal the shortest decimal form of the double
		// rather than its exact binary value, so rounding follows the printed digits; e.g.
		// 123456789 / 1024 = 120563.27... becomes 120563.3.
		double kb = bytes / 1024.0;
		BigDecimal bd = new BigDecimal(String.valueOf(kb));

		return bd.setScale(1, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Converting bytes to MB with decimal value
	 *
	 * @param bytes
	 * @return MB in decimal value with 1 decimal place, e.g. 123456789 bytes equals 117.7 MB
	 */
	public static double bytesToMb(long bytes) {
		// e.g. 123456789 / 1048576 = 117.737..., which rounds half up to 117.7.
		double mb = bytes / (1024.0 * 1024.0);
		BigDecimal bd = new BigDecimal(String.valueOf(mb));

		return bd.setScale(1, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Converting bytes to MB with decimal value, rounded up
	 *
	 * @param bytes
	 * @return MB in decimal value with 1 decimal place, e.g. 123456789 bytes equals 117.8 MB
	 */
	public static double bytesToMbCeil(long bytes) {
		double mb = bytes / (1024.0 * 1024.0);
		BigDecimal bd = new BigDecimal(String.valueOf(mb));

		// CEILING rounds toward positive infinity, so 117.737... becomes 117.8 and any nonzero
		// remainder adds 0.1.
		return bd.setScale(1, RoundingMode.CEILING).doubleValue();
	}

	/**
	 * Convert bytes to giga byte
	 *
	 * @param bytes
	 * @return GB that is rounded to 1 decimal place, e.g. 123456789 bytes
	 * 			is shown as 0.1 GB
	 */
	public static double bytesToGb(long bytes) {
		// e.g. 123456789 bytes is about 0.115 GiB, which rounds to 0.1.
		double gb = bytes / (1024.0 * 1024.0 * 1024.0);
		BigDecimal bd = new BigDecimal(String.valueOf(gb));

		return bd.setScale(1, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Converting bytes to KB with ceil value
	 *
	 * @param bytes
	 * @return KB that is rounded up, e.g. 123456789 bytes equals 120564 KB
	 */
	public static int bytesToKbCeil(long bytes) {
		double kb = bytes / 1024.0;

		// The cast clamps a double above Integer.MAX_VALUE, so sizes of 2 TiB or more all return
		// Integer.MAX_VALUE.
		return (int)Math.ceil(kb);
	}

	/**
	 * Converting bytes to KB with floor value
	 *
	 * @param bytes
	 * @return KB that is rounded down, e.g. 123456789 bytes equals 120563 KB
	 */
	public static long bytesToKb(long bytes) {
		// Integer division floors for non-negative sizes, so 1023 bytes gives 0.
		return bytes / 1024;
	}

	/**
	 * Gets the total size of files in bytes
	 *
	 * @param filePaths
	 * @return the size of files in bytes
	 */
	public static long getTotalSize(List<String> filePaths) {
		long totalBytes = 0;
		for (String filePath : filePaths) {
			// length() is 0 for missing paths, so they add nothing.
			totalBytes += (new File(filePath)).length();
		}

		return totalBytes;
	}

	/**
	 * Get the file path without file extension
	 *
	 * @param filePath complete path of the file
	 * @return the path that is stripped of file extension
	 */
	public static String stripExtension(String filePath) {
		// Precondition: filePath contains a dot, otherwise substring(0, -1) throws. The last dot
		// wins even inside a directory name, so "/a.b/c" gives "/a".
		return filePath.substring(0, filePath.lastIndexOf("."));
	}

	/**
	 * Get the parent directory path
	 *
	 * @param filePath complete path of the file
	 * @param includeLastSlash whether to include the last slash of the parent directory path
	 * @return the parent directory path
	 */
	public static String getParentPath(String filePath, boolean includeLastSlash) {
		if (filePath == null) {
			return null;
		}

		// e.g. "/a/b/c.jpg" gives "/a/b/" or "/a/b". With no slash, lastIndexOf gives -1, so
		// includeLastSlash yields "" and otherwise substring(0, -1) throws.
		int end = filePath.lastIndexOf("/") + (includeLastSlash ? 1: 0); // plus 1 for "/"
		return filePath.substring(0, end);
	}

	/**
	 * Gets the file name from the file's path, e.g. myMedia.jpg from
	 * /a/b/myMedia.jpg
	 *
	 * @param filePath complete path of the file
	 * @return the file name
	 */
	public static String getFileName(String filePath) {
		if (filePath == null) {
			return null;
		}

		// For root directory, return blank instead of "/"
		if (File.separator.equals(filePath)) {
			return "";
		}

		String fileSeparator = File.separator;
		// A lone backslash is not a valid regex, so it is escaped before split.
		if (File.separatorChar == '\\') {
			// Fix for Windows
			fileSeparator = "\\\\";
		}

		// split takes a regex and drops trailing empty strings, so "/a/b/" gives "b". Splitting
		// "/" alone yields an empty array, which is why the root is handled above.
		String[] parts = filePath.split(fileSeparator);
		int length = parts.length;

		return parts[length - 1];
	}

	/**
	 * Gets the unique file name
	 *
	 * @param fileName
	 * @param adapterId index of the file in {@code mediaList}
	 * @param mediaList a list of files to compare with
	 * @return the unique file name
	 */
	public static String getUniqueFileName(String fileName, int adapterId, ArrayList<ResponseData> mediaList){
		// Candidates are the base name without extension, then "base.1", "base.2" and so on; e.g.
		// "photo.jpg" yields "photo" or "photo.1". The returned name never carries an extension.
		boolean nameExists = true;
		String baseName = FilenameUtils.removeExtension(fileName);
		StringBuilder candidate = new StringBuilder();
		int count = 0;

		while(nameExists) {
			candidate.setLength(0);
			candidate.append(baseName);
			if(count == 1){
				// The 4 characters are cut only when count reaches 1, and the shorter base is kept
				// for every higher count.
				if (fileName.length() >= 200 || fileName.getBytes().length >= 255) {
					baseName = baseName.substring(0, baseName.length()-4);
					candidate.setLength(0);
					candidate.append(baseName);
				}
				candidate.append(".");
				candidate.append(count);
			}else if(count > 1){
				candidate.append(".");
				candidate.append(count);
			}
			// The loop ends only once a candidate matches no other PNG or JPG label in mediaList.
			nameExists = hasDuplicateImage(candidate.toString(), adapterId, mediaList);
			if(nameExists) count++;
		}
		return candidate.toString();
	}

	/**
	 * Gets a path that does not exist yet by appending a counter before the extension
	 *
	 * @param basePath path without extension
	 * @param extension the extension, or null for none
	 * @return the unique path
	 */
	public static String getUniqueFilePath(String basePath, String extension) {
		// e.g. basePath "/x/a" with extension "pdf" tries "/x/a.pdf", then "/x/a.1.pdf", then
		// "/x/a.2.pdf", until nothing exists at the path.
		boolean pathExists = true;
		StringBuilder uniquePath = new StringBuilder();
		int count = 0;

		while(pathExists) {
			uniquePath.setLength(0);
			uniquePath.append(basePath);
			if(count > 0) {
				uniquePath.append(".");
				uniquePath.append(count);
			}
			if(extension != null) {
				uniquePath.append(".");
				uniquePath.append(extension);
			}
			pathExists = new File(uniquePath.toString()).exists();
			if(pathExists) count++;
		}
		return uniquePath.toString();
	}

	/**
	 * Checks whether another PNG or JPG file in the list contains the file name
	 *
	 * @param fileName
	 * @param adapterId index of the file in {@code mediaList}
	 * @param mediaList a list of files to compare with
	 * @return true if a duplicated image exists
	 */
	public static boolean hasDuplicateImage(String fileName, int adapterId, ArrayList<ResponseData> mediaList){
		boolean nameExists = false;
		// Matching is a case-insensitive substring test on the whole label, so "photo" also
		// matches "/x/photo2.jpg". The entry at adapterId is skipped, and only png or jpg labels
		// count.
		for(ResponseData compareData : mediaList) {
			File compareFile = new File(compareData.label);
			int compareAdapterId = mediaList.indexOf(compareData);

			if(compareAdapterId != adapterId) {
				if (compareData.label.toLowerCase().contains(fileName.toLowerCase())) {
					if (FileHelper.getExtension(compareFile.getName()).equals("png")||
							FileHelper.getExtension(compareFile.getName()).equals("jpg")) {
						nameExists = true;
						break;
					}
				}
			}
		}
		return nameExists;
	}

	/**
	 * Check whether the file is a PNG file
	 *
	 * @param fileName
	 * @return true if {@code fileName} is a PNG file
	 */
	public static boolean isPngFile(String fileName) {
		String extension = getExtension(fileName);
		if (extension.equals("png")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Get the file extension
	 * @param filename the name of the file
	 * @return the file extension, e.g. jpg
	 */
	public static String getExtension(String filename) {
		final int extensionStartIndex = filename.lastIndexOf('.');
		if (extensionStartIndex < 0) {
			return "";
		}

		// Locale.ENGLISH keeps lowercasing independent of the device locale, so "JPG" always
		// matches "jpg". "a.tar.gz" gives "gz", and a trailing dot gives "".
		String extension = filename.substring(extensionStartIndex + 1).toLowerCase(Locale.ENGLISH);
		// A slash after the last dot means the dot belongs to a directory, so "/dir.v2/file" has
		// no extension.
		if(extension.contains("/")) {
			// Consider this as not an extension. (Ad-hoc.)
			extension = "";
		}

		return extension;
	}

	/**
	 * Delete the file recursively
	 *
	 * @param dir the directory
	 * @return true if files are deleted successfully. Otherwise false.
	 */
	public static boolean deleteRecursively(File dir) {

		// Unlike deleteFile, a missing path returns false. Deletion stops at the first failure,
		// and whatever was already removed stays removed.
		if (!dir.exists())
			return false;

		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			// listFiles returns null on an I/O error. The children are then skipped, and the final
			// delete fails if any remain.
			if (files != null) {
				for (File child : files) {
					if (child.isDirectory()) {
						if (!FileHelper.deleteRecursively(child)) {
							AppLog.logInfo(TAG, "rmdirAll 削除失敗");
							return false;
						}
					} else {
						if (!child.delete()) {
							AppLog.logInfo(TAG, "rmdirAll 削除失敗");
							return false;
						}
					}
				}
			}
		}
		// Delete the parent directory
		boolean ok = dir.delete();

		if (!ok) {
			AppLog.logInfo(TAG, "rmdirAll 削除失敗");
		}

		return ok;
	}

	/**
	 * Create a new directory path if it does not exist yet.
	 *
	 * @param filePath new directory path
	 */
	public static boolean createDirIfNotExists(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}

		File folder = new File(filePath);
		// Returns true when anything exists at the path, including a plain file.
		if(folder.exists()) {
			return true;
		} else {
			return folder.mkdirs();
		}
	}

	/**
	 * Get the available storage size with {@code filePath}
	 *
	 * @param filePath
	 * @return the available storage size
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableSpace(String filePath) {
		File myFile = new File(filePath);
		// StatFs needs a location on the volume, so for a plain file its parent directory is
		// queried instead; a missing path reports 0.
		if (myFile.isFile()) {
			filePath = myFile.getParent();
		}

		File file = new File(filePath);
		if(file.exists()) {
			StatFs stat = new StatFs(filePath);
			long blocks = stat.getAvailableBlocks();
			long blockSize = stat.getBlockSize();
			// Both counts are widened to long before multiplying, so the product does not overflow
			// int on large volumes.
			return blocks * blockSize;
		} else {
			return 0;
		}
	}

	/**
	 * Get relative path with {@code target} and {@code base}
	 * @param target file's path
	 * @param base base's path
	 * @return relative path with {@code target} and {@code base}
	 */
	public static String getRelativePath(final String target, final String base) {
		// File.toURI adds a trailing slash only when base is an existing directory, which
		// relativize needs. A target outside base comes back unchanged as an absolute path.
		return new File(base).toURI().relativize(new File(target).toURI()).getPath();
	}

	public static boolean writeBytes(String path, byte[] bytes) {
		FileOutputStream fileOutputStream = null;
		try {
			// An existing file at path is overwritten.
			fileOutputStream = new FileOutputStream(path);
			fileOutputStream.write(bytes);
			fileOutputStream.close();
			return true;
		} catch (FileNotFoundException e) {
			AppLog.logInfoWithError(TAG, "", e);
		} catch (IOException e) {
			AppLog.logInfoWithError(TAG, "", e);
		} finally {
			try {
				if (fileOutputStream != null) fileOutputStream.close();
			} catch (IOException e) {
				AppLog.logInfoWithError(TAG, "", e);
			}
		}

		return false;
	}

	/**
	 * check this directory tree is empty
	 * @param targetDir
	 * @return true if the directory has no entries or none of its sub folders has entries
	 */
	public static boolean isDirectoryTreeEmpty(final File targetDir) {
		// directory doesn't have any sub folders or files
		final String[] subFiles = targetDir.list();
		if (subFiles.length == 0) return true;

		// check for all sub folders empty.
		boolean subDirEmptyFlag = true;
		// Only one level down is checked. Plain files have a null listFiles and do not count, and
		// deeper levels are not inspected.
		for (File child : targetDir.listFiles()) {
			if (child.listFiles() != null && child.listFiles().length != 0) {
				subDirEmptyFlag = false;
				break;
			}
		}
		return subDirEmptyFlag;
	}

	public static byte[] readFileBytes(String filePath) {
		File file = new File(filePath);
		// The buffer size is taken from the file length at this moment and cast to int.
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			if (inputStream.read(bytes) == -1) {
				AppLog.logWarn(FileHelper.TAG, "End of stream has been reached");
			}
			inputStream.close();
		} catch (FileNotFoundException e) {
			AppLog.logWarnWithError(TAG, e.getMessage(), e);
			return null;
		} catch (IOException e) {
			AppLog.logWarnWithError(TAG, e.getMessage(), e);
			return null;
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
				AppLog.logWarnWithError(TAG, e.getMessage(), e);
			}
		}
		return bytes;
	}

	/**
	 * Return temporary directory for the application.
	 *
	 * @param context application context
	 * @return File representation of the temporary directory
	 */
	public static File getTempDir(Context context) {
		File tempDir = new File(context.getFilesDir(), "temp");
		if (!tempDir.mkdirs()) {
			// If directory already exists, error will be output to log
			AppLog.logWarn(TAG, "Create temporary folder failed");
		}

		return tempDir;
	}

	/**
	 * Remove temp folders
	 *
	 * @param context
	 */
	public static void clearTempDirs(Context context) {
		// Delete previous files from temp directory
		File tempDir = FileHelper.getTempDir(context);
		// This removes the temp directory itself, and the next getTempDir call recreates it.
		boolean result = FileHelper.deleteRecursively(tempDir);
		AppLog.logInfo(TAG, "temp remove result=" + result);

		// Delete the files from the shared directory
		File sharedDir = new File(context.getFilesDir(), "shared_files");
		// shared_files is the root under which copyToSharedDir creates its per-copy folders.
		result = FileHelper.deleteRecursively(sharedDir);
		AppLog.logInfo(TAG, "sharedDir remove result=" + result);
	}
}
