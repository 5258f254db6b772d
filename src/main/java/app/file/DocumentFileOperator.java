/*
 * Lists document files on disk, wraps them as TalrovelDocument objects, and starts or cancels the
 * background tasks that load, copy, delete and import files. Static helpers reorder a flat file
 * list so each directory is followed by its direct files. The listing methods read their folder
 * and extensions from the AppBean singleton. Each task runs on AsyncTask's thread pool. The load,
 * list-copy and import tasks are kept in fields so the matching cancel method can stop them, and
 * each start replaces the previous reference.
 */
package app.file;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;

import app.filetask.CopyImportFileListTask;
import app.filetask.CreateImportFileListTask;
import app.filetask.FileDeleteTask;
import app.filetask.FileImportTask;
import app.model.ImportBatch;
import app.util.AppLog;
import app.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.PathFileComparator;

public class DocumentFileOperator {
    public static final String TAG = AppLog.formatTag("TalrovelFileOperator");
    public CreateImportFileListTask loadTask;
    public FileImportTask importTask;
    public CopyImportFileListTask createListTask;

    /**
     * Sorts the caller's list in place in reverse path order as a side effect, so the returned
     * directories are in descending path order, e.g. /r/b before /r/a.
     */
    public static List<File> listDirectories(List<File> files) {
        Collections.sort(files, PathFileComparator.PATH_REVERSE);
        List<File> directories = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                directories.add(file);
            }
        }
        return directories;
    }

    /**
     * Appends only non-directory entries whose parent equals directory, so files in subfolders are
     * not added; result keeps the order of files.
     */
    public static void addFilesInDirectory(List<File> files, List<File> result, File directory) {
        for (File f : files) {
            if (!f.isDirectory() && directory.equals(f.getParentFile())) {
                result.add(f);
            }
        }
    }

    /**
     * ファイルを新規作成したフォルダへコピーする
     */
    public static boolean saveToNewFolder(String filePath, String directoryPath, String fileName) {
        // directoryPath is joined with no separator, so it must end with one: "/a/" plus "x.pdf"
        // gives "/a/x.pdf", while "/a" would give "/ax.pdf".
        final String absolutePath = directoryPath + fileName;
        final String newName = FileHelper.stripExtension(absolutePath);
        final String ext = FileHelper.getExtension(fileName);

        // The folder path comes from getUniqueFilePath given the name without its extension and
        // the extension; if mkdir fails, for example because the path already exists, nothing is
        // copied.
        final String uniquePath = FileHelper.getUniqueFilePath(newName, ext);
        final File newFolder = new File(uniquePath);
        if (!newFolder.mkdir()) {
            AppLog.logWarn(TAG , "Failed to generate the folder!!!");
            return false;
        }

        // The copy lands inside the new folder under the folder's own name, giving folder/name.
        final String createdPath = newFolder.getPath() + File.separator + newFolder.getName();
        return FileHelper.copyFile(filePath, createdPath);
    }

    /**
     * フォルダをグループ化したファイルのリストを作成する
     */
    public static List<File> groupByDirectory(final List<File> files) {
        // listDirectories sorts files in reverse order before this ascending sort, so directories
        // come out descending while the files under each come out ascending.
        final List<File> directories = listDirectories(files);
        Collections.sort(files, PathFileComparator.PATH_COMPARATOR);
        List<File> list = new ArrayList<>();
        // Example: [/r/a, /r/a/1.pdf, /r/b, /r/b/2.pdf] becomes [/r/b, /r/b/2.pdf, /r/a,
        // /r/a/1.pdf]; a file whose parent directory is not in the input is dropped.
        for (File directory : directories) {
            list.add(directory);
            addFilesInDirectory(files, list, directory);
        }
        return list;
    }

    /**
     * Clears the caller's builder first, then returns file's path plus a separator plus its own
     * name, i.e. a child of file named like file itself.
     */
    public final String buildPath(StringBuilder sb, File file) {
        sb.setLength(0);
        sb.append(file.getPath());
        sb.append(File.separator);
        sb.append(file.getName());
        return sb.toString();
    }

    /**
     * Returns an empty list when dir is null or not a directory. It also returns an empty list
     * when listing fails or finds nothing. Entries whose extension is not in extensions are left
     * out.
     */
    public final Collection<File> listValidFiles(File dir, String[] extensions, Comparator<File> comparator) {
        if (dir == null || !dir.isDirectory()) {
            AppLog.logError(TAG, "Illegal Argument");
            return Collections.emptyList();
        }

        File[] fileArray = dir.listFiles();
        if (fileArray == null || fileArray.length == 0) {
            AppLog.logDebug(TAG, "print file empty");
            return Collections.emptyList();
        }

        // Arrays.asList wraps the array in a fixed-size list, which Collections.sort can still
        // reorder in place.
        List<File> files = Arrays.asList(fileArray);

        // 指定されたコンパレータが存在すればそれにて並べ替え
        if (comparator != null) {
            Collections.sort(files, comparator);
        }

        StringBuilder stringBuilder = new StringBuilder();
        List<File> checkedFiles = new ArrayList<>();

        // フォルダ内に同名のファイルがあればそれを対象とし、無ければフォルダの削除を試みる
        for (File file : files) {
            // List.contains matches with equals, so the extension must equal an entry exactly,
            // case included.
            if (!Arrays.asList(extensions).contains(FileHelper.getExtension(file.getName()))) {
                continue;
            }
            String path = buildPath(stringBuilder, file);
            File checkedFile = new File(path);
            // The result holds the same-named child, not the entry itself; when that child is
            // missing the entry is deleted, which for a directory succeeds only if it is empty.
            if (checkedFile.exists()) {
                checkedFiles.add(checkedFile);
            } else {
                AppLog.logError(TAG, "print file not exists");
                AppLog.logError(TAG, "try folder delete => " + file.delete());
            }
        }
        return checkedFiles;
    }

    public final List<TalrovelDocument> loadDocumentsFiltered(File rootDirectory, Collection<String> extensions, boolean keepDirectory) {
        Collection<File> files = FileHelper.listFilesFiltered(rootDirectory, extensions, keepDirectory);
        if (files != null) {
            // The cast needs listFilesFiltered to return a List, otherwise ClassCastException is
            // thrown here; groupByDirectory also reorders that list in place.
            files = groupByDirectory((List<File>) files);
            List<TalrovelDocument> documents = new ArrayList<>();
            for (File file : files) {
                documents.add(new TalrovelDocument(file));
            }
            return documents;
        } else {
            return Collections.emptyList();
        }
    }

    public final List<TalrovelDocument> loadDocumentsSorted(File printFolder, String[] extensions) {
        // Newest first by last-modified time; each result is the same-named child that
        // listValidFiles checked, not the folder entry.
        Collection<File> checkedFiles = listValidFiles(printFolder, extensions, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        List<TalrovelDocument> printWorks = new ArrayList<>();
        for (File file : checkedFiles) {
            printWorks.add(new TalrovelDocument(file));
        }
        return printWorks;
    }

    /**
     * 指定されたサービスに対応したドキュメントファイルのロード
     */
    public List<TalrovelDocument> listDocumentsByService(ServiceType serviceType) {
        String dir = AppBean.getInstance().getCurrentDir();
        return loadDocumentsSorted(new File(dir), serviceType.getExtensions());
    }

    /**
     * 拡張子で絞り込んだファイルのロード
     */
    public List<TalrovelDocument> listDocumentsWithFilter() {
        String dir = AppBean.getInstance().getScanSaveDir();
        // Unlike listDocumentsByService, this reads the scan save directory and the service type
        // stored in AppBean, not the current directory.
        return loadDocumentsFiltered(new File(dir), Arrays.asList(AppBean.getInstance().getServiceType().getExtensions()), false);
    }

    public void cancelCreateListTask() {
        if (createListTask != null) {
            AppLog.logInfo(TAG,"call mCreateImportList cancel.");
            // cancel(false) does not interrupt a running doInBackground; the field is cleared so a
            // second cancel call does nothing.
            createListTask.cancel(false);
            createListTask = null;
        }
    }

    /**
     * スキャンデータ読み込みタスク
     */
    public void startLoadTask(
            Context context,
            CreateImportFileListTask.FileListCallback callback,
            List<Uri> uriList,
            List<String> pathList,
            List<String> urlList) {

        // The ConnectivityManager is looked up only when URLs are given. Otherwise both it
        // and the URL list are passed as null.
        loadTask = TalrovelHelper.isNullOrEmpty(urlList)
                ? new CreateImportFileListTask(null, callback, uriList, pathList, null)
                : new CreateImportFileListTask((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE), callback, uriList, pathList, urlList);

        // Passing null as the varargs array gives doInBackground a null params argument; the task
        // runs on the shared pool alongside the other tasks started here.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * インポートじょぶを作るたすく
     */
    public void startCreateList(CopyImportFileListTask.ImportCallback callback) {
        // Overwrites any earlier reference without cancelling it, so cancelCreateListTask reaches
        // only the most recent task.
        createListTask = new CopyImportFileListTask(callback);
        createListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * 削除タスク
     */
    public void startDelete(FileDeleteTask.DeleteCallback callback) {
        // The task is held only in a local variable, so this class cannot cancel it once started.
        FileDeleteTask fileImportDeleteTask = new FileDeleteTask(callback);
        fileImportDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * インポートタスク
     */
    public void startImport(FileImportTask.ImportFinishCallback callback, ArrayList<ImportBatch> batches) {
        // The current directory is read here and passed to the task as a String value.
        final String targetDir = AppBean.getInstance().getCurrentDir();
        importTask = new FileImportTask(targetDir, callback, batches);
        importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * インポートタスク
     */
    public void startImportSelected(Collection<Integer> selectedIndexList, FileImportTask.ImportFinishCallback callback, List<String> existingFileList) {
        final String targetDir = AppBean.getInstance().getCurrentDir();
        // Takes selected indexes and existing file names instead of batches; it also replaces
        // importTask, so cancelImportTask reaches only the newer task.
        importTask = new FileImportTask(targetDir, callback, selectedIndexList, existingFileList);
        importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * スキャンデータ読み込みキャンセル
     */
    public void cancelLoadTask() {
        if (loadTask != null) {
            AppLog.logInfo(TAG,"call mCreateImportList cancel.");
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    /**
     * インポートタスクのキャンセル
     */
    public void cancelImportTask() {
        if (importTask != null) {
            AppLog.logInfo(TAG,"call ImportTask cancel.");
            importTask.cancel(false);
            importTask = null;
        }
    }
}
