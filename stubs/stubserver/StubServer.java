package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the library's API server and its SNTP time server, on loopback, JDK only.
 * HTTP: POST api/getConfigs answers the config kept for the request's Api-Key in the keys file;
 * api/uploadSessionV2 and api/uploadVideo store the body under dataDir/key/StreamName;
 * api/uploadAppIcon stores the decoded icon as dataDir/key/icon.png. An unknown key answers ERR;
 * a key with an errorCode line gets its config as the data of an ERR answer with that code.
 * SNTP (RFC 4330): answers each request in server mode 4, stratum 1, from this machine's clock.
 * Run: java stubs/stubserver/StubServer.java [httpPort] [sntpPort] [dataDir] [keysFile]
 */
public class StubServer {
    /** getConfigs fields with the defaults ApiJsonMapper.parseClientConfigs uses. */
    private static final String[][] CONFIG_FIELDS = {
            {"allowSaveVideo", "false"}, {"sendingMethod", "ANY"}, {"fps", "3"},
            {"crashlyticsEnabled", "false"}, {"googleAnalyticsEnabled", "false"},
            {"needToUploadAppIcon", "false"}, {"allowRecordSession", "false"},
            {"manualVideoRecordEnabled", "false"}, {"debug", "false"},
            {"screensCompareDisabled", "false"}, {"blocked", "false"},
            {"blockingDuration", "0"}, {"allowTriggerMode", "true"}};
    private static final Pattern ICON = Pattern.compile("\"iconBase64\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern API_KEY = Pattern.compile("\"apiKey\"\\s*:\\s*\"([^\"]*)\"");
    // Seconds from 1900 (NTP era) to 1970 (Java epoch).
    private static final long NTP_OFFSET = 2208988800L;

    private final HttpServer http;
    private final DatagramSocket sntp;
    private final File dataDir;
    private final Properties keys = new Properties();

    private StubServer(int httpPort, int sntpPort, File dataDir, File keysFile) throws IOException {
        this.dataDir = dataDir;
        try (InputStream in = new FileInputStream(keysFile)) {
            keys.load(in);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        sntp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), sntpPort));
    }

    public static StubServer start(int httpPort, int sntpPort, File dataDir, File keysFile) throws IOException {
        final StubServer server = new StubServer(httpPort, sntpPort, dataDir, keysFile);
        server.http.start();
        Thread thread = new Thread(server::serveSntp, "stub-sntp");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        sntp.close();
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int sntpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8123;
        File dataDir = new File(args.length > 2 ? args[2] : "target/stub-server");
        File keysFile = new File(args.length > 3 ? args[3] : "stubs/keys.properties");
        start(httpPort, sntpPort, dataDir, keysFile);
        System.out.println("StubServer: http 127.0.0.1:" + httpPort + ", sntp 127.0.0.1:" + sntpPort
                + ", data " + dataDir + ", keys " + keysFile);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String key = exchange.getRequestHeaders().getFirst("Api-Key");
        if (key == null && call.equals("uploadAppIcon")) {
            Matcher m = API_KEY.matcher(new String(body, StandardCharsets.UTF_8));
            key = m.find() ? m.group(1) : null;
        }
        String stream = exchange.getRequestHeaders().getFirst("StreamName");
        String answer;
        String done;
        if (!"POST".equals(exchange.getRequestMethod())
                || !call.matches("getConfigs|uploadSessionV2|uploadVideo|uploadAppIcon")) {
            answer = null;
            done = "not found";
        } else if (!isKnown(key)) {
            answer = "{\"status\":\"ERR\",\"errorCode\":\"OTHER_ERROR\"}";
            done = "unknown key";
        } else if (call.equals("getConfigs")) {
            StringBuilder data = new StringBuilder();
            for (String[] field : CONFIG_FIELDS) {
                String value = keys.getProperty(key + "." + field[0], field[1]);
                data.append(data.length() == 0 ? "" : ",").append('"').append(field[0]).append("\":")
                        .append(field[0].equals("sendingMethod") ? "\"" + value + "\"" : value);
            }
            String errorCode = keys.getProperty(key + ".errorCode");
            answer = (errorCode == null ? "{\"status\":\"OK\"" : "{\"status\":\"ERR\",\"errorCode\":\"" + errorCode + "\"")
                    + ",\"data\":{" + data + "}}";
            done = "config " + answer;
        } else if (call.equals("uploadSessionV2")) {
            File file = store(new File(new File(dataDir, key), String.valueOf(stream)), "meta-", ".json", body);
            answer = "{\"status\":\"OK\",\"data\":{\"canUploadVideo\":"
                    + Boolean.parseBoolean(keys.getProperty(key + ".canUploadVideo", "false")) + "}}";
            done = "stored " + file + " (" + body.length + " bytes)";
        } else if (call.equals("uploadVideo")) {
            File file = store(new File(new File(dataDir, key), String.valueOf(stream)), "video-", ".bin", body);
            answer = "{\"status\":\"OK\"}";
            done = "stored " + file + " (" + body.length + " bytes)";
        } else {
            Matcher m = ICON.matcher(new String(body, StandardCharsets.UTF_8));
            if (m.find()) {
                // JSON escapes: "\/" for '/', "\n" for the line breaks of Android's Base64.DEFAULT.
                String base64 = m.group(1).replace("\\n", "").replace("\\r", "").replace("\\/", "/");
                byte[] icon = Base64.getMimeDecoder().decode(base64);
                File file = new File(new File(dataDir, key), "icon.png");
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), icon);
                answer = "{\"status\":\"OK\"}";
                done = "stored " + file + " (" + icon.length + " bytes)";
            } else {
                answer = "{\"status\":\"ERR\",\"errorCode\":\"OTHER_ERROR\"}";
                done = "no iconBase64";
            }
        }
        System.out.println("StubServer: " + exchange.getRequestMethod() + " " + path + " key=" + key + " " + done);
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** A key is known when the keys file has at least one key.field line for it. */
    private boolean isKnown(String key) {
        for (String name : keys.stringPropertyNames()) {
            if (key != null && name.startsWith(key + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Writes the body to the next free prefix-n.suffix file in dir, counting from 1. */
    private static File store(File dir, String prefix, String suffix, byte[] body) throws IOException {
        dir.mkdirs();
        int n = 1;
        while (new File(dir, prefix + n + suffix).exists()) {
            n++;
        }
        File file = new File(dir, prefix + n + suffix);
        Files.write(file.toPath(), body);
        return file;
    }

    private void serveSntp() {
        byte[] buffer = new byte[48];
        while (!sntp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                sntp.receive(request);
                long received = System.currentTimeMillis();
                byte[] reply = new byte[48];
                // LI 0, version copied from the request, mode 4 (server).
                reply[0] = (byte) ((buffer[0] & 0x38) | 4);
                reply[1] = 1; // stratum 1, primary reference
                reply[2] = buffer[2]; // poll interval copied from the request
                reply[3] = (byte) -20; // precision about a microsecond
                System.arraycopy("LOCL".getBytes(StandardCharsets.US_ASCII), 0, reply, 12, 4);
                putTimestamp(reply, 16, received); // reference
                System.arraycopy(buffer, 40, reply, 24, 8); // originate = client's transmit
                putTimestamp(reply, 32, received); // receive
                putTimestamp(reply, 40, System.currentTimeMillis()); // transmit
                sntp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                System.out.println("StubServer: SNTP " + request.getSocketAddress() + " answered " + received);
            } catch (IOException e) {
                // The socket is closed by stop(); the loop condition then ends the thread.
            }
        }
    }

    /** Writes millis as a 64-bit NTP timestamp (seconds since 1900, 32-bit fraction). */
    private static void putTimestamp(byte[] b, int offset, long millis) {
        long seconds = millis / 1000 + NTP_OFFSET;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (seconds >> (24 - 8 * i));
            b[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
