/*
 * Defines the status messages that DFE results resolve to, each holding a short status string and
 * a flag for whether the message is sent. DFEProcessResultsType picks one of these per outcome,
 * and toString() returns the status string, so converting a constant to a string yields its code
 * rather than its name. Several kinds share a code: OTHER_ERROR, MEMORY_ACCESS_ERROR and
 * POLLING_TIMEOUT_ERROR all use "04".
 */
package jp.co.beltelio.mcopy.app;

public enum DFEServiceMessageType {
    /**
     * ファイルが存在しない
     */
    ERROR_DOCUMENT_NOT_EXISTS("", false),

    /**
     * コマンドIDエラー
     */
    COMMAND_ID_ERROR("", false),

    /**
     * DFEサービスエラー
     */
    DFE_SERVICE_ERROR("", false),

    /**
     * インターフェースバージョンエラー
     */
    IF_VERSION_ERROR("", false),

    /**
     * 準備/スキャンフラグエラー
     */
    DFE_PREPARATION_SCAN_FLAG_ERROR("", false),

    /**
     * その他エラー
     */
    OTHER_ERROR("04", false),

    /**
     * 受信ファイル破損
     */
    RECEIVE_FILE_CORRUPTED("04", false),

    /**
     * 空き容量不足
     */
    OUT_OF_DISC_SPACE_ERROR("06", false),

    /**
     * タイムアウト
     */
    POLLING_TIMEOUT_ERROR("04", false),

    /**
     * メモリアクセスエラー
     */
    MEMORY_ACCESS_ERROR("04", false),

    /**
     * 暗号化失敗
     */
    ENCRYPT_ERROR("05", false),

    /**
     * 復号失敗
     */
    DECRYPT_ERROR("05", false),

    /**
     * 一時ファイル削除失敗
     */
    TMP_FILE_DELETE_ERROR("04", false),

    /**
     * 一時ファイル作成失敗
     */
    TMP_FILE_CREATE_ERROR("04", false),

    /**
     * ファイルコピー失敗
     */
    FILE_COPY_ERROR("04", false),

    /**
     * 送信回数更新
     */
    UPDATE_SEND_COUNT("", true),

    /**
     * 初期化処理完了（送信しない）
     */
    FINISH_INITIALIZE("", false),

    /**
     * 共有鍵交換完了
     */
    FINISH_KEY_EXCHANGE("", true),

    /**
     * ファイルリストダウンロード完了
     */
    FINISH_FILE_LIST_DOWNLOAD("", true),

    /**
     * 中止ステータス
     */
    RESULT_CANCEL("03", false),

    /**
     * 正常ステータス
     */
    RESULT_SUCCESS("02", false),

    /**
     * 処理継続
     */
    RESULT_CONTINUE("", true),

    /**
     * ポーリングタイムアウトなし
     */
    POLLING_NO_TIMEOUT("", true),

    /**
     * Wi-Fiネットワーク未接続
     */
    REQUEST_WIFI_NETWORK_FAILED("07", false),
    /**@formatter:on*/
    ;
    /** ステータスです。 */
    public final String status;
    /** 送信可否フラグです。 */
    public final boolean mIsSendingFlag;

    /**
     * フィールドを初期化します。
     *
     * @param status
     *            ステータスです。
     * @param isSendingFlag
     *            送信可否フラグです。
     */
    private DFEServiceMessageType(final String status, final boolean isSendingFlag) {
        this.status = status;
        // True only for UPDATE_SEND_COUNT, FINISH_KEY_EXCHANGE, FINISH_FILE_LIST_DOWNLOAD,
        // RESULT_CONTINUE and POLLING_NO_TIMEOUT. All error kinds, RESULT_CANCEL, RESULT_SUCCESS
        // and FINISH_INITIALIZE are false.
        this.mIsSendingFlag = isSendingFlag;
    }

    /**
     * 送信可否フラグを取得します。
     *
     * @return 送信可否フラグ
     */
    public final boolean isSendingFlag() {
        return mIsSendingFlag;
    }

    @Override
    public String toString() {
        // Returns the status, not name(); use name() where the identifier is needed, since several
        // constants share one status.
        return status;
    }
}
