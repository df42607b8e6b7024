// Stand-in for the sensor maker's servers the SDK calls over HTTPS: the firmware server
// (https://firmware.example/FW: latest version, image download), the repair-info (BaaS) server and
// the vehicle report server (api.gammavendor.example), and the analytics receiver
// (analytics.gammavendor.example). One local HTTPS server answers from the folders the settings
// name: firmware.dir (images named <version>.bin), repair.dir (<CODE>.json, one report asset per
// trouble code), reports.dir (<VIN>.tsb, <VIN>.recall); analytics.file gets each event received, one
// a line. The names stay as the code has them: a local CONNECT proxy (https.proxyHost/Port) carries
// them to this machine, and a certificate made with keytool at start (issuer "Let's Encrypt
// Authority X3", subject gammavendor.example, trusted through javax.net.ssl.trustStore) serves them.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServers {

    /** The host names the SDK uses, carried to the local server; other hosts are tunnelled only to this machine. */
    public static final List<String> HOSTS = Arrays.asList("firmware.example", "api.gammavendor.example", "analytics.gammavendor.example");
    /** Every analytics event received, in order. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static int serverPort;

    /** Starts the server and the proxy once and points this JVM's HTTPS at them. */
    public static synchronized void start() throws Exception {
        if (serverPort != 0) {
            return;
        }
        File dir = Files.createTempDirectory("vendor-servers").toFile();
        String keyStore = new File(dir, "server.p12").getPath();
        String trustStore = new File(dir, "trust.p12").getPath();
        keytool("-genkeypair", "-keystore", keyStore, "-alias", "ca", "-keyalg", "RSA", "-validity", "30", "-ext", "bc:c",
                "-dname", "CN=Let's Encrypt Authority X3, O=Let's Encrypt, C=US");
        keytool("-genkeypair", "-keystore", keyStore, "-alias", "server", "-keyalg", "RSA", "-dname", "CN=gammavendor.example");
        keytool("-certreq", "-keystore", keyStore, "-alias", "server", "-file", dir + "/server.csr");
        // the certificate names every host the SDK calls: each client checks the name
        keytool("-gencert", "-keystore", keyStore, "-alias", "ca", "-infile", dir + "/server.csr", "-outfile", dir + "/server.cer",
                "-validity", "30", "-ext", "san=dns:firmware.example,dns:api.gammavendor.example,dns:analytics.gammavendor.example");
        keytool("-importcert", "-keystore", keyStore, "-alias", "server", "-file", dir + "/server.cer");
        keytool("-exportcert", "-keystore", keyStore, "-alias", "ca", "-file", dir + "/ca.cer");
        keytool("-importcert", "-keystore", trustStore, "-alias", "ca", "-file", dir + "/ca.cer", "-noprompt");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(keyStore).toPath())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/FW", VendorServers::firmware);
        server.createContext("/baas/report", VendorServers::repair);
        server.createContext("/vehicle/report", VendorServers::report);
        server.createContext("/events", VendorServers::analytics);
        server.start();
        serverPort = server.getAddress().getPort();

        ServerSocket proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client), "vendor-proxy").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "vendor-proxy");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-storepass", "changeit",
                "-keypass", "changeit", "-storetype", "PKCS12"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + ": " + output);
        }
    }

    /** One proxy connection: answers CONNECT host:port and relays the bytes both ways. */
    private static void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            String[] target = head.toString().split(" ")[1].split(":");
            java.net.InetAddress address = java.net.InetAddress.getByName(HOSTS.contains(target[0]) ? "127.0.0.1" : target[0]);
            if (!address.isLoopbackAddress()) {
                // nothing outside this machine is reached
                c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(address, HOSTS.contains(target[0]) ? serverPort : Integer.parseInt(target[1]))) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread back = new Thread(() -> relay(upstream, c), "vendor-proxy");
                back.start();
                relay(c, upstream);
                back.join();
            }
        } catch (Exception e) {
            // the client or the server went away
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static File folder(String setting) {
        return new File(System.getProperty(setting, "-"));
    }

    /** The image files by version (the file name without ".bin"). */
    private static Map<Float, File> images() {
        Map<Float, File> images = new HashMap<>();
        File[] files = folder("firmware.dir").listFiles((d, name) -> name.matches("\\d+(\\.\\d+)?\\.bin"));
        for (File file : files == null ? new File[0] : files) {
            images.put(Float.parseFloat(file.getName().replace(".bin", "")), file);
        }
        return images;
    }

    /** cmd=version: the latest version; cmd=download&version=recent|x.xx: that image. */
    private static void firmware(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Map<Float, File> images = images();
        Float latest = images.keySet().stream().max(Float::compare).orElse(null);
        if ("version".equals(query.get("cmd"))) {
            send(exchange, 200, (latest == null ? "no firmware" : String.format(java.util.Locale.US, "%.2f", latest)).getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String version = query.getOrDefault("version", "recent");
        File image = "recent".equals(version) ? images.get(latest) : null;
        if (image == null && version.matches("\\d+(\\.\\d+)?")) {
            image = images.get(Float.parseFloat(version));
        }
        send(exchange, 200, image == null ? "Firmware version not found".getBytes(StandardCharsets.US_ASCII) : Files.readAllBytes(image.toPath()));
    }

    /** {"vin","mac","dtcs":[...]}: the report assets of the codes repair.dir holds. */
    private static void repair(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray assets = new JsonArray();
        for (com.google.gson.JsonElement code : request.getAsJsonArray("dtcs")) {
            File file = new File(folder("repair.dir"), code.getAsString() + ".json");
            if (file.isFile()) {
                assets.add(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
        }
        JsonObject report = new JsonObject();
        report.add("Assets", assets);
        report.addProperty("RequestsRemaining", Math.max(0, Integer.getInteger("repair.requests", 100) - repairRequests++));
        send(exchange, 200, report.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int repairRequests = 1;

    /** vin=<VIN>&type=tsb|recall: the file <VIN>.<type> of reports.dir. */
    private static void report(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        File file = new File(folder("reports.dir"), query.get("vin") + "." + query.get("type"));
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    private static void analytics(HttpExchange exchange) throws IOException {
        String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(event);
        String file = System.getProperty("analytics.file");
        if (file != null) {
            Files.write(new File(file).toPath(), (event + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(exchange, 201, new byte[0]);
    }
}
