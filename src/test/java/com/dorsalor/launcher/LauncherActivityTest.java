/*
 * Runs LauncherActivity under Robolectric against a TestCdn serving a temporary folder on the port
 * that the cdn_base setting names, because the activity builds its Updater from that setting
 * itself. Each test fills the CDN folder, publishes manifest.json, then launches. Because the
 * activity's update thread runs on its own, the tests poll through await, which advances the main
 * looper and real time together. Results are read from what the view draws in one frame (bitmaps
 * and text lines), from files under the activity's files dir, and from the next started intent.
 */
package com.dorsalor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

/** The launcher as the app starts it, against the stub CDN at the place the cdn_base setting names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LauncherActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TestCdn cdn;
    private LauncherActivity activity;

    @Before
    public void serve() throws Exception {
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.cdn_base)).getPort();
        cdn = new TestCdn(tmp.newFolder("cdn").toPath(), port);
    }

    @After
    public void stop() {
        // Stopping with no delay frees the fixed port, so the next test's serve can bind the same
        // port again.
        cdn.server.stop(0);
    }

    private LauncherView launch() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // posted the delayed update start; the LauncherView is the content frame's first child
        // because setContentView put it there.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return (LauncherView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** One frame of the view, as Robolectric's canvas records it. */
    static ShadowCanvas frame(LauncherView view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** The text lines that one frame draws. */
    static String text(LauncherView view) {
        ShadowCanvas frame = frame(view);
        StringBuilder out = new StringBuilder();
        // Each drawText call on the canvas is one event and becomes one line here; a frame that
        // draws no text gives an empty string.
        for (int i = 0; i < frame.getTextHistoryCount(); i++) out.append(frame.getDrawnTextEvent(i).text).append('\n');
        return out.toString();
    }

    /** Runs the main looper while the updater works on its own thread, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round moves looper time by 16 ms, which runs the posted splash delay and the
        // handOff fade steps, and sleeps 5 ms of real time so the update thread can make progress.
        // After 1500 rounds, about 24 s of looper time, the final assert fails the test if done
        // still does not hold.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private File installed(String name) {
        return new File(activity.getFilesDir(), name);
    }

    private Intent started() {
        // peek does not consume the intent, so repeated calls keep seeing the same one; it is null
        // until the activity starts something.
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void showsTheSplashThenTheScene() throws Exception {
        LauncherView view = launch();
        // The description holds one "Bitmap at" per drawn bitmap, so the split gives n + 1 pieces
        // for n bitmaps; with 1 bitmap that is 2 pieces, so the splash is one bitmap and no text.
        assertEquals(1, frame(view).getDescription().split("Bitmap at").length - 1);
        assertEquals("", text(view));

        // Real time passes here while the main looper is not run, so the posted update thread has
        // not started; the scene and its status line come from the view alone.
        Thread.sleep((long) (LauncherView.splashSeconds() * 1000) + 100);
        assertEquals(3, frame(view).getDescription().split("Bitmap at").length - 1); // arch, heroine, logo
        assertTrue(text(view).contains("Verificando atualiza\u00E7\u00F5es"));
    }

    @Test
    public void installsThePacksWithProgress() throws Exception {
        cdn.pack("base", TestCdn.zip("data/a.txt", "alpha", "b.txt", "beta"));
        cdn.publish();
        LauncherView view = launch();
        // state.json together with a 100% line marks the end of the install; the "data/a.txt"
        // entry shows that folders inside a pack are made under the files dir.
        await(() -> installed(".launcher/state.json").exists() && text(view).contains("100%"));
        assertEquals("alpha", new String(Files.readAllBytes(installed("data/a.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(installed("b.txt").exists());
    }

    @Test
    public void newerApkGoesToTheSystemInstaller() throws Exception {
        // Only the APK's download and its hand-off to a session are checked; the bytes need only
        // match the sha256 and size that TestCdn.apk puts in the manifest.
        byte[] apk = "not really an apk".getBytes(StandardCharsets.UTF_8);
        cdn.pack("base", TestCdn.zip("a.txt", "alpha"));
        // Version code 2 has to be above the one getLongVersionCode reports for the app under
        // Robolectric, or update would skip install and go to the packs.
        cdn.apk(2, apk);
        cdn.publish();
        AtomicBoolean committed = new AtomicBoolean();
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        // onFinished is delivered on the main looper, so it only fires while await idles that
        // looper.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) { committed.set(success); }
        }, new Handler(Looper.getMainLooper()));

        LauncherView view = launch();
        await(committed::get);
        await(() -> text(view).contains("Instalando atualiza\u00E7\u00E3o"));
        assertTrue(Files.exists(new File(activity.getCacheDir(), "update/dorsalor-update.apk").toPath()));
        // update returns right after install, so the packs are never fetched and a.txt never
        // appears.
        assertFalse(installed("a.txt").exists());
        // The installer's status comes back to the launcher; the game does not start.
        assertEquals(LauncherActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void startsTheGameAfterTheFade() throws Exception {
        cdn.pack("base", TestCdn.zip("a.txt", "alpha"));
        cdn.publish();
        LauncherView view = launch();
        await(() -> started() != null);
        // handOff starts the game only once leaveFade has reached 1, so a started intent means the
        // fade ended.
        assertEquals(1f, view.leaveFade(), 0f);
        assertEquals(activity.getString(R.string.game_activity), started().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noManifestAndNoInstallKeepsTheError() throws Exception {
        LauncherView view = launch();
        await(() -> text(view).contains("HTTP 404"));
        // One more second of looper time shows that no delayed handOff is waiting to start the
        // game after the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(started());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noManifestWithAnEarlierInstallStartsTheGame() throws Exception {
        cdn.pack("base", TestCdn.zip("a.txt", "alpha"));
        cdn.publish();
        launch();
        await(() -> started() != null);
        // A second launch in the same files dir, which already holds the install; activity now
        // points at it, so started() and installed() check the new one.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The update start is posted with the splash delay and only runs when await idles the
        // looper, so the manifest is gone before the new fetch, which then fails and takes the
        // hasInstall branch.
        Files.delete(cdn.dir.resolve("manifest.json"));
        await(() -> started() != null);
        assertTrue(installed("a.txt").exists());
    }
}
