/*
 * Robolectric tests of a scan session's parsing and unzip steps. session() builds the task through
 * DfeServiceFactory and gives it an AES key and IV. parsed() encrypts a tab-separated list with
 * that same key and IV so parseTsv can decrypt it. It then checks the returned result type and
 * hands back the entries parseTsv collected.
 */
package app.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.dfe.protocol.DfeResponseParser;
import app.util.BytePair;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.DFEProcessResultsType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan session's rules for the device's key-exchange reply, its file list and each received file's size. */
@RunWith(RobolectricTestRunner.class)
public class ScanTransferRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The same arrays serve both the session and the test's own cipher, so the two sides agree
     * whatever the bytes are.
     */
    private final byte[] key = new byte[32];
    private final byte[] iv = new byte[16];

    private ScanTransferTask session() {
        ScanTransferTask task = (ScanTransferTask) DfeServiceFactory.create(new ArrayList<>(), null, "02", "03", "1234");
        task.aesKey = new BytePair(key, iv);
        return task;
    }

    private ArrayList<DfeService.ResponseData> parsed(String tsv, DFEProcessResultsType expected) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ArrayList<DfeService.ResponseData> list = new ArrayList<>();
        // parseTsv fills list as it goes and returns a result type. The type is checked here, and
        // the entries by each caller.
        assertEquals(expected, session().parseTsv(aes.doFinal(tsv.getBytes(StandardCharsets.UTF_8)), list));
        return list;
    }

    @Test
    public void aKeyExchangeReplyShorterThanItsStatedKeyIsADecryptError() {
        // FE20, result 00 and a stated key of 500 bytes (01F4), in the 496-byte body a read gives.
        String reply = String.format("%-992s", "FE200001F4").replace(' ', '0');
        assertEquals(DFEProcessResultsType.RESULT_ERROR_DECTYPT_AES_KEY, DfeResponseParser.parseAesParam(reply, null).resultType);
    }

    @Test
    public void theFileListIsReadLineByLineUntilABadLine() throws Exception {
        assertEquals("[1 4144 4096, 2 80 64]", parsed("1\t4096\t4144\n2\t64\t80\n",
                DFEProcessResultsType.SCAN_SET_UP_CONTINUE_STATUS_SUCCESS).toString());
        // A line with only two columns stops parsing with LIST_FORMAT. The entry before it is
        // kept, and the valid line after it is never read.
        assertEquals("[1 4144 4096]", parsed("1\t4096\t4144\n2\t64\n3\t1\t2\n",
                DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_LIST_FORMAT).toString());
        // A size that is not a number gives UNKNOWN and leaves the list empty.
        assertEquals("[]", parsed("1\tmany\t4144\n", DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_UNKNOWN).toString());
        // Three bytes are not a whole 16-byte AES block, so decryption fails and parseTsv reports
        // DECRYPT.
        assertEquals(DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_DECRYPT,
                session().parseTsv(new byte[] {1, 2, 3}, new ArrayList<>()));
    }

    @Test
    public void aFolderIsUnzippedIntoTheWorkFolderAndAFileOfAnotherSizeThanListedIsNotSaved() throws Exception {
        File zip = tmp.newFile("1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A folder entry ending in "/" followed by a 100-byte file; each putNextEntry closes
            // the entry before it.
            out.putNextEntry(new ZipEntry("unzipped-folder/"));
            out.putNextEntry(new ZipEntry("a.jpg"));
            out.write(new byte[100]);
        }
        ScanTransferTask task = session();
        // A folder under the scan save directory; the test later checks that it was never created.
        task.saveDirName = AppBean.getInstance().getScanSaveDir() + "scan-2612010900";
        File work = tmp.newFolder("work");
        assertEquals(DFEProcessResultsType.SCAN_ERROR_STATUS_SIZE,
                task.unzipAndCopy(zip.getPath(), work.getPath(), new DfeService.ResponseData("1", 101, 150)));
        assertTrue(new File(work, "unzipped-folder").isDirectory());
        // A relative path, so this checks that the process's working directory gained no such
        // folder.
        assertFalse(new File("unzipped-folder").exists());
        assertFalse(new File(task.saveDirName).exists());
        // A copy that failed leaves nothing listed for recovery.
        assertTrue(AppBean.getInstance().getRecoveryFileList().isEmpty());
    }
}
