package com.dorsalor.launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Cdn;

/**
 * A CDN folder built by a test, served by the stub CDN: pack zips, an APK and manifest.json as
 * Updater.fetchManifest reads it.
 */
final class TestCdn {
    final Path dir;
    final HttpServer server;
    final JSONObject manifest = new JSONObject();
    private final JSONArray packs = new JSONArray();

    /** Serves dir on port (0: any free one). */
    TestCdn(Path dir, int port) throws Exception {
        this.dir = dir;
        server = Cdn.start(dir, port);
        manifest.put("version", 1).put("packs", packs);
    }

    /** A zip of name, content pairs. */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Serves archive as id.zip and lists it; returns its manifest entry. */
    JSONObject pack(String id, byte[] archive) throws Exception {
        Files.write(dir.resolve(id + ".zip"), archive);
        JSONObject p = new JSONObject().put("id", id).put("url", id + ".zip")
                .put("sha256", sha256(archive)).put("size", archive.length);
        packs.put(p);
        return p;
    }

    void apk(int versionCode, byte[] apk) throws Exception {
        Files.write(dir.resolve("launcher.apk"), apk);
        manifest.put("apk", new JSONObject().put("versionCode", versionCode).put("url", "launcher.apk")
                .put("sha256", sha256(apk)).put("size", apk.length));
    }

    void publish() throws Exception {
        Files.write(dir.resolve("manifest.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }
}
