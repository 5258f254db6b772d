package app.file;

/**
 * Immutable record of one document: a key, a display title, a modification time, a file path and
 * an int kind code.
 */
public class DocumentInfo {
    public final String key;
    public final String title;
    public final long lastModified;
    public final String path;
    public final int kind;

    public DocumentInfo(String key, String title, long lastModified, String path,
            int kind) {
        this.key = key;
        this.title = title;
        this.lastModified = lastModified;
        this.path = path;
        this.kind = kind;
    }
}
