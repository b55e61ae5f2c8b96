/*
 * Tests Updater on its own against a TestCdn on a free port and a temporary data folder, with a
 * listener that ignores progress and status. Each test changes the pack entries, zips or the
 * served folder, publishes the manifest, then runs fetchManifest and update, directly or through
 * failure(), which returns the message of the exception update throws. The expected messages and
 * the files left in the data folder are the rules these tests pin down.
 */
package com.dorsalor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Updater's rules, against the stub CDN serving a folder the test builds. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TestCdn cdn;
    private File data;
    private Updater updater;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the stub pick any free port; the Updater's base URL is then built from the
        // port actually bound.
        cdn = new TestCdn(tmp.newFolder("cdn").toPath(), 0);
        data = tmp.newFolder("data");
        updater = new Updater("http://127.0.0.1:" + cdn.server.getAddress().getPort(), data, new Updater.Listener() {
            @Override public void onProgress(long doneBytes, long totalBytes, double speedBps) { }
            @Override public void onStatus(String status) { }
        });
    }

    @After
    public void stop() {
        cdn.server.stop(0);
    }

    /**
     * Publishes the manifest as the test has changed it so far, so the entry edits made beforehand
     * are included.
     */
    private String failure() throws Exception {
        cdn.publish();
        Updater.Manifest m = updater.fetchManifest();
        return assertThrows(Exception.class, () -> updater.update(m)).getMessage();
    }

    private void install() throws Exception {
        cdn.publish();
        updater.update(updater.fetchManifest());
    }

    @Test
    public void shaMismatchIsCorrupt() throws Exception {
        // pack returns the same object it stored in the packs array, so putting a wrong sha256
        // afterwards changes the published entry, not only a copy.
        cdn.pack("base", TestCdn.zip("a.txt", "alpha")).put("sha256", TestCdn.sha256(new byte[1]));
        assertEquals("arquivo corrompido: base", failure());
        assertFalse(updater.hasInstall());
    }

    @Test
    public void entryLeavingTheDataDirectoryIsRejected() throws Exception {
        // "../x" would resolve to a sibling of the data folder; the test expects a refusal and no
        // file there.
        cdn.pack("base", TestCdn.zip("../x", "escaped"));
        assertEquals("bad path ../x", failure());
        assertFalse(new File(data.getParentFile(), "x").exists());
    }

    @Test
    public void partFileIsResumedWithRange() throws Exception {
        byte[] archive = TestCdn.zip("a.txt", "alpha", "b.txt", "beta");
        JSONObject p = cdn.pack("base", archive);
        int half = archive.length / 2;
        // The part file is named after the pack's sha256 in .launcher; update is expected to
        // continue from its length.
        File part = new File(data, ".launcher/" + p.getString("sha256") + ".part");
        Files.write(part.toPath(), Arrays.copyOf(archive, half));
        // The served copy is right only past the part, so a download from 0 would be corrupt.
        byte[] served = archive.clone();
        // With the first half zeroed, only a ranged request from the part's length gives the right
        // sha256.
        Arrays.fill(served, 0, half, (byte) 0);
        Files.write(cdn.dir.resolve("base.zip"), served);
        install();
        assertEquals("beta", new String(Files.readAllBytes(new File(data, "b.txt").toPath())));
        assertFalse(part.exists());
    }

    @Test
    public void shortBodiesEndAfterTheRetries() throws Exception {
        // A server that ignores Range and sends less than the manifest's size.
        cdn.server.createContext("/short.zip", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[3]);
            exchange.close();
        });
        cdn.pack("base", TestCdn.zip("a.txt", "alpha")).put("url", "short.zip");
        cdn.publish();
        Updater.Manifest m = updater.fetchManifest();
        // Running update on its own thread lets get bound the retries with 40 s; cancel in finally
        // stops the thread if the assertion fails.
        FutureTask<Void> update = new FutureTask<>(() -> { updater.update(m); return null; });
        new Thread(update).start();
        try {
            ExecutionException e = assertThrows(ExecutionException.class, () -> update.get(40, TimeUnit.SECONDS));
            // FutureTask wraps what update throws in an ExecutionException, so the message is on
            // the cause.
            assertEquals("download incompleto: short.zip", e.getCause().getMessage());
        } finally {
            updater.cancel();
        }
    }

    @Test
    public void droppedPackLosesOnlyItsOwnFiles() throws Exception {
        cdn.pack("a", TestCdn.zip("a.txt", "alpha", "shared.txt", "one"));
        cdn.pack("b", TestCdn.zip("shared.txt", "two", "b.txt", "beta"));
        install();
        // Dropping pack "a" and installing again must remove a.txt, while shared.txt stays because
        // pack "b" still lists it.
        cdn.manifest.getJSONArray("packs").remove(0);
        install();
        assertFalse(new File(data, "a.txt").exists());
        assertTrue(new File(data, "shared.txt").exists());
        assertTrue(new File(data, "b.txt").exists());
        assertTrue(updater.pending(updater.fetchManifest()).isEmpty());
    }

    @Test
    public void tooLittleSpaceIsRefused() throws Exception {
        // A "bytes" value far past any disk makes update refuse before downloading.
        cdn.pack("base", TestCdn.zip("a.txt", "alpha")).put("bytes", Long.MAX_VALUE / 8);
        assertTrue(failure().startsWith("Espa\u00E7o insuficiente: precisa de "));
    }

    @Test
    public void cancelEndsTheUpdate() throws Exception {
        cdn.pack("base", TestCdn.zip("a.txt", "alpha"));
        // Cancel called before update starts must still end it, with the message "cancelled" and
        // nothing extracted.
        updater.cancel();
        assertEquals("cancelled", failure());
        assertFalse(new File(data, "a.txt").exists());
    }
}
