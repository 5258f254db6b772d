/*
 * Holds the app's fixed lookup data: groups of lowercase file extensions and two MIME types, each
 * kept as a public array and, for most groups, a read-only collection view over that array for
 * contains checks. It also holds an error-type enum and a table giving each error type its display
 * resources. The extension groups are built by content: the image and document groups split the
 * full list of twelve, the raster and TIFF groups split the image group, and the supported list is
 * the full list without bmp. A lookup finds an error type's row through the name stored in the
 * row's last column, because the row order does not follow the enum's order. Only the collection
 * wrappers and the last service type index, which depends on the size of ServiceType, are computed
 * at class load.
 */
package jp.co.beltelio.mcopy.app;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import jp.co.beltelio.mcopy.R;

/**
 * Only static members, initialised in textual order when the class is first used. Each collection
 * view is built from an array declared above it, and moving a view above its array would be an
 * illegal forward reference.
 */
public class Constant {
    /**
     * Twelve entries, lowercase and without a leading dot. They are exactly the seven
     * IMAGE_EXTENSIONS plus the five DOCUMENT_EXTENSIONS, in a different order. The array is
     * public and mutable, so writing to an element changes the view built on it.
     */
    public static final String[] ALL_FILE_EXTENSIONS = {
            "pdf", "xdw",
            "jpeg", "jpg", "tiff", "tif",
            "xps", "bmp", "xbd", "oxps",
            "jpe", "png"
    };

    /**
     * Arrays.asList gives a fixed-size list backed by the array, and unmodifiableCollection wraps
     * it without copying, so this is a read-only view, not a snapshot. It is a List underneath, so
     * it keeps order and would keep duplicates. Its contains does a linear String.equals scan, so
     * "JPG" or ".jpg" returns false, and callers must pass a lowercase extension without the dot.
     */
    public static final Collection<String> ALL_FILE_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(ALL_FILE_EXTENSIONS));

    /**
     * Seven entries, including both TIFF spellings and bmp. The group equals RASTER_EXTENSIONS
     * plus TIFF_EXTENSION_LIST.
     */
    public static final String[] IMAGE_EXTENSIONS = {
            "jpg", "jpeg",
            "tif", "tiff", "bmp",
            "jpe", "png"
    };

    /**
     * Read-only view over IMAGE_EXTENSIONS, with the same matching rules as
     * ALL_FILE_EXTENSION_SET. For example, contains("tif") is true here while
     * RASTER_EXTENSION_SET.contains("tif") is false.
     */
    public static final Collection<String> IMAGE_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(IMAGE_EXTENSIONS));

    /**
     * Five entries: what remains of ALL_FILE_EXTENSIONS once the images are taken out. Its view,
     * DOCUMENT_EXTENSION_SET, is declared further down.
     */
    public static final String[] DOCUMENT_EXTENSIONS = {
            "pdf", "xdw",
            "xps", "xbd", "oxps"
    };

    /**
     * Eleven entries, which is ALL_FILE_EXTENSIONS without bmp. So "bmp" is in
     * ALL_FILE_EXTENSION_SET and IMAGE_EXTENSION_SET but not in SUPPORTED_EXTENSION_SET.
     */
    public static final String[] SUPPORTED_EXTENSIONS = {
            "jpg", "jpeg", "tif", "tiff",
            "pdf", "xdw", "xps", "xbd", "oxps", "jpe", "png"
    };

    /**
     * Read-only view over SUPPORTED_EXTENSIONS. contains("bmp") is false here but true in
     * ALL_FILE_EXTENSION_SET, so which of the two a check uses decides whether bitmap files pass.
     */
    public static final Collection<String> SUPPORTED_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(SUPPORTED_EXTENSIONS));

    /**
     * The three JPEG spellings. Together with TIFF_EXTENSIONS, XDW_EXTENSIONS and XPS_EXTENSIONS,
     * these small arrays cover nine of the twelve extensions, leaving pdf, bmp and png outside all
     * four.
     */
    public static final String[] JPEG_EXTENSIONS = {"jpg", "jpeg", "jpe"};

    /**
     * Same two entries as TIFF_EXTENSION_LIST, but a separate array object. A write to this one
     * does not show in TIFF_EXTENSION_LIST or in TIFF_EXTENSION_SET.
     */
    public static final String[] TIFF_EXTENSIONS = {"tif", "tiff"};

    /**
     * Both entries also appear in DOCUMENT_EXTENSIONS.
     */
    public static final String[] XDW_EXTENSIONS = {"xdw", "xbd"};

    /**
     * Both entries also appear in DOCUMENT_EXTENSIONS.
     */
    public static final String[] XPS_EXTENSIONS = {"xps", "oxps"};

    /**
     * Same five entries in the same order as DOCUMENT_EXTENSIONS, held in its own array. It
     * therefore includes xdw and xbd as well as pdf, xps and oxps. No collection view is built
     * over it.
     */
    public static final String[] PDF_AND_XPS_EXTENSIONS = {
            "pdf", "xdw",
            "xps", "xbd", "oxps"
    };

    /**
     * IMAGE_EXTENSIONS without tif and tiff, which leaves five entries with bmp included. A "bmp"
     * name counts as raster here even though SUPPORTED_EXTENSIONS leaves it out.
     */
    public static final String[] RASTER_EXTENSIONS = {
            "jpg", "jpeg", "bmp",
            "jpe", "png"
    };

    /**
     * Read-only view over RASTER_EXTENSIONS. Every entry of IMAGE_EXTENSION_SET is contained in
     * exactly one of this view and TIFF_EXTENSION_SET.
     */
    public static final Collection<String> RASTER_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(RASTER_EXTENSIONS));

    /**
     * Same content as TIFF_EXTENSIONS, but this array, not that one, backs TIFF_EXTENSION_SET.
     */
    public static final String[] TIFF_EXTENSION_LIST = {"tif", "tiff"};

    /**
     * Read-only view over TIFF_EXTENSION_LIST, not TIFF_EXTENSIONS. Keeping the array groups and
     * this view equal means editing both arrays together.
     */
    public static final Collection<String> TIFF_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(TIFF_EXTENSION_LIST));

    /**
     * Declared after the other views but still legal, because DOCUMENT_EXTENSIONS appears earlier
     * in the file and is already initialised when this line runs.
     */
    public static final Collection<String> DOCUMENT_EXTENSION_SET = Collections
            .unmodifiableCollection(Arrays.asList(DOCUMENT_EXTENSIONS));

    /**
     * Two full MIME type strings, matched exactly like the extensions. Because the second is the
     * generic binary type, any content reported as application/octet-stream matches, whatever its
     * real format.
     */
    public static final String[] MIME_TYPES = {
            "application/pdf",
            "application/octet-stream"
    };

    /**
     * Read-only view over MIME_TYPES. Its contains is case-sensitive, so a type with uppercase
     * letters or a parameter suffix such as a charset does not match.
     */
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
         * Forty-two constants, and each has exactly one row in ERROR_INFO_TABLE. The row's last
         * column holds name(), so a lookup matches on that string. Because the row uses name(),
         * renaming a constant keeps its row in step, but adding a constant needs a new row. These
         * Wi-Fi constants, up to WIFI_ERR_AUTO_CANNOT_UPDATE, are the first thirteen, and theirs
         * are the only rows whose flag column is 1.
         */
        WIFI_ERR_OFF, WIFI_ERR_NOT_CONNECT_AP, WIFI_ERR_NOT_CONNECT_TO_711, WIFI_ERR_CONNECT_TO_OTHER_COMPANY,
        /**
         * The rows for WIFI_ERR_LOCATION_PERMISSION_OFF and WIFI_ERR_AUTO_LOCATION_PERMISSION_OFF
         * share the same content and solution strings. Both point their hint at the shared
         * app-settings hint string.
         */
        WIFI_ERR_LOCATION_OFF, WIFI_ERR_LOCATION_PERMISSION_OFF, WIFI_ERR_CAN_NOT_ON, WIFI_ERR_CAN_NOT_CONNECT_711,
        /**
         * The two SCAN constants here share content and solution strings but differ in code and
         * hint. WIFI_ERR_AUTO_LOCATION_OFF reuses the location-off content, solution and hint
         * under its own code and the connection title.
         */
        WIFI_ERR_SCAN_711_NOT_SUCCESS, WIFI_ERR_SCAN_FOUND_OTHER_COMPANY, WIFI_ERR_AUTO_LOCATION_OFF,
        /**
         * For ordinals 0 to 14, ending at WIFI_ERR_CONNECT_HOST_NOT_AVAILABLE, the row index
         * equals the ordinal. The rows for the last two constants on that stretch hold 0 in both
         * the hint and flag columns, as most later rows do. All numbers in a row are boxed
         * Integers in an Object array, so readers must cast them.
         */
        WIFI_ERR_AUTO_LOCATION_PERMISSION_OFF, WIFI_ERR_AUTO_CANNOT_UPDATE, WIFI_ERR_CONNECT_CAN_NOT_GET_IP_ADDRESS,
        /**
         * From here on the orders part. Row 15 belongs to SERVICE_ERR_APP_DIFF_FROM_DFE, ordinal
         * 40, while PRINT_ERR_DFE_IN_CONNECTED_OTHER, ordinal 15, sits in row 16, so indexing the
         * table by ordinal returns the wrong row. PRINT_ERR_DFE_SERVICE_STOPPED, ordinal 16, is
         * row 19 and reuses the copier-not-found content, solution and hint with flag 0.
         */
        WIFI_ERR_CONNECT_HOST_NOT_AVAILABLE, PRINT_ERR_DFE_IN_CONNECTED_OTHER, PRINT_ERR_DFE_SERVICE_STOPPED,
        /**
         * The eight PRINT_ERR_SYSTEM_ constants have rows identical in every column except the
         * name. PRINT_ERR_DEVICE_MEMORY_HAS_NOT_ENOUGH instead has its own code, content, solution
         * and hint strings under the print title.
         */
        PRINT_ERR_DEVICE_MEMORY_HAS_NOT_ENOUGH, PRINT_ERR_SYSTEM_OTHER, PRINT_ERR_SYSTEM_TMP_FILE_DELETE,
        /**
         * PRINT_ERR_SYSTEM_OUT_OF_DISC_SPACE takes the shared print-system row, not the memory row
         * above. The two storage-related print types therefore carry different code strings.
         */
        PRINT_ERR_SYSTEM_OUT_OF_DISC_SPACE, PRINT_ERR_SYSTEM_DOCUMENT_NOT_EXISTS, PRINT_ERR_SYSTEM_ENCRYPT,
        PRINT_ERR_SYSTEM_DECRYPT, PRINT_ERR_SYSTEM_TMP_FILE_CREATE, PRINT_ERR_SYSTEM_REQUEST_NETWORK,
        /**
         * The print and scan in-use types share one content and solution pair and differ only in
         * their code string and name.
         */
        SCAN_ERR_DFE_IN_CONNECTED_OTHER, SCAN_ERR_CONFIRM_PIN_DFE_SERVICE_STOPPED,
        /**
         * SCAN_ERR_DEVICE_HAS_NOT_ENOUGH and SDCARD_ERR_UNPLUG are the only rows with the storage
         * icon. Each has its own hint and a flag of 0.
         */
        SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED, SCAN_ERR_DEVICE_HAS_NOT_ENOUGH, SCAN_ERR_SYSTEM_OTHER,
        /**
         * The nine SCAN_ERR_SYSTEM_ constants, from SCAN_ERR_SYSTEM_OTHER through
         * SCAN_ERR_SYSTEM_RECEIVE_FILE_CORRUPTED, have rows identical apart from the name column.
         */
        SCAN_ERR_SYSTEM_FILE_COPY, SCAN_ERR_SYSTEM_TMP_FILE_DELETE, SCAN_ERR_SYSTEM_TMP_FILE_CREATE,
        SCAN_ERR_SYSTEM_DECRYPT, SCAN_ERR_SYSTEM_ENCRYPT, SCAN_ERR_SYSTEM_DOCUMENT_NOT_EXISTS,
        /**
         * VERSION_ERR_NOT_MATCH has ordinal 39 but sits in row 18, with 0 in the hint and flag
         * columns.
         */
        SCAN_ERR_SYSTEM_REQUEST_NETWORK, SCAN_ERR_SYSTEM_RECEIVE_FILE_CORRUPTED, VERSION_ERR_NOT_MATCH,
        /**
         * SDCARD_ERR_UNPLUG is the last constant, ordinal 41, but its row is index 32. Row 41, the
         * last row, belongs to SCAN_ERR_SYSTEM_RECEIVE_FILE_CORRUPTED.
         */
        SERVICE_ERR_APP_DIFF_FROM_DFE, SDCARD_ERR_UNPLUG

    }

    // Each row: five string resource ids around an icon resource id, a flag and the error type's name.
    public static final Object[][] ERROR_INFO_TABLE = {{
            R.string.error_code_wifi_off, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_wifi, R.string.error_content_wifi_off,
            R.string.error_solution_wifi_off, R.string.error_hint_wifi_off, 1,
            TalrovelErrorType.WIFI_ERR_OFF.name()
    }, {
            R.string.error_code_not_connect_ap, R.drawable.talrovel_error_icon_send,
            R.string.title_error_wifi, R.string.error_content_not_connect_ap,
            R.string.error_solution_not_connect_ap, R.string.error_hint_not_connect_ap, 1,
            TalrovelErrorType.WIFI_ERR_NOT_CONNECT_AP.name()
    }, {
            R.string.error_code_not_connect_to_copier, R.drawable.talrovel_error_icon_send,
            R.string.title_error_wifi, R.string.error_content_not_connect_to_copier,
            R.string.error_solution_not_connect_to_copier, R.string.error_hint_not_connect_to_copier, 1,
            TalrovelErrorType.WIFI_ERR_NOT_CONNECT_TO_711.name()
    }, {
            R.string.error_code_connect_to_other_company, R.drawable.talrovel_error_icon_send,
            R.string.title_error_wifi, R.string.error_content_connect_to_other_company,
            R.string.error_solution_connect_to_other_company, R.string.error_hint_connect_to_other_company, 1,
            TalrovelErrorType.WIFI_ERR_CONNECT_TO_OTHER_COMPANY.name()
    }, {
            R.string.error_code_location_off, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_wifi, R.string.error_content_location_off,
            R.string.error_solution_location_off, R.string.error_hint_location_off, 1,
            TalrovelErrorType.WIFI_ERR_LOCATION_OFF.name()
    }, {
            R.string.error_code_location_permission_off, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_wifi, R.string.error_content_location_permission_off,
            R.string.error_solution_location_permission_off, R.string.error_hint_open_app_settings, 1,
            TalrovelErrorType.WIFI_ERR_LOCATION_PERMISSION_OFF.name()
    }, {
            R.string.error_code_can_not_on, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_connection, R.string.error_content_can_not_on,
            R.string.error_solution_can_not_on, R.string.error_hint_can_not_on, 1,
            TalrovelErrorType.WIFI_ERR_CAN_NOT_ON.name()
    }, {
            R.string.error_code_can_not_connect_copier, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_connection, R.string.error_content_can_not_connect_copier,
            R.string.error_solution_can_not_connect_copier, R.string.error_hint_can_not_connect_copier, 1,
            TalrovelErrorType.WIFI_ERR_CAN_NOT_CONNECT_711.name()
    }, {
            R.string.error_code_scan_copier_not_found, R.drawable.talrovel_error_icon_copier,
            R.string.title_error_connection, R.string.error_content_copier_not_found,
            R.string.error_solution_copier_not_found, R.string.error_hint_copier_not_found, 1,
            TalrovelErrorType.WIFI_ERR_SCAN_711_NOT_SUCCESS.name()
    }, {
            R.string.error_code_scan_found_other_company, R.drawable.talrovel_error_icon_copier,
            R.string.title_error_connection, R.string.error_content_copier_not_found,
            R.string.error_solution_copier_not_found, R.string.error_hint_other_company_found, 1,
            TalrovelErrorType.WIFI_ERR_SCAN_FOUND_OTHER_COMPANY.name()
    }, {
            R.string.error_code_auto_location_off, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_connection, R.string.error_content_location_off,
            R.string.error_solution_location_off, R.string.error_hint_location_off, 1,
            TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_OFF.name()
    }, {
            R.string.error_code_auto_location_permission_off, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_connection, R.string.error_content_location_permission_off,
            R.string.error_solution_location_permission_off, R.string.error_hint_open_app_settings, 1,
            TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_PERMISSION_OFF.name()
    }, {
            R.string.error_code_auto_cannot_update, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_connection, R.string.error_content_auto_cannot_update,
            R.string.error_solution_auto_cannot_update, R.string.error_hint_auto_cannot_update, 1,
            TalrovelErrorType.WIFI_ERR_AUTO_CANNOT_UPDATE.name()
    }, {
            R.string.error_code_can_not_get_ip_address, R.drawable.talrovel_error_icon_copier,
            R.string.title_error_communication, R.string.error_content_can_not_get_ip_address,
            R.string.error_solution_can_not_get_ip_address, 0, 0,
            TalrovelErrorType.WIFI_ERR_CONNECT_CAN_NOT_GET_IP_ADDRESS.name()
    }, {
            R.string.error_code_host_not_available, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_communication, R.string.error_content_host_not_available,
            R.string.error_solution_host_not_available, 0, 0,
            TalrovelErrorType.WIFI_ERR_CONNECT_HOST_NOT_AVAILABLE.name()
    }, {
            R.string.error_code_app_diff_from_copier, R.drawable.talrovel_error_icon_copier,
            R.string.title_error_communication, R.string.error_content_app_diff_from_copier,
            R.string.error_solution_app_diff_from_copier, 0, 0,
            TalrovelErrorType.SERVICE_ERR_APP_DIFF_FROM_DFE.name()
    }, {
            R.string.error_code_print_copier_in_use, R.drawable.talrovel_error_icon_copier,
            R.string.title_error_communication, R.string.error_content_copier_in_use,
            R.string.error_solution_copier_in_use, 0, 0,
            TalrovelErrorType.PRINT_ERR_DFE_IN_CONNECTED_OTHER.name()
    }, {
            R.string.error_code_scan_copier_in_use, R.drawable.talrovel_error_icon_copier,
            R.string.title_error_communication, R.string.error_content_copier_in_use,
            R.string.error_solution_copier_in_use, 0, 0,
            TalrovelErrorType.SCAN_ERR_DFE_IN_CONNECTED_OTHER.name()
    }, {
            R.string.error_code_version_not_match, R.drawable.talrovel_error_icon_copier,
            R.string.title_error_communication, R.string.error_content_version_not_match,
            R.string.error_solution_version_not_match, 0, 0,
            TalrovelErrorType.VERSION_ERR_NOT_MATCH.name()
    }, {
            R.string.error_code_print_copier_stopped, R.drawable.talrovel_error_icon_copier,
            R.string.title_error_connection, R.string.error_content_copier_not_found,
            R.string.error_solution_copier_not_found, R.string.error_hint_copier_not_found, 0,
            TalrovelErrorType.PRINT_ERR_DFE_SERVICE_STOPPED.name()
    }, {
            R.string.error_code_scan_pin_copier_stopped, R.drawable.talrovel_error_icon_copier,
            R.string.title_error_connection, R.string.error_content_scan_pin_copier_stopped,
            R.string.error_solution_scan_pin_copier_stopped, 0, 0,
            TalrovelErrorType.SCAN_ERR_CONFIRM_PIN_DFE_SERVICE_STOPPED.name()
    }, {
            R.string.error_code_scan_file_copier_stopped, R.drawable.talrovel_error_icon_transfer,
            R.string.title_error_connection, R.string.error_content_scan_file_copier_stopped,
            R.string.error_solution_scan_file_copier_stopped, 0, 0,
            TalrovelErrorType.SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED.name()
    }, {
            R.string.error_code_print_memory_not_enough, R.drawable.talrovel_error_icon_wifi,
            R.string.title_error_print, R.string.error_content_print_memory_not_enough,
            R.string.error_solution_print_memory_not_enough, R.string.error_hint_print_memory_not_enough, 0,
            TalrovelErrorType.PRINT_ERR_DEVICE_MEMORY_HAS_NOT_ENOUGH.name()
    }, {
            R.string.error_code_print_system, R.drawable.talrovel_error_icon_send,
            R.string.title_error_print, R.string.error_content_print_system,
            R.string.error_solution_print_system, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_OTHER.name()
    }, {
            R.string.error_code_print_system, R.drawable.talrovel_error_icon_send,
            R.string.title_error_print, R.string.error_content_print_system,
            R.string.error_solution_print_system, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_TMP_FILE_DELETE.name()
    }, {
            R.string.error_code_print_system, R.drawable.talrovel_error_icon_send,
            R.string.title_error_print, R.string.error_content_print_system,
            R.string.error_solution_print_system, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_TMP_FILE_CREATE.name()
    }, {
            R.string.error_code_print_system, R.drawable.talrovel_error_icon_send,
            R.string.title_error_print, R.string.error_content_print_system,
            R.string.error_solution_print_system, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_OUT_OF_DISC_SPACE.name()
    }, {
            R.string.error_code_print_system, R.drawable.talrovel_error_icon_send,
            R.string.title_error_print, R.string.error_content_print_system,
            R.string.error_solution_print_system, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_DOCUMENT_NOT_EXISTS.name()
    }, {
            R.string.error_code_print_system, R.drawable.talrovel_error_icon_send,
            R.string.title_error_print, R.string.error_content_print_system,
            R.string.error_solution_print_system, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_ENCRYPT.name()
    }, {
            R.string.error_code_print_system, R.drawable.talrovel_error_icon_send,
            R.string.title_error_print, R.string.error_content_print_system,
            R.string.error_solution_print_system, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_DECRYPT.name()
    }, {
            R.string.error_code_print_system, R.drawable.talrovel_error_icon_send,
            R.string.title_error_print, R.string.error_content_print_system,
            R.string.error_solution_print_system, 0, 0,
            TalrovelErrorType.PRINT_ERR_SYSTEM_REQUEST_NETWORK.name()
    }, {
            R.string.error_code_scan_memory_not_enough, R.drawable.talrovel_error_icon_storage,
            R.string.title_error_scan, R.string.error_content_scan_memory_not_enough,
            R.string.error_solution_scan_memory_not_enough, R.string.error_hint_scan_memory_not_enough, 0,
            TalrovelErrorType.SCAN_ERR_DEVICE_HAS_NOT_ENOUGH.name()
    }, {
            R.string.error_code_sdcard_unplug, R.drawable.talrovel_error_icon_storage,
            R.string.title_error_scan, R.string.error_content_sdcard_unplug,
            R.string.error_solution_sdcard_unplug, R.string.error_hint_sdcard_unplug, 0,
            TalrovelErrorType.SDCARD_ERR_UNPLUG.name()
    }, {
            R.string.error_code_scan_system, R.drawable.talrovel_error_icon_scan,
            R.string.title_error_scan, R.string.error_content_scan_system,
            R.string.error_solution_scan_system, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_OTHER.name()
    }, {
            R.string.error_code_scan_system, R.drawable.talrovel_error_icon_scan,
            R.string.title_error_scan, R.string.error_content_scan_system,
            R.string.error_solution_scan_system, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_FILE_COPY.name()
    }, {
            R.string.error_code_scan_system, R.drawable.talrovel_error_icon_scan,
            R.string.title_error_scan, R.string.error_content_scan_system,
            R.string.error_solution_scan_system, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_TMP_FILE_CREATE.name()
    }, {
            R.string.error_code_scan_system, R.drawable.talrovel_error_icon_scan,
            R.string.title_error_scan, R.string.error_content_scan_system,
            R.string.error_solution_scan_system, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_TMP_FILE_DELETE.name()
    }, {
            R.string.error_code_scan_system, R.drawable.talrovel_error_icon_scan,
            R.string.title_error_scan, R.string.error_content_scan_system,
            R.string.error_solution_scan_system, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_DECRYPT.name()
    }, {
            R.string.error_code_scan_system, R.drawable.talrovel_error_icon_scan,
            R.string.title_error_scan, R.string.error_content_scan_system,
            R.string.error_solution_scan_system, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_ENCRYPT.name()
    }, {
            R.string.error_code_scan_system, R.drawable.talrovel_error_icon_scan,
            R.string.title_error_scan, R.string.error_content_scan_system,
            R.string.error_solution_scan_system, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_DOCUMENT_NOT_EXISTS.name()
    }, {
            R.string.error_code_scan_system, R.drawable.talrovel_error_icon_scan,
            R.string.title_error_scan, R.string.error_content_scan_system,
            R.string.error_solution_scan_system, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_REQUEST_NETWORK.name()
    }, {
            R.string.error_code_scan_system, R.drawable.talrovel_error_icon_scan,
            R.string.title_error_scan, R.string.error_content_scan_system,
            R.string.error_solution_scan_system, 0, 0,
            TalrovelErrorType.SCAN_ERR_SYSTEM_RECEIVE_FILE_CORRUPTED.name()
    }
    };

}
