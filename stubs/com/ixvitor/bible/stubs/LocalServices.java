/*
 * Local replacement for the outside HTTPS services the app's URLs name, in one process on
 * 127.0.0.1:443, chosen by the request's Host header: Google Drive (LocalDrive), the MyBible
 * registry and its module mirror (mybible.zone), the pinned font files (raw.githubusercontent.com,
 * served from the fonts installed on this machine, so only Debian's Gentium Plus is there) and
 * the app update manifest and file (BuildConfig.UPDATE_SERVER_URL). The URLs keep their values:
 * stubs/hosts, passed as -Djdk.net.hosts.file, maps their host names here. start() makes a
 * certificate for those names with the JDK's keytool and makes this JVM trust it, before the app's
 * first HTTPS call. The modules served are the placeholder SQLite files in stubs/data.
 */
package com.ixvitor.bible.stubs;

import com.ixvitor.bible.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalServices {
    public static final String DRIVE_HOST = "www.googleapis.com";
    public static final String MYBIBLE_HOST = "mybible.zone";
    public static final String FONT_HOST = "raw.githubusercontent.com";
    public static final String UPDATE_HOST = URI.create(BuildConfig.UPDATE_SERVER_URL).getHost();
    /** The file the update manifest describes: it is no APK, so the installer's package check refuses it. */
    public static final byte[] UPDATE_FILE =
            "Placeholder update file; it is no APK.\n".getBytes(StandardCharsets.UTF_8);
    /**
     * A JVM-wide mark of the running server, holding its reset action: Robolectric loads these
     * classes once per sandbox, but only one process can listen on port 443.
     */
    private static final String RUNNING = "com.ixvitor.bible.stubs.LocalServices.reset";
    private static final char[] PASSWORD = "local-services".toCharArray();

    private final LocalDrive drive = new LocalDrive();
    private final Map<String, byte[]> mybible = new HashMap<>();
    private final JSONObject manifest;

    private LocalServices(File data) throws Exception {
        JSONArray downloads = new JSONArray();
        File[] modules = data.listFiles((dir, name) -> name.endsWith(".SQLite3"));
        if (modules == null || modules.length == 0) throw new IOException("No modules in " + data);
        Arrays.sort(modules);
        for (File module : modules) {
            String filename = module.getName().substring(0, module.getName().length() - ".SQLite3".length());
            byte[] zip = zip(module);
            mybible.put("/modules/" + filename + ".zip", zip);
            String kind = filename.indexOf('.') < 0 ? "Bible" : filename.substring(filename.indexOf('.') + 1);
            downloads.put(new JSONObject().put("fil", filename)
                    .put("abr", filename.indexOf('.') < 0 ? filename : filename.substring(0, filename.indexOf('.')))
                    .put("des", "Demo " + kind + " (placeholder text)").put("lng", "en")
                    .put("siz", Math.max(1, zip.length / 1024) + " KB").put("upd", "2026-01-01")
                    .put("url", new JSONArray().put("{local}" + filename + ".zip")));
        }
        JSONObject registry = new JSONObject().put("version", 1).put("downloads", downloads)
                .put("hosts", new JSONArray().put(new JSONObject().put("alias", "local")
                        .put("path", "https://" + MYBIBLE_HOST + "/modules/%s")));
        ByteArrayOutputStream registryZip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(registryZip)) {
            out.putNextEntry(new ZipEntry("registry.json"));
            out.write(registry.toString().getBytes(StandardCharsets.UTF_8));
        }
        mybible.put("/repository/registry/registry.zip", registryZip.toByteArray());
        manifest = new JSONObject().put("applicationId", BuildConfig.APPLICATION_ID)
                .put("versionCode", BuildConfig.VERSION_CODE + 1)
                .put("versionName", BuildConfig.VERSION_NAME + "-next")
                .put("apkUrl", BuildConfig.UPDATE_APK_PATH)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(UPDATE_FILE)));
    }

    /** Starts the services once per JVM; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get(RUNNING) != null) return;
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) throw new IllegalStateException("Run the JVM with -Djdk.net.hosts.file=stubs/hosts");
        LocalServices services = new LocalServices(new File(new File(hosts).getAbsoluteFile().getParentFile(), "data"));
        KeyStore keys = certificate(DRIVE_HOST, MYBIBLE_HOST, FONT_HOST, UPDATE_HOST);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("local", keys.getCertificate("local"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        allowPatch();

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "local-services");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                services.route(exchange);
            } catch (Exception e) {
                LocalDrive.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        // The server's dispatcher thread takes its daemon flag from the thread that starts it, so
        // it never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        try {
            warmUp();
        } catch (IOException | RuntimeException e) {
            server.stop(0);
            throw e;
        }
        System.getProperties().put(RUNNING, (Runnable) services.drive::reset);
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes,
     * which the app's HttpsURLConnection uses, fail to initialize with it (it refuses the
     * binary-field curves they probe). One request made while only the JDK's own providers are
     * installed initializes them; the others then go back to their places.
     */
    private static void warmUp() throws IOException {
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (!provider.getClass().getModule().isNamed()) Security.removeProvider(provider.getName());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL("https://" + DRIVE_HOST + "/drive/v3/about").openConnection();
            connection.getResponseCode();
            connection.disconnect();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (!providers[i].getClass().getModule().isNamed()) Security.insertProviderAt(providers[i], i + 1);
            }
        }
    }

    /** Empties the Drive replacement; the catalogue, fonts and update never change. */
    public static void reset() {
        Object reset = System.getProperties().get(RUNNING);
        if (reset != null) ((Runnable) reset).run();
    }

    private void route(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        byte[] body = null;
        String type = "application/octet-stream";
        if (host.equals(DRIVE_HOST)) {
            drive.handle(exchange);
            return;
        } else if (host.equals(MYBIBLE_HOST)) {
            body = mybible.get(path);
            type = "application/zip";
        } else if (host.equals(FONT_HOST) && path.matches("/google/fonts/[0-9a-f]{40}/ofl/[^/]+/[^/]+\\.ttf")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            try (Stream<Path> fonts = Files.walk(Paths.get("/usr/share/fonts"))) {
                Optional<Path> font = fonts.filter(file -> file.getFileName().toString().equals(name)).findFirst();
                if (font.isPresent()) body = Files.readAllBytes(font.get());
            }
            type = "font/ttf";
        } else if (host.equals(UPDATE_HOST) && path.equals(BuildConfig.UPDATE_MANIFEST_PATH)) {
            body = manifest.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (host.equals(UPDATE_HOST) && path.equals(BuildConfig.UPDATE_APK_PATH)) {
            body = UPDATE_FILE;
            type = "application/vnd.android.package-archive";
        }
        exchange.getRequestBody().readAllBytes();
        if (body == null) LocalDrive.send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        else LocalDrive.send(exchange, 200, type, body);
    }

    /** A self-signed certificate naming every host, made with the running JDK's keytool. */
    private static KeyStore certificate(String... hosts) throws Exception {
        Path store = Files.createTempDirectory("local-services").resolve("tls.p12");
        store.toFile().getParentFile().deleteOnExit();
        store.toFile().deleteOnExit();
        StringBuilder names = new StringBuilder("SAN=dns:localhost");
        for (String host : hosts) names.append(",dns:").append(host);
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "local", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "30", "-dname", "CN=Local services", "-ext", names.toString(),
                "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store.toFile())) {
            keys.load(input, PASSWORD);
        }
        return keys;
    }

    /**
     * Android's HttpURLConnection accepts PATCH, which DriveClient sends; the JDK's refuses any
     * method outside its fixed list, so TRACE, which the app never sends, gives its place to PATCH.
     */
    private static void allowPatch() throws ReflectiveOperationException {
        HttpURLConnection.getFollowRedirects(); // initializes the class, and so its method list
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, methods);
        long offset = (long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, methods);
        String[] names = (String[]) unsafeClass.getMethod("getObject", Object.class, long.class)
                .invoke(unsafe, base, offset);
        for (int i = 0; i < names.length; i++) if ("TRACE".equals(names[i])) names[i] = "PATCH";
    }

    private static byte[] zip(File module) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(module.getName()));
            out.write(Files.readAllBytes(module.toPath()));
        }
        return bytes.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }
}
