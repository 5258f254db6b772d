/*
 * Maps each outcome of the DFE processing phases to a pair: whether processing must stop, and
 * which DFEServiceMessageType describes the outcome. The phases are initialization, shared-key
 * creation and exchange, service info check, print setup, print, scan setup, scan, TCP socket
 * transfer, and general cancel or continue. A caller that has classified a step's outcome picks
 * one constant, checks isProcessFlag() to decide whether to abort, and passes getMessage() on; the
 * status string and sending flag come from DFEServiceMessageType. The mapping is many-to-one:
 * MEMORY_ACCESS_ERROR alone is shared by fifteen constants, so the message cannot tell which step
 * failed, and only the constant itself keeps that detail.
 */
package jp.co.beltelio.mcopy.app;

/**
 * サービス処理結果種類<br/>
 * {@link #mIsProcessFlag}には処理の継続可否を<b>true:処理中断 / false:処理継続</b>で設定する。
 */
public enum DFEProcessResultsType {
    /**@formatter:off*/
    /**
     * 初期化処理 - エラー種類:コマンドIDエラー
     */
    INIT_ERROR_STATUS_COMMAND_ID(true, DFEServiceMessageType.COMMAND_ID_ERROR),
    /**
     * 初期化処理 - エラー種類:DFEサービスエラー
     */
    INIT_ERROR_STATUS_SERVICE_ID(true, DFEServiceMessageType.DFE_SERVICE_ERROR),
    /**
     * 初期化処理 - エラー種類:インターフェースバージョン確認エラー
     */
    INIT_ERROR_STATUS_IF_VERSION_ID(true, DFEServiceMessageType.IF_VERSION_ERROR),
    /**
     * 初期化処理 - エラー種類:準備/スキャンフラグエラー
     */
    INIT_ERROR_STATUS_PREPARATION_SCAN_FLAG(true, DFEServiceMessageType.DFE_PREPARATION_SCAN_FLAG_ERROR),
    /**
     * 初期化処理 - エラー種類:その他エラー
     */
    INIT_ERROR_STATUS_UNKNOWN(true, DFEServiceMessageType.OTHER_ERROR),
    /**
     * 初期化処理 - エラー種類:レスポンスなしエラー
     */
    INIT_ERROR_STATUS_RESPONCE_EMPTY_ERROR(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 初期化処理 - 初期化成功
     */
    INIT_STATUS_SUCCESS(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * 共有鍵作成処理 - エラー種類:アプリキャッシュ一時ディレクトリ作成失敗
     */
    REQUEST_ERROR_STATUS_CREATE_DIRECTORY(true, DFEServiceMessageType.TMP_FILE_CREATE_ERROR),
    /**
     * 共有鍵作成処理 - エラー種類:RSA鍵作成失敗
     */
    REQUEST_ERROR_STATUS_CREATE_RSA(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 共有鍵作成処理 - エラー種類:その他エラー
     */
    REQUEST_ERROR_STATUS_UNKNOWN(true, DFEServiceMessageType.OTHER_ERROR),
    /**
     * 共有鍵作成処理 - 共有鍵作成処理成功
     */
    REQUEST_STATUS_SUCCESS(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * 共有鍵交換処理 - エラー種類:レスポンスなしエラー(処理継続)
     */
    RESULT_ERROR_RESPONCE_EMPTY(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * 共有鍵交換処理 - エラー種類:コマンドIDエラー(処理継続)
     */
    RESULT_ERROR_STATUS_INVALID_COMMAND_ID(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * 共有鍵交換処理 - エラー種類:共有鍵交換処理失敗
     */
    RESULT_ERROR_STATUS_CONNECT_RESULT_ERROR(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 共有鍵交換処理 - エラー種類:共有鍵SHA256照合エラー
     */
    RESULT_ERROR_INVALID_SHA256_HASH(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 共有鍵交換処理 - エラー種類:共有鍵復号エラー
     */
    RESULT_ERROR_DECTYPT_AES_KEY(true, DFEServiceMessageType.DECRYPT_ERROR),
    /**
     * 共有鍵交換処理 - エラー種類:タイムアウトエラー
     */
    RESULT_ERROR_STATUS_TIMEOUT_3(true, DFEServiceMessageType.POLLING_TIMEOUT_ERROR),
    /**
     * 共有鍵交換処理 - エラー種類:AES鍵作成失敗
     */
    RESULT_ERROR_STATUS_CREATE_AES(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 共有鍵交換処理 - エラー種類:その他エラー
     */
    RESULT_ERROR_STATUS_UNKNOWN(true, DFEServiceMessageType.OTHER_ERROR),
    /**
     * 共有鍵交換処理 - 共有鍵交換処理成功
     */
    RESULT_CONTINUE_STATUS_SUCCESS(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * サービス情報確認処理 - エラー種類:タイムアウト
     */
    INFO_ERROR_STATUS_TIMEOUT(true, DFEServiceMessageType.POLLING_TIMEOUT_ERROR),
    /**
     * 印刷準備処理 - エラー種類:レスポンスコードなしエラー
     */
    PRINT_SET_UP_ERROR_STATUS_NOT_RESPONCE_CODE(true, DFEServiceMessageType.OTHER_ERROR),
    /**
     * 印刷準備処理 - エラー種類:印刷対象ファイルなしエラー
     */
    PRINT_SET_UP_ERROR_STATUS_NOT_FILE(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 印刷準備処理 - 印刷準備処理成功
     */
    PRINT_SET_UP_CONTINUE_STATUS_SUCCESS(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * 印刷処理 - エラー種類:印刷データ暗号化エラー
     */
    PRINT_ERROR_STATUS_ENCRYPT(true, DFEServiceMessageType.ENCRYPT_ERROR),
    /**
     * 印刷処理 - エラー種類:一時ファイル作成失敗
     */
    PRINT_ERROR_STATUS_TMP_CREATE(true, DFEServiceMessageType.TMP_FILE_CREATE_ERROR),
    /**
     * 印刷処理 - エラー種類:一時ファイル破棄失敗
     */
    PRINT_ERROR_STATUS_TMP_DELETE(true, DFEServiceMessageType.TMP_FILE_DELETE_ERROR),
    /**
     * 印刷処理 - エラー種類:印刷データアップロード失敗
     */
    PRINT_ERROR_STATUS_UPLOAD(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 印刷処理 - エラー種類:その他エラー
     */
    PRINT_ERROR_STATUS_UNKNOWN(true, DFEServiceMessageType.OTHER_ERROR),
    /**
     * 印刷処理 - エラー種類:印刷処理失敗エラー
     */
    PRINT_ERROR_STATUS_NOT_SUCCESS(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 印刷処理 - 印刷処理成功
     */
    PRINT_CONTINUE_STATUS_SUCCESS(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * スキャン準備処理 -リスト格納パス／ダウンロードリストなしエラー(処理継続)
     */
    SCAN_SET_UP_ERROR_DOWNLOAD_LIST_NOT_FOUND(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * スキャン準備処理 - エラー種類:スキャンリストなしエラー
     */
    SCAN_SET_UP_ERROR_STATUS_NOT_LIST(true, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * スキャン準備処理 - エラー種類:ダウンロードリスト復号失敗
     */
    SCAN_SET_UP_ERROR_STATUS_DECRYPT(true, DFEServiceMessageType.DECRYPT_ERROR),
    /**
     * スキャン準備処理 - エラー種類:ダウンロードリスト整合性エラー
     */
    SCAN_SET_UP_ERROR_STATUS_LIST_FORMAT(true, DFEServiceMessageType.OTHER_ERROR),
    /**
     * スキャン準備処理 - エラー種類:その他エラー
     */
    SCAN_SET_UP_ERROR_STATUS_UNKNOWN(true, DFEServiceMessageType.OTHER_ERROR),
    /**
     * スキャン準備処理 - エラー種類:空き容量不足エラー
     */
    SCAN_SET_UP_ERROR_STATUS_OUT_OF_DISK_SPACE(true, DFEServiceMessageType.OUT_OF_DISC_SPACE_ERROR),
    /**
     * スキャン準備処理 - エラー種類:ダウンロードリストタイムアウトエラー
     */
    SCAN_SET_UP_ERROR_STATUS_TIMEOUT_3(true, DFEServiceMessageType.POLLING_TIMEOUT_ERROR),
    /**
     * スキャン準備処理 - スキャン準備処理成功
     */
    SCAN_SET_UP_CONTINUE_STATUS_SUCCESS(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * スキャン処理 - エラー種類:ファイルダウンロード失敗エラー
     */
    SCAN_ERROR_STATUS_DOWNLOAD(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * スキャン処理 - エラー種類:スキャンファイル復号失敗エラー
     */
    SCAN_ERROR_STATUS_DECRYPT(true, DFEServiceMessageType.DECRYPT_ERROR),
    /**
     * スキャン処理 - エラー種類:解凍エラー
     */
    SCAN_ERROR_STATUS_UNZIP(true, DFEServiceMessageType.TMP_FILE_CREATE_ERROR),
    /**
     * スキャン処理 - エラー種類:キャッシュファイル取得失敗エラー
     */
    SCAN_ERROR_STATUS_GET_FILE(true, DFEServiceMessageType.TMP_FILE_CREATE_ERROR),
    /**
     * スキャン処理 - エラー種類:一時ファイル破棄エラー
     */
    SCAN_ERROR_STATUS_TMP_DELETE(true, DFEServiceMessageType.TMP_FILE_DELETE_ERROR),
    /**
     * スキャン処理 - エラー種類:フォルダ作成失敗（一時ディレクトリ作成失敗）エラー
     */
    SCAN_ERROR_STATUS_FOLDER_CREATE(true, DFEServiceMessageType.TMP_FILE_CREATE_ERROR),
    /**
     * スキャン処理 - エラー種類:スキャンファイルサイズエラー
     */
    SCAN_ERROR_STATUS_SIZE(true, DFEServiceMessageType.DECRYPT_ERROR),
    /**
     * スキャン処理 - エラー種類:ファイルコピー失敗エラー
     */
    SCAN_ERROR_STATUS_COPY(true, DFEServiceMessageType.FILE_COPY_ERROR),
    /**
     * スキャン処理 - エラー種類:ファイルダウンロードタイムアウトエラー
     */
    SCAN_ERROR_STATUS_TIMEOUT(true, DFEServiceMessageType.POLLING_TIMEOUT_ERROR),
    /**
     * スキャン処理 -エラー種類:受信ファイル破損エラー(ダウンロードファイル入力エラー)
     */
    SCAN_ERROR_STATUS_RECEIVE_FILE(true, DFEServiceMessageType.RECEIVE_FILE_CORRUPTED),
    /**
     * スキャン処理 - エラー種類:その他エラー
     */
    SCAN_ERROR_STATUS_UNKNOWN(true, DFEServiceMessageType.OTHER_ERROR),
    /**
     * スキャン処理 - スキャン処理成功
     */
    SCAN_CONTINUE_STATUS_SUCCESS(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * ソケットオープン 失敗=NGステータス<br/>
     * 1.ソケット接続
     */
    TCP_ERROR_OPEN_SOCKET(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 不明例外 失敗=NGステータス<br/>
     * 1.ソケット接続
     */
    TCP_ERROR_UNKNOWN(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * Hostが不正 失敗=NGステータス<br/>
     * 1.ソケット接続
     */
    TCP_ERROR_UNKNOWN_HOST(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * ソケットから応答なし 失敗=NGステータス<br/>
     * 2.データ送受信
     */
    TCP_ERROR_NOT_RES(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * ソケットから応答サイズなし 失敗=NGステータス<br/>
     * 2.データ送受信
     */
    TCP_ERROR_NOT_RES_LEN(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * ソケットからレスポンスステータス異常 失敗=NGステータス<br/>
     * 2.データ送受信
     */
    TCP_ERROR_NOT_RES_STATUS(true, DFEServiceMessageType.MEMORY_ACCESS_ERROR),
    /**
     * 受信時のタイムアウト	失敗=NGステータス<br/>
     * 2.データ送受信
     */
    TCP_ERROR_READ_TIMEOUT(true, DFEServiceMessageType.POLLING_TIMEOUT_ERROR),
    /**
     * 送信時のタイムアウト 失敗=NGステータス<br/>
     * 2.データ送受信
     */
    TCP_ERROR_WRITE_TIMEOUT(true, DFEServiceMessageType.POLLING_TIMEOUT_ERROR),
    /**
     * 成功=OKステータス
     */
    TCP_STATUS_SUCCESS(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**
     * 中止 - 共有鍵存在
     */
    GENERAL_CANCEL_STATUS_EXIST_KEY(true, DFEServiceMessageType.RESULT_CANCEL),
    /**
     * 中止 - 共有鍵未存在
     */
    GENERAL_CANCEL_STATUS_NOT_KEY(true, DFEServiceMessageType.RESULT_CANCEL),
    /**
     * 処理継続
     */
    GENERAL_CONTINUABLE_PROCESS(false, DFEServiceMessageType.RESULT_CONTINUE),
    /**@formatter:on*/
    ;
    /** 処理継続可否フラグです */
    public final boolean mIsProcessFlag;
    /** ステータスメッセージです。 */
    public final DFEServiceMessageType mMessage;

    /**
     * フィールドを初期化します。
     *
     * @param isProcessFlag
     *            処理継続可否フラグです。
     * @param message
     *            ステータスメッセージです。
     */
    private DFEProcessResultsType(final boolean isProcessFlag, final DFEServiceMessageType message) {
        // Fixed per constant because the field is final; true means stop. Not every error constant
        // stops the flow: RESULT_ERROR_RESPONCE_EMPTY, RESULT_ERROR_STATUS_INVALID_COMMAND_ID and
        // SCAN_SET_UP_ERROR_DOWNLOAD_LIST_NOT_FOUND pass false with RESULT_CONTINUE, so those
        // failures are tolerated. Both GENERAL_CANCEL constants pass true with RESULT_CANCEL.
        // Changing a constant's flag changes whether that outcome ends the operation.
        this.mIsProcessFlag = isProcessFlag;
        // The message is shared, not unique. For example, TCP_ERROR_READ_TIMEOUT,
        // INFO_ERROR_STATUS_TIMEOUT and SCAN_ERROR_STATUS_TIMEOUT all store POLLING_TIMEOUT_ERROR,
        // whose status is "04" and whose sending flag is false. Reassigning a constant to another
        // message type changes the status code its message carries: moving SCAN_ERROR_STATUS_SIZE
        // off DECRYPT_ERROR would change its code away from "05".
        this.mMessage = message;
    }

    /**
     * ステータスメッセージを取得します。
     *
     * @return ステータスメッセージ
     */
    public DFEServiceMessageType getMessage() {
        // Returns the same object as the public mMessage field, an enum constant, so comparing
        // with == works. Its toString() yields the status string rather than the constant name, so
        // printing the result for MEMORY_ACCESS_ERROR shows "04", not the name.
        return mMessage;
    }

    /**
     * 処理継続可否フラグを取得します。<br/>
     * 処理を中止する場合はtrue、処理を継続する場合はfalseです。
     *
     * @return 処理継続可否フラグ
     */
    public final boolean isProcessFlag() {
        // Returns the stored flag unchanged; the field is public too, so both reads agree. Trace:
        // PRINT_ERROR_STATUS_ENCRYPT gives true (stop) with ENCRYPT_ERROR, status "05", while
        // PRINT_CONTINUE_STATUS_SUCCESS gives false (continue) with RESULT_CONTINUE. The flag says
        // whether to stop, not whether the step succeeded: RESULT_ERROR_RESPONCE_EMPTY is an error
        // yet gives false.
        return mIsProcessFlag;
    }
}
