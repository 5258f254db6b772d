/*
 * Filters a list of documents by name prefix, file type, date and near-square image shape, using
 * the settings given to the constructor. filterDocuments walks the input in order, keeps every
 * folder and each non-folder that passes every active filter, adds them to results, and then
 * collectResults thins out the folders. Date conditions are compared with strings read from the
 * host fragment's resources, so the host must be attached when filtering. results grows with each
 * filterDocuments call and is never cleared, and readImageSize leaves the last image's size in
 * shared fields.
 */
package app.talrovel.search;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.document.TalrovelDocument;

public class DocumentFilter {

    public ArrayList<TalrovelDocument> documents;
    public Fragment host;

    /**
     * Set by readImageSize for the document being checked and overwritten for the next one.
     */
    public int imageHeight;
    public int imageWidth;

    public boolean sizeFilterEnabled;
    public boolean ratioFilterEnabled;

    public String keyword;
    public String fileType;

    public String dateText;
    public String dateCondition;

    public ArrayList<TalrovelDocument> results;

    public DocumentFilter(String keyword, String fileType,
            String dateText, String dateCondition, boolean ratioFilterEnabled,
            boolean sizeFilterEnabled, ArrayList<TalrovelDocument> documents, Fragment host) {

        this.keyword = keyword;
        this.fileType = fileType;
        this.dateText = dateText;
        this.dateCondition = dateCondition;
        this.ratioFilterEnabled = ratioFilterEnabled;
        this.sizeFilterEnabled = sizeFilterEnabled;
        this.documents = documents;

        this.results = new ArrayList<>();
        this.host = host;
    }

    /**
     * Both dates are cut to midnight first, so any two times on the same calendar day compare
     * equal; for example, 09:00 and 23:59 on one day give 0.
     */
    public final int compareDates(Date date, Date other) {
        date = truncateToDay(date);
        other = truncateToDay(other);
        return date.compareTo(other);
    }

    public final Date parseDate(String strDate) {

        // Parses in the device locale's medium date style, so dateText must be written the same
        // way; if parsing fails, the current time is returned and today becomes the filter day.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        Date result = new Date();
        try {
            result = format.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final Date truncateToDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // HOUR_OF_DAY clears the 24-hour field, so afternoon times also fall back to midnight of
        // the same day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public final boolean hasTypeFilter() {
        return !TextUtils.isEmpty(this.fileType);
    }

    public final boolean matchesType(String filterType, String documentType) {

        // jpg, tiff, xps and xdw each match any extension in the matching Constant list; any other
        // filter type must equal the document type exactly, case included.
        if (filterType.equals("jpg")) {
            for (String nextType : Constant.JPEG_EXTENSIONS) {
                if (nextType.equals(documentType))
                    return true;
            }
        } else {
            if (filterType.equals("tiff")) {
                for (String nextType : Constant.TIFF_EXTENSIONS) {
                    if (nextType.equals(documentType))
                        return true;
                }
            } else if (filterType.equals("xps")) {
                for (String nextType : Constant.XPS_EXTENSIONS) {
                    if (nextType.equals(documentType))
                        return true;
                }
            } else if (filterType.equals("xdw")) {
                for (String nextType : Constant.XDW_EXTENSIONS) {
                    if (nextType.equals(documentType))
                        return true;
                }
            } else if (filterType.equals(documentType))
                return true;
        }
        return false;
    }

    public final boolean matchesDateCondition(Date dateTaken, Date filterDate, String condition) {
        int dateComparison = compareDates(dateTaken, filterDate);

        // newer keeps documents on or after the filter day, on keeps the same day only, and older
        // keeps documents on or before it. A condition that matches none of the three strings
        // fails every document. Example: taken 5 March with a filter day of 4 March gives 1, which
        // passes newer only.
        if ((condition.equals(host.getString(R.string.searchfilter_newer)) && dateComparison >= 0)
                || (condition.equals(host.getString(R.string.searchfilter_on)) && dateComparison == 0)
                || (condition.equals(host.getString(R.string.searchfilter_older)) && dateComparison <= 0)) {
            return true;
        }
        return false;
    }

    public final void readImageSize(String documentFullpath) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated and only outWidth and
        // outHeight are filled in.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(documentFullpath, options);

        imageHeight = options.outHeight;
        imageWidth = options.outWidth;
    }

    public final boolean hasKeywordFilter() {
        return !TextUtils.isEmpty(this.keyword);
    }

    public final boolean hasDateFilter() {
        return !TextUtils.isEmpty(this.dateText) && !TextUtils.isEmpty(this.dateCondition);
    }

    public final boolean matchesKeyword(String documentName) {
        String name = documentName;

        // Names already in NFD form are recomposed to NFC, and any non-spacing marks left over are
        // dropped before comparing; other names are compared as they are.
        if (Normalizer.isNormalized(documentName, Normalizer.Form.NFD)) {
            name = stripCombiningMarks(documentName);
        }

        // The match is a case-insensitive prefix test in the default locale, so the keyword "rep"
        // matches "Report.pdf" but not "MyReport.pdf".
        return name.toLowerCase().startsWith(this.keyword.toLowerCase());
    }

    public final boolean isRatioFilterActive() {
        // The ratio check runs only when both flags are set.
        return this.ratioFilterEnabled && this.sizeFilterEnabled;
    }

    public final boolean matchesRatio(String documentPath) {
        readImageSize(documentPath);
        // Passes when the longer side is at most 10% longer than the shorter side. Example: 1000
        // wide by 1080 high fails the first test but passes the second, since 1080 is at most
        // 1100; 1000 by 1200 fails both and returns false.
        if (imageWidth >= imageHeight && imageWidth <= imageHeight * 1.1) {
        } else if (!(imageHeight >= imageWidth && imageHeight <= imageWidth * 1.1)) {
            return false;
        }
        return true;
    }

    public final ArrayList<TalrovelDocument> collectResults() {

        ArrayList<TalrovelDocument> resultsWithoutFolders = new ArrayList<>();

        // A folder directly followed by another folder is skipped, and so is a folder in last
        // place, so only a folder directly before a document is kept. Example: [F1, F2, D1, F3]
        // gives [F2, D1].
        if (results.size() > 0) {

            for (int loop = 0; loop < results.size(); loop++) {

                TalrovelDocument currentResult = results.get(loop);

                if (loop != results.size() - 1) {
                    TalrovelDocument nextResult = results.get(loop + 1);
                    boolean currentIsFolder = currentResult.isFolder();
                    boolean nextIsFolder = nextResult.isFolder();

                    if (currentIsFolder && nextIsFolder) {
                        continue;
                    } else {
                        resultsWithoutFolders.add(currentResult);
                    }
                } else {
                    if (!currentResult.isFolder()) {
                        resultsWithoutFolders.add(currentResult);
                    }
                    break;
                }
            }
        }
        return resultsWithoutFolders;
    }

    //Strips combining marks from a unicode string
    public final String stripCombiningMarks(String input) {
        String normalizedInput = Normalizer.normalize(input, Normalizer.Form.NFC);
        StringBuilder strippedInput = new StringBuilder();

        for (int loop = 0; loop < normalizedInput.length(); loop++) {
            // Each char is checked on its own, so each half of a surrogate pair reports SURROGATE
            // and is kept, including a supplementary-plane mark.
            if (Character.getType(normalizedInput.charAt(loop)) != Character.NON_SPACING_MARK)
                strippedInput.append(normalizedInput.charAt(loop));
        }
        return strippedInput.toString();
    }

    public ArrayList<TalrovelDocument> filterDocuments() {

        //apply filters
        for (TalrovelDocument currentDocument : documents) {
            // Becomes true only once an active filter passes, so a non-folder is never added when
            // no filter is active.
            boolean isResultDocument = false;

            // Folders skip every filter and are always added, to be thinned out later by
            // collectResults.
            if (!currentDocument.isFolder()) {

                if (hasKeywordFilter()) {
                    if (!matchesKeyword(currentDocument.getName()))
                        continue;
                    isResultDocument = true;
                }

                if (hasTypeFilter()) {
                    if (!matchesType(this.fileType, currentDocument.getType())) {
                        continue;
                    }
                    isResultDocument = true;
                }

                if (hasDateFilter()) {
                    // The filter date is parsed again for each document.
                    if (!matchesDateCondition(currentDocument.getDate(), parseDate(this.dateText), this.dateCondition)) {
                        continue;
                    }
                    isResultDocument = true;
                }

                if (isRatioFilterActive()) {
                    if (!matchesRatio(currentDocument.getPath()))
                        continue;
                    isResultDocument = true;
                }

                if (!isResultDocument) {
                    continue;
                }
            }
            // Adds to the field, so a second call adds the matches again alongside those from the
            // first.
            results.add(currentDocument);
        }

        //drop folders that are directly followed by another folder
        return collectResults();
    }
}
