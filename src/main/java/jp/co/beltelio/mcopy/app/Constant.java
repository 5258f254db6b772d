package jp.co.beltelio.mcopy.app;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * These are shared, fixed lists of file extensions and MIME types used to classify files by name
 * or type.
 */
public class Constant {
    /**
     * All entries are lower case and carry no leading dot, so an extension must be reduced to that
     * form before lookup. The 12 entries are the 5 DOCUMENT_EXTENSIONS plus the 7
     * IMAGE_EXTENSIONS.
     */
    public static final String[] ALL_FILE_EXTENSIONS = {
            "pdf", "xdw",
            "jpeg", "jpg", "tiff", "tif",
            "xps", "bmp", "xbd", "oxps",
            "jpe", "png"
    };

    /**
     * The collection is an unmodifiable view over Arrays.asList of the public array, not a copy.
     * Writing an element into ALL_FILE_EXTENSIONS changes what this collection holds, so the
     * arrays must be treated as read-only. contains() on it is a linear scan of a list.
     */
    public static final Collection<String> ALL_FILE_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(ALL_FILE_EXTENSIONS));

    /**
     * These are the 5 RASTER_EXTENSIONS plus the 2 TIFF extensions, 7 entries in all.
     */
    public static final String[] IMAGE_EXTENSIONS = {
            "jpg", "jpeg",
            "tif", "tiff", "bmp",
            "jpe", "png"
    };

    public static final Collection<String> IMAGE_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(IMAGE_EXTENSIONS));

    public static final String[] DOCUMENT_EXTENSIONS = {
            "pdf", "xdw",
            "xps", "xbd", "oxps"
    };

    /**
     * This holds the 11 entries of ALL_FILE_EXTENSIONS without "bmp". A ".bmp" name therefore
     * passes ALL_FILE_EXTENSION_SET and IMAGE_EXTENSION_SET but fails SUPPORTED_EXTENSION_SET. It
     * equals the union of JPEG, TIFF, XDW and XPS extensions plus "pdf" and "png": 3 + 2 + 2 + 2 +
     * 2 = 11.
     */
    public static final String[] SUPPORTED_EXTENSIONS = {
            "jpg", "jpeg", "tif", "tiff",
            "pdf", "xdw", "xps", "xbd", "oxps", "jpe", "png"
    };

    public static final Collection<String> SUPPORTED_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(SUPPORTED_EXTENSIONS));

    /**
     * Three spellings are grouped so that all of them are treated as one format.
     */
    public static final String[] JPEG_EXTENSIONS = {"jpg", "jpeg", "jpe"};

    public static final String[] TIFF_EXTENSIONS = {"tif", "tiff"};

    /**
     * "xdw" and "xbd" are grouped together and appear in every document list.
     */
    public static final String[] XDW_EXTENSIONS = {"xdw", "xbd"};

    /**
     * "oxps" sits beside "xps" so that both names land in the same group.
     */
    public static final String[] XPS_EXTENSIONS = {"xps", "oxps"};

    /**
     * This has the same five entries as DOCUMENT_EXTENSIONS, including "xdw" and "xbd".
     */
    public static final String[] PDF_AND_XPS_EXTENSIONS = {
            "pdf", "xdw",
            "xps", "xbd", "oxps"
    };

    /**
     * "tif" and "tiff" are left out here. TIFF names are matched through TIFF_EXTENSION_SET
     * instead.
     */
    public static final String[] RASTER_EXTENSIONS = {
            "jpg", "jpeg", "bmp",
            "jpe", "png"
    };

    public static final Collection<String> RASTER_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(RASTER_EXTENSIONS));

    /**
     * This has the same entries as TIFF_EXTENSIONS, and it is the array that backs
     * TIFF_EXTENSION_SET.
     */
    public static final String[] TIFF_EXTENSION_LIST = {"tif", "tiff"};

    public static final Collection<String> TIFF_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(TIFF_EXTENSION_LIST));

    public static final Collection<String> DOCUMENT_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(DOCUMENT_EXTENSIONS));

    /**
     * "application/octet-stream" is the generic binary type. A match against this set alone does
     * not show that the content is PDF.
     */
    public static final String[] MIME_TYPES = {
            "application/pdf",
            "application/octet-stream"
    };

    public static final Collection<String> MIME_TYPE_SET = Collections
            .unmodifiableCollection(Arrays.asList(MIME_TYPES));

    /**
     * The index of the last service type.
     */
    public static final int LAST_SERVICE_TYPE_INDEX = ServiceType.values().length - 1;

    /**
     * Free space the old print folder migration needs, as a multiple of the folder's size.
     */
    public static final int REQUIRED_STORAGE_RATE = 2;

    //Talrovel
    public enum TalrovelErrorType {
        /**
         * ERROR_INFO_TABLE finds its rows by name(), so renaming a constant changes the key string
         * its row is stored under. The table's row order does not follow this declaration order.
         * Reordering constants changes ordinal() values, not the table.
         */
        WIFI_ERR_OFF, WIFI_ERR_NOT_CONNECT_AP, WIFI_ERR_NOT_CONNECT_TO_711, WIFI_ERR_CONNECT_TO_OTHER_COMPANY,
        WIFI_ERR_LOCATION_OFF, WIFI_ERR_LOCATION_PERMISSION_OFF, WIFI_ERR_CAN_NOT_ON, WIFI_ERR_CAN_NOT_CONNECT_711,
        WIFI_ERR_SCAN_711_NOT_SUCCESS, WIFI_ERR_SCAN_FOUND_OTHER_COMPANY, WIFI_ERR_AUTO_LOCATION_OFF,
        WIFI_ERR_AUTO_LOCATION_PERMISSION_OFF, WIFI_ERR_AUTO_CANNOT_UPDATE, WIFI_ERR_CONNECT_CAN_NOT_GET_IP_ADDRESS,
        WIFI_ERR_CONNECT_HOST_NOT_AVAILABLE, PRINT_ERR_DFE_IN_CONNECTED_OTHER, PRINT_ERR_DFE_SERVICE_STOPPED,
        PRINT_ERR_DEVICE_MEMORY_HAS_NOT_ENOUGH, PRINT_ERR_SYSTEM_OTHER, PRINT_ERR_SYSTEM_TMP_FILE_DELETE,
        PRINT_ERR_SYSTEM_OUT_OF_DISC_SPACE, PRINT_ERR_SYSTEM_DOCUMENT_NOT_EXISTS, PRINT_ERR_SYSTEM_ENCRYPT,
        PRINT_ERR_SYSTEM_DECRYPT, PRINT_ERR_SYSTEM_TMP_FILE_CREATE, PRINT_ERR_SYSTEM_REQUEST_NETWORK,
        SCAN_ERR_DFE_IN_CONNECTED_OTHER, SCAN_ERR_CONFIRM_PIN_DFE_SERVICE_STOPPED,
        SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED, SCAN_ERR_DEVICE_HAS_NOT_ENOUGH, SCAN_ERR_SYSTEM_OTHER,
        SCAN_ERR_SYSTEM_FILE_COPY, SCAN_ERR_SYSTEM_TMP_FILE_DELETE, SCAN_ERR_SYSTEM_TMP_FILE_CREATE,
        SCAN_ERR_SYSTEM_DECRYPT, SCAN_ERR_SYSTEM_ENCRYPT, SCAN_ERR_SYSTEM_DOCUMENT_NOT_EXISTS,
        SCAN_ERR_SYSTEM_REQUEST_NETWORK, SCAN_ERR_SYSTEM_RECEIVE_FILE_CORRUPTED, VERSION_ERR_NOT_MATCH,
        SERVICE_ERR_APP_DIFF_FROM_DFE, SDCARD_ERR_UNPLUG

    }

    // Each row: five string resource ids around an icon resource id, a flag and the error type's name.
    public static final Object[][] ERROR_INFO_TABLE = {{
            2131689784, 2131165369, 2131689857, 2131689719, 2131689758, 2131689736, 1,
            TalrovelErrorType.WIFI_ERR_OFF.name()
    }, {
            2131689776, 2131165371, 2131689857, 2131689713, 2131689752, 2131689733, 1,
            TalrovelErrorType.WIFI_ERR_NOT_CONNECT_AP.name()
    }, {
            2131689765, 2131165371, 2131689857, 2131689704, 2131689743, 2131689728, 1,
            TalrovelErrorType.WIFI_ERR_NOT_CONNECT_TO_711.name()
    }, {
            2131689766, 2131165371, 2131689857, 2131689705, 2131689744, 2131689729, 1,
            TalrovelErrorType.WIFI_ERR_CONNECT_TO_OTHER_COMPANY.name()
    }, {
            2131689773, 2131165369, 2131689857, 2131689711, 2131689750, 2131689732, 1,
            TalrovelErrorType.WIFI_ERR_LOCATION_OFF.name()
    }, {
            2131689759, 2131165369, 2131689857, 2131689698, 2131689737, 2131689724, 1,
            TalrovelErrorType.WIFI_ERR_LOCATION_PERMISSION_OFF.name()
    }, {
            2131689772, 2131165369, 2131689856, 2131689710, 2131689749, 2131689731, 1,
            TalrovelErrorType.WIFI_ERR_CAN_NOT_ON.name()
    }, {
            2131689769, 2131165369, 2131689856, 2131689707, 2131689746, 2131689730, 1,
            TalrovelErrorType.WIFI_ERR_CAN_NOT_CONNECT_711.name()
    }, {
            2131689777, 2131165373, 2131689856, 2131689714, 2131689753, 2131689734, 1,
            TalrovelErrorType.WIFI_ERR_SCAN_711_NOT_SUCCESS.name()
    }, {
            2131689779, 2131165373, 2131689856, 2131689714, 2131689753, 2131689735, 1,
            TalrovelErrorType.WIFI_ERR_SCAN_FOUND_OTHER_COMPANY.name()
    }, {
            2131689774, 2131165369, 2131689856, 2131689711, 2131689750, 2131689732, 1,
            TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_OFF.name()
    }, {
            2131689760, 2131165369, 2131689856, 2131689698, 2131689737, 2131689724, 1,
            TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_PERMISSION_OFF.name()
    }, {
            2131689771, 2131165369, 2131689856, 2131689709, 2131689748, 2131689836, 1,
            TalrovelErrorType.WIFI_ERR_AUTO_CANNOT_UPDATE.name()
    }, {
            2131689762, 2131165373, 2131689855, 2131689700, 2131689739, 0, 0,
            TalrovelErrorType.WIFI_ERR_CONNECT_CAN_NOT_GET_IP_ADDRESS.name()
    }, {
            2131689770, 2131165369, 2131689855, 2131689708, 2131689747, 0, 0,
            TalrovelErrorType.WIFI_ERR_CONNECT_HOST_NOT_AVAILABLE.name()
    }, {
            2131689761, 2131165373, 2131689855, 2131689699, 2131689738, 0, 0,
            TalrovelErrorType.SERVICE_ERR_APP_DIFF_FROM_DFE.name()
    }, {
            2131689767, 2131165373, 2131689855, 2131689706, 2131689745, 0, 0,
            TalrovelErrorType.PRINT_ERR_DFE_IN_CONNECTED_OTHER.name()
    }, {
            2131689768, 2131165373, 2131689855, 2131689706, 2131689745, 0, 0,
            TalrovelErrorType.SCAN_ERR_DFE_IN_CONNECTED_OTHER.name()
    }, {
            2131689775, 2131165373, 2131689855, 2131689712, 2131689751, 0, 0,
            TalrovelErrorType.VERSION_ERR_NOT_MATCH.name()
    }, {
            2131689778, 2131165373, 2131689856, 2131689714, 2131689753, 2131689734, 0,
            TalrovelErrorType.PRINT_ERR_DFE_SERVICE_STOPPED.name()
    }, {
            2131689780, 2131165373, 2131689856, 2131689715, 2131689754, 0, 0,
            TalrovelErrorType.SCAN_ERR_CONFIRM_PIN_DFE_SERVICE_STOPPED.name()
    }, {
            2131689781, 2131165374, 2131689856, 2131689716, 2131689755, 0, 0,
            TalrovelErrorType.SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED.name()
    }, {
            2131689697, 2131165369, 2131689859, 2131689703, 2131689742, 2131689727, 0,
            TalrovelErrorType.PRINT_ERR_DEVICE_MEMORY_HAS_NOT_ENOUGH.name()
    }, {
            2131689783, 2131165371, 2131689859, 2131689718, 2131689757, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_OTHER.name()
    }, {
            2131689783, 2131165371, 2131689859, 2131689718, 2131689757, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_TMP_FILE_DELETE.name()
    }, {
            2131689783, 2131165371, 2131689859, 2131689718, 2131689757, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_TMP_FILE_CREATE.name()
    }, {
            2131689783, 2131165371, 2131689859, 2131689718, 2131689757, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_OUT_OF_DISC_SPACE.name()
    }, {
            2131689783, 2131165371, 2131689859, 2131689718, 2131689757, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_DOCUMENT_NOT_EXISTS.name()
    }, {
            2131689783, 2131165371, 2131689859, 2131689718, 2131689757, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_ENCRYPT.name()
    }, {
            2131689783, 2131165371, 2131689859, 2131689718, 2131689757, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_DECRYPT.name()
    }, {
            2131689783, 2131165371, 2131689859, 2131689718, 2131689757, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_REQUEST_NETWORK.name()
    }, {
            2131689763, 2131165370, 2131689858, 2131689701, 2131689740, 2131689725, 0,
            TalrovelErrorType.SCAN_ERR_DEVICE_HAS_NOT_ENOUGH.name()
    }, {
            2131689764, 2131165370, 2131689858, 2131689702, 2131689741, 2131689726, 0,
            TalrovelErrorType.SDCARD_ERR_UNPLUG.name()
    }, {
            2131689782, 2131165372, 2131689858, 2131689717, 2131689756, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_OTHER.name()
    }, {
            2131689782, 2131165372, 2131689858, 2131689717, 2131689756, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_FILE_COPY.name()
    }, {
            2131689782, 2131165372, 2131689858, 2131689717, 2131689756, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_TMP_FILE_CREATE.name()
    }, {
            2131689782, 2131165372, 2131689858, 2131689717, 2131689756, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_TMP_FILE_DELETE.name()
    }, {
            2131689782, 2131165372, 2131689858, 2131689717, 2131689756, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_DECRYPT.name()
    }, {
            2131689782, 2131165372, 2131689858, 2131689717, 2131689756, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_ENCRYPT.name()
    }, {
            2131689782, 2131165372, 2131689858, 2131689717, 2131689756, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_DOCUMENT_NOT_EXISTS.name()
    }, {
            2131689782, 2131165372, 2131689858, 2131689717, 2131689756, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_REQUEST_NETWORK.name()
    }, {
            2131689782, 2131165372, 2131689858, 2131689717, 2131689756, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_RECEIVE_FILE_CORRUPTED.name()
    }
    };

}
