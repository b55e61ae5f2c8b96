/*
 * Draws the launcher screen every frame, picking what to show from the seconds since construction.
 * For the first two seconds it shows a splash bitmap. After that, a scene fades in over 0.8 s and
 * stacks paper, art, motes, logo and the status and progress group. Almost all motion is computed
 * from elapsed time; the motes are the one exception, since they keep positions that advance a
 * fixed step per frame. Setters let other code push text and progress, which onDraw reads on the
 * next frame. leave() starts a black overlay whose opacity leaveFade() also reports. Assets load
 * once in the constructor; a missing bitmap skips its layer and a missing font falls back to a
 * system face.
 */
package com.dorsalor.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.io.InputStream;
import java.util.Random;

/**
 * The launcher's whole presentation: a branded splash over black, then the
 * cream paper scene (glows, arch, heroine, rising motes) with the logo,
 * status line and progress bar on top. Everything scales with the view size.
 *
 * <p>The {@code set*} methods only write volatile fields, so the next frame
 * picks them up.
 */
final class LauncherView extends View {

    /** Splash timing: fade in, hold, fade out (seconds). */
    private static final float SPLASH_IN = 0.6f;
    /**
     * With these values the splash lasts 0.6 + 0.9 + 0.5 = 2.0 s, and onDraw switches to the paper
     * scene once that time has passed.
     */
    private static final float SPLASH_HOLD = 0.9f;
    private static final float SPLASH_OUT = 0.5f;

    /** Length of the opening splash, in seconds (in + hold + out). */
    static float splashSeconds() { return SPLASH_IN + SPLASH_HOLD + SPLASH_OUT; }

    // palette, ARGB
    private static final int CREAM = 0xFFF8EFDF;
    private static final int GOLD = 0xFFB8862F;
    private static final int GOLD_LO = 0xFF7D5419;
    private static final int INK = 0xFF3A2A19;
    private static final int INK_3 = 0xFF9A876C;
    private static final int EYEBROW = 0xFFA67A2E;

    /**
     * Clock origin for elapsed(), so animation phases and the splash-to-scene switch count from
     * construction, not from the first draw.
     */
    private final long t0 = System.nanoTime();

    // branding from the launcher asset bundle; null when missing
    private final Bitmap allm, logo, heroine, arch;
    private final Typeface display;   // Cinzel
    private final Typeface body;      // Nunito Sans
    private final Typeface bold;      // Nunito Sans bold

    /**
     * Shared by every shape and bitmap routine; each routine sets the shader, style, color or
     * alpha it relies on, because the previous routine leaves its own settings behind.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Separate paint for text, shared by drawLogo and drawBar, which each reset typeface, size,
     * alignment and spacing before drawing.
     */
    private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by star() on every call so no path is allocated per frame.
     */
    private final Path path = new Path();
    /**
     * Fixed seed, so the mote layout and respawn sequence repeat identically on every launch.
     */
    private final Random rng = new Random(7);
    /**
     * Positions are fractions of view width and height; y decreases as a mote rises.
     */
    private final float[][] motes = new float[80][5]; // x, y, speed, size, phase

    /**
     * Volatile because the setters may be called from a thread other than the one running onDraw.
     */
    private volatile String status = "Verificando atualizações";
    private volatile String detail = "";
    /**
     * The fill is clamped to 1 when drawn, but the percentage text uses the raw value.
     */
    private volatile float progress = -1f;                  // <0 indeterminate
    private volatile boolean leaving;                       // fading out to black
    /**
     * Only read after leaving is set; leaveFade() measures the fade from this timestamp.
     */
    private long leaveAt;                                   // nanoTime the fade began

    LauncherView(Context context) {
        super(context);
        allm = load(context, "launcher/allm.png");
        logo = load(context, "launcher/logo.png");
        heroine = load(context, "launcher/heroine.webp");
        arch = load(context, "launcher/arch.webp");
        display = font(context, "launcher/fonts/Cinzel-Medium.ttf", Typeface.SERIF);
        body = font(context, "launcher/fonts/NunitoSans-Regular.ttf", Typeface.SANS_SERIF);
        bold = font(context, "launcher/fonts/NunitoSans-Bold.ttf", Typeface.DEFAULT_BOLD);
        // The first placement scatters motes over the full height so the scene is populated at
        // once; later respawns start below the bottom edge.
        for (float[] m : motes) reset(m, true);
        // Keeps the display awake while this view is shown.
        setKeepScreenOn(true);
    }

    /**
     * Any failure, such as a missing asset, yields null; decodeStream also returns null for data
     * it cannot decode, and every caller checks for null before drawing.
     */
    private static Bitmap load(Context c, String path) {
        try (InputStream in = c.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the given system typeface when the asset cannot be opened, so the text paint always
     * has a usable face.
     */
    private static Typeface font(Context c, String path, Typeface fallback) {
        try {
            return Typeface.createFromAsset(c.getAssets(), path);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * When anywhere is false, y is placed at 1.02..1.10, just below the bottom edge. Rise speed is
     * 0.012..0.042 of the height per second, so a full crossing takes roughly 25 to 90 s. Base
     * size is 0.6..2.0 and the drift phase is 0..2π.
     */
    private void reset(float[] m, boolean anywhere) {
        m[0] = rng.nextFloat();                                   // x   (0..1)
        m[1] = anywhere ? rng.nextFloat() : 1.02f + rng.nextFloat() * 0.08f; // y
        m[2] = 0.012f + rng.nextFloat() * 0.03f;                  // rise speed
        m[3] = 0.6f + rng.nextFloat() * 1.4f;                     // base size
        m[4] = rng.nextFloat() * 6.28f;                           // drift phase
    }

    // ---- state -------------------------------------------------------------

    /** Seconds since this view was created. */
    float elapsed() {
        return (System.nanoTime() - t0) / 1e9f;
    }

    void setStatus(String s) {
        status = s;
    }

    void setDetail(String s) {
        detail = s;
    }

    void setProgress(float f) {
        progress = f;
    }

    /** Starts the fade to black over the whole scene. Idempotent. */
    void leave() {
        // Later calls are ignored, so the fade is never restarted from zero.
        if (!leaving) {
            leaving = true;
            leaveAt = System.nanoTime();
        }
    }

    /** 0 until the fade starts, then 0->1 over ~450ms. */
    float leaveFade() {
        if (!leaving) return 0f;
        // For example, 225 ms after leave() the result is 0.5; it stays at 1 once 450 ms have
        // passed.
        return Math.min(1f, (System.nanoTime() - leaveAt) / 1e9f / 0.45f);
    }

    // ---- piecewise-linear keyframe curves ----------------------------------

    private static float ramp(float t, float[] at, float[] v) {
        // Requires at sorted ascending and the same length as v; inputs outside the keys clamp to
        // the first or last value. Example: ramp(0.5, {0.3, 0.75}, {1, 0}) gives 1 + (0 − 1) × 0.2
        // / 0.45 ≈ 0.556.
        if (t <= at[0]) return v[0];
        for (int i = 1; i < at.length; i++) {
            if (t <= at[i]) {
                return v[i - 1] + (v[i] - v[i - 1]) * (t - at[i - 1]) / (at[i] - at[i - 1]);
            }
        }
        return v[v.length - 1];
    }

    /** color with its alpha replaced by a/255 (a is 0..1). */
    private static int alpha(int color, float a) {
        // Example: alpha(GOLD, 0.45f) gives 0.45 × 255 = 114.75, truncated to 114, as the top
        // byte. Values of a outside 0..1 are clamped first.
        return (color & 0x00FFFFFF) | ((int) (Math.max(0, Math.min(1, a)) * 255) << 24);
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        float time = elapsed();

        // Cleared to black every frame; this is the backdrop of the splash and what shows through
        // while the scene's curtain is partly transparent.
        c.drawColor(Color.BLACK);

        float in = splashSeconds();
        if (time < in) {
            drawSplash(c, w, h, time);
        } else {
            // the paper scene fades in over 0.8s after the splash
            float curtain = Math.min(1f, (time - in) / 0.8f);
            // Drawing all scene layers into one offscreen layer fades them as a single image, so
            // overlapping layers do not show through one another. Example: 0.4 s after the splash,
            // curtain is 0.5 and the layer alpha is 127.
            int layer = c.saveLayerAlpha(0, 0, w, h, (int) (curtain * 255));
            drawPaper(c, w, h);
            drawArt(c, w, h, time);
            drawMotes(c, w, h, time);
            drawLogo(c, w, h);
            drawBar(c, w, h, time);
            c.restoreToCount(layer);
        }

        // black overlay fading in once leave() was called
        if (leaving) {
            p.setShader(null);
            p.setColor(Color.argb((int) (leaveFade() * 255), 0, 0, 0));
            c.drawRect(0, 0, w, h, p);
        }

        // Requests the next frame unconditionally, so the view redraws continuously while it is
        // attached.
        postInvalidateOnAnimation();
    }

    /** Splash bitmap centered over black: fade in, hold, fade out, with a slight scale. */
    private void drawSplash(Canvas c, int w, int h, float time) {
        // Without the splash bitmap, the first two seconds show plain black.
        if (allm == null) return;
        // Examples: at 0.3 s op is 0.5; at 1.0 s it is 1; at 1.75 s it is 1 − 0.25 / 0.5 = 0.5.
        float op = time < SPLASH_IN ? time / SPLASH_IN
                : time < SPLASH_IN + SPLASH_HOLD ? 1f
                : 1f - (time - SPLASH_IN - SPLASH_HOLD) / SPLASH_OUT;
        op = Math.max(0f, Math.min(1f, op));
        // Scale follows opacity from 0.96 to 1, so the mark grows while fading in and shrinks back
        // while fading out.
        float scale = 0.96f + 0.04f * op;

        // Width is 36% of the view width; the height keeps the bitmap's aspect ratio.
        float splashW = w * 0.36f;
        float splashH = splashW * allm.getHeight() / allm.getWidth();
        float hw = splashW * scale / 2f, hh = splashH * scale / 2f;
        RectF dst = new RectF(w / 2f - hw, h / 2f - hh, w / 2f + hw, h / 2f + hh);
        p.setShader(null);
        // Restored to full alpha afterwards, because later routines draw with p and assume it is
        // opaque.
        p.setAlpha((int) (op * 255));
        c.drawBitmap(allm, null, dst, p);
        p.setAlpha(255);
    }

    /** Soft radial glow patch. */
    private void glow(Canvas c, float cx, float cy, float r, int color) {
        // The color keeps full strength at the center, drops to 70% alpha at 35% of the radius and
        // 25% at 70%, then reaches transparency at the edge.
        p.setShader(new RadialGradient(cx, cy, r,
                new int[]{color, alpha(color, 0.7f), alpha(color, 0.25f), alpha(color, 0f)},
                new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p);
        p.setShader(null);
    }

    /** Cream floor + glow patches. */
    private void drawPaper(Canvas c, int w, int h) {
        // Each glow is centered on an edge of the view, so only part of its circle is visible.
        p.setShader(null);
        p.setColor(CREAM);
        c.drawRect(0, 0, w, h, p);
        // top-right
        glow(c, w * 0.80f, 0f, w * 0.60f, 0xFFFFF8EA);
        // left
        glow(c, 0f, h * 0.30f, w * 0.45f, 0xFFFBF0DC);
        // bottom
        glow(c, w * 0.50f, h, w * 0.55f, 0xFFF3E4C8);
    }

    /** Arch, dashed gold ring, twinkling stars and the floating heroine. */
    private void drawArt(Canvas c, int w, int h, float time) {
        // square art box, 0.9 of the height, 7% down, 3.5% margin from the right edge
        float size = h * 0.9f, rx = w - size - w * 0.035f, top = h * 0.07f;
        // Center of the art box, shared by the ring and used by nothing else.
        float cx = rx + size / 2f, cy = top + size / 2f;

        p.setShader(null);
        p.setAlpha(255);
        if (arch != null)
            c.drawBitmap(arch, null, new RectF(rx, top, rx + size, top + size), p);

        // gold ring, lit on one side and fading out along a tilted direction
        float ringR = size * 0.512f;
        p.setStyle(Paint.Style.STROKE);
        // Stroke width scales with height but never drops below one pixel.
        p.setStrokeWidth(Math.max(1f, h / 700f));
        // (kx, ky) is a unit vector tilted 20°; each ring point's direction is projected onto it
        // and mapped into 0..1 as u.
        float kx = (float) -Math.sin(Math.toRadians(20)), ky = (float) Math.cos(Math.toRadians(20));
        int seg = 120;
        for (int i = 0; i < seg; i++) {
            float a0 = (float) ((double) i / seg * Math.PI * 2), a1 = (float) ((double) (i + 1) / seg * Math.PI * 2);
            float u = ((float) Math.cos(a0) * kx + (float) Math.sin(a0) * ky) * 0.5f + 0.5f;
            // Segments with u ≤ 0.3 get the full 0.45 alpha, fading to 0 at u ≥ 0.75. Example: u =
            // 0.525 gives 0.5 × 0.45 = 0.225.
            float dash = ramp(u, new float[]{0.3f, 0.75f}, new float[]{1f, 0f}) * 0.45f;
            // Segments that would be nearly invisible are skipped, so part of the ring is never
            // drawn.
            if (dash < 0.01f) continue;
            p.setColor(alpha(GOLD, dash));
            c.drawLine(cx + (float) Math.cos(a0) * ringR, cy + (float) Math.sin(a0) * ringR,
                    cx + (float) Math.cos(a1) * ringR, cy + (float) Math.sin(a1) * ringR, p);
        }
        // Switched back to fill, because star() and the bitmap draws that follow need fill style.
        p.setStyle(Paint.Style.FILL);

        // two twinkling stars
        float pu = (float) Math.cos(time * 1.75f) * 0.38f + 0.62f;
        // pu and pw swing between 0.24 and 1.0 with a period of about 3.6 s, offset by 2 radians
        // so the stars do not peak together. The star radius scales from 0.77 to 1.0 of its base.
        float pw = (float) Math.cos(time * 1.75f + 2f) * 0.38f + 0.62f;
        star(c, rx + size * 0.944f, top + size * 0.156f, size * 0.019f * (0.7f + 0.3f * pu),
                alpha(0xFFE6C27A, pu));
        star(c, rx + size * 0.040f, top + size * 0.430f, size * 0.012f * (0.7f + 0.3f * pw),
                alpha(GOLD, pw));

        // heroine with a slow vertical float (7s period)
        if (heroine != null) {
            // The heroine is 109% of the box width and overhangs it; her height keeps the bitmap's
            // aspect ratio.
            float W = size * 1.09f;
            float H = W * heroine.getHeight() / heroine.getWidth();
            // The offset starts at 0 when time is 0 and moves up to 0.009 of the box size halfway
            // through each 7 s cycle, since negative y is upward.
            float floatY = (float) (-size * 0.009f * (0.5 - Math.cos(time * 2 * Math.PI / 7) * 0.5));
            float bx = rx - size * 0.030f, by = top - size * 0.045f + floatY;
            p.setAlpha(255);
            c.drawBitmap(heroine, null, new RectF(bx, by, bx + W, by + H), p);
        }
    }

    /** 4-point star, ARGB color. */
    private void star(Canvas c, float x, float y, float r, int color) {
        float k = r * 0.14f; // inward control distance, pinches the tips
        path.reset();
        // Four quadratic curves run from the top tip to the right, bottom and left tips and back.
        // Each control point lies close to the center, so the sides bow inward.
        path.moveTo(x, y - r);
        path.quadTo(x + k, y - k, x + r, y);
        path.quadTo(x + k, y + k, x, y + r);
        path.quadTo(x - k, y + k, x - r, y);
        path.quadTo(x - k, y - k, x, y - r);
        path.close();
        p.setShader(null);
        p.setColor(color);
        c.drawPath(path, p);
    }

    /** Warm motes rising across the scene. */
    private void drawMotes(Canvas c, int w, int h, float time) {
        // Mote radii are scaled relative to a 640-pixel-tall view.
        float s = h / 640f;
        p.setShader(null);
        for (float[] m : motes) {
            // The mote advances a fixed 1/60 s step per frame rather than by measured time, so its
            // rise speed follows the frame rate.
            m[1] -= m[2] * (1f / 60f);                                // rise
            // Once a mote passes just above the top edge, it respawns below the bottom with fresh
            // random values.
            if (m[1] < -0.03f) reset(m, false);
            // The horizontal sway is at most ±1.2% of the width and is phased per mote.
            float drift = 0.012f * (float) Math.sin(time * 0.4f + m[4]);
            float x = (m[0] + drift) * w, y = m[1] * h;
            // fade in near the bottom, fade out near the top, flicker, fainter with depth
            float life = ramp(m[1], new float[]{-0.03f, 0.15f, 0.75f, 1.02f},
                    new float[]{0f, 1f, 1f, 0f})
                    * (0.55f + 0.45f * (float) Math.sin(time * 1.6f + m[4] * 3f))
                    * (0.45f + 0.55f * m[0]);
            // life multiplies three factors: the height envelope (1 between 0.15 and 0.75), a
            // flicker from 0.1 to 1, and a depth factor from 0.45 to 1 that grows with x, so motes
            // on the right are brighter. The halo peaks at alpha 30 and the core at 210.
            p.setColor(Color.argb((int) (30 * life), 230, 190, 110));  // halo
            c.drawCircle(x, y, m[3] * 2.6f * s, p);
            p.setColor(Color.argb((int) (210 * life), 214, 166, 72));  // core
            c.drawCircle(x, y, m[3] * 0.9f * s, p);
        }
    }

    // ---- chrome -------------------------------------------------------------

    /** Left edge of the control column (7% of the width). */
    private float column(int w) { return w * 0.07f; }

    /**
     * Width of the control column shared by the logo and the progress bar:
     * at most 44% of the width, and never reaching into the art box.
     */
    private float columnWidth(int w, int h) {
        // Example for 1920×1080: min(844.8, 1920 − 972 − 230.4) = 717.6 pixels.
        return Math.min(0.44f * w, (w - h * 0.90f) - w * 0.12f);
    }

    /** Logo centered in the column at 13% down, then the "MMORPG CLÁSSICO" label flanked by gold stars and lines. */
    private void drawLogo(Canvas c, int w, int h) {
        // When the logo is missing, the label and its ornaments are skipped as well.
        if (logo == null) return;
        float x = column(w), colW = columnWidth(w, h);
        // The logo width is capped both by the column and by 62% of the view height.
        float logoW = Math.min(colW * 0.86f, h * 0.62f);
        float logoH = logoW * logo.getHeight() / logo.getWidth();
        float cx = x + colW / 2f, ty = h * 0.13f;
        p.setShader(null);
        p.setAlpha(255);
        c.drawBitmap(logo, null, new RectF(cx - logoW / 2, ty, cx + logoW / 2, ty + logoH), p);

        float brandTop = ty + logoH + h * 0.07f;
        float size = h * 0.026f;
        t.setShader(null);
        t.clearShadowLayer();
        t.setTypeface(bold);
        t.setTextSize(size);
        t.setLetterSpacing(0.16f);
        t.setColor(EYEBROW);
        t.setTextAlign(Paint.Align.CENTER);
        String label = "MMORPG CL\u00C1SSICO";
        float width = t.measureText(label);
        // mid is the label's baseline and also the y of the flanking stars and lines.
        float mid = brandTop + t.getTextSize() * 0.36f;
        c.drawText(label, cx, mid, t);
        // Letter spacing is reset because t is shared with drawBar, which does not set it.
        t.setLetterSpacing(0f);

        // gold star + line on each side of the label
        float reach = h * 0.06f, gap = h * 0.022f, hs = h * 0.009f;
        p.setColor(GOLD);
        p.setStrokeWidth(Math.max(1f, h / 700f));
        for (int side = -1; side <= 1; side += 2) {
            // side −1 places the ornament on the left and +1 on the right. The star sits gap
            // beyond the label's half width, and its line starts 1.6 star radii further out and
            // runs for reach.
            float acx = cx + side * (width / 2 + gap);
            star(c, acx, mid, hs, GOLD);
            p.setColor(GOLD);
            c.drawLine(acx + side * hs * 1.6f, mid, acx + side * (hs * 1.6f + reach), mid, p);
        }
    }

    /**
     * Status line (animated dots while indeterminate) with the percentage
     * right-aligned, the detail line below, and the progress bar: a sweeping
     * highlight when indeterminate, otherwise a gradient fill with a moving sheen.
     */
    private void drawBar(Canvas c, int w, int h, float time) {
        float x = column(w), colW = columnWidth(w, h), xr = x + colW;
        // The bar is at least 10 pixels tall on small views.
        float barH = Math.max(10f, h * 0.017f);
        // the bar's top sits at 82% of the height
        float groupTop = h * 0.82f;
        // The status baseline sits 3% of the height above the bar top.
        float statusY = groupTop - h * 0.030f;
        float barY = groupTop, barBottom = barY + barH, barX = x;

        // status + right-aligned %
        t.setShader(null);
        t.clearShadowLayer();
        t.setTypeface(bold);
        t.setTextAlign(Paint.Align.LEFT);
        t.setTextSize(0.034f * h);
        t.setColor(INK);
        // While progress is unknown, the dot count cycles 1, 2, 3 at 2.5 steps per second; for
        // example, time 1.0 gives (2 % 3) + 1 = 3 dots. Known progress shows no dots.
        int dots = progress < 0 ? ((int) (time * 2.5f) % 3) + 1 : 0;
        String msg = status + "...".substring(0, dots);
        c.drawText(msg, x, statusY, t);
        if (progress >= 0) {
            t.setTypeface(display);
            t.setTextAlign(Paint.Align.RIGHT);
            t.setTextSize(0.040f * h);
            t.setColor(GOLD_LO);
            // Rounded to a whole percent; for example, 0.456 shows 46%.
            c.drawText(Math.round(progress * 100f) + "%", xr, statusY, t);
        }

        // An empty detail draws nothing; otherwise its baseline sits 5% of the height below the
        // bar bottom.
        if (!detail.isEmpty()) {
            t.setTypeface(body);
            t.setTextAlign(Paint.Align.LEFT);
            t.setTextSize(h * 0.027f);
            t.setColor(INK_3);
            c.drawText(detail, barX, barY + barH + 0.05f * h, t);
        }

        RectF track = new RectF(barX, barY, barX + colW, barBottom);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFF3E8D3);               // track
        c.drawRoundRect(track, barH, barH, p);
        p.setStyle(Paint.Style.STROKE);       // track outline
        p.setStrokeWidth(Math.max(1f, h / 700f));
        p.setColor(alpha(GOLD, 0.45f));
        c.drawRoundRect(track, barH, barH, p);
        p.setStyle(Paint.Style.FILL);

        if (progress < 0) {
            // no measured progress: a highlight swings edge to edge
            float u = (float) (0.5 + 0.5 * Math.sin(time * 1.8));
            float gw = colW * 0.18f, gx = barX + u * (colW - gw);
            p.setShader(new LinearGradient(gx, 0, gx + gw, 0,
                    new int[]{alpha(GOLD, 0f), alpha(GOLD, 1f), alpha(GOLD, 0f)}, null,
                    Shader.TileMode.CLAMP));
            c.drawRoundRect(new RectF(gx, barY, gx + gw, barBottom), barH, barH, p);
        } else {
            // vertical gradient fill with a sheen passing across it
            float f = Math.min(1f, progress);
            float fw = f * colW;
            // Fills narrower than the bar height are not drawn. Example: with colW 700 and barH
            // 18, progress below about 2.6% shows only the track.
            if (fw >= barH) {
                RectF fill = new RectF(barX, barY, barX + fw, barBottom);
                p.setShader(new LinearGradient(0, barY, 0, barBottom,
                        new int[]{0xFFE2B866, 0xFFB8862F, 0xFF85591A}, null, Shader.TileMode.CLAMP));
                c.drawRoundRect(fill, barH, barH, p);
                // sweep runs from −0.2 to 1.2 of the column width and repeats every 1.4 / 0.3 ≈
                // 4.7 s. The sheen is drawn only while it lies entirely inside the filled part.
                float sweep = (time * 0.3f % 1.4f) - 0.2f, sw = colW * 0.08f;
                float sx = barX + sweep * colW;
                if (sx - sw > fill.left && sx + sw < fill.right) {
                    p.setShader(new LinearGradient(sx - sw, 0, sx + sw, 0,
                            new int[]{0x00FFFFFF, 0x50FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                    c.drawRect(sx - sw, barY + 1f, sx + sw, barBottom - 1f, p);
                }
            }
        }
        // Leaves p without a shader and at full alpha for the next frame's routines.
        p.setShader(null);
        p.setAlpha(255);
    }

    /**
     * Uses binary thresholds and the default locale's decimal separator. Example: 1,572,864 bytes
     * is 1.5 MB, which rounds half-up to "2 MB"; under 512 bytes the result is "0 KB".
     */
    static String size(long bytes) {
        if (bytes >= 1024 * 1024 * 1024)
            return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        if (bytes >= 1024 * 1024)
            return String.format("%.0f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.0f KB", bytes / 1024.0);
    }
}
