package com.zalvenia.re4;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the release feed that Updater reads, which can't be had here: a small server on a
 * loopback port that serves the newest release built from a folder on this machine. The release
 * is the APK in the folder whose name ends -VERSION-android-arm64.apk with the highest version;
 * a file "min-version" in the folder puts the re4-min-version marker in the body. The asset's
 * size and SHA-256 digest are computed from the file, and its URL points back here. 404 when the
 * folder holds no release.
 */
public final class ReleaseFeed implements Closeable {
    private static final String SUFFIX = "-android-arm64.apk";

    private final File folder;
    private final HttpServer server;

    public ReleaseFeed(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest", this::latest);
        server.createContext("/download/", this::download);
        server.start();
    }

    /** The URL of the latest release, for debug.re4.update_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/latest";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String version(File apk) {
        String name = apk.getName();
        String stem = name.substring(0, name.length() - SUFFIX.length());
        return stem.substring(stem.lastIndexOf('-') + 1).replaceFirst("^[vV]", "");
    }

    /** The APK with the highest version, or null. */
    private File newest() {
        File best = null;
        File[] files = folder.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (!f.isFile() || !f.getName().endsWith(SUFFIX) || !f.getName().contains("-")) continue;
            if (best == null || Updater.isNewer(version(f), version(best))) best = f;
        }
        return best;
    }

    private void latest(HttpExchange exchange) throws IOException {
        File apk = newest();
        if (apk == null) {
            send(exchange, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        File min = new File(folder, "min-version");
        String body = "Release " + version(apk) + " built from " + apk.getName() + ".";
        if (min.isFile()) {
            body += "\n<!-- re4-min-version: "
                    + Files.readString(min.toPath()).trim() + " -->";
        }
        String json = "{\"tag_name\":\"v" + version(apk) + "\",\"body\":" + quote(body)
                + ",\"assets\":[{\"name\":" + quote(apk.getName())
                + ",\"browser_download_url\":" + quote(url().replace("/latest", "/download/")
                + apk.getName())
                + ",\"size\":" + bytes.length + ",\"digest\":\"sha256:" + sha256(bytes) + "\"}]}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File apk = new File(folder, name);
        if (name.contains("/") || !apk.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(apk.toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
