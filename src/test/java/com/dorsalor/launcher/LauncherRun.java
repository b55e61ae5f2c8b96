package com.dorsalor.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The launcher's start here: LauncherActivity under Robolectric, its host, against the CDN that the
 * cdn_base setting names (the stub CDN, see the README). It prints what the screen shows whenever that
 * changes, until an activity is started (the game, or the installer's answer) or launcher.seconds pass.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LauncherRun {
    @Test
    public void run() throws Exception {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherView view = (LauncherView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
        long until = System.nanoTime() + Long.getLong("launcher.seconds", 60) * 1_000_000_000L;
        String shown = "";
        Intent started = null;
        while (started == null && System.nanoTime() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
            String now = LauncherActivityTest.text(view).replaceAll("\\.+\n", "\n").replace('\n', ' ').trim();
            if (!now.equals(shown)) System.out.println(shown = now);
            started = shadowOf(launcher.get()).peekNextStartedActivity();
        }
        System.out.println("started: " + started);
        launcher.destroy();
    }
}
