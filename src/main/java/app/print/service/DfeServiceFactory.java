package app.print.service;

import java.util.ArrayList;

import jp.co.beltelio.mcopy.document.TalrovelDocument;

public class DfeServiceFactory {
    public static DfeService create(ArrayList<TalrovelDocument> documents, DfeListener listener, String appType, String dfeServiceType, String connectionConfirmNumber) {
        // "01" selects print. "02" selects scan, and with DFE service type "30" the pre-scan
        // service is used with the type passed as "03". Any other appType throws.
        if ("01".equals(appType)) {
            return new PrintJobService(documents, listener, appType, dfeServiceType, connectionConfirmNumber);
        }
        else if ("02".equals(appType)) {
            // Prescanの場合は、別のサービスを利用
            if ("30".equals(dfeServiceType)) {
                return new PreScanService(documents, listener, appType, "03", connectionConfirmNumber);
            }
            else {
                return new ScanTransferTask(documents, listener, appType, dfeServiceType, connectionConfirmNumber);
            }
        }
        else {
            throw new IllegalArgumentException("unkown appType =>" + appType);
        }
    }
}
