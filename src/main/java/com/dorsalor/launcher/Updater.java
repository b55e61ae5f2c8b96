/*
 * Downloads a JSON manifest from a CDN base URL, works out which packs differ from the locally
 * recorded state, and installs them into the data directory with up to three worker threads. Each
 * pack is fetched into a .part file named by its expected SHA-256 under the .launcher work
 * directory, resumed with HTTP Range requests, verified, and unzipped over existing files. After
 * each pack installs, state.json is rewritten, so an interrupted run redoes only unfinished packs.
 * Files of dropped or replaced packs that no remaining pack lists are then deleted. fetchManifest
 * must run first, because pending, update and downloadApk all read the Manifest it returns.
 */
package com.dorsalor.launcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher self-update: manifest over the CDN, content-addressed packs (sha256),
 * installed under the data directory with progress, a space check and per-pack
 * state (state.json).
 */
final class Updater
{
    /**
     * Callbacks arrive from the worker threads and can run from several threads at once, so
     * implementations must cope with concurrent calls.
     */
    interface Listener
    {
        /** @param speedBps download speed in bytes/s (0 while unknown) */
        void onProgress(long doneBytes, long totalBytes, double speedBps);

        /**
         * Called with user-facing text from the thread running update and, during download
         * retries, from the workers.
         */
        void onStatus(String status);
    }

    /**
     * The apk fields keep their defaults (0 and null) when the manifest has no "apk" object.
     */
    static final class Manifest
    {
        long version;
        List<Pack> packs = new ArrayList<Pack>();
        int apkVersionCode;
        String apkUrl, apkSha256;
        long apkSize;
    }

    /**
     * id keys the pack in state.json. sha256 names the .part file and decides whether the pack
     * must be reinstalled. size is the archive length, used for progress and for resuming.
     */
    static final class Pack
    {
        String id, url, sha256;
        long size;
        long bytes; // installed size (space check); defaults to size
    }

    /**
     * Also multiplies the largest pending archive in the free-space check in update.
     */
    private static final int THREADS = 3;

    private final String cdn;
    private final File data, work;
    private final Listener listener;

    // Checked by the workers between packs and while downloading; a pack in progress
    // resumes from its .part file next time.
    private volatile boolean cancelled;

    Updater(String cdnBase, File dataDir, Listener listener)
    {
        // Normalising the trailing slash lets both "base" and "base/" join the same way with
        // "manifest.json" and each pack url.
        cdn = cdnBase.endsWith("/") ? cdnBase : cdnBase + "/";
        data = dataDir;
        // The work directory holds state.json, its temp file and the .part downloads.
        work = new File(dataDir, ".launcher");
        this.listener = listener;
        work.mkdirs();
    }

    void cancel()
    {
        // Only sets the flag: a running update notices it at the next buffer read or pack boundary
        // and ends with IOException("cancelled").
        cancelled = true;
    }

    // ---- manifest ------------------------------------------------------------

    Manifest fetchManifest() throws Exception
    {
        // Cache-busting query — never trust a stale manifest here.
        byte[] raw = get(cdn + "manifest.json?t=" + System.currentTimeMillis(), 8000);
        // getLong, getString and getJSONArray throw when a required key is missing, so a malformed
        // manifest fails as a whole rather than returning a partial Manifest.
        JSONObject root = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        Manifest m = new Manifest();
        m.version = root.getLong("version");
        JSONArray packs = root.getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++)
        {
            JSONObject p = packs.getJSONObject(i);
            Pack pack = new Pack();
            pack.id = p.getString("id");
            pack.url = p.getString("url");
            pack.sha256 = p.getString("sha256");
            pack.size = p.getLong("size");
            // With no "bytes" key, a pack of size 100 counts 100 installed bytes in the space
            // check.
            pack.bytes = p.optLong("bytes", pack.size);
            m.packs.add(pack);
        }
        JSONObject apk = root.optJSONObject("apk");
        if (apk != null)
        {
            m.apkVersionCode = apk.getInt("versionCode");
            m.apkUrl = apk.getString("url");
            m.apkSha256 = apk.getString("sha256");
            m.apkSize = apk.getLong("size");
        }
        return m;
    }

    // ---- state ---------------------------------------------------------------

    // {"version": n, "packs": {packId: {sha256, files: [relative paths]}}}
    private Map<String, JSONObject> loadState()
    {
        Map<String, JSONObject> out = new HashMap<String, JSONObject>();
        File f = new File(work, "state.json");
        // With no state file the map is empty, which hasInstall reads as nothing installed.
        if (!f.exists()) return out;
        try
        {
            JSONObject root = new JSONObject(new String(readAll(f), StandardCharsets.UTF_8));
            JSONObject packs = root.getJSONObject("packs");
            for (Iterator<String> it = packs.keys(); it.hasNext();)
            {
                String id = it.next();
                out.put(id, packs.getJSONObject(id));
            }
        }
        catch (Exception e)
        {
            // Any parse error discards all state, so every pack becomes pending and is downloaded
            // again.
            out.clear();
        }
        return out;
    }

    /**
     * Synchronized on the Updater; update also holds the state map's lock around each call. The
     * stored version is written but never read back by loadState.
     */
    private synchronized void saveState(Map<String, JSONObject> packs, long version) throws Exception
    {
        JSONObject root = new JSONObject();
        JSONObject jpacks = new JSONObject();
        for (Map.Entry<String, JSONObject> e : packs.entrySet()) jpacks.put(e.getKey(), e.getValue());
        root.put("version", version);
        root.put("packs", jpacks);
        byte[] blob = root.toString().getBytes(StandardCharsets.UTF_8);
        // Atomic save: write a temp file, sync it, then rename it over the state.
        File tmp = new File(work, "state.json.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp))
        {
            out.write(blob);
            // Syncing before the rename puts the contents on disk before state.json is replaced,
            // so readers see either the old or the new full state.
            out.getFD().sync();
        }
        File dst = new File(work, "state.json");
        // A failed rename surfaces as an exception, which a worker records as the update failure.
        if (!tmp.renameTo(dst)) throw new java.io.IOException("cannot save the update state");
    }

    boolean hasInstall()
    {
        // True as soon as any pack is recorded, even if it is outdated.
        return !loadState().isEmpty();
    }

    /** Packs that need downloading. */
    List<Pack> pending(Manifest m)
    {
        Map<String, JSONObject> state = loadState();
        List<Pack> out = new ArrayList<Pack>();
        for (Pack p : m.packs)
        {
            JSONObject s = state.get(p.id);
            // A pack counts as installed only when its recorded hash equals the manifest hash, so
            // a changed hash makes it pending again.
            boolean installed = s != null && p.sha256.equals(s.optString("sha256"));
            if (!installed) out.add(p);
        }
        return out;
    }

    // ---- install ---------------------------------------------------------------

    void update(Manifest m) throws Exception
    {
        // A single map is loaded once, shared by all workers and guarded by synchronized(state).
        Map<String, JSONObject> state = loadState();
        List<Pack> packs = pending(m);

        // Files of packs that are dropped or changing — candidates for cleanup.
        Set<String> stale = new HashSet<String>();
        Set<String> wanted = new HashSet<String>();
        for (Pack p : m.packs) wanted.add(p.id);
        for (Map.Entry<String, JSONObject> e : state.entrySet())
        {
            // A recorded pack is stale when the manifest dropped it or it is about to be
            // reinstalled. Its files become deletion candidates unless some pack still lists them
            // at the end.
            boolean changing = !wanted.contains(e.getKey());
            for (Pack p : packs) if (p.id.equals(e.getKey())) changing = true;
            if (changing) addFiles(stale, e.getValue());
        }

        long totalBytes = 0, needInstalled = 0;
        for (Pack p : packs) totalBytes += p.size;
        long largestPack = 0;
        for (Pack p : packs)
        {
            needInstalled += p.bytes;
            largestPack = Math.max(largestPack, p.size);
        }
        long free = data.getUsableSpace();
        // Installed size plus in-flight archives bounded by the thread count — judging
        // by the largest pack instead of the sum.
        long need = needInstalled + largestPack * THREADS;
        // 64 << 20 adds a 64 MiB margin on top of need; the message shows both values formatted by
        // LauncherView.size.
        if (free < need + (64 << 20))
            throw new java.io.IOException(String.format("Espaço insuficiente: precisa de %s livres, há %s",
                LauncherView.size(need), LauncherView.size(free)));

        AtomicLong done = new AtomicLong();
        long started = System.nanoTime();
        // Single-element arrays let the lambdas share mutable values; both are read and written
        // only under the lock on next.
        Exception[] failure = new Exception[1];
        int[] next = {0};
        // At least one worker starts even when nothing is pending; it exits at once while the
        // status reads "Verificando arquivos".
        int workers = Math.min(THREADS, Math.max(1, packs.size()));
        Thread[] threads = new Thread[workers];
        if (packs.isEmpty()) listener.onStatus("Verificando arquivos");
        for (int t = 0; t < workers; t++)
        {
            final long total = totalBytes;
            threads[t] = new Thread(() ->
            {
                while (true)
                {
                    Pack p;
                    synchronized (next)
                    {
                        // After the first failure or a cancel, no new pack is taken; packs already
                        // running stop only at their own checks.
                        if (failure[0] != null || cancelled || next[0] >= packs.size()) return;
                        p = packs.get(next[0]++);
                    }
                    try
                    {
                        File archive = download(p, done, total, started);
                        List<String> files = unpack(archive);
                        // The archive is deleted only after a successful unpack. If unpack fails,
                        // the verified .part stays, and the next run re-hashes it without
                        // downloading.
                        archive.delete();
                        JSONObject s = new JSONObject();
                        s.put("sha256", p.sha256);
                        s.put("files", new JSONArray(files));
                        synchronized (state)
                        {
                            state.put(p.id, s);
                            // State is persisted after every pack, so finished packs survive a
                            // later failure or cancel.
                            saveState(state, m.version);
                        }
                    }
                    catch (Exception e)
                    {
                        synchronized (next)
                        {
                            // Only the first exception is kept; later ones from other workers are
                            // dropped.
                            if (failure[0] == null) failure[0] = e;
                        }
                        return;
                    }
                }
            }, "dorsalor-update-" + t);
            threads[t].start();
        }
        for (Thread th : threads) th.join();
        // Rethrown on the caller's thread after all workers end. Dropped-pack removal and file
        // cleanup then never run.
        if (failure[0] != null) throw failure[0];
        if (cancelled) throw new java.io.IOException("cancelled");

        // Packs dropped from the manifest.
        boolean removed = false;
        // Iterating over a copy of the keys allows removal from state inside the loop.
        for (String id : new ArrayList<String>(state.keySet()))
        {
            if (!wanted.contains(id))
            {
                state.remove(id);
                removed = true;
            }
        }
        if (removed) saveState(state, m.version);

        // Cleanup: files that left all packs.
        Set<String> live = new HashSet<String>();
        // Live paths come from the final state, so a file listed by both a stale pack and a kept
        // or reinstalled pack is not deleted.
        for (JSONObject s : state.values()) addFiles(live, s);
        for (String rel : stale)
            if (!live.contains(rel)) new File(data, rel).delete();

        // Reports completion with speed 0; when nothing was pending this is 0 of 0.
        listener.onProgress(totalBytes, totalBytes, 0);
    }

    private static void addFiles(Set<String> out, JSONObject s)
    {
        // Entries without a "files" array add nothing.
        JSONArray fs = s.optJSONArray("files");
        if (fs == null) return;
        for (int i = 0; i < fs.length(); i++) out.add(fs.optString(i));
    }

    // ---- download ----------------------------------------------------------------

    // Dropped connections resume from the saved .part file; only an sha mismatch
    // discards progress.
    private File download(Pack pack, AtomicLong done, long total, long started) throws Exception
    {
        // The name depends only on the expected hash, so a new hash starts a fresh file and
        // identical content shares one.
        File part = new File(work, pack.sha256 + ".part");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long offset = part.exists() ? part.length() : 0;
        // A part longer than the pack cannot be valid and is discarded.
        if (offset > pack.size)
        {
            part.delete();
            offset = 0;
        }
        if (offset > 0) // re-hash the part so the digest covers the whole file
        {
            try (InputStream in = new FileInputStream(part))
            {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) sha.update(buf, 0, n);
            }
            // Resumed bytes count toward progress as if just downloaded.
            done.addAndGet(offset);
        }

        // Every pass counts toward the retry limit; a short read is resumed by the next pass.
        int attempts = 0;
        while (offset < pack.size)
        {
            try
            {
                HttpURLConnection con = open(cdn + pack.url, 15000);
                if (offset > 0) con.setRequestProperty("Range", "bytes=" + offset + "-");
                int code = con.getResponseCode();
                // A 200 reply carries the whole body, so progress, offset and digest restart from
                // zero.
                if (code == 200 && offset > 0) // server ignored the range: start over
                {
                    done.addAndGet(-offset);
                    offset = 0;
                    sha.reset();
                }
                else if (code != 200 && code != 206)
                {
                    throw new java.io.IOException("HTTP " + code + " " + pack.url);
                }
                try (InputStream in = new BufferedInputStream(con.getInputStream(), 65536);
                    RandomAccessFile out = new RandomAccessFile(part, "rw"))
                {
                    // Truncating to offset drops stale bytes past it; after a 200 restart the part
                    // is cut to length 0.
                    out.setLength(offset);
                    out.seek(offset);
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; )
                    {
                        if (cancelled) throw new java.io.IOException("cancelled");
                        out.write(buf, 0, n);
                        sha.update(buf, 0, n);
                        offset += n;
                        long now = done.addAndGet(n);
                        double elapsed = (System.nanoTime() - started) / 1e9;
                        // Speed is total done bytes over time since update began, e.g. 30 MB after
                        // 10 s gives 3 MB/s; it reads 0 for the first half second.
                        listener.onProgress(now, total, elapsed > 0.5 ? now / elapsed : 0.0);
                    }
                }
                finally
                {
                    con.disconnect();
                }
                // A pass that ends short fails like a dropped connection.
                if (offset < pack.size) throw new java.io.IOException("download incompleto: " + pack.url);
            }
            catch (java.io.IOException e)
            {
                // Failing passes with attempts 0 to 3 sleep 1.5, 3, 4.5 and 6 s before retrying; a
                // failure with attempts at 4 or more is rethrown. Exceptions other than
                // IOException, such as InterruptedException, are not retried.
                if (cancelled || attempts >= 4) throw e;
                listener.onStatus("Conexão instável, tentando de novo...");
                Thread.sleep((attempts + 1) * 1500L);
                listener.onStatus("Baixando atualização");
            }
            attempts++;
        }
        // The digest covers resumed and new bytes; on mismatch the part is deleted and its full
        // size is taken back out of progress.
        if (!hex(sha.digest()).equalsIgnoreCase(pack.sha256))
        {
            part.delete();
            done.addAndGet(-pack.size);
            throw new java.io.IOException("arquivo corrompido: " + pack.id);
        }
        return part;
    }

    /**
     * Extracts the archive into the data directory and returns the relative paths of
     * the files written; directory entries are skipped and paths leaving the data
     * directory are rejected.
     */
    private List<String> unpack(File archive) throws java.io.IOException
    {
        List<String> files = new ArrayList<String>();
        // The trailing separator stops a sibling such as "data2" from passing the prefix check for
        // "data".
        String root = data.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), 65536)))
        {
            byte[] buf = new byte[65536];
            for (ZipEntry e; (e = zin.getNextEntry()) != null; )
            {
                if (e.isDirectory()) continue;
                File out = new File(data, e.getName());
                // Canonical paths resolve "..", so an entry like "../x" lands outside root and
                // aborts the pack.
                if (!out.getCanonicalPath().startsWith(root))
                    throw new java.io.IOException("bad path " + e.getName());
                out.getParentFile().mkdirs();
                // Write to a temp file first and rename it over the current file.
                File dst = new File(out.getPath() + ".dorsalor-tmp");
                try (OutputStream w = new FileOutputStream(dst))
                {
                    for (int n; (n = zin.read(buf)) > 0; ) w.write(buf, 0, n);
                }
                if (!dst.renameTo(out))
                {
                    // If the second rename also fails, the pack aborts and the .dorsalor-tmp file is
                    // left behind.
                    out.delete(); // rename failed: remove the old file and try again
                    if (!dst.renameTo(out))
                        throw new java.io.IOException("cannot write " + e.getName());
                }
                // Names are stored as written in the archive, relative to data, and later drive
                // stale-file cleanup.
                files.add(e.getName());
            }
        }
        return files;
    }

    /** Self-update: downloads and verifies the APK, returns the installer file. */
    File downloadApk(Manifest m, File dir) throws Exception
    {
        // Wrapping the APK as a Pack reuses the resume, retry and hash checks; it gets its own
        // progress counter and start time.
        Pack p = new Pack();
        p.id = "apk";
        p.url = m.apkUrl;
        p.sha256 = m.apkSha256;
        p.size = m.apkSize;
        File part = download(p, new AtomicLong(), p.size, System.nanoTime());
        File apk = new File(dir, "dorsalor-update.apk");
        dir.mkdirs();
        // Deleting an earlier installer first lets the rename succeed where renameTo does not
        // replace files.
        apk.delete();
        if (!part.renameTo(apk)) throw new java.io.IOException("cannot move the APK");
        return apk;
    }

    // ---- http ----------------------------------------------------------------------

    private static HttpURLConnection open(String url, int timeout) throws java.io.IOException
    {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(timeout);
        // The read timeout is twice the connect timeout: 8 s and 16 s for the manifest, 15 s and
        // 30 s for downloads.
        con.setReadTimeout(timeout * 2);
        con.setRequestProperty("User-Agent", "LuniaLauncher/1");
        return con;
    }

    private static byte[] get(String url, int timeout) throws java.io.IOException
    {
        HttpURLConnection con = open(url, timeout);
        try
        {
            // Any status other than 200 is an error, so fetchManifest never parses an error body.
            if (con.getResponseCode() != 200) throw new java.io.IOException("HTTP " + con.getResponseCode());
            try (InputStream in = con.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toByteArray();
            }
        }
        finally
        {
            con.disconnect();
        }
    }

    private static byte[] readAll(File f) throws java.io.IOException
    {
        // Reads the whole file into memory; state.json is the only caller.
        try (InputStream in = new FileInputStream(f))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static String hex(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte; the comparison in download ignores case.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
