/*
 * Saves import batches into a target directory. The batches are either given ready-made or built
 * from selected indexes into a path list, and the selected ones are checked for name length, size
 * and free space first. A SUCCESS anywhere in the final list leads to onImported. Otherwise
 * onFailed receives the batches still held and the error list.
 */
package app.filetask;

import android.os.AsyncTask;

import app.file.DocumentFileOperator;
import app.model.ImportBatch;
import app.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

/**
 * Copy
 */

public class FileImportTask extends AsyncTask<Void, Void, ArrayList<ImportResults>> {
    public interface ImportFinishCallback {
        void onImported();

        void onFailed(ArrayList<ImportBatch> successFiles, ArrayList<ImportResults> errors);
    }

    public static final String tag = AppLog.formatTag("FileImportTask");

    public final ImportFinishCallback importFinishCallback;
    public final ArrayList<ImportBatch> importBatches = new ArrayList<>();
    /**
     * The selected positions index into indexPaths. They are only set by the selection
     * constructor.
     */
    public final Collection<Integer> selectIndexes;
    public final List<String> indexPaths;
    public final boolean fromSelection;
    public final String dirPath;

    /**
     * Set by any failed save and never reset, so a single failure marks the whole run as failed.
     */
    public boolean isFailed = false;

    /**
     * Batches are taken as given. With fromSelection false, doInBackground skips validation and the
     * space check and goes straight to saving.
     */
    public FileImportTask(String dirPath, ImportFinishCallback importFinishCallback,
                          ArrayList<ImportBatch> allImportBatches) {
        this.dirPath = dirPath;
        this.importFinishCallback = importFinishCallback;
        this.selectIndexes = null;
        this.indexPaths = null;
        fromSelection = false;

        this.importBatches.addAll(allImportBatches);
    }

    public FileImportTask(String dirPath, ImportFinishCallback importFinishCallback,
                          Collection<Integer> selectIndexes, List<String> filePaths) {
        this.dirPath = dirPath;
        this.importFinishCallback = importFinishCallback;
        this.selectIndexes = selectIndexes;
        this.indexPaths = filePaths;
        fromSelection = true;
    }

    @Override
    public void onPreExecute() {
        try {
            AppLog.logInfo(tag, "FileImportTask start onPreExecute()");
        } finally {
            AppLog.logInfo(tag, "FileImportTask end onPreExecute()");
        }
    }

    /**
     * For each selected index, the name length and size are checked. Only files with no error
     * become batches, and all errors are collected in one flat list. For example, if three files
     * are selected and one is too large, the result is [FILE_SIZE_LIMIT_OVER] with two batches
     * added. Cancellation returns an empty list.
     */
    public final ArrayList<ImportResults> collectImports(ArrayList<ImportBatch> importBatches) {
        ArrayList<ImportResults> errorResults = new ArrayList<>();
        for (Integer i : selectIndexes) {
            ArrayList<ImportResults> resultList = new ArrayList<>();
            if (isCancelled()) {
                AppLog.logError(tag, "ImportTask is cancel...");
                return new ArrayList<>();
            }

            // An index outside indexPaths throws here, so every selected index must be a valid
            // position in that list.
            File file = new File(indexPaths.get(i));
            String fileName = file.getName();
            // Validate file name first to avoid unnecessary calculation and copy.
            ImportResults fileNameCheckResult = TalrovelHelper.checkFileNameLength(fileName);
            if (fileNameCheckResult != ImportResults.SUCCESS) {
                resultList.add(fileNameCheckResult);
                AppLog.logDebug(tag, "import error : " + fileNameCheckResult.toString());
            }

            AppLog.logInfo(tag, "ファイルサイズ" + file.length());
            //サイズチェック
            if (file.length() > 1.05381888E07) {
                resultList.add(ImportResults.FILE_SIZE_LIMIT_OVER);
                AppLog.logDebug(tag, "import error : FILE_SIZE_LIMIT_OVER");
            }
            if (resultList.isEmpty()) importBatches.add(new ImportBatch(file, fileName));
            errorResults.addAll(resultList);
        }
        // If all file is SUCCESS, then return SUCCESS. Or return the error list.
        if (errorResults.isEmpty()) errorResults.add(ImportResults.SUCCESS);
        return errorResults;
    }

    @Override
    public ArrayList<ImportResults> doInBackground(
            Void... params) {
        ArrayList<ImportResults> results = new ArrayList<>();
        if (fromSelection) {
            results = collectImports(importBatches);

            // The space check covers only the batches collected so far. When space is short, its
            // result replaces every other result.
            if (!TalrovelHelper.hasEnoughSpace(getFilePaths())) {
                results.clear();
                results.add(ImportResults.STORAGE_NOT_ENOUGH);
                return results;
            }
            // Any single error stops the run before saving, even though the valid batches are
            // already built.
            if (!results.contains(ImportResults.SUCCESS)) return results;
            // SUCCESS with no batches happens when the selection is empty: no errors are found,
            // SUCCESS is added, and nothing is left to save.
            if (importBatches.isEmpty()) {
                results.clear();
                results.add(ImportResults.FAILED);
                return results;
            }
        }

        // Clearing drops the earlier SUCCESS, so the final verdict comes from the saves alone.
        results.clear();
        //Import successful files
        for (ImportBatch importBatch : importBatches) {
            if (isCancelled()) {
                AppLog.logError(tag, "ImportTask is cancel...");
                // On cancellation the list is empty at this point, so it holds no SUCCESS.
                return results;
            }
            if (!DocumentFileOperator.saveToNewFolder(importBatch.file.getPath(), dirPath, importBatch.name)) {
                // A failed save does not stop the loop, so later batches are still saved.
                isFailed = true;
            }
        }
        if (isFailed) {
            // On failure the batch list is emptied, so onFailed receives no batches.
            importBatches.clear();
            results.add(ImportResults.FAILED);
        } else {
            results.add(ImportResults.SUCCESS);
        }
        return results;
    }

    @Override
    public void onCancelled(ArrayList<ImportResults> result) {
        try {
            AppLog.logInfo(tag, "FileImportTask start onCancelled()");
        } finally {
            AppLog.logInfo(tag, "FileImportTask end onCancelled()");
        }
    }

    @Override
    public void onPostExecute(ArrayList<ImportResults> errors) {
        AppLog.logInfo(tag, "FileImportTask start onPostExecute()");
        try {
            if (importFinishCallback != null) {
                // doInBackground never returns null, and a SUCCESS anywhere in the list counts as
                // a completed import.
                if (errors.contains(ImportResults.SUCCESS)) {
                    importFinishCallback.onImported();
                } else {
                    importFinishCallback.onFailed(importBatches, errors);
                }
            }
        } finally {
            AppLog.logInfo(tag, "FileImportTask end onPostExecute()");
        }
    }

    /**
     * Paths of the batches held at the time of the call. The space check calls it after
     * collectImports has filled the list.
     */
    public final List<String> getFilePaths() {
        List<String> files = new ArrayList<>();
        for (ImportBatch result : importBatches) {
            files.add(result.getPath());
        }
        return files;
    }

}
