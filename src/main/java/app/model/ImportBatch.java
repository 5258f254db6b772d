/*
 * Pairs a file and a name with the import results collected for them. The three-argument
 * constructor replaces the default empty list with the caller's list reference, which is stored as
 * given and not copied.
 */
package app.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.app.ImportResults;

public class ImportBatch {
    public List<ImportResults> importResults = new ArrayList<ImportResults>();
    public final File file;
    public final String name;

    public ImportBatch(File file, String name) {
        this.file = file;
        this.name = name;
    }

    /**
     * getPath needs a non-null file, because it calls getPath on it directly.
     */
    public ImportBatch(final File file, String name, List<ImportResults> importResults) {
        this(file, name);
        this.importResults = importResults;
    }


    public String getPath() {
        return file.getPath();
    }

    public List<ImportResults> getImportResults() {
        return importResults;
    }
}
