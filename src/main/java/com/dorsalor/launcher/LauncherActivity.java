/*
 * The app's one start. Shows LauncherView full screen; once the splash is over it runs the Updater on
 * a background thread against the CDN base URL setting, pushing status, progress and detail to the
 * view. A newer launcher APK is downloaded and handed to the system installer. When all is installed
 * (or the CDN can't be reached but an earlier install exists) the view fades to black and the game's
 * activity, named by a setting, starts. Errors stay on screen as the status line.
 */
package com.dorsalor.launcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class LauncherActivity extends Activity {

    private final Handler ui = new Handler(Looper.getMainLooper());
    private LauncherView view;
    private Updater updater;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        view = new LauncherView(this);
        setContentView(view);
        updater = new Updater(getString(R.string.cdn_base), getFilesDir(), new Updater.Listener() {
            @Override
            public void onProgress(long doneBytes, long totalBytes, double speedBps) {
                if (totalBytes <= 0) return;
                view.setProgress(doneBytes / (float) totalBytes);
                view.setDetail(LauncherView.size(doneBytes) + " / " + LauncherView.size(totalBytes)
                        + (speedBps > 0 ? " \u00B7 " + LauncherView.size((long) speedBps) + "/s" : ""));
            }

            @Override
            public void onStatus(String status) {
                view.setStatus(status);
            }
        });
        ui.postDelayed(() -> new Thread(this::update, "dorsalor-launcher").start(),
                (long) (LauncherView.splashSeconds() * 1000));
    }

    /** Background thread: manifest, APK self-update, packs, then the hand-off. */
    private void update() {
        Updater.Manifest m;
        try {
            m = updater.fetchManifest();
        } catch (Exception e) {
            // Offline with an earlier install: play with what is there.
            if (updater.hasInstall()) ui.post(this::handOff);
            else view.setStatus(message(e));
            return;
        }
        try {
            long own = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            if (m.apkVersionCode > own) {
                view.setStatus("Baixando nova vers\u00E3o do launcher");
                install(updater.downloadApk(m, new File(getCacheDir(), "update")));
                view.setStatus("Instalando atualiza\u00E7\u00E3o");
                return;
            }
            if (!updater.pending(m).isEmpty()) {
                view.setStatus("Baixando atualiza\u00E7\u00E3o");
                updater.update(m);
            }
            ui.post(this::handOff);
        } catch (Exception e) {
            view.setStatus(message(e));
        }
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Writes the APK into a PackageInstaller session and commits it; the status comes back to onNewIntent. */
    private void install(File apk) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int id = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("launcher.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                session.fsync(out);
            }
            Intent status = new Intent(this, LauncherActivity.class);
            session.commit(PendingIntent.getActivity(this, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    /** The installer asks the user to confirm through the intent it sends back. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null) startActivity(confirm);
    }

    /** Fades the view out, then starts the game's activity and finishes. */
    private void handOff() {
        view.leave();
        if (view.leaveFade() < 1f) {
            ui.postDelayed(this::handOff, 16);
            return;
        }
        startActivity(new Intent().setClassName(this, getString(R.string.game_activity)));
        finish();
    }

    @Override
    protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        updater.cancel();
        super.onDestroy();
    }
}
