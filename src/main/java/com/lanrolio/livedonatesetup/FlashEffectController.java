/*
 * Builds a full-screen overlay from a TextureView for an optional intro video and a white View,
 * and runs a flash on it: an optional intro clip, then a solid white hold, then a decelerating
 * fade, while a synthesized decaying tone plays. startFlash chooses the path. Short plain flashes
 * stack extra white layers, a plain flash while one is showing restarts the whiteout, and every
 * other call begins a fresh sequence. Delayed runnables, animation listeners and audio threads all
 * share isCancelled and activeFlashSeq, and they drop their work once cancelInternal or a new
 * sequence bumps the counter. The constructor puts the texture and white view at child indexes 0
 * and 1, and stacked layers follow them.
 */
package com.lanrolio.livedonatesetup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Controller for View-based flash/whiteout effect.
 */
public class FlashEffectController {
    private static final String TAG = "FlashEffectController";

    /**
     * onFlashWindowPrepare runs before content is shown and passes true only for intro-video
     * sequences; onFlashWindowDismiss runs only through cancel(), never through the internal reset
     * in startFlash.
     */
    public interface Callback {
        void onFlashWindowPrepare(boolean requiresTouchIntercept);
        void onFlashWindowDismiss();
    }

    private final Context context;
    private final Callback callback;
    private final FrameLayout containerView;
    private final TextureView textureView;
    private final View solidWhiteView;
    /**
     * All timers post through this main-looper handler, so removeCallbacks with the stored
     * runnable can withdraw them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer mediaPlayer;
    private Surface videoSurface;
    private AudioTrack tinnitusTrack;
    /** Guards tinnitusTrack apart from the intro extraction, which holds this controller's lock. */
    private final Object tinnitusLock = new Object();
    /**
     * Fallback that forces the whiteout if the intro video has not completed, errored or failed in
     * time; triggerWhiteout and cancelInternal remove it.
     */
    private Runnable safetyVideoTimeoutRunnable;
    /**
     * Delayed start of the solid view's fade; pulse reposts it to replay the fade.
     */
    private Runnable pendingFadeRunnable;
    /**
     * Holds the fade runnable that pulse reposted, so a restart or cancel can withdraw it.
     */
    private Runnable pulseResetRunnable;
    /**
     * Playback task held until the TextureView's surface exists; the surface listener runs it once
     * and clears it.
     */
    private Runnable pendingSurfaceStart;

    /**
     * isWhiteoutActive is true from the white phase's start until cancel, and it is false during
     * intro playback. activeFlashSeq is snapshotted by deferred work to detect a newer sequence.
     */
    private boolean isWhiteoutActive = false;
    private boolean isCancelled = false;
    private int activeFlashSeq = 0;

    /**
     * Video size stays zero until the player reports it, which makes early transform calls a
     * no-op.
     */
    private int currentVideoWidth = 0;
    private int currentVideoHeight = 0;
    /**
     * Wall-clock end of the current white hold. It is zero after cancel and is used to chain
     * stacked layers and to tell hold from fade in pulse.
     */
    private long whiteoutEndAtMs = 0;

    public FlashEffectController(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;

        containerView = new FrameLayout(context);
        containerView.setBackgroundColor(Color.TRANSPARENT);
        containerView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        textureView = new TextureView(context);
        textureView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        textureView.setAlpha(0f);
        // The deferred task is cleared before it runs so it cannot run twice. Returning true from
        // onSurfaceTextureDestroyed lets the TextureView release the SurfaceTexture after the
        // player is freed.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                applyFitCenterTransform(width, height, currentVideoWidth, currentVideoHeight);
                if (pendingSurfaceStart != null) {
                    Runnable task = pendingSurfaceStart;
                    pendingSurfaceStart = null;
                    task.run();
                }
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                applyFitCenterTransform(width, height, currentVideoWidth, currentVideoHeight);
            }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                releaseMediaPlayer();
                return true;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
        });
        containerView.addView(textureView);

        solidWhiteView = new View(context);
        solidWhiteView.setBackgroundColor(Color.WHITE);
        solidWhiteView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        solidWhiteView.setVisibility(View.GONE);
        containerView.addView(solidWhiteView);

        // Starts extracting both intro clips in the background so later startFlash calls usually
        // find them on disk.
        ensureLocalFlashVideos();
    }

    public FrameLayout getContainerView() { return containerView; }

    /**
     * Intro playback does not count as showing, because isWhiteoutActive stays false until the
     * white phase begins.
     */
    public boolean isFlashShowing() {
        return isWhiteoutActive && !isCancelled && containerView != null
                && containerView.getVisibility() == View.VISIBLE;
    }

    /**
     * A null, blank, "instant" or "none" style means no intro. With 0.8 s and "none" a stacked
     * layer is added. With 2.0 s and "none" while a flash shows, the whiteout restarts in place.
     * With "csgo", csgo_flash.mp4 plays first under a 7500 ms timeout.
     */
    public void startFlash(double durationSec, String style) {
        boolean introActive = style != null
                && !"instant".equalsIgnoreCase(style)
                && !"none".equalsIgnoreCase(style)
                && !style.trim().isEmpty();

        if (!introActive && durationSec <= 1.15) {
            spawnStackedWhiteLayer(durationSec);
            return;
        }

        // Restarts the white phase without cancelInternal, so stacked layers and the window stay
        // up. Bumping the sequence voids the old fade and its listener, and clearing
        // isWhiteoutActive lets triggerWhiteout pass its guard.
        if (!introActive && isFlashShowing()) {
            if (pendingFadeRunnable != null) {
                mainHandler.removeCallbacks(pendingFadeRunnable);
                pendingFadeRunnable = null;
            }
            if (pulseResetRunnable != null) {
                mainHandler.removeCallbacks(pulseResetRunnable);
                pulseResetRunnable = null;
            }
            activeFlashSeq++;
            isCancelled = false;
            isWhiteoutActive = false;
            solidWhiteView.animate().setListener(null).cancel();
            containerView.setVisibility(View.VISIBLE);
            containerView.setAlpha(1f);
            containerView.setBackgroundColor(Color.TRANSPARENT);
            if (callback != null) callback.onFlashWindowPrepare(false);
            triggerWhiteout(durationSec);
            return;
        }

        // Start a new sequence
        cancelInternal(false);
        activeFlashSeq++;
        isCancelled = false;
        isWhiteoutActive = false;

        if (callback != null) callback.onFlashWindowPrepare(introActive);
        containerView.setVisibility(View.VISIBLE);
        containerView.setAlpha(1f);
        // A black background surrounds the fitted intro video for intro styles.
        containerView.setBackgroundColor(introActive ? Color.BLACK : Color.TRANSPARENT);
        solidWhiteView.animate().cancel();

        if (!introActive) {
            solidWhiteView.setVisibility(View.GONE);
            triggerWhiteout(durationSec);
            return;
        }

        // A brief white pop at the start of an intro: full opacity, then a 90 ms fade after 50 ms.
        // The end action keeps the view if the whiteout has already claimed it.
        solidWhiteView.setVisibility(View.VISIBLE);
        solidWhiteView.setAlpha(1f);
        solidWhiteView.animate()
                .alpha(0f).setStartDelay(50).setDuration(90)
                .withEndAction(new Runnable() {
                    @Override public void run() { if (!isWhiteoutActive) solidWhiteView.setVisibility(View.GONE); }
                }).start();

        String introAssetName = "csgo".equalsIgnoreCase(style) ? "csgo_flash.mp4" : "flash_intro.mp4";
        // Extraction is synchronized, so this main-thread call may wait for the background
        // extraction. The file is returned even when copying failed, hence the existence and
        // length checks.
        final File localFile = extractSingleAssetIfNeeded(introAssetName);
        if (localFile == null || !localFile.exists() || localFile.length() == 0) {
            triggerWhiteout(durationSec);
            return;
        }

        textureView.setVisibility(View.VISIBLE);
        textureView.setAlpha(0f);

        // If the clip has not finished within 7500 ms for "csgo" or 4500 ms otherwise, the white
        // phase starts anyway.
        safetyVideoTimeoutRunnable = new Runnable() {
            @Override public void run() {
                if (!isCancelled) {
                    Log.w(TAG, "Intro video safety timeout reached, jumping to whiteout");
                    triggerWhiteout(durationSec);
                }
            }
        };
        mainHandler.postDelayed(safetyVideoTimeoutRunnable, "csgo".equalsIgnoreCase(style) ? 7500 : 4500);

        Runnable playTask = new Runnable() {
            @Override public void run() {
                if (isCancelled) return;
                startMediaPlayback(localFile, durationSec);
            }
        };
        // Plays at once when the surface is ready, otherwise defers to onSurfaceTextureAvailable.
        if (textureView.isAvailable()) playTask.run();
        else pendingSurfaceStart = playTask;
    }

    /**
     * Binds a fresh player to a Surface over the current SurfaceTexture and prepares it
     * asynchronously. Every failure path calls triggerWhiteout, whose guard lets only the first
     * call per sequence act. The texture stays transparent until onPrepared.
     */
    private void startMediaPlayback(File videoFile, final double durationSec) {
        releaseMediaPlayer();
        SurfaceTexture st = textureView.getSurfaceTexture();
        if (st == null) { triggerWhiteout(durationSec); return; }

        try {
            mediaPlayer = new MediaPlayer();
            videoSurface = new Surface(st);
            mediaPlayer.setSurface(videoSurface);
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setLooping(false);
            mediaPlayer.setDataSource(videoFile.getAbsolutePath());

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
                    currentVideoWidth = w;
                    currentVideoHeight = h;
                    applyFitCenterTransform(textureView.getWidth(), textureView.getHeight(), w, h);
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // Skips starting if the safety timeout or a cancel came first.
                    if (isCancelled || isWhiteoutActive) return;
                    try {
                        currentVideoWidth = mp.getVideoWidth();
                        currentVideoHeight = mp.getVideoHeight();
                        applyFitCenterTransform(textureView.getWidth(), textureView.getHeight(),
                                currentVideoWidth, currentVideoHeight);
                        // The texture becomes opaque only now, so no stale frame shows before
                        // playback starts.
                        containerView.setBackgroundColor(Color.BLACK);
                        textureView.setAlpha(1f);
                        mp.start();
                    } catch (Exception e) {
                        Log.e(TAG, "Error starting prepared flash video", e);
                        triggerWhiteout(durationSec);
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { triggerWhiteout(durationSec); }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "MediaPlayer error: what=" + what + " extra=" + extra);
                    triggerWhiteout(durationSec);
                    // Returning true marks the error handled, which keeps MediaPlayer from also
                    // calling onCompletion.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Failed to prepare flash video", e);
            triggerWhiteout(durationSec);
        }
    }

    /**
     * For durations up to 1.15 s the hold is max(ms, 120) and the fade is 450 ms; 0.05 s gives 120
     * + 450. Longer flashes split max(ms, 1200) into 56% hold (at least 500) and the rest as fade
     * (at least 600). For 2.0 s, the 2000 ms total gives 1120 + 880. For 1.2 s it gives 672 + 600.
     * The tone lasts hold plus fade, capped at 4800 ms.
     */
    private void triggerWhiteout(final double durationSec) {
        // Completion, error, timeout and exceptions may all arrive, but only the first one starts
        // the white phase.
        if (isCancelled || isWhiteoutActive) return;
        isWhiteoutActive = true;

        if (safetyVideoTimeoutRunnable != null) {
            mainHandler.removeCallbacks(safetyVideoTimeoutRunnable);
            safetyVideoTimeoutRunnable = null;
        }
        pendingSurfaceStart = null;
        releaseMediaPlayer();
        textureView.setAlpha(0f);
        containerView.setBackgroundColor(Color.TRANSPARENT);
        solidWhiteView.animate().cancel();
        solidWhiteView.setVisibility(View.VISIBLE);
        solidWhiteView.setAlpha(1f);

        long whiteoutMs, fadeMs;
        if (durationSec <= 1.15) {
            whiteoutMs = Math.max(Math.round(durationSec * 1000), 120);
            fadeMs = 450;
        } else {
            long totalMs = Math.max(Math.round(durationSec * 1000), 1200);
            whiteoutMs = Math.max(Math.round(totalMs * 0.56), 500);
            fadeMs = Math.max(totalMs - whiteoutMs, 600);
        }
        whiteoutEndAtMs = System.currentTimeMillis() + whiteoutMs;
        playTinnitusAudio((int) Math.min(whiteoutMs + fadeMs, 4800));

        // The fade runnable and its listener act only for the sequence that scheduled them. A fade
        // that runs to its end dismisses through the public cancel(). The canceled flag ignores
        // the onAnimationEnd that follows an animator cancel.
        final int seq = activeFlashSeq;
        pendingFadeRunnable = new Runnable() {
            @Override public void run() {
                if (isCancelled || seq != activeFlashSeq) return;
                solidWhiteView.animate()
                        .alpha(0f)
                        .setDuration(fadeMs)
                        .setInterpolator(new DecelerateInterpolator(1.25f))
                        .setListener(new AnimatorListenerAdapter() {
                            private boolean canceled = false;
                            @Override public void onAnimationCancel(Animator a) { canceled = true; }
                            @Override public void onAnimationEnd(Animator a) {
                                if (!canceled && !isCancelled && seq == activeFlashSeq) cancel();
                            }
                        }).start();
            }
        };
        mainHandler.postDelayed(pendingFadeRunnable, whiteoutMs);
    }

    /**
     * Adds a white layer for a short plain flash without bumping activeFlashSeq, so earlier
     * layers' timers stay valid and layers chain into one continuous whiteout.
     */
    private void spawnStackedWhiteLayer(double durationSec) {
        isCancelled = false;
        isWhiteoutActive = true;
        if (callback != null) callback.onFlashWindowPrepare(false);
        containerView.setVisibility(View.VISIBLE);
        containerView.setAlpha(1f);
        containerView.setBackgroundColor(Color.TRANSPARENT);

        int MAX_STACK = 25;
        // Keeps at most 25 stacked layers above the two fixed children by dropping the oldest one,
        // at index 2, before adding.
        while (containerView.getChildCount() >= MAX_STACK + 2) {
            View oldLayer = containerView.getChildAt(2);
            if (oldLayer == null) break;
            oldLayer.animate().setListener(null).cancel();
            containerView.removeView(oldLayer);
        }

        long now = System.currentTimeMillis();
        long holdMs = Math.max(Math.round(durationSec * 1000), 120);
        long startAt = now;
        // A new layer arriving during a hold starts 100 ms before that hold ends, and never sooner
        // than 80 ms from now. With now 1000, end 1500 and hold 500, it starts at 1400 with delay
        // 400 and a new end of 1900. With end 1050, it starts at 1080.
        boolean sameWindow = whiteoutEndAtMs > now;
        if (sameWindow) {
            startAt = Math.max(now + 80, whiteoutEndAtMs - 100);
        }
        long delay = Math.max(0, startAt - now);
        whiteoutEndAtMs = startAt + holdMs;

        final View layerView = new View(context);
        layerView.setBackgroundColor(Color.WHITE);
        layerView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A chained layer stays transparent until its show task runs.
        layerView.setAlpha(sameWindow ? 0f : 1f);
        containerView.addView(layerView);

        final int seq = activeFlashSeq;
        // Dims the whole overlay to 0.78 about 55 ms before a chained layer appears. The guard on
        // delay above 60 keeps that post delay positive; a 400 ms delay dims at 345 ms.
        if (sameWindow && delay > 60) {
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!isCancelled && seq == activeFlashSeq) {
                        containerView.setAlpha(0.78f);
                    }
                }
            }, delay - 55);
        }
        // Restores full opacity on the container, the new layer and every older stacked layer,
        // cancelling their running fades without listeners. After holdMs, it fades every stacked
        // layer unless a later layer has moved whiteoutEndAtMs beyond now plus 40 ms, in which
        // case that layer's own timer does the fade.
        Runnable showTask = new Runnable() {
            @Override public void run() {
                if (isCancelled || seq != activeFlashSeq || layerView.getParent() == null) return;
                containerView.setAlpha(1f);
                layerView.animate().setListener(null).cancel();
                layerView.setAlpha(1f);
                // Index 2 onward skips the TextureView and the solid white view.
                for (int i = 2; i < containerView.getChildCount(); i++) {
                    View ch = containerView.getChildAt(i);
                    if (ch != null && ch != layerView) {
                        ch.animate().setListener(null).cancel();
                        ch.setAlpha(1f);
                    }
                }
                playTinnitusAudio((int) Math.min(holdMs + 450, 4800));
                mainHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (isCancelled || seq != activeFlashSeq || layerView.getParent() == null) return;
                        if (System.currentTimeMillis() < whiteoutEndAtMs - 40) return;
                        for (int i = 2; i < containerView.getChildCount(); i++) {
                            View ch = containerView.getChildAt(i);
                            if (ch == null) continue;
                            ch.animate()
                                    .alpha(0f)
                                    .setDuration(450)
                                    .setInterpolator(new DecelerateInterpolator(1.25f))
                                    .setListener(new AnimatorListenerAdapter() {
                                        private boolean canceled = false;
                                        @Override public void onAnimationCancel(Animator a) { canceled = true; }
                                        @Override public void onAnimationEnd(Animator a) {
                                            if (!canceled && !isCancelled && seq == activeFlashSeq) {
                                                // Several layers' listeners may finish. The first
                                                // one past the hold end calls cancel(), which bumps
                                                // the sequence, so the rest do nothing.
                                                if (System.currentTimeMillis() < whiteoutEndAtMs - 20) return;
                                                cancel();
                                            }
                                        }
                                    }).start();
                        }
                    }
                }, holdMs);
            }
        };
        // With no pending hold the layer shows at once, in this call.
        if (delay == 0) showTask.run();
        else mainHandler.postDelayed(showTask, delay);
    }

    /**
     * Pulsing cancels the fade animation without its listener so that fade cannot dismiss the
     * window, then returns the white view to full opacity. A pulse during the fade runs this
     * flash's fade again; a pulse during the hold leaves the pending fade as it is.
     */
    public void pulse() {
        // Pulses only reach the solid white view, and only while a white phase is live.
        if (!isWhiteoutActive || isCancelled) return;
        solidWhiteView.animate().setListener(null).cancel();
        solidWhiteView.setVisibility(View.VISIBLE);
        solidWhiteView.setAlpha(1f);
        // A time past the hold end means the fade phase. The fade is reposted now and replays its
        // full duration from opacity 1.
        if (pendingFadeRunnable != null && System.currentTimeMillis() >= whiteoutEndAtMs) {
            mainHandler.removeCallbacks(pendingFadeRunnable);
            pulseResetRunnable = pendingFadeRunnable;
            mainHandler.post(pulseResetRunnable);
        }
    }

    public void cancel() { cancelInternal(true); }

    /**
     * Flags and sequence change first, so any pending runnable, listener or audio thread that runs
     * afterwards sees the cancel. Stacked layers are removed from the end, stopping at the two
     * fixed children. View errors are swallowed so the dismiss callback still runs.
     */
    private void cancelInternal(boolean notify) {
        isCancelled = true;
        isWhiteoutActive = false;
        whiteoutEndAtMs = 0;
        activeFlashSeq++;
        pendingSurfaceStart = null;
        if (safetyVideoTimeoutRunnable != null) { mainHandler.removeCallbacks(safetyVideoTimeoutRunnable); safetyVideoTimeoutRunnable = null; }
        if (pendingFadeRunnable != null) { mainHandler.removeCallbacks(pendingFadeRunnable); pendingFadeRunnable = null; }
        if (pulseResetRunnable != null) { mainHandler.removeCallbacks(pulseResetRunnable); pulseResetRunnable = null; }
        releaseMediaPlayer();
        stopTinnitusAudio();
        try {
            while (containerView.getChildCount() > 2) {
                View last = containerView.getChildAt(containerView.getChildCount() - 1);
                if (last != null && last != textureView && last != solidWhiteView) {
                    last.animate().setListener(null).cancel();
                    containerView.removeView(last);
                } else break;
            }
            solidWhiteView.animate().setListener(null).cancel();
            solidWhiteView.setAlpha(0f);
            solidWhiteView.setVisibility(View.GONE);
            textureView.setAlpha(0f);
            containerView.setBackgroundColor(Color.TRANSPARENT);
            containerView.setVisibility(View.GONE);
        } catch (Exception ignore) {}
        if (notify && callback != null) callback.onFlashWindowDismiss();
    }

    /**
     * Without a transform, TextureView stretches the video to the view. This matrix shrinks one
     * axis back to the video's aspect and centres it. For a 1080x1920 view and 1920x1080 video,
     * the scale is min(0.5625, 1.78), giving 1080x607.5 content, scaleY 0.316 and a y offset of
     * 656.25.
     */
    private void applyFitCenterTransform(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        float sx = (float) viewWidth / videoWidth;
        float sy = (float) viewHeight / videoHeight;
        float scale = Math.min(sx, sy);
        float contentW = videoWidth * scale;
        float contentH = videoHeight * scale;
        float scaleX = contentW / viewWidth;
        float scaleY = contentH / viewHeight;
        float tx = (viewWidth - contentW) / 2f;
        float ty = (viewHeight - contentH) / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(tx, ty);
        textureView.setTransform(matrix);
    }

    /**
     * Each step has its own try because stop or reset can throw in some player states. Nulling the
     * fields makes repeated calls harmless.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try { mediaPlayer.stop(); } catch (Exception ignored) {}
            try { mediaPlayer.reset(); } catch (Exception ignored) {}
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        if (videoSurface != null) {
            try { videoSurface.release(); } catch (Exception ignored) {}
            videoSurface = null;
        }
    }

    private void ensureLocalFlashVideos() {
        // Runs off the main thread because copying video assets can be slow.
        new Thread(new Runnable() {
            @Override public void run() {
                extractSingleAssetIfNeeded("flash_intro.mp4");
                extractSingleAssetIfNeeded("csgo_flash.mp4");
            }
        }).start();
    }

    /**
     * Copies "vip-effects/<name>" from the app's assets into its files directory in 8 KB chunks.
     * Synchronizing on the controller keeps the background and main-thread calls from writing the
     * same file at once.
     */
    private synchronized File extractSingleAssetIfNeeded(String assetName) {
        File outFile = new File(context.getFilesDir(), assetName);
        // An existing non-empty file is reused. The file is returned even if extraction failed, so
        // callers check existence and length; a failed extraction deletes its partial file.
        if (outFile.exists() && outFile.length() > 0) return outFile;
        try (InputStream is = context.getAssets().open("vip-effects/" + assetName);
             FileOutputStream fos = new FileOutputStream(outFile)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
            fos.flush();
        } catch (Exception e) {
            outFile.delete();
            Log.w(TAG, "Cannot extract flash asset: " + assetName, e);
        }
        return outFile;
    }

    /**
     * Stops the current tone, then synthesizes on a new thread a 3750 Hz sine at 44100 Hz, mono
     * 16-bit, at 32% of full scale with a (1 - i/n)^1.4 envelope fading to zero. A 2000 ms tone is
     * 88200 samples, a 176400-byte static buffer.
     */
    private void playTinnitusAudio(int durationMs) {
        stopTinnitusAudio();
        final int seq = activeFlashSeq;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The sequence is checked before synthesis and again after building the track,
                    // so a cancelled or replaced flash never starts its tone.
                    if (isCancelled || seq != activeFlashSeq) return;
                    int sampleRate = 44100;
                    int numSamples = (int) (sampleRate * (durationMs / 1000.0));
                    // A zero or negative duration yields no samples and no track.
                    if (numSamples <= 0) return;
                    short[] buffer = new short[numSamples];
                    double freq = 3750.0;
                    for (int i = 0; i < numSamples; i++) {
                        double t = (double) i / sampleRate;
                        double decay = Math.pow(1.0 - (double) i / numSamples, 1.4);
                        double sample = Math.sin(2 * Math.PI * freq * t);
                        buffer[i] = (short) (sample * Short.MAX_VALUE * 0.32 * decay);
                    }
                    AudioTrack tmpTrack;
                    // Uses the builder API from Android M on, and the stream-type constructor on
                    // older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tmpTrack = new AudioTrack.Builder()
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_GAME)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build())
                                .setAudioFormat(new AudioFormat.Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .setSampleRate(sampleRate)
                                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                        .build())
                                .setBufferSizeInBytes(numSamples * 2)
                                .setTransferMode(AudioTrack.MODE_STATIC)
                                .build();
                    } else {
                        tmpTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                numSamples * 2, AudioTrack.MODE_STATIC);
                    }
                    if (isCancelled || seq != activeFlashSeq) { tmpTrack.release(); return; }
                    // In static mode the whole buffer is written before play.
                    tmpTrack.write(buffer, 0, numSamples);
                    tmpTrack.play();
                    // Any track installed by another thread in the meantime is stopped before this
                    // one takes its place.
                    synchronized (tinnitusLock) {
                        stopTinnitusAudio();
                        tinnitusTrack = tmpTrack;
                    }
                } catch (Exception ignore) {}
            }
        }).start();
    }

    /**
     * Called from the main thread and from tone threads, so the stop, release and clear happen
     * under the lock.
     */
    private void stopTinnitusAudio() {
        synchronized (tinnitusLock) {
            if (tinnitusTrack != null) {
                try { tinnitusTrack.stop(); } catch (Exception ignored) {}
                try { tinnitusTrack.release(); } catch (Exception ignored) {}
                tinnitusTrack = null;
            }
        }
    }
}
