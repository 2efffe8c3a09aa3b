/*
 * Shows a short-lived cloud of smoke over a FrameLayout. addSmokeLayer adds one group of puff
 * views, sized by computeDiameterPx from the level and the screen. Each puff grows outward from
 * near the centre, then drifts slowly, and after a delay it fades out and removes itself. Every
 * puff draws the same cached cloud bitmap, stretched to its own bounds. That bitmap is loaded once
 * from assets, or built from radial gradients if the asset can't be used. An integer token, stored
 * as the root's tag, links each delayed fade to the call that scheduled it; callers pass the
 * returned token back in on their next call.
 */
package com.lanrolio.livedonatesetup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class SmokeCloudRenderer {
    /**
     * Shared by all calls; it supplies the random group offsets and the rotation jitter of each
     * puff.
     */
    private static final Random RANDOM = new Random();
    /** Сколько смоков можно наложить друг на друга перед тем как самый первый уходит */
    private static final int MAX_STACKED_GROUPS = 4;

    /**
     * Each row describes one puff: x and y offset as fractions of the diameter, size as a fraction
     * of the diameter, base rotation in degrees, extra rotation added while the puff drifts, and
     * bloom start delay in milliseconds.
     */
    private static final float[][] PUFF_SPECS = {
            {0f, 0f, 1.02f, 0f, 28f, 0f},
            {-0.22f, -0.14f, 0.86f, 65f, -36f, 35f},
            {0.23f, -0.12f, 0.88f, 130f, 34f, 55f},
            {-0.2f, 0.17f, 0.86f, 195f, -32f, 75f},
            {0.21f, 0.18f, 0.9f, 260f, 38f, 95f},
            {0f, -0.2f, 0.82f, 315f, -30f, 115f}
    };

    /**
     * Static cache shared by every puff view. It is replaced only after it has been recycled.
     */
    private static Bitmap cachedCloudBitmap = null;
    /**
     * Side length of the fallback raster, used when no usable asset bitmap can be decoded.
     */
    private static final int MAX_CACHED_RASTER_PX = 768;

    private SmokeCloudRenderer() {
    }

    public static int computeDiameterPx(Context context, int level) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null && windowManager.getDefaultDisplay() != null) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        // Level 20 and above gets the large cloud and level 5 and below the small one. Example:
        // level 10 at density 2.75 gives 600 × 2.75 = 1650 px.
        float baseSize = level >= 20 ? 760f : (level <= 5 ? 460f : 600f);
        int target = Math.round(baseSize * metrics.density);
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        if (maxSide > 0) {
            // Caps the size at 92% of the longer screen side. On a 1080×2400 screen that is 2208,
            // so 1650 is kept, while level 25 at density 3 (2280) drops to 2208.
            target = Math.min(target, Math.round(maxSide * 0.92f));
        }
        // Floor of 260 px, which also covers the case where the metrics report zero size.
        return Math.max(260, target);
    }

    /**
     * Растровая «облачная» текстура с радиальными градиентами (ядро → прозрачные края).
     */
    public static Bitmap buildDenseSmokeBitmap(int sizePx) {
        // Enforces a minimum of 128 px. For the cached 768 px raster, baseR is 368.64 and the
        // highlight radius is about 350.
        int sz = Math.max(128, sizePx);
        Bitmap bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = sz / 2f;
        float cy = sz / 2f;
        float baseR = sz * 0.48f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        float[][] soft = new float[][]{
                {-0.24f, -0.18f, 0.50f, -2.2001026E08f},
                {0.24f, -0.16f, 0.48f, -1.7119082E08f},
                {-0.22f, 0.20f, 0.48f, -2.1902387E08f},
                {0.24f, 0.20f, 0.50f, -1.7119082E08f},
                {0.0f, -0.27f, 0.46f, -1.682322E08f},
                {0.0f, 0.27f, 0.46f, -2.9224864E08f},
                {-0.30f, 0.02f, 0.44f, -2.5356469E08f},
                {0.30f, 0.02f, 0.44f, -2.525783E08f},
        };

        // Eight soft lobes are drawn around the centre. Each one keeps its colour up to 55% of its
        // radius and then fades to transparent.
        for (float[] lobe : soft) {
            float lx = cx + lobe[0] * baseR;
            float ly = cy + lobe[1] * baseR;
            float lr = baseR * lobe[2];
            // The fourth column is cast to an int and used as the lobe's colour for both inner
            // gradient stops.
            int ink = (int) lobe[3];
            Shader shader = new RadialGradient(
                    lx, ly, lr,
                    new int[]{ink, ink, Color.argb(0, 203, 213, 225)},
                    new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP);
            p.setShader(shader);
            canvas.drawCircle(lx, ly, lr, p);
        }

        // The highlight disc is drawn last, so it sits on top of the lobes. It is shifted slightly
        // up and to the left, and its bright centre fades to transparent at the rim.
        Paint hi = new Paint(Paint.ANTI_ALIAS_FLAG);
        float hx = cx - baseR * 0.08f;
        float hy = cy - baseR * 0.08f;
        float hr = baseR * 0.95f;
        Shader hiShader = new RadialGradient(
                hx, hy, hr,
                new int[]{
                        Color.parseColor("#FFFFFF"),
                        Color.parseColor("#F8FAFC"),
                        Color.parseColor("#E2E8F0"),
                        Color.argb(235, 203, 213, 225),
                        Color.argb(0, 148, 163, 184)
                },
                new float[]{0f, 0.46f, 0.68f, 0.84f, 1f},
                Shader.TileMode.CLAMP);
        hi.setShader(hiShader);
        canvas.drawCircle(cx, cy, hr, hi);

        return bitmap;
    }

    /**
     * Общая растровая текстура для всех View — загружается из assets или строится заново,
     * пока закэшированная не утилизирована.
     */
    private static Bitmap getOrBuildSharedCloudBitmap(Context context) {
        if (cachedCloudBitmap != null && !cachedCloudBitmap.isRecycled()) {
            return cachedCloudBitmap;
        }
        if (context != null) {
            try {
                InputStream in = context.getAssets().open("vip-effects/solid_smoke_cloud.png");
                Bitmap loaded = BitmapFactory.decodeStream(in);
                in.close();
                // Images narrower than 128 px, and streams that fail to decode, fall through to
                // the rasterised fallback. Exceptions from opening the asset are swallowed for the
                // same reason.
                if (loaded != null && loaded.getWidth() >= 128) {
                    cachedCloudBitmap = loaded;
                    return cachedCloudBitmap;
                }
            } catch (Exception ignore) {
            }
        }
        cachedCloudBitmap = buildDenseSmokeBitmap(MAX_CACHED_RASTER_PX);
        return cachedCloudBitmap;
    }

    /**
     * Один экземпляр на слой — без второго bitmap на instance.
     * Draw рисует тот же {@link Bitmap} через {@link Canvas#drawBitmap}.
     */
    public static View createDenseSmokeView(Context context, int sizePx) {
        final Bitmap sharedBmp = getOrBuildSharedCloudBitmap(context);
        // Bitmap filtering smooths the scaling, because the shared bitmap is stretched to the
        // puff's own size.
        final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Rect dstRect = new Rect();
        View view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (sharedBmp != null && !sharedBmp.isRecycled()) {
                    // The destination is recomputed on each draw, so the same bitmap fills
                    // whatever size the layout gives the view.
                    dstRect.set(0, 0, getWidth(), getHeight());
                    canvas.drawBitmap(sharedBmp, null, dstRect, bmpPaint);
                }
            }
        };
        // A hardware layer lets the animated scale, rotation and alpha be applied to a cached
        // layer instead of redrawing the bitmap.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        return view;
    }

    public static int addSmokeLayer(final Context context,
                                    final FrameLayout root,
                                    final Handler handler,
                                    long durationMs,
                                    int level,
                                    boolean stack,
                                    int previousToken,
                                    final Runnable onAllEmpty) {
        if (context == null || root == null || handler == null) {
            // With a missing argument nothing is added, and the caller keeps its old token.
            return previousToken;
        }

        // Stacking keeps the current token, so fades already scheduled for earlier groups still
        // run. A fresh layer increments the token, so older pending fades see a different tag and
        // do nothing.
        final int token = stack ? previousToken : previousToken + 1;

        if (!stack) {
            clearSmokeLayers(root);
        } else {
            int maxPuffs = PUFF_SPECS.length * MAX_STACKED_GROUPS;
            // This caps the layout at 24 children by dropping the oldest first until the new group
            // fits. Any non-puff children of root count toward the cap.
            while (root.getChildCount() > maxPuffs - PUFF_SPECS.length) {
                root.removeViewAt(0);
            }
        }

        int diameter = computeDiameterPx(context, level);
        // Only stacked groups are offset, and only when something is already shown. Example: with
        // diameter 1650, X shifts within ±264 px and Y within ±165 px.
        boolean hasPrevious = stack && root.getChildCount() > 0;
        final float groupOffsetX = hasPrevious ? (RANDOM.nextFloat() * 2f - 1f) * (diameter * 0.16f) : 0f;
        final float groupOffsetY = hasPrevious ? (RANDOM.nextFloat() * 2f - 1f) * (diameter * 0.1f) : 0f;

        // Durations below 800 ms are raised to 800. Example: 2000 ms gives bloom 260, fade 720 and
        // dissipateAt 1220. Example: 5000 ms gives bloom 420, fade 1400 and dissipateAt 3550, so
        // the last puff finishes at about 3550 + 125 + 1400 = 5075 ms.
        long safeDuration = Math.max(durationMs, 800L);
        long bloomMs = safeDuration < 2800L ? 260L : 420L;
        long fadeMs = safeDuration < 2800L ? Math.max(Math.round(safeDuration * 0.36), 420L) : 1400L;
        long dissipateAt = safeDuration < 2800L
                ? Math.max(safeDuration - fadeMs - 60L, 350L)
                : Math.max(safeDuration - 1450L, 1450L);

        final List<View> puffViews = new ArrayList<View>(PUFF_SPECS.length);

        for (int i = 0; i < PUFF_SPECS.length; i++) {
            float[] spec = PUFF_SPECS[i];
            final int puffSize = Math.round(diameter * spec[2]);
            final View puff = createDenseSmokeView(context, puffSize);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(puffSize, puffSize, Gravity.CENTER);
            root.addView(puff, params);
            puffViews.add(puff);

            float targetX = groupOffsetX + (diameter * spec[0]);
            float targetY = groupOffsetY + (diameter * spec[1]);
            final float baseRotation = spec[3] + (RANDOM.nextFloat() * 24f - 12f);
            final float extraRotation = spec[4];
            long puffDelay = (long) spec[5];

            // Each puff starts at 35% of its final offset, at 22% scale and fully transparent, so
            // the bloom looks like it expands out from the centre.
            puff.setTranslationX(targetX * 0.35f);
            puff.setTranslationY(targetY * 0.35f);
            puff.setRotation(baseRotation);
            puff.setScaleX(0.22f);
            puff.setScaleY(0.22f);
            puff.setAlpha(0f);

            puff.animate()
                    .translationX(targetX)
                    .translationY(targetY)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(i == 0 ? 1f : 0.94f)
                    .rotation(baseRotation + extraRotation * 0.35f)
                    .setStartDelay(puffDelay)
                    .setDuration(bloomMs)
                    .setInterpolator(new DecelerateInterpolator(1.8f))
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the drift for a puff that has already been removed by clearing
                            // or by the stacking cap.
                            if (puff.getParent() != root) {
                                return;
                            }
                            puff.animate()
                                    .rotation(baseRotation + extraRotation)
                                    .scaleX(1.06f)
                                    .scaleY(1.06f)
                                    .setStartDelay(0)
                                    .setDuration(Math.max(400L, dissipateAt - bloomMs))
                                    .start();
                        }
                    })
                    .start();
        }

        // The tag must be set after the views are added. The delayed fade and the empty callback
        // both compare against it.
        root.setTag(token);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Object tag = root.getTag();
                // Ends quietly if a later non-stacking call has replaced the token, or if
                // something else has reset the tag.
                if (!(tag instanceof Integer) || ((Integer) tag) != token) {
                    return;
                }
                for (int idx = 0; idx < puffViews.size(); idx++) {
                    final View puff = puffViews.get(idx);
                    if (puff.getParent() != root) {
                        continue;
                    }
                    final boolean isLast = idx == puffViews.size() - 1;
                    // The drift may still run: the fade's listener would also take its end, and
                    // remove the puff before it has faded.
                    puff.animate().cancel();
                    puff.animate()
                            .alpha(0f)
                            .scaleX(1.22f)
                            .scaleY(1.22f)
                            .setStartDelay(idx * 25L)
                            .setDuration(fadeMs)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Object endTag = root.getTag();
                                    if (puff.getParent() == root) {
                                        root.removeView(puff);
                                    }
                                    // onAllEmpty runs only once this group's last puff has ended,
                                    // and only if the token is still current and the root has no
                                    // children left. If other groups or other views are still
                                    // present, it does not run.
                                    if (isLast && endTag instanceof Integer && ((Integer) endTag) == token
                                            && root.getChildCount() == 0 && onAllEmpty != null) {
                                        onAllEmpty.run();
                                    }
                                }
                            })
                            .start();
                }
            }
        }, dissipateAt);

        return token;
    }

    public static void clearSmokeLayers(FrameLayout root) {
        if (root == null) {
            return;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            try {
                // The listener is cleared before cancelling, so a pending fade's end listener
                // doesn't run on cancel and remove views or call onAllEmpty.
                root.getChildAt(i).animate().setListener(null).cancel();
            } catch (Exception ignored) {
            }
        }
        root.removeAllViews();
    }
}
