/*
 * Stand-in for the print/scan device (its Wi-Fi card) that the app reaches at dc5c44mpgj. It is
 * not the device: a plain program, on 127.0.0.1 only, that does the device's side of what the
 * app sends (TCP port 50001 commands, HTTP upload and scan download) so that the app's own print
 * and scan code can run end to end on this machine.
 *
 * Start: java stubs.device.DeviceStub <scan folder> <print output folder> [service type] [http port] [tcp port]
 * The app's HTTP requests reach the HTTP port through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>,
 * and the host name through -Djdk.net.hosts.file (a file holding "127.0.0.1 dc5c44mpgj").
 */
package stubs.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStub {
    public static final int TCP_PORT = 50001;
    private static final int READ = 0x30, WRITE = 0x31;

    private final File scanDir;
    private final File printDir;
    private final int tcpPort;
    private final int httpPortWanted;
    private final SecureRandom random = new SecureRandom();
    private final List<File> printed = new CopyOnWriteArrayList<>();

    private volatile String serviceType;
    private volatile boolean refuse;
    private volatile boolean failUpload;

    private ServerSocket tcp;
    private HttpServer http;

    // The session: what the last FE10 frame told and the AES key and IV made for it.
    private int appType = -1;
    private int connectNo = -1;
    private long freeSpace = -1;
    private String saveDir;
    private byte[] key;
    private byte[] iv;
    private byte[] fe20;
    private byte[] lastStatus;

    public DeviceStub(File scanDir, File printDir, String serviceType, int httpPort, int tcpPort) {
        this.scanDir = scanDir;
        this.printDir = printDir;
        this.serviceType = serviceType;
        this.httpPortWanted = httpPort;
        this.tcpPort = tcpPort;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: DeviceStub <scan folder> <print output folder> [service type 01|02|03|04] [http port] [tcp port]");
            System.exit(2);
        }
        DeviceStub stub = new DeviceStub(new File(args[0]), new File(args[1]), args.length > 2 ? args[2] : "01",
                args.length > 3 ? Integer.parseInt(args[3]) : 8080, args.length > 4 ? Integer.parseInt(args[4]) : TCP_PORT);
        stub.start();
        System.out.println("device stand-in: tcp 127.0.0.1:" + stub.tcpPort + ", http 127.0.0.1:" + stub.httpPort()
                + ", service type " + stub.serviceType);
    }

    public void start() throws IOException {
        printDir.mkdirs();
        InetAddress lo = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(lo, tcpPort));
        http = HttpServer.create(new InetSocketAddress(lo, httpPortWanted), 0);
        http.createContext("/", this::handleHttp);
        http.start();
        Thread acceptor = new Thread(() -> {
            while (!tcp.isClosed()) {
                try {
                    Socket s = tcp.accept();
                    new Thread(() -> handleTcp(s), "device-tcp").start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "device-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /** Answer the key exchange with a result byte other than 00. */
    public void setRefuse(boolean refuse) {
        this.refuse = refuse;
    }

    /** Answer uploads without "success". */
    public void setFailUpload(boolean failUpload) {
        this.failUpload = failUpload;
    }

    public List<File> printedFiles() {
        return printed;
    }

    public synchronized byte[] aesKey() {
        return key;
    }

    /** The 9 plain bytes of the last FE30 status that checked out: status, seq(4), total(2), sent(2). */
    public synchronized byte[] lastStatus() {
        return lastStatus;
    }

    public synchronized int appType() {
        return appType;
    }

    public synchronized int connectNo() {
        return connectNo;
    }

    public synchronized long freeSpace() {
        return freeSpace;
    }

    public synchronized String saveDir() {
        return saveDir;
    }

    // ---- TCP: 12-byte header (LE command, LE 1, 4 argument bytes), a WRITE carries 512 bytes more.

    private void handleTcp(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] head = new byte[12];
            in.readFully(head);
            int command = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (command == READ) {
                byte[] body = nextReadBody();
                ByteBuffer reply = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
                reply.putLong(0).putInt(512).putInt(1).put(body);
                sock.getOutputStream().write(reply.array());
                sock.getOutputStream().flush();
            } else if (command == WRITE) {
                byte[] payload = new byte[512];
                in.readFully(payload);
                onWrite(payload);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("device stand-in: tcp " + e);
        }
    }

    private synchronized byte[] nextReadBody() {
        if (fe20 != null) {
            byte[] body = fe20;
            fe20 = null;
            return body;
        }
        // FE00: service type, I/F version 0100, scan flag (01 when there are scanned files).
        return new byte[] {(byte) 0xFE, 0x00, (byte) Integer.parseInt(serviceType, 16), 0x01, 0x00,
                (byte) (scannedFiles().isEmpty() ? 0 : 1)};
    }

    private synchronized void onWrite(byte[] p) {
        int id = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
        if (id == 0xFE10) {
            fe20 = keyExchange(p);
        } else if (id == 0xFE30) {
            status(p);
        }
    }

    /** Reads FE10, checks its hash, makes the session key and returns the FE20 reply. */
    private byte[] keyExchange(byte[] p) {
        byte[] refused = {(byte) 0xFE, 0x20, 0x01};
        if (refuse) {
            return refused;
        }
        try {
            ByteBuffer b = ByteBuffer.wrap(p, 2, p.length - 2);
            b.getShort(); // I/F version 0100
            int type = b.get() & 0xFF;
            int no = b.getShort() & 0xFFFF;
            long space = b.getInt() & 0xFFFFFFFFL;
            String dir = new String(take(b, b.get() & 0xFF), StandardCharsets.UTF_8);
            BigInteger modulus = new BigInteger(1, take(b, b.getShort() & 0xFFFF));
            BigInteger exponent = new BigInteger(1, take(b, b.getShort() & 0xFFFF));
            byte[] hashed = Arrays.copyOfRange(p, 2, b.position());
            if (!Arrays.equals(sha256(hashed), take(b, 32))) {
                System.err.println("device stand-in: FE10 hash does not match");
                return refused;
            }
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            appType = type;
            connectNo = no;
            freeSpace = space;
            saveDir = dir;
            key = new byte[32];
            iv = new byte[16];
            random.nextBytes(key);
            random.nextBytes(iv);
            byte[] plain = concat(new byte[] {16}, iv, new byte[] {32}, key);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, pub);
            byte[] sealed = rsa.doFinal(plain);
            byte[] sum = sha256(concat(new byte[] {0, (byte) (plain.length >> 8), (byte) plain.length}, plain));
            return concat(new byte[] {(byte) 0xFE, 0x20, 0x00, (byte) (sealed.length >> 8), (byte) sealed.length}, sealed, sum);
        } catch (Exception e) {
            System.err.println("device stand-in: bad FE10 " + e);
            return refused;
        }
    }

    /** FE30: length(2), AES ciphertext, SHA-256 of length(2) + the 9 plain bytes. */
    private void status(byte[] p) {
        if (key == null) {
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(p, 2, p.length - 2);
        byte[] plain = aes(Cipher.DECRYPT_MODE, take(b, b.getShort() & 0xFFFF));
        if (plain == null || !Arrays.equals(sha256(concat(new byte[] {0, (byte) plain.length}, plain)), take(b, 32))) {
            System.err.println("device stand-in: FE30 status does not check out");
            return;
        }
        lastStatus = plain;
    }

    // ---- HTTP (requests come through a proxy setting, so only the path counts)

    private void handleHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] reply = null;
        if ("POST".equals(ex.getRequestMethod()) && path.equals("/upload.cgi")) {
            reply = upload(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (path.equals("/ScanData/filelist")) {
            reply = fileList();
        } else if (path.startsWith("/ScanData/")) {
            reply = scanned(path.substring("/ScanData/".length()));
        }
        ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        }
        ex.close();
    }

    /** Decrypts the fileData part, unzips it and keeps the document it holds. */
    private byte[] upload(byte[] body, String contentType) {
        String result = "error";
        byte[] part = filePart(body, contentType);
        byte[] zip = part == null || failUpload ? null : aes(Cipher.DECRYPT_MODE, part);
        if (zip != null) {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
                ZipEntry entry = in.getNextEntry();
                if (entry != null) {
                    File out = new File(printDir, new File(entry.getName()).getName());
                    Files.write(out.toPath(), in.readAllBytes());
                    printed.add(out);
                    result = "success";
                }
            } catch (IOException e) {
                System.err.println("device stand-in: upload " + e);
            }
        }
        return result.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] filePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int name = s.indexOf("name=\"fileData\"");
        int start = name < 0 ? -1 : s.indexOf("\r\n\r\n", name);
        int end = start < 0 ? -1 : s.indexOf("\r\n--" + boundary, start + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    /** One line a scanned file: label, its byte size, the size of its encrypted zip. */
    private byte[] fileList() {
        List<File> files = scannedFiles();
        if (aesKey() == null || files.isEmpty()) {
            return null;
        }
        StringBuilder tsv = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            byte[] data = scanned(String.valueOf(i + 1));
            if (data == null) {
                return null;
            }
            tsv.append(i + 1).append('\t').append(files.get(i).length()).append('\t').append(data.length).append('\n');
        }
        return aes(Cipher.ENCRYPT_MODE, tsv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The scanned file with that label, zipped and encrypted with the session key. */
    private byte[] scanned(String label) {
        List<File> files = scannedFiles();
        int n;
        try {
            n = Integer.parseInt(label);
        } catch (NumberFormatException e) {
            return null;
        }
        if (aesKey() == null || n < 1 || n > files.size()) {
            return null;
        }
        File file = files.get(n - 1);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip, StandardCharsets.UTF_8)) {
            ZipEntry entry = new ZipEntry(file.getName());
            entry.setTime(file.lastModified());
            out.putNextEntry(entry);
            out.write(Files.readAllBytes(file.toPath()));
            out.closeEntry();
        } catch (IOException e) {
            return null;
        }
        return aes(Cipher.ENCRYPT_MODE, zip.toByteArray());
    }

    private List<File> scannedFiles() {
        File[] files = scanDir.listFiles(File::isFile);
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    // ---- helpers

    private synchronized byte[] aes(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] take(ByteBuffer b, int n) {
        byte[] out = new byte[n];
        b.get(out);
        return out;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
