/*
 * Orders DocumentInfo entries by title, ignoring case; a null title throws.
 */
package app.file;

import java.util.Comparator;

public class DocumentNameComparator implements Comparator<DocumentInfo> {

    @Override
    public int compare(DocumentInfo o1, DocumentInfo o2) {
        return o1.title.compareToIgnoreCase(o2.title);
    }
}
