/*
 * Moves each subfolder of a source directory into one or more print destination folders, chosen by
 * file extension, off the UI thread. onPreExecute takes a snapshot of the source's child folders
 * into folders and resets failureCount. doInBackground then runs copyToAllTargets or
 * copyToFirstTarget depending on copyToAll, and both paths delete each source folder after trying
 * to copy it, whether or not the copy worked. The returned count is the number of folders with at
 * least one failed copy. onPostExecute deletes the migration directory held by AppBean before
 * passing that count to the listener.
 */
package app.filetask;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.FileHelper;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;

import org.apache.commons.io.FileUtils;

public class CopyFilesTask extends AsyncTask<Void, Void, Integer> {
    public final boolean copyToAll;
    public final CopyFilesTaskListener listener;
    public final File source;
    public List<File> folders;
    public int failureCount;

    public CopyFilesTask(CopyFilesTaskListener listener, File source, boolean copyToAll) {
        this.copyToAll = copyToAll;
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void onPreExecute() {
        // Arrays.asList wraps the array as a fixed-size list, and the listing is taken on the UI
        // thread before the background work starts.
        folders = Arrays.asList(source.listFiles());
        failureCount = 0;
        super.onPreExecute();
    }

    @Override
    public Integer doInBackground(Void... nothing) {
        if (copyToAll)
            return copyToAllTargets();
        else {
            return copyToFirstTarget();
        }
    }

    public final int copyToAllTargets() {
        for (int i = 0; i < folders.size(); i++) {
            File folder = folders.get(i);
            boolean failed = false;
            // Only the folder's first listed file decides the destinations, so every folder must
            // hold at least one entry; the value FileHelper.getExtension returns for that name is
            // matched against each service's extension list.
            List<File> targetFileLists = targetsFor(FileHelper.getExtension(folder.listFiles()[0].getName()));
            for (File target : targetFileLists) {
                if (!copyFolder(folder, target))
                    failed = true;
            }
            // A folder counts once toward failureCount even if several of its targets fail, so two
            // failed copies out of three targets add 1.
            if(failed)
                failureCount++;
            // The source folder is removed whatever the copy outcome, so a failed copy is not
            // retried from here.
            FileHelper.deleteRecursively(folder);
        }
        return failureCount;
    }

    /**
     * Checks the photo, plain-paper and postcard extension lists in that order and adds the folder
     * for each match, so the list can hold zero to three targets; with zero targets the folder is
     * only deleted.
     */
    public final List<File> targetsFor(String extension) {
        List<File> targets = new ArrayList<>();
        if(containsName(ServiceType.PHOTO_PRINT.getExtensions(), extension)) {
            final File target = new File(AppBean.getInstance().getPhotoPrintFolderPath());
            targets.add(target);
        }
        if(containsName(ServiceType.PLAIN_PAPER_PRINT.getExtensions(), extension)) {
            final File target = new File(AppBean.getInstance().getPlainPaperPrintFolderPath());
            targets.add(target);
        }
        if(containsName(ServiceType.POSTCARD_PRINT.getExtensions(), extension)) {
            final File target = new File(AppBean.getInstance().getPostcardPrintFolderPath());
            targets.add(target);
        }
        return targets;
    }

    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Runs on the UI thread after either copy path, so the migrate directory is cleared before
        // the listener sees the failure count.
        FileHelper.deleteRecursively(AppBean.getInstance().getMigratePrintDir());
        if (listener != null)
            listener.onCompleted(result);
    }


    /**
     * Exact, case-sensitive match through List.contains, so extension must be in the same form as
     * the entries in supported.
     */
    public final boolean containsName(String[] supported, String extension) {
        return Arrays.asList(supported).contains(extension);
    }

    public final Integer copyToFirstTarget() {
        for (int i = 0; i < folders.size(); i++) {
            File folder = folders.get(i);
            // Unlike targetsFor, any extension that is not a photo extension falls back to the
            // plain-paper folder, so each folder gets exactly one destination.
            File target = targetFor(FileHelper.getExtension(folder.listFiles()[0].getName()));
            if(!copyFolder(folder, target)){
                failureCount++;
            }
            FileHelper.deleteRecursively(folder);
        }
        return failureCount;
    }

    public final File targetFor(String extension) {
        if(containsName(ServiceType.PHOTO_PRINT.getExtensions(), extension))
            return new File(AppBean.getInstance().getPhotoPrintFolderPath());
        else
            return new File(AppBean.getInstance().getPlainPaperPrintFolderPath());
    }

    /**
     * copyDirectoryToDirectory places src as a subdirectory inside dest; an IOException is logged
     * and returned as false so the loops can count it instead of stopping.
     */
    public final boolean copyFolder(File src, File dest) {
        try {
            FileUtils.copyDirectoryToDirectory(src, dest);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public interface CopyFilesTaskListener {
        void onCompleted(int result);
    }
}
