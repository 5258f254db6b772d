package jp.co.beltelio.mcopy.app;

import app.model.ImportBatch;
import app.util.FileHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.beltelio.mcopy.R;

/**
 * Import Manager class<br>
 * save imported files and import status
 */
public class ShareFileManager {
  
  /** singleton instance */
  public static final ShareFileManager instance = new ShareFileManager();
  
  /**
   * get instance
   * @return instance
   */
  public static ShareFileManager getInstance() {
    return instance;
  }
  
  /** imported files */
  public final List<ImportBatch> importedFiles = new ArrayList<ImportBatch>();
  
  /** import state */
  public ImportState importState = ImportState.IMPORT_NONE;

  /**
   * IMPORT_NONE is the state before any update and again after reset(); getImportMessage() returns
   * an empty string for it.
   */
  public enum ImportState {
    IMPORT_SUCCESS, IMPORT_PARTLY, IMPORT_FAILED, IMPORT_NONE,
  }
  
  /**
   * count by result
   */
  public int countByResult(ImportResults result) {
    // Counts batches, not results. A batch holding several results is counted once for each of
    // them, so counts for different results can overlap.
    int count = 0;
    for (ImportBatch importBatch : importedFiles) {
      if (importBatch.importResults.contains(result)) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * reset imported files and import state, then notify it
   */
  public void reset() {
    importedFiles.clear();
    importState = ImportState.IMPORT_NONE;
    // The list is cleared and the state reset before notifying, so listeners already see an empty
    // list and IMPORT_NONE.
    AppBean.getInstance().notifyImportReset();
  }
  
  /**
   * update importState
   * 
   * @param allCount
   */
  public void updateImportState(int allCount) {
    int successCount = countByResult(ImportResults.SUCCESS);
    // The equality test comes first. With allCount 5, 5 successes give IMPORT_SUCCESS, 0 give
    // IMPORT_FAILED and 3 give IMPORT_PARTLY. With allCount 0 and no successes the result is
    // IMPORT_SUCCESS, not IMPORT_FAILED.
    importState = successCount == allCount ? ImportState.IMPORT_SUCCESS: successCount == 0 ? ImportState.IMPORT_FAILED: ImportState.IMPORT_PARTLY; 
  }
  
  /**
   * add file with import result
   * 
   * @param file
   */
  public void addFile(ImportBatch file) {
    importedFiles.add(file);
  }
  
  /**
   * check whether all files are supported
   */
  public boolean allFilesSupported(ServiceType serviceType) {
    boolean supportAll = true;
    // Only SUCCESS batches are checked, so failed batches never make this false. An empty list
    // returns true.
    String[] supportedExts = serviceType.getExtensions();
    for (ImportBatch importedFile : importedFiles) {
      // check result "SUCCESS"
      if (importedFile.importResults.contains(ImportResults.SUCCESS)) {
        final String fileExt = FileHelper.getExtension(importedFile.getPath());
        // check support file extensions
        if (!Arrays.asList(supportedExts).contains(fileExt)) {
          return false;
        }
      }
    }
    return supportAll;
  }
  
  /**
   * get all file import results
   * 
   * @return import results
   */
  public ArrayList<ImportResults> getAllResults() {
    // The set drops results repeated across batches. The returned order follows HashSet iteration,
    // not import order.
    Set<ImportResults> results = new HashSet<ImportResults>();
    ArrayList<ImportResults> list = new ArrayList<ImportResults>();
    for (ImportBatch importFile : importedFiles) {
      results.addAll(importFile.getImportResults());
    }
    list.addAll(results);
    return list;
  }
  
  /**
   * get supported files
   */
  public ArrayList<ImportBatch> getSupportedFiles(ServiceType serviceType) {
    // Matching is exact String equality against the extension as FileHelper.getExtension returns
    // it.
    String[] extensions = serviceType.getExtensions();
    ArrayList<ImportBatch> supportedFiles = new ArrayList<ImportBatch>();
    for (ImportBatch importedFile : importedFiles) {
      // check result "SUCCESS"
      if (importedFile.importResults.contains(ImportResults.SUCCESS)) {
        String fileExt = FileHelper.getExtension(importedFile.getPath());
        // check support file extensions
        if (Arrays.asList(extensions).contains(fileExt)) {
          supportedFiles.add(importedFile);
        }
      }
    }
    return supportedFiles;
  }
  
  /**
   * get supported files count
   */
  public int getSupportedFilesCount(ServiceType serviceType) {
    return getSupportedFiles(serviceType).size();
  }
  
  /**
   * get supported files path
   * 
   * @return supported files path list
   */
  public List<String> getSupportedFilePaths(ServiceType serviceType) {
    List<String> paths = new ArrayList<String>();
    // getSupportedFiles() rebuilds its list on every call.
    for (ImportBatch importFile : getSupportedFiles(serviceType)) {
      paths.add(importFile.getPath());
    }
    return paths;
  }
  
  /**
   * get unsupported files count
   */
  public int getUnsupportedFilesCount(ServiceType serviceType) {
    // Among SUCCESS batches this is the complement of getSupportedFilesCount(). The two counts add
    // up to the number of SUCCESS batches.
    int count = 0;
    String[] supportedExts = serviceType.getExtensions();
    for (ImportBatch importedFile : importedFiles) {
      // check result "SUCCESS"
      if (importedFile.importResults.contains(ImportResults.SUCCESS)) {
        final String fileExt = FileHelper.getExtension(importedFile.getPath());
        // check support file extensions
        if (!Arrays.asList(supportedExts).contains(fileExt)) {
          count++;
        }
      }
    }
    return count;
  }
  
  /**
   * get application message in import state
   */
  public String getImportMessage() {
    String message = "";
    switch (importState) {
      case IMPORT_SUCCESS:
        message = String.format(
            AppBean.getContext().getString(R.string.import_exist_message),
            AppBean.getContext().getString(AppBean.getInstance().getServiceTitleResId()));
        break;
      case IMPORT_PARTLY:
        // The partial message includes the number of batches holding FAILED.
        message = String.format(
            AppBean.getContext().getString(R.string.import_part_exist_message),
            AppBean.getContext().getString(AppBean.getInstance().getServiceTitleResId()),
            countByResult(ImportResults.FAILED),
            AppBean.getContext().getString(R.string.import_url_file_page));
        break;
      case IMPORT_FAILED:
        message = AppBean.getContext().getString(R.string.import_not_exist_message);
        break;
      default:
        break;
    }
    return message;
  }
  
  /**
   * count import files
   * 
   * @return count
   */
  public int getFileCount() {
    return importedFiles.size();
  }

  /**
   * mark unsupported files, clear result and set "UNIMPORTABLE"
   */
  public void markUnsupportedFiles(ServiceType serviceType) {
    String[] supportedExts = serviceType.getExtensions();
    // After this, unsupported batches no longer hold SUCCESS. getUnsupportedFilesCount() then
    // returns 0 and allFilesSupported() returns true until more files are added.
    for (ImportBatch importedFile : importedFiles) {
      // check result "SUCCESS"
      if (importedFile.importResults.contains(ImportResults.SUCCESS)) {
        final String fileExt = FileHelper.getExtension(importedFile.getPath());
        // check support file extensions
        if (!Arrays.asList(supportedExts).contains(fileExt)) {
          // mark unsupported file
          importedFile.importResults.clear();
          importedFile.importResults.add(ImportResults.UNIMPORTABLE);
        }
      }
    }
  }

}
