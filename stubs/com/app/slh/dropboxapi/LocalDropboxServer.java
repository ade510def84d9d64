// Stands in for Dropbox's API servers (the api and content hosts) for the calls the app makes through the Dropbox SDK:
// files/list_folder, list_folder/continue, get_metadata, download, upload (overwrite) and the OAuth2 token refresh.
// It serves a local folder over HTTPS on 127.0.0.1 with a self-signed certificate made at start by the JDK's keytool;
// a file's revision is taken from its content. The app's "dropbox_host" setting (host:port, as start returns it) points at it.
package com.app.slh.dropboxapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LocalDropboxServer {
    private static final int PAGE = 3;
    private static final String PASSWORD = "local-dropbox";
    private final File root;
    private final String refreshToken;
    private volatile String accessToken;
    private File keyStore;
    private HttpsServer server;

    public LocalDropboxServer(File root, String accessToken, String refreshToken) {
        this.root = root;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    // Starts on 127.0.0.1 (port 0: any free one) and returns the host as "127.0.0.1:port".
    public String start(int port) throws Exception {
        keyStore = new File(Files.createTempDirectory("dropbox-api").toFile(), "cert.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "7", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(loadKeyStore(), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    // Socket factory that trusts this server's certificate, for the run's HTTPS connections.
    public SSLSocketFactory trust() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(loadKeyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    public void stop() {
        server.stop(0);
        keyStore.delete();
        keyStore.getParentFile().delete();
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (call.equals("/oauth2/token")) {
            refresh(ex, new String(body, UTF_8));
            return;
        }
        if (!("Bearer " + accessToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (arg == null) arg = new String(body, UTF_8);
        try {
            switch (call) {
                case "/2/files/list_folder":
                    list(ex, field(arg, "path"), 0);
                    break;
                case "/2/files/list_folder/continue":
                    String[] cursor = field(arg, "cursor").split(":", 2);
                    list(ex, cursor[1], Integer.parseInt(cursor[0]));
                    break;
                case "/2/files/get_metadata":
                    send(ex, 200, metadata(find(field(arg, "path"), false)));
                    break;
                case "/2/files/download":
                    File file = find(field(arg, "path"), false);
                    String rev = field(arg, "rev");
                    if (file.isDirectory() || rev != null && !rev.equals(rev(file))) throw new FileNotFoundException();
                    ex.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                    break;
                case "/2/files/upload":
                    File target = find(field(arg, "path"), true);
                    target.getParentFile().mkdirs();
                    Files.write(target.toPath(), body);
                    send(ex, 200, metadata(target));
                    break;
                default:
                    send(ex, 400, "{\"error_summary\":\"unknown call " + call + "\"}");
            }
        } catch (FileNotFoundException e) {
            send(ex, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
        }
    }

    // grant_type=refresh_token with the refresh token issues a new access token; the old one stops working.
    private void refresh(HttpExchange ex, String form) throws IOException {
        String grant = null, token = null;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("grant_type")) grant = URLDecoder.decode(kv[1], UTF_8);
            if (kv[0].equals("refresh_token")) token = URLDecoder.decode(kv[1], UTF_8);
        }
        if (!"refresh_token".equals(grant) || !refreshToken.equals(token)) {
            send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"refresh token is invalid or revoked\"}");
            return;
        }
        accessToken = "sl." + UUID.randomUUID();
        send(ex, 200, "{\"access_token\":" + quote(accessToken) + ",\"expires_in\":14400,\"token_type\":\"bearer\"}");
    }

    private void list(HttpExchange ex, String path, int from) throws IOException {
        File folder = find(path, false);
        File[] all = folder.listFiles();
        if (all == null) throw new FileNotFoundException(path);
        Arrays.sort(all);
        int to = Math.min(all.length, from + PAGE);
        StringJoiner entries = new StringJoiner(",", "[", "]");
        for (int i = from; i < to; i++) entries.add(metadata(all[i]));
        send(ex, 200, "{\"entries\":" + entries + ",\"cursor\":" + quote(to + ":" + path) + ",\"has_more\":" + (to < all.length) + "}");
    }

    // Dropbox paths ignore case: each part is matched against the names on disk; create allows missing parts.
    private File find(String path, boolean create) throws FileNotFoundException {
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File[] match = file.listFiles((dir, name) -> name.equalsIgnoreCase(part));
            if (match != null && match.length > 0) file = match[0];
            else if (create) file = new File(file, part);
            else throw new FileNotFoundException(path);
        }
        return file;
    }

    private String metadata(File file) throws IOException {
        String display = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        String common = "\"name\":" + quote(file.getName()) + ",\"id\":" + quote("id:" + display.toLowerCase())
                + ",\"path_lower\":" + quote(display.toLowerCase()) + ",\"path_display\":" + quote(display);
        if (file.isDirectory()) return "{\".tag\":\"folder\"," + common + "}";
        String time = quote(Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString());
        return "{\".tag\":\"file\"," + common + ",\"client_modified\":" + time + ",\"server_modified\":" + time
                + ",\"rev\":\"" + rev(file) + "\",\"size\":" + file.length() + ",\"is_downloadable\":true}";
    }

    private static String rev(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return String.format("%08x%08x", file.length(), crc.getValue());
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && raw.charAt(++i) == 'u') {
                c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                i += 4;
            } else if (c == '\\') {
                c = raw.charAt(i);
            }
            value.append(c);
        }
        return value.toString();
    }

    // JSON string, ASCII only (it also goes into the Dropbox-API-Result header).
    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) q.append(String.format("\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json", json.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // Usage: LocalDropboxServer <folder> [port]
    public static void main(String[] args) throws Exception {
        LocalDropboxServer api = new LocalDropboxServer(new File(args[0]), "local-access-token", "local-refresh-token");
        String host = api.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Dropbox API stand-in on " + host + " serving " + args[0]
                + "\naccess token local-access-token, refresh token local-refresh-token"
                + "\ntrust its certificate with -Djavax.net.ssl.trustStore=" + api.keyStore + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }
}
