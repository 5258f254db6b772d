/*
 * Unpacks a zip archive into a folder and builds a zip archive from a list of files, using Apache
 * Ant's zip classes with UTF-8 entry names. unzip walks every entry, creating folders and copying
 * file contents, and returns the paths it wrote. zip opens one output stream and hands each file
 * to addEntry, which copies it into a new entry and reports failure by returning false. zip stops
 * at the first failing file and still closes the stream.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import jp.co.beltelio.mcopy.utils.TalrovelHelper;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 抽出系
 * 
 */
public abstract class ZipHelper {
    public static final String TAG = AppLog.formatTag("ZipHelper");

    /**
     * unzipする
     * 
     * @param filePath
     *            zipファイルのフルパス
     * @param destDir
     *            抽出先
     * @throws IOException
     *             io
     * @return a list of extracted file paths.
     */
    @SuppressWarnings("unchecked")
    public static List<String> unzip(final String filePath, final String destDir) throws IOException {
        final ZipFile zip = new ZipFile(filePath, "UTF-8");

        final Enumeration<ZipEntry> entries = zip.getEntries();

        final List<String> ret = new ArrayList<String>();

        try {
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();

                if (entry.isDirectory()) {
                    // ディレクトリ作成
                    if (!(new File(destDir, entry.getName())).mkdirs()) {
                        // mkdirs also returns false when the folder already exists, so this
                        // warning alone does not mean creation failed.
                        AppLog.logWarn(TAG, "Failed in create folder");
                    }
                } else {
                    // fileName joins destDir and the raw entry name; the check below decides
                    // whether it may be written.
                    String fileName = destDir + File.separator + entry.getName();
                    final File file = new File(fileName);

                    // 抽出先の外を指すエントリは展開しない
                    if (!file.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator)) {
                        // Both sides are canonical, so ".." and links are resolved before
                        // comparing: with destDir /data/out, an entry ../x resolves to /data/x and
                        // is skipped. The trailing separator keeps /data/outside from passing as
                        // inside /data/out.
                        AppLog.logWarn(TAG, "Skipped entry outside of destination");
                        continue;
                    }
                
                    // 親ディレクトリが存在しないなら作成
                    final File parent = file.getParentFile();
                    // mkdirs returns false for an existing parent too, so this warning is logged
                    // for each file whose folder already exists; writing goes on either way.
                    if (parent != null && !parent.mkdirs()) {
                        AppLog.logWarn(TAG, "Failed in create parent folder");
                    }

                    // An existing file at that path is overwritten. The stream is opened before
                    // the try, so if opening fails there is nothing to close here, and the
                    // IOException leaves unzip after the archive is closed.
                    final FileOutputStream out = new FileOutputStream(fileName);
                    InputStream input = null;
                    try {
                        input = zip.getInputStream(entry);
                        final byte[] buff = new byte[1024];

                        int size = 0;
                        while ((size = input.read(buff)) != -1) {
                            out.write(buff, 0, size);
                        }
                    } finally {
                        // Also closed when reading or writing the entry fails.
                        out.close();
                        if (input != null) input.close();
                    }
                    // A path is added only after its contents were fully copied, in the joined
                    // form rather than the canonical one. On an IOException, files already written
                    // stay on disk and the list is not returned.
                    ret.add(fileName);
                }
            }
        } finally {
            // The archive is closed on an error too.
            zip.close();
        }

        return ret;
    }

    /**
     * 圧縮するメソッド.
     * 
     * @param zipFileName
     *            the absolute path of the zip file to be created.
     * @param files
     *            圧縮対象ファイル
     * @return if succeeded, true otherwise false.
     */
    public static boolean zip(final String zipFileName, final ArrayList<String> files) {
        ZipOutputStream zo = null;
        boolean result = false;
        final String charset = "UTF-8";

        final File zipFile = new File(zipFileName);

        try {
            zo = new ZipOutputStream(new FileOutputStream(zipFile));
            // Each file goes in under its sanitized base name only, so folder structure is not
            // kept in the archive.
            for (int i = 0; i < files.size(); i++) {
                final File target = new File(files.get(i));
                if (!addEntry(zo, zipFile, target, TalrovelHelper.sanitizeFileName(target.getName()), charset, true)) {
                    // Returning here still runs the finally block, which flushes and closes zo.
                    // The partly written archive stays on disk and false is returned.
                    return false;
                }
            }
            // addEntry reports failure by returning false rather than throwing, so result becomes
            // true only once every file was added.
            result = true;
        } catch (Exception e) {
            // Failing to open the output file, or any other exception, is logged and leaves result
            // false.
            AppLog.logWarnWithError(TAG, "", e);
        } finally {
            if (zo != null) {
                try {
                    zo.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    zo.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Zipエントリ追加用メソッド.
     * 
     * @param zo
     *            ZIPアーカイブを格納するZipOutputStream
     * @param zipFile
     *            zoによって作成するファイルの参照
     * @param target
     *            zoに追加するファイル
     * @param entryName
     *            エントリ名
     * @param charset
     *            charset
     * @param keepModifiedTime
     *            trueの場合、targetの更新日時をエントリに設定する
     * @return 追加できた場合true
     */
    public static boolean addEntry(final ZipOutputStream zo, final File zipFile,
            final File target, final String entryName, final String charset,
            final boolean keepModifiedTime) {
        FileInputStream fi = null;
        BufferedInputStream in = null;
        byte[] buffer;
        int len;

        final int comprLevel = 5;

        // Level and encoding are set on zo each time an entry is added, and they apply to the data
        // written from then on.
        zo.setLevel(comprLevel);
        zo.setEncoding(charset);

        try {
            final ZipEntry ze = new ZipEntry(entryName);
            if (keepModifiedTime) {
                ze.setTime(target.lastModified());
            }
            zo.putNextEntry(ze);
            fi = new FileInputStream(target);
            in = new BufferedInputStream(fi);
            buffer = new byte[1024];
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                zo.write(buffer, 0, len);
            }
            // in is closed on success, and fi is closed again in finally. That also covers paths
            // where in was never created or an exception cut the copy short.
            in.close();
            zo.closeEntry();
            return true;
        } catch (Exception e) {
            AppLog.logWarnWithError(TAG, "", e);
            return false;
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    AppLog.logWarnWithError(TAG, "", e);
                }
            }
        }
    }

}
