/*
 * Renders a distorted captcha image whose noise, glyph placement and warp all come from one seeded
 * pseudo-random sequence, so the same code, seed and view size give the same picture. Callers pass
 * the text and seed through setCaptcha, which stores them and schedules a redraw. onDraw builds
 * the background, stripes, blobs, decoy letters, code glyphs and curves on a reusable offscreen
 * bitmap, then copies it onto the real canvas in wavy horizontal bands and adds more strokes and
 * dots on top. The offscreen bitmap is kept across draws and released when the view leaves its
 * window.
 */
package com.lanrolio.livedonatesetup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

public class C4CaptchaCanvasView extends View {
    /**
     * Characters for the decoy letters; one is picked per decoy as DECOY_POOL.charAt((int)(f *
     * 32)) with f in [0, 1), so the index stays within 0 to 31.
     */
    private static final String DECOY_POOL = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    /**
     * Fill colours for the real code glyphs, chosen with the same (int)(f * length) pattern, which
     * gives indexes 0 to 4.
     */
    private static final int[] GLYPH_PALETTE = new int[]{
        Color.parseColor("#F8FAFC"),
        Color.parseColor("#38BDF8"),
        Color.parseColor("#FACC15"),
        Color.parseColor("#FB7185"),
        Color.parseColor("#A7F3D0")
    };
    private static final int[] NOISE_PALETTE = new int[]{
        Color.parseColor("#94A3B8"),
        Color.parseColor("#F43F5E"),
        Color.parseColor("#38BDF8"),
        Color.parseColor("#FBBF24"),
        Color.parseColor("#E2E8F0")
    };

    /**
     * Text drawn as glyphs; never null after setCaptcha, and an empty string draws only noise.
     */
    private String code = "";
    /**
     * Always positive: setCaptcha replaces zero or negative values with 1.
     */
    private long seed = 1L;
    private String mode = "c4_num";

    /**
     * Paints are fields reused on every draw, so each loop sets style, width, colour and alpha
     * before drawing rather than relying on earlier state.
     */
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint noisePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint diffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Offscreen image and its canvas; both are null before the first draw and after detaching, and
     * onDraw recreates them when needed.
     */
    private Bitmap offBitmap = null;
    private Canvas offCanvas = null;
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    public C4CaptchaCanvasView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The diff strokes use XOR transfer mode; the view is forced onto a software layer for its
        // drawing.
        diffPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    }

    /**
     * Null text becomes "", null mode becomes "c4_num", and seeds of 0 or below become 1;
     * invalidate schedules onDraw with the new values.
     */
    public void setCaptcha(String rawCode, long rawSeed, String rawMode) {
        code = rawCode == null ? "" : rawCode;
        seed = rawSeed > 0 ? rawSeed : 1L;
        mode = rawMode == null ? "c4_num" : rawMode;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the pixel memory early; the null assignments make the next onDraw allocate a fresh
        // bitmap instead of touching a recycled one.
        if (offBitmap != null && !offBitmap.isRecycled()) {
            offBitmap.recycle();
        }
        offBitmap = null;
        offCanvas = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // A zero-sized view would make Bitmap.createBitmap throw, so drawing stops here.
        if (width <= 0 || height <= 0) return;

        // The bitmap is reused only while it matches the view size and is not recycled; otherwise
        // the old one is freed and a new one is made, which starts transparent.
        if (offBitmap == null || offBitmap.getWidth() != width || offBitmap.getHeight() != height || offBitmap.isRecycled()) {
            if (offBitmap != null && !offBitmap.isRecycled()) offBitmap.recycle();
            offBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            offCanvas = new Canvas(offBitmap);
        } else {
            // A reused bitmap still holds the last frame, so it is cleared to transparent before
            // redrawing.
            offCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        // Deterministic PRNG so the same seed always renders the same image
        Mulberry32 rng = new Mulberry32(seed);

        // The gradient runs from the top-left to the bottom-right corner and is rebuilt each draw
        // because it depends on the current size.
        bgPaint.setShader(new LinearGradient(
            0f,
            0f,
            width,
            height,
            Color.parseColor("#070B12"),
            Color.parseColor("#111C2D"),
            Shader.TileMode.CLAMP
        ));
        // The background also goes straight onto the screen canvas because the band copy below
        // shifts rows by up to 4 px, and the gaps it leaves at the edges then show gradient
        // instead of nothing.
        canvas.drawRect(0f, 0f, width, height, bgPaint);
        offCanvas.drawRect(0f, 0f, width, height, bgPaint);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Math.max(1.2f, height * 0.011f));
        linePaint.setColor(Color.argb(52, 56, 189, 248));
        float primarySpacing = Math.max(15f, width * 0.048f);
        // Starting at -height and ending at width + height lets slanted lines reach the corners;
        // each line spans 0.65 × height horizontally, and each consumes one random value for its
        // tilt.
        for (float x = -height; x < width + height; x += primarySpacing) {
            float tilt = (rng.nextFloat() - 0.5f) * 8f;
            offCanvas.drawLine(x + tilt, 0f, x + height * 0.65f - tilt, height, linePaint);
        }

        linePaint.setColor(Color.argb(38, 250, 204, 21));
        float secondarySpacing = primarySpacing * 1.25f;
        for (float x = -height; x < width + height; x += secondarySpacing) {
            float tilt = (rng.nextFloat() - 0.5f) * 7f;
            offCanvas.drawLine(x + height * 0.52f + tilt, 0f, x - tilt, height, linePaint);
        }

        // Twenty faint blobs; each radius is 7 to 23 percent of the height, e.g. 7 to 23 px at a
        // height of 100.
        noisePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 20; i++) {
            noisePaint.setColor(NOISE_PALETTE[(int) (rng.nextFloat() * NOISE_PALETTE.length)]);
            noisePaint.setAlpha(28 + (int) (rng.nextFloat() * 40f));
            float cx = rng.nextFloat() * width;
            float cy = rng.nextFloat() * height;
            float radius = (0.07f + rng.nextFloat() * 0.16f) * height;
            offCanvas.drawCircle(cx, cy, radius, noisePaint);
        }

        Typeface[] decoyTypefaces = new Typeface[]{
            Typeface.create(Typeface.MONOSPACE, Typeface.BOLD),
            Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC),
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        };
        float codeCenterY = height * 0.54f;
        // Decoy size is capped by both the code's vertical centre and 16 percent of the width,
        // e.g. width 300 and height 100 give min(54, 48) = 48.
        float decoyBaseSize = Math.min(codeCenterY, width * 0.16f);
        for (int i = 0; i < 3; i++) {
            char decoy = DECOY_POOL.charAt((int) (rng.nextFloat() * DECOY_POOL.length()));
            // Decoys land between 16 and 84 percent of the width and 34 to 72 percent of the
            // height, overlapping the code area, drawn as thin outlines at alpha 42 to 59.
            float x = width * (0.16f + rng.nextFloat() * 0.68f);
            float y = height * (0.34f + rng.nextFloat() * 0.38f);
            float angle = (rng.nextFloat() - 0.5f) * 84f;
            float skew = (rng.nextFloat() - 0.5f) * 0.55f;
            Typeface typeface = decoyTypefaces[(int) (rng.nextFloat() * decoyTypefaces.length)];
            glyphFillPaint.setTypeface(typeface);
            glyphFillPaint.setTextAlign(Paint.Align.CENTER);
            glyphFillPaint.setTextSize(decoyBaseSize * (0.78f + rng.nextFloat() * 0.32f));
            glyphFillPaint.setStyle(Paint.Style.STROKE);
            glyphFillPaint.setStrokeWidth(Math.max(1.5f, decoyBaseSize * 0.045f));
            glyphFillPaint.setColor(NOISE_PALETTE[(int) (rng.nextFloat() * NOISE_PALETTE.length)]);
            glyphFillPaint.setAlpha(42 + (int) (rng.nextFloat() * 18f));
            // save and restore keep each glyph's translate, rotate and skew from leaking into the
            // next draw.
            offCanvas.save();
            offCanvas.translate(x, y);
            offCanvas.rotate(angle);
            offCanvas.skew(skew, (rng.nextFloat() - 0.5f) * 0.22f);
            offCanvas.drawText(String.valueOf(decoy), 0f, decoyBaseSize * 0.22f, glyphFillPaint);
            offCanvas.restore();
        }

        int glyphCount = code.length();
        if (glyphCount > 0) {
            // Glyphs share the middle 72 percent of the width in equal slots: width 300 and four
            // characters give contentWidth 216, left 42 and advance 54, so glyph 0 centres near 69
            // px with up to ±7 px jitter.
            float contentWidth = width * 0.72f;
            float left = (width - contentWidth) * 0.5f;
            float advance = contentWidth / Math.max(glyphCount, 1);
            // Size is capped by height and slot width: at height 100 and advance 54 it is min(62,
            // 84.24) = 62.
            float baseSize = Math.min(height * 0.62f, advance * 1.56f);

            for (int i = 0; i < glyphCount; i++) {
                String glyph = String.valueOf(code.charAt(i));
                float xCenter = left + (i + 0.5f) * advance + (rng.nextFloat() - 0.5f) * (advance * 0.26f);
                // A sine over the glyph index plus a random phase bends the row into a wave up to
                // ±14 percent of the height around codeCenterY.
                float wave = (float) Math.sin(i * 1.65f + rng.nextFloat() * 2.5f) * (height * 0.14f);
                float yCenter = wave + codeCenterY + (rng.nextFloat() - 0.5f) * (height * 0.11f);
                float angle = (rng.nextFloat() - 0.5f) * 64f;
                float skewX = (rng.nextFloat() - 0.5f) * 0.78f;
                float skewY = (rng.nextFloat() - 0.5f) * 0.24f;
                float scaleX = 0.78f + rng.nextFloat() * 0.26f;
                float scaleY = 0.88f + rng.nextFloat() * 0.30f;
                Typeface typeface = decoyTypefaces[(int) (rng.nextFloat() * decoyTypefaces.length)];
                int fillColor = GLYPH_PALETTE[(int) (rng.nextFloat() * GLYPH_PALETTE.length)];
                // About 32 percent of glyphs are drawn as a half-transparent fill with a
                // same-coloured outline on top; the rest get a dark outline under an opaque fill.
                boolean outlineFirst = rng.nextFloat() < 0.32f;

                glyphFillPaint.setTypeface(typeface);
                glyphFillPaint.setTextAlign(Paint.Align.CENTER);
                glyphFillPaint.setTextSize(baseSize * (0.90f + rng.nextFloat() * 0.20f));
                glyphFillPaint.setStyle(Paint.Style.FILL);
                glyphFillPaint.setColor(fillColor);
                glyphFillPaint.setAlpha(outlineFirst ? 108 : 244);

                glyphStrokePaint.setTypeface(typeface);
                glyphStrokePaint.setTextAlign(Paint.Align.CENTER);
                // The stroke paint copies the fill's size and typeface so the outline lines up
                // with the fill.
                glyphStrokePaint.setTextSize(glyphFillPaint.getTextSize());
                glyphStrokePaint.setStyle(Paint.Style.STROKE);
                glyphStrokePaint.setStrokeWidth(Math.max(2.2f, baseSize * 0.068f));
                glyphStrokePaint.setColor(outlineFirst ? fillColor : Color.parseColor("#020617"));
                glyphStrokePaint.setAlpha(240);

                Paint.FontMetrics metrics = glyphFillPaint.getFontMetrics();
                // Ascent is negative, so this offset centres the glyph vertically on the origin:
                // ascent -46 and descent 12 give an offset of 17.
                float baselineOffset = -(metrics.ascent + metrics.descent) * 0.5f;

                offCanvas.save();
                offCanvas.translate(xCenter, yCenter);
                offCanvas.rotate(angle);
                offCanvas.skew(skewX, skewY);
                offCanvas.scale(scaleX, scaleY);
                if (outlineFirst) {
                    offCanvas.drawText(glyph, 0f, baselineOffset, glyphFillPaint);
                    offCanvas.drawText(glyph, 0f, baselineOffset, glyphStrokePaint);
                } else {
                    offCanvas.drawText(glyph, 0f, baselineOffset, glyphStrokePaint);
                    offCanvas.drawText(glyph, 0f, baselineOffset, glyphFillPaint);
                }
                offCanvas.restore();
            }
        }

        // Four thick curves across the code; starting at x = -10 and ending at width + 10 keeps
        // the stroke ends off the visible edges.
        for (int i = 0; i < 4; i++) {
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Math.max(1.8f, height * (0.018f + rng.nextFloat() * 0.022f)));
            linePaint.setColor(NOISE_PALETTE[(int) (rng.nextFloat() * NOISE_PALETTE.length)]);
            linePaint.setAlpha(155 + (int) (rng.nextFloat() * 75f));
            Path p = new Path();
            float y1 = rng.nextFloat() * height;
            float y2 = rng.nextFloat() * height;
            float cx1 = width * (0.20f + rng.nextFloat() * 0.28f);
            float cy1 = rng.nextFloat() * height;
            float cx2 = width * (0.52f + rng.nextFloat() * 0.28f);
            float cy2 = rng.nextFloat() * height;
            p.moveTo(-10f, y1);
            p.cubicTo(cx1, cy1, cx2, cy2, width + 10f, y2);
            offCanvas.drawPath(p, linePaint);
        }

        // Copy the offscreen image in 3px bands, each shifted horizontally by a wave
        float bandPhaseA = rng.nextFloat() * 6.28318f;
        float bandPhaseB = rng.nextFloat() * 6.28318f;
        for (int y = 0; y < height; y += 3) {
            // Bands are 3 px tall; the last one is clipped to the view height.
            int endY = Math.min(height, y + 3);
            // The two waves together reach at most 3.7 px, so after rounding each band moves
            // between -4 and 4 px.
            float xShift = (float) (Math.sin(y * 0.135f + bandPhaseA) * 2.5f + Math.cos(y * 0.068f + bandPhaseB) * 1.2f);
            int dx = Math.round(xShift);
            srcRect.set(0, y, width, endY);
            dstRect.set(dx, y, width + dx, endY);
            canvas.drawBitmap(offBitmap, srcRect, dstRect, null);
        }

        // Two wide XOR strokes are drawn straight onto the screen canvas after the band copy, so
        // the wave shift does not move them.
        for (int i = 0; i < 2; i++) {
            diffPaint.setStyle(Paint.Style.STROKE);
            diffPaint.setStrokeWidth(Math.max(5f, height * 0.075f));
            diffPaint.setColor(Color.argb(92, 226, 232, 240));
            canvas.drawLine(
                -10f,
                height * (0.26f + rng.nextFloat() * 0.48f),
                width + 10f,
                height * (0.26f + rng.nextFloat() * 0.48f),
                diffPaint
            );
        }

        // Ten more curves go straight onto the screen canvas, above the warped image.
        for (int i = 0; i < 10; i++) {
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Math.max(2f, height * (0.020f + rng.nextFloat() * 0.024f)));
            linePaint.setColor(NOISE_PALETTE[(int) (rng.nextFloat() * NOISE_PALETTE.length)]);
            linePaint.setAlpha(155 + (int) (rng.nextFloat() * 85f));
            Path p = new Path();
            float y1 = rng.nextFloat() * height;
            float y2 = rng.nextFloat() * height;
            float cx1 = width * (0.18f + rng.nextFloat() * 0.30f);
            float cy1 = rng.nextFloat() * height;
            float cx2 = width * (0.50f + rng.nextFloat() * 0.32f);
            float cy2 = rng.nextFloat() * height;
            p.moveTo(-10f, y1);
            p.cubicTo(cx1, cy1, cx2, cy2, width + 10f, y2);
            canvas.drawPath(p, linePaint);
        }

        noisePaint.setStyle(Paint.Style.FILL);
        // 420 dots with radius 0.9 to 2.9 px and alpha 110 to 249 speckle the whole image.
        int sprinkleCount = 420;
        for (int i = 0; i < sprinkleCount; i++) {
            noisePaint.setColor(NOISE_PALETTE[(int) (rng.nextFloat() * NOISE_PALETTE.length)]);
            noisePaint.setAlpha(110 + (int) (rng.nextFloat() * 140f));
            float cx = rng.nextFloat() * width;
            float cy = rng.nextFloat() * height;
            float radius = 0.9f + rng.nextFloat() * 2f;
            canvas.drawCircle(cx, cy, radius, noisePaint);
        }
    }

    /**
     * Small 32-bit generator whose output depends only on its starting state, which onDraw
     * rebuilds from the seed on every draw.
     */
    private static final class Mulberry32 {
        private int state;

        Mulberry32(long seed) {
            // Only the low 32 bits of the seed are used, so seeds differing only above bit 31
            // render alike; a result of 0 is replaced by 1, e.g. 0x100000000 becomes 1.
            int normalized = (int) (seed & 0xFFFFFFFFL);
            if (normalized == 0) normalized = 1;
            state = normalized;
        }

        float nextFloat() {
            // Each call first advances the state by a fixed odd constant, wrapping on int
            // overflow, then scrambles a copy so consecutive outputs are not simply consecutive
            // states.
            state += 0x6D2B79F5;
            int z = state;
            z = (z ^ (z >>> 15)) * (z | 1);
            z ^= z + ((z ^ (z >>> 7)) * (z | 61));
            // The unsigned shift keeps the top 24 bits, as many as a float holds exactly, so the
            // result is never negative and never rounds up to 1.
            return ((z ^ (z >>> 14)) >>> 8) / 16777216f;
        }
    }
}
