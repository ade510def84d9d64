// Stands in for the lyric web pages that the app's lyric search loads (its "lyric_search_url" setting).
// GET /lyrics?song=S&artist=A answers the text file "A - S.txt" (any case) of the given folder as an HTML page, else 404.
package com.app.slh.lyricpageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class LyricPageServer {
    private final File folder;
    private final HttpServer server;

    public LyricPageServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lyrics", this::answer);
    }

    // The app's search address for this server: %1$s is the song, %2$s the artist.
    public String searchUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/lyrics?song=%1$s&artist=%2$s";
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    private void answer(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
        }
        String wanted = q.getOrDefault("artist", "") + " - " + q.getOrDefault("song", "") + ".txt";
        File[] files = folder.listFiles();
        String page = null;
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().equalsIgnoreCase(wanted)) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                page = "<html><body><p>" + text.trim().replace("\r", "").replace("\n", "<br>\n") + "</p></body></html>";
            }
        }
        byte[] body = (page != null ? page : "<html><body>No lyrics found</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(page != null ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // Usage: LyricPageServer <folder of "Artist - Song.txt" files> [port, default 8484]
    public static void main(String[] args) throws IOException {
        LyricPageServer s = new LyricPageServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8484);
        s.start();
        System.out.println("Lyric pages from " + args[0] + " at " + s.searchUrl());
    }
}
