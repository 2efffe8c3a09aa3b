/*
 * Shows a timed bomb-defusal challenge as overlay windows drawn above other apps, and plays the
 * screens that follow it. Each public call posts its work to a main-looper handler, so all fields
 * are read and written on the UI thread. startC4 builds a panel with a countdown, a progress bar,
 * a captcha drawing and either a numeric keypad or a text field, and sends each entered guess out
 * through Callback. The result comes back from outside through handleDefused or handleExplode; an
 * explosion plays a full-screen fireball and then hands a penalty to the callback or covers the
 * right half of the screen with a touch-eating lock. Each overlay kind has its own sequence
 * counter, and each delayed runnable checks the value it captured, so timers left from a replaced
 * or cancelled overlay do nothing.
 */
package com.lanrolio.livedonatesetup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance shows at most one bomb panel, one banner, one fireball and one camera lock at a
 * time, because each show method first dismisses the previous view of the same kind.
 */
public class C4BombController {

    /**
     * Receives the events this controller does not decide itself: each typed guess and the flash
     * and smoke penalties. Calls arrive on the main thread from view listeners or handler
     * runnables. If callback is null, these events are dropped.
     */
    public interface Callback {
        /**
         * Receives the c4Id given to startC4 and a trimmed, non-empty guess. Nothing here compares
         * the guess with the captcha. The panel stays up until handleDefused, handleExplode,
         * cancelAll or another startC4 removes it.
         */
        void onStreamerSubmitAttempt(String c4Id, String attempt);

        /**
         * seconds is always positive here, because triggerPenaltyAfterBlast replaces zero or a
         * negative value with 5.0.
         */
        void onTriggerFlashPenalty(double seconds);

        /**
         * seconds is always positive here, because triggerPenaltyAfterBlast replaces zero or a
         * negative value with 12.0.
         */
        void onTriggerSmokePenalty(double seconds);
    }

    private final Context context;
    private final WindowManager windowManager;
    private final Callback callback;

    /**
     * Every field below is accessed only from runnables on this handler or from view listeners,
     * both on the main thread, so plain fields are enough for the shared overlay state.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Active bomb state — chỉ 1 C4 hiện tại được active (bom mới thay thế bom cũ).
    private int activeBombSeq = 0;
    /**
     * null whenever no bomb panel is up. dismissBombSatchel clears it, and updateMissileHits and
     * the text field's Enter handler check it before acting.
     */
    private String activeC4Id = null;
    /**
     * Only "gboard_text" or "c4_num" is ever stored; startC4 turns any other mode string into
     * "c4_num".
     */
    private String activeMode = "c4_num";
    /**
     * Deadline on the elapsedRealtime clock, which does not jump when the wall clock is changed.
     * The countdown and the beep loop both derive the remaining time from it on every tick.
     */
    private long activeExpiresElapsedMs = 0L;
    /**
     * Never below 3000 ms once a bomb has started. It is the denominator of the progress-bar
     * ratio.
     */
    private long activeTotalDurationMs = 10000L;
    /**
     * Holds the digits typed on the keypad, at most 8. startC4 empties it, so digits from a
     * previous bomb never carry over.
     */
    private StringBuilder numInputBuffer = new StringBuilder();

    // Views của bom active
    private FrameLayout bombRoot = null;
    /**
     * These references point into bombRoot's view tree. dismissBombSatchel sets them all to null,
     * so a late tick or the badge update skips them through its null checks.
     */
    private EditText gboardEditText = null;
    private TextView keypadDisplayTv = null;
    private TextView countdownTv = null;
    private View progressFillView = null;
    private View progressTrackView = null;
    private View ledDotView = null;
    private TextView missileCounterTv = null;

    // Tick / beep timers
    private Runnable countdownRunnable = null;
    /**
     * Both loop runnables are kept so that dismissBombSatchel can remove their pending posts from
     * the handler.
     */
    private Runnable beepRunnable = null;
    /**
     * A second stop signal for the beep loop, besides the sequence check. startBeepLoop sets it
     * and dismissBombSatchel clears it first.
     */
    private final AtomicBoolean bombBeeping = new AtomicBoolean(false);

    // Payoff layers
    private int fireballSeq = 0;
    /**
     * fireballSeq, bannerSeq, cameraLockSeq and activeBombSeq go up each time their overlay is
     * shown and in cancelAll. A delayed runnable compares its captured value with the field and
     * acts only if they still match.
     */
    private FrameLayout fireballRoot = null;
    private Runnable fireballDismissRunnable = null;

    private int bannerSeq = 0;
    private FrameLayout bannerRoot = null;
    private Runnable bannerDismissRunnable = null;

    private int cameraLockSeq = 0;
    private FrameLayout cameraLockRoot = null;
    private TextView cameraLockCountdownTv = null;
    /**
     * Deadline on elapsedRealtime for the camera lock. It is set only after the lock window has
     * been added.
     */
    private long cameraLockEndElapsedMs = 0L;
    private Runnable cameraLockTickRunnable = null;
    private Runnable cameraLockDismissRunnable = null;

    /**
     * May be null; every use checks for that first.
     */
    private final InputMethodManager imm;

    /**
     * Views are built from the application context, not from the context passed in. If
     * windowManager is null, the show methods return early; if callback is null, guesses and
     * penalties are dropped.
     */
    public C4BombController(Context context, WindowManager windowManager, Callback callback) {
        this.context = context.getApplicationContext();
        this.windowManager = windowManager;
        this.callback = callback;
        this.imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    // ===================== Public API =====================

    public void startC4(
            final String c4Id,
            final String mode,
            final String captcha,
            final long seed,
            final double durationSec,
            final String donorLabel,
            final int missileChain,
            final int missileHits,
            final int missileMax
    ) {
        // The work is posted, not run inline, so any thread can call this. Posted work runs in
        // order, so a later startC4 replaces the panel of an earlier one.
        mainHandler.post(() -> showBombSatchelInternal(
                c4Id, mode, captcha, seed, durationSec, donorLabel, missileChain, missileHits, missileMax));
    }

    /**
     * Runs only while a bomb panel is up, and buzzes for 30 ms on each update.
     */
    public void updateMissileHits(final String c4Id, final int hits, final int max) {
        mainHandler.post(() -> {
            if (activeC4Id == null) return;
            // A null or empty c4Id matches whichever bomb is active. A non-empty id that names
            // another bomb is ignored, so a late update for a replaced bomb does not touch the new
            // badge.
            if (!TextUtils.isEmpty(c4Id) && !c4Id.equals(activeC4Id)) return;
            // A max below 1 is shown as 1; for example hits 2 with max 0 shows "🚀 2/1".
            updateMissileBadgeUi(hits, Math.max(1, max));
            vibrateShort(30);
        });
    }

    public void handleDefused(final String c4Id, final String defusedBy, final String donorName) {
        mainHandler.post(() -> {
            dismissBombSatchel();
            playDefusedSoundAsync();
            vibrateShort(45);
            final String banner;
            // Only the exact string "viewer" picks the viewer wording. Any other value, including
            // null, gives the streamer wording.
            if ("viewer".equals(defusedBy)) {
                // An empty or null donor name falls back to a fixed label. A given name is
                // upper-cased with the device's default locale.
                final String dn = TextUtils.isEmpty(donorName) ? "KHÁN GIẢ" : donorName.toUpperCase();
                banner = "🛡️ " + dn + " ĐÃ GIẢI C4 CỨU STREAMER!";
            } else {
                banner = "🟢 STREAMER ĐÃ GỠ BOM C4 THÀNH CÔNG!";
            }
            showTopBanner(banner, "#065F46", "#10B981", 2600);
        });
    }

    /**
     * Removes the bomb panel and any banner, then plays the blast sound and a 420 ms vibration. It
     * then shows the fireball and applies the penalty shortly before the fireball ends.
     */
    public void handleExplode(final String c4Id, final String label, final String penaltyType, final double penaltySec, final int explosionMs) {
        mainHandler.post(() -> {
            dismissBombSatchel();
            // The banner is removed so that an earlier defuse banner does not sit on top of the
            // blast.
            dismissBanner();
            playExplosionSoundAsync();
            vibrateShort(420);

            // The blast lasts between 850 and 2000 ms, and zero or a negative value means 1150.
            // For example 500 becomes 850, 3000 becomes 2000, and 1400 stays 1400.
            final int dur = Math.max(850, Math.min(2000, explosionMs <= 0 ? 1150 : explosionMs));
            showFireballExplosion(dur, label);
            // Captured after showFireballExplosion has bumped fireballSeq. The penalty is still
            // scheduled if the blast window could not be added. It is skipped only if cancelAll or
            // another explosion changes fireballSeq first.
            final int mySeq = fireballSeq;
            // Fires 80 ms before the fireball's own dismissal. For example a 1150 ms blast starts
            // the penalty at 1070 ms, so the penalty follows the blast without a gap.
            mainHandler.postDelayed(() -> {
                if (mySeq != fireballSeq) return;
                triggerPenaltyAfterBlast(penaltyType, penaltySec);
            }, dur - 80L);
        });
    }

    /**
     * All four counters go up first, so any delayed runnable already queued does nothing when it
     * runs. That covers the post-blast penalty, the banner, fireball and lock dismissals, and the
     * focus request. Then every overlay is removed.
     */
    public void cancelAll() {
        mainHandler.post(() -> {
            activeBombSeq++;
            fireballSeq++;
            bannerSeq++;
            cameraLockSeq++;
            dismissBombSatchel();
            dismissFireballExplosion();
            dismissBanner();
            dismissCameraLock();
        });
    }

    // ===================== Bomb Satchel =====================

    private void showBombSatchelInternal(
            final String c4Id,
            final String mode,
            final String captcha,
            final long seed,
            final double durationSec,
            final String donorLabel,
            final int missileChain,
            final int missileHits,
            final int missileMax
    ) {
        // Nếu đang có bom khác → dismiss trước (replace, không stack)
        dismissBombSatchel();
        // Cũng dismiss fireball cũ
        dismissFireballExplosion();

        // Without a WindowManager no panel is built and activeBombSeq is not bumped; only the old
        // overlays have been removed.
        if (windowManager == null) return;

        // mySeq identifies this panel. The keypad, the text field listeners, the delayed focus
        // request and both loops capture it and stop acting once another startC4 or cancelAll
        // moves activeBombSeq.
        final int mySeq = ++activeBombSeq;
        this.activeC4Id = c4Id;
        this.activeMode = "gboard_text".equals(mode) ? "gboard_text" : "c4_num";
        // A duration of zero or less means 10 s, and anything under 3 s is raised to 3 s. For
        // example 2.4 gives 3000 ms and 7.25 gives 7250 ms.
        final double durSec = durationSec > 0 ? durationSec : 10.0;
        this.activeTotalDurationMs = Math.max(3000L, Math.round(durSec * 1000));
        this.activeExpiresElapsedMs = SystemClock.elapsedRealtime() + activeTotalDurationMs;
        // Clears the keypad digits left from any previous bomb.
        this.numInputBuffer.setLength(0);

        final int[] dims = getRealScreenDimensions();
        final int screenW = dims[0];
        // The panel is the screen width minus 28 dp, held between 300 dp and 386 dp. At density
        // 2.0 a 1080 px screen gives min(772, max(600, 1024)) = 772 px.
        final int panelW = Math.min(dpToPx(386), Math.max(dpToPx(300), screenW - dpToPx(28)));

        // From Android O, windows shown over other apps must use TYPE_APPLICATION_OVERLAY; older
        // releases use TYPE_PHONE.
        final int screenType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the app underneath while the
        // panel still takes its own taps. FLAG_KEEP_SCREEN_ON keeps the display awake while the
        // panel is shown.
        final int baseFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Cho phép keypad (num_pad style) chạm; gboard cần focusable
        final int flags = "c4_num".equals(activeMode)
                ? baseFlags
                : (baseFlags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Height is WRAP_CONTENT, so the window grows to fit whichever input row the mode adds
        // below.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                panelW,
                WindowManager.LayoutParams.WRAP_CONTENT,
                screenType,
                flags,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = dpToPx("gboard_text".equals(activeMode) ? 10 : 22);
        // Only the text mode asks for the soft keyboard. ALWAYS_VISIBLE shows the keyboard when
        // the window gains focus, and ADJUST_NOTHING keeps the keyboard from moving or resizing
        // the panel.
        if ("gboard_text".equals(activeMode)) {
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        }

        // bombRoot is the view added to the window manager and the one that dismissBombSatchel
        // removes.
        bombRoot = new FrameLayout(context);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(10));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setCornerRadius(dpToPx(14));
        panelBg.setColors(new int[]{
                Color.parseColor("#F2141824"),
                Color.parseColor("#F2090D16")
        });
        panelBg.setStroke(dpToPx(2), Color.parseColor("#EF4444"));
        panel.setBackground(panelBg);

        // Top hazard stripe
        HazardStripeView hazard = new HazardStripeView(context);
        LinearLayout.LayoutParams hazardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(7));
        hazardLp.bottomMargin = dpToPx(6);
        panel.addView(hazard, hazardLp);

        // Header row: LED dot + title + countdown
        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        ledDotView = new View(context);
        GradientDrawable ledDrawable = new GradientDrawable();
        ledDrawable.setShape(GradientDrawable.OVAL);
        ledDrawable.setColor(Color.parseColor("#EF4444"));
        ledDotView.setBackground(ledDrawable);
        LinearLayout.LayoutParams ledLp = new LinearLayout.LayoutParams(dpToPx(10), dpToPx(10));
        ledLp.rightMargin = dpToPx(7);
        topRow.addView(ledDotView, ledLp);

        TextView titleTv = new TextView(context);
        final String modeLabel = "gboard_text".equals(activeMode) ? "CHỮ + SỐ" : "MẬT MÃ SỐ";
        // Shows the bomb's place in a chain: missileChain 0 adds nothing, and 2 adds " x3".
        final String chainTag = missileChain > 0 ? (" x" + (missileChain + 1)) : "";
        String shortDonor = donorLabel == null ? "" : donorLabel.trim();
        // The donor label is trimmed and cut to 14 characters plus an ellipsis; a 20-character
        // label keeps its first 14.
        if (shortDonor.length() > 14) shortDonor = shortDonor.substring(0, 14) + "…";
        // With a donor label the title names the donor. Without one, it names the input mode
        // instead.
        final String displayLabel = shortDonor.isEmpty()
                ? ("💣 BOM C4" + chainTag + " • " + modeLabel)
                : ("💣 " + shortDonor.toUpperCase() + " ĐẶT BOM C4" + chainTag);
        titleTv.setText(displayLabel);
        titleTv.setTextColor(Color.parseColor("#FCA5A5"));
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setSingleLine(true);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        topRow.addView(titleTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        countdownTv = new TextView(context);
        countdownTv.setText("10.0s");
        countdownTv.setTextColor(Color.parseColor("#FACC15"));
        countdownTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        countdownTv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        topRow.addView(countdownTv);
        panel.addView(topRow);

        // Progress bar (time left)
        {
            // The fill always spans the whole track. The countdown shrinks it with scaleX around
            // its left edge instead of changing its layout width.
            FrameLayout track = new FrameLayout(context);
            GradientDrawable trackBg = new GradientDrawable();
            trackBg.setCornerRadius(dpToPx(3));
            trackBg.setColor(Color.parseColor("#33EF4444"));
            track.setBackground(trackBg);
            LinearLayout.LayoutParams trackLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(5));
            trackLp.topMargin = dpToPx(5);
            trackLp.bottomMargin = dpToPx(6);

            progressFillView = new View(context);
            GradientDrawable fillBg = new GradientDrawable();
            fillBg.setCornerRadius(dpToPx(3));
            fillBg.setColors(new int[]{
                    Color.parseColor("#FACC15"),
                    Color.parseColor("#EF4444")
            });
            fillBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            progressFillView.setBackground(fillBg);
            track.addView(progressFillView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Kept only so the countdown can check that the track has been laid out (width above
            // 0) before scaling the fill.
            progressTrackView = track;
            panel.addView(track, trackLp);
        }

        // Captcha canvas
        C4CaptchaCanvasView captchaView = new C4CaptchaCanvasView(context);
        // The captcha, seed and mode go to the canvas view, which draws the challenge. The panel
        // never compares the input with the captcha; the guess is only forwarded through
        // submitAttempt.
        captchaView.setCaptcha(captcha, seed, activeMode);
        LinearLayout.LayoutParams captchaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx("gboard_text".equals(activeMode) ? 74 : 68));
        panel.addView(captchaView, captchaLp);

        // Warning line + missile counter badge
        LinearLayout warningRow = new LinearLayout(context);
        warningRow.setOrientation(LinearLayout.HORIZONTAL);
        warningRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams warnRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        warnRowLp.topMargin = dpToPx(5);

        TextView warning = new TextView(context);
        warning.setText("🛡️ Sai 1 lần = NỔ! Chat mã hoặc Donate 5K/10Xu ghi 'CUU'");
        warning.setTextColor(Color.parseColor("#FDE047"));
        warning.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.8f);
        warning.setTypeface(Typeface.DEFAULT_BOLD);
        warning.setSingleLine(true);
        warningRow.addView(warning, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        missileCounterTv = new TextView(context);
        missileCounterTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        missileCounterTv.setTypeface(Typeface.DEFAULT_BOLD);
        missileCounterTv.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        warningRow.addView(missileCounterTv);
        panel.addView(warningRow, warnRowLp);
        // Fills the badge right away with the counts passed to startC4; later updateMissileHits
        // calls repaint it.
        updateMissileBadgeUi(missileHits, Math.max(1, missileMax));

        // Mode-specific input
        if ("c4_num".equals(activeMode)) {
            keypadDisplayTv = new TextView(context);
            keypadDisplayTv.setGravity(Gravity.CENTER);
            // Six underscores mark an empty entry; refreshNumericDisplay shows the same
            // placeholder again when the buffer empties.
            keypadDisplayTv.setText("_ _ _ _ _ _");
            keypadDisplayTv.setTextColor(Color.parseColor("#6EE7B7"));
            keypadDisplayTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            keypadDisplayTv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            keypadDisplayTv.setLetterSpacing(0.18f);
            keypadDisplayTv.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
            GradientDrawable dispBg = new GradientDrawable();
            dispBg.setCornerRadius(dpToPx(8));
            dispBg.setColor(Color.parseColor("#0F172A"));
            dispBg.setStroke(dpToPx(1), Color.parseColor("#334155"));
            keypadDisplayTv.setBackground(dispBg);
            LinearLayout.LayoutParams dispLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dispLp.topMargin = dpToPx(6);
            panel.addView(keypadDisplayTv, dispLp);

            // Each key's listener captures this bomb's c4Id and mySeq, so taps from an older
            // keypad cannot act on a newer bomb.
            GridLayout keypad = buildNumericKeypad(c4Id, mySeq);
            LinearLayout.LayoutParams kpLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            kpLp.topMargin = dpToPx(6);
            panel.addView(keypad, kpLp);
        } else {
            LinearLayout inputRow = new LinearLayout(context);
            inputRow.setOrientation(LinearLayout.HORIZONTAL);
            inputRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams inputRowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inputRowLp.topMargin = dpToPx(7);

            gboardEditText = new EditText(context);
            gboardEditText.setHint("Gõ đúng HOA/thường rồi Enter...");
            gboardEditText.setHintTextColor(Color.parseColor("#64748B"));
            gboardEditText.setTextColor(Color.parseColor("#F8FAFC"));
            gboardEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            gboardEditText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            gboardEditText.setSingleLine(true);
            // NO_SUGGESTIONS stops the keyboard from proposing corrections. The text is sent
            // exactly as typed, apart from trimming, so letter case matters.
            gboardEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // NO_EXTRACT_UI and NO_FULLSCREEN keep the keyboard from replacing the overlay with a
            // full-screen editor. IME_ACTION_DONE sets the action key.
            gboardEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_ACTION_DONE);
            gboardEditText.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
            GradientDrawable inputBg = new GradientDrawable();
            inputBg.setCornerRadius(dpToPx(8));
            inputBg.setColor(Color.parseColor("#0F172A"));
            inputBg.setStroke(dpToPx(1), Color.parseColor("#38BDF8"));
            gboardEditText.setBackground(inputBg);
            gboardEditText.setOnEditorActionListener((v, actionId, event) -> {
                // Accepts the DONE or GO action, or a hardware Enter key-down. The event is
                // checked for null before it is read.
                boolean submit = actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
                // Only the current panel handles the action. Returning true consumes it, so the
                // default DONE handling, which would hide the keyboard, is skipped.
                if (submit && mySeq == activeBombSeq && activeC4Id != null) {
                    String txt = gboardEditText.getText() != null ? gboardEditText.getText().toString().trim() : "";
                    // Blank text is not sent but still counts as consumed. The field is not
                    // cleared after sending.
                    if (!txt.isEmpty()) submitAttempt(c4Id, txt);
                    return true;
                }
                return false;
            });
            LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            inputLp.rightMargin = dpToPx(8);
            inputRow.addView(gboardEditText, inputLp);

            Button submitBtn = new Button(context);
            submitBtn.setText("GỠ BOM");
            submitBtn.setAllCaps(false);
            submitBtn.setTextColor(Color.WHITE);
            submitBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            submitBtn.setTypeface(Typeface.DEFAULT_BOLD);
            submitBtn.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8));
            GradientDrawable subBg = new GradientDrawable();
            subBg.setCornerRadius(dpToPx(8));
            subBg.setColor(Color.parseColor("#16A34A"));
            submitBtn.setBackground(subBg);
            // The button takes the same submit path as Enter. It checks the sequence and that the
            // field still exists.
            submitBtn.setOnClickListener(v -> {
                if (mySeq != activeBombSeq || gboardEditText == null) return;
                String txt = gboardEditText.getText() != null ? gboardEditText.getText().toString().trim() : "";
                if (!txt.isEmpty()) submitAttempt(c4Id, txt);
            });
            inputRow.addView(submitBtn);
            panel.addView(inputRow, inputRowLp);
        }

        bombRoot.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // If addView throws, bombRoot is cleared and the method returns before the countdown and
        // beep loops start. No timer then runs for a panel that never appeared.
        try {
            windowManager.addView(bombRoot, params);
        } catch (Exception e) {
            bombRoot = null;
            return;
        }

        // Focus is requested at once. A second try 90 ms later requests focus from touch and
        // forces the soft keyboard open, and is skipped if the panel has been replaced by then.
        if ("gboard_text".equals(activeMode) && gboardEditText != null) {
            gboardEditText.requestFocus();
            mainHandler.postDelayed(() -> {
                if (mySeq != activeBombSeq || gboardEditText == null) return;
                gboardEditText.requestFocusFromTouch();
                if (imm != null) {
                    imm.showSoftInput(gboardEditText, InputMethodManager.SHOW_FORCED);
                }
            }, 90);
        }

        // Both loops post their first tick immediately and stop themselves once mySeq no longer
        // matches.
        startCountdownLoop(mySeq);
        startBeepLoop(mySeq);
    }

    /**
     * Lays the 12 keys out row by row: key i goes to column i % 3 and row i / 3. So ⌫ (index 9)
     * lands at row 3, column 0, and GỠ BOM (index 11) at row 3, column 2.
     */
    private GridLayout buildNumericKeypad(final String c4Id, final int mySeq) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        grid.setRowCount(4);
        final String[] keys = {"1","2","3","4","5","6","7","8","9","⌫","0","GỠ BOM"};
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            Button b = new Button(context);
            b.setText(key);
            b.setAllCaps(false);
            b.setTextColor(Color.WHITE);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, "GỠ BOM".equals(key) ? 12.5f : 16);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            // Both minimum heights are zeroed, so the Button's default minimum does not make a key
            // taller than its text plus the 8 dp padding.
            b.setMinimumHeight(0);
            b.setMinHeight(0);
            b.setPadding(0, dpToPx(8), 0, dpToPx(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dpToPx(7));
            if ("GỠ BOM".equals(key)) {
                bg.setColor(Color.parseColor("#16A34A"));
            } else if ("⌫".equals(key)) {
                bg.setColor(Color.parseColor("#B91C1C"));
            } else {
                bg.setColor(Color.parseColor("#1E293B"));
                bg.setStroke(dpToPx(1), Color.parseColor("#334155"));
            }
            b.setBackground(bg);

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Width 0 with a column weight of 1 makes the three columns share the grid width
            // equally.
            lp.columnSpec = GridLayout.spec(i % 3, 1f);
            lp.rowSpec = GridLayout.spec(i / 3);
            int margin = dpToPx(3);
            lp.setMargins(margin, margin, margin, margin);
            b.setOnClickListener(v -> {
                // A tap on a keypad left over from a replaced panel is ignored before it vibrates.
                if (mySeq != activeBombSeq) return;
                vibrateShort(15);
                if ("⌫".equals(key)) {
                    // Backspace on an empty buffer only refreshes the display.
                    if (numInputBuffer.length() > 0) numInputBuffer.deleteCharAt(numInputBuffer.length() - 1);
                    refreshNumericDisplay();
                } else if ("GỠ BOM".equals(key)) {
                    // Sends the buffer without clearing it; an empty buffer sends nothing.
                    String attempt = numInputBuffer.toString().trim();
                    if (!attempt.isEmpty()) submitAttempt(c4Id, attempt);
                } else {
                    // Input stops at 8 digits. A further digit still vibrates but is not added.
                    if (numInputBuffer.length() < 8) numInputBuffer.append(key);
                    refreshNumericDisplay();
                }
            });
            grid.addView(b, lp);
        }
        return grid;
    }

    /**
     * Does nothing without a keypad display. It shows the grey placeholder when the buffer is
     * empty and the digits in green otherwise.
     */
    private void refreshNumericDisplay() {
        if (keypadDisplayTv == null) return;
        if (numInputBuffer.length() == 0) {
            keypadDisplayTv.setText("_ _ _ _ _ _");
            keypadDisplayTv.setTextColor(Color.parseColor("#64748B"));
        } else {
            keypadDisplayTv.setText(numInputBuffer.toString());
            keypadDisplayTv.setTextColor(Color.parseColor("#6EE7B7"));
        }
    }

    /**
     * Does nothing while no panel is built. The badge turns red once there is at least one hit and
     * grey at zero, using a new background drawable on each call.
     */
    private void updateMissileBadgeUi(int hits, int max) {
        if (missileCounterTv == null) return;
        missileCounterTv.setText("🚀 " + hits + "/" + max);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(6));
        if (hits > 0) {
            bg.setColor(Color.parseColor("#B91C1C"));
            missileCounterTv.setTextColor(Color.parseColor("#FEF08A"));
        } else {
            bg.setColor(Color.parseColor("#1E293B"));
            missileCounterTv.setTextColor(Color.parseColor("#94A3B8"));
        }
        missileCounterTv.setBackground(bg);
    }

    /**
     * This is the only way a guess leaves the controller; a null callback drops it.
     */
    private void submitAttempt(String c4Id, String attempt) {
        if (callback != null) callback.onStreamerSubmitAttempt(c4Id, attempt);
    }

    /**
     * Ticks every 50 ms. Each tick computes the remaining time from the fixed deadline instead of
     * counting down, so a late tick does not make the display drift.
     */
    private void startCountdownLoop(final int mySeq) {
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops once another bomb or cancelAll has bumped activeBombSeq, or once the panel
                // window is gone.
                if (mySeq != activeBombSeq || bombRoot == null) return;
                final long nowMs = SystemClock.elapsedRealtime();
                final long remainMs = Math.max(0L, activeExpiresElapsedMs - nowMs);
                if (countdownTv != null) {
                    // One decimal place, for example 2360 ms shows "2.4s". Locale.US keeps a dot
                    // as the decimal separator. The text turns red at 3 s or less.
                    countdownTv.setText(String.format(Locale.US, "%.1fs", remainMs / 1000.0));
                    countdownTv.setTextColor(Color.parseColor(remainMs <= 3000 ? "#FF4444" : "#FACC15"));
                }
                // The ratio is clamped to 0..1, for example 2500 ms left of 10000 gives 0.25. The
                // track's width is checked because scaling has no visible effect before layout.
                if (progressFillView != null && progressTrackView != null && progressTrackView.getWidth() > 0) {
                    final float ratio = Math.max(0f, Math.min(1f,
                            remainMs / (float) Math.max(1L, activeTotalDurationMs)));
                    progressFillView.setPivotX(0f);
                    progressFillView.setScaleX(ratio);
                }
                // The loop ends after the tick that shows 0.0s. Reaching zero leaves the panel up
                // until handleDefused, handleExplode, cancelAll or another startC4 removes it.
                if (remainMs > 0) {
                    mainHandler.postDelayed(this, 50);
                }
            }
        };
        mainHandler.post(countdownRunnable);
    }

    /**
     * Each beep flashes the LED, may pulse the countdown and plays a tone. It then reschedules
     * itself with a shorter interval as the deadline nears.
     */
    private void startBeepLoop(final int mySeq) {
        bombBeeping.set(true);
        beepRunnable = new Runnable() {
            @Override
            public void run() {
                if (mySeq != activeBombSeq || !bombBeeping.get()) return;
                final long nowMs = SystemClock.elapsedRealtime();
                final long remainMs = Math.max(0L, activeExpiresElapsedMs - nowMs);

                // The LED jumps to full brightness and fades to 0.18 alpha over 95 ms, giving one
                // blink per beep.
                if (ledDotView != null) {
                    ledDotView.setAlpha(1f);
                    ledDotView.animate().alpha(0.18f).setDuration(95).start();
                }
                // In the last 5 seconds the countdown text pops to 114% and shrinks back over 110
                // ms on each beep.
                if (remainMs <= 5000L && countdownTv != null) {
                    countdownTv.setScaleX(1.14f);
                    countdownTv.setScaleY(1.14f);
                    countdownTv.animate().scaleX(1.0f).scaleY(1.0f).setDuration(110).start();
                }
                // From 1.6 s left, the shorter panic beep (65 ms instead of 85) is played. Each
                // call synthesizes and plays on its own thread.
                playSingleC4BeepAsync(remainMs <= 1600L);

                // Beeps speed up as time runs out: with 6000 ms left the next beep is 520 ms away,
                // and with 1000 ms left it is 120 ms away.
                long interval;
                if (remainMs <= 1500L) interval = 120L;
                else if (remainMs <= 3000L) interval = 190L;
                else if (remainMs <= 5000L) interval = 300L;
                else if (remainMs <= 7500L) interval = 520L;
                else interval = 820L;
                // Stops rescheduling once 90 ms or less remain, so the beep loop ends near the
                // deadline without any dismissal.
                if (remainMs > 90L) mainHandler.postDelayed(this, interval);
            }
        };
        // Beep lần đầu ngay khi spawn
        mainHandler.post(beepRunnable);
    }

    /**
     * Every step checks for null, so startC4 and handleExplode can call it with no panel up. It
     * does not bump activeBombSeq; it removes the pending loop runnables from the handler directly
     * and clears the view references.
     */
    private void dismissBombSatchel() {
        bombBeeping.set(false);
        activeC4Id = null;
        if (countdownRunnable != null) {
            mainHandler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
        }
        if (beepRunnable != null) {
            mainHandler.removeCallbacks(beepRunnable);
            beepRunnable = null;
        }
        // The keyboard is hidden before the window is removed, while the text field still has its
        // window token. A failure here is ignored.
        if (gboardEditText != null && imm != null) {
            try { imm.hideSoftInputFromWindow(gboardEditText.getWindowToken(), 0); } catch (Exception ignored) {}
        }
        gboardEditText = null;
        keypadDisplayTv = null;
        countdownTv = null;
        progressFillView = null;
        progressTrackView = null;
        ledDotView = null;
        missileCounterTv = null;
        if (bombRoot != null && windowManager != null) {
            // Errors from removing a view that is already detached are swallowed, and bombRoot is
            // cleared either way.
            try { windowManager.removeView(bombRoot); } catch (Exception ignored) {}
            bombRoot = null;
        }
    }

    // ===================== Banner =====================

    private void showTopBanner(final String text, final String bgColor, final String strokeColor, final long ttlMs) {
        // Only one banner exists at a time: a new one replaces the old and starts its own
        // time-to-live.
        dismissBanner();
        if (windowManager == null) return;
        final int mySeq = ++bannerSeq;
        final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_TOUCHABLE lets every touch pass through the banner to whatever is below it.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.y = dpToPx(24);

        bannerRoot = new FrameLayout(context);
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(dpToPx(18), dpToPx(10), dpToPx(18), dpToPx(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(12));
        bg.setColor(Color.parseColor(bgColor));
        bg.setStroke(dpToPx(2), Color.parseColor(strokeColor));
        tv.setBackground(bg);
        bannerRoot.addView(tv);

        try { windowManager.addView(bannerRoot, lp); }
        catch (Exception e) { bannerRoot = null; return; }

        // Removes the banner after ttlMs unless a newer banner or cancelAll has moved bannerSeq in
        // the meantime.
        bannerDismissRunnable = () -> { if (mySeq == bannerSeq) dismissBanner(); };
        mainHandler.postDelayed(bannerDismissRunnable, ttlMs);
    }

    private void dismissBanner() {
        if (bannerDismissRunnable != null) {
            mainHandler.removeCallbacks(bannerDismissRunnable);
            bannerDismissRunnable = null;
        }
        if (bannerRoot != null && windowManager != null) {
            try { windowManager.removeView(bannerRoot); } catch (Exception ignored) {}
            bannerRoot = null;
        }
    }

    // ===================== Fireball explosion =====================

    private void showFireballExplosion(final int durationMs, final String donorLabel) {
        // fireballSeq goes up only after the window-manager check, and is bumped even if addView
        // later fails.
        dismissFireballExplosion();
        if (windowManager == null) return;
        final int mySeq = ++fireballSeq;
        final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The window covers the whole screen. FLAG_LAYOUT_NO_LIMITS lets it extend past the normal
        // screen bounds, and NOT_TOUCHABLE lets touches pass through during the blast.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        fireballRoot = new FrameLayout(context);
        FireballExplosionView blast = new FireballExplosionView(context, durationMs);
        fireballRoot.addView(blast, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try { windowManager.addView(fireballRoot, lp); }
        catch (Exception e) { fireballRoot = null; return; }
        // The fireball removes itself after durationMs; handleExplode's penalty runnable fires 80
        // ms before this.
        fireballDismissRunnable = () -> { if (mySeq == fireballSeq) dismissFireballExplosion(); };
        mainHandler.postDelayed(fireballDismissRunnable, durationMs);
    }

    private void dismissFireballExplosion() {
        if (fireballDismissRunnable != null) {
            mainHandler.removeCallbacks(fireballDismissRunnable);
            fireballDismissRunnable = null;
        }
        if (fireballRoot != null && windowManager != null) {
            try { windowManager.removeView(fireballRoot); } catch (Exception ignored) {}
            fireballRoot = null;
        }
    }

    /**
     * "flashbang" and "smoke" go to the callback, with 5 s and 12 s as defaults for a value of
     * zero or less. Every other type, including null, shows the camera lock here.
     */
    private void triggerPenaltyAfterBlast(String penaltyType, double penaltySec) {
        if ("flashbang".equals(penaltyType)) {
            if (callback != null) {
                callback.onTriggerFlashPenalty(penaltySec > 0 ? penaltySec : 5.0);
            }
            return;
        }
        if ("smoke".equals(penaltyType)) {
            if (callback != null) {
                callback.onTriggerSmokePenalty(penaltySec > 0 ? penaltySec : 12.0);
            }
            return;
        }
        // other penalty types → right-half camera lock
        final long ms = Math.round((penaltySec > 0 ? penaltySec : 8.0) * 1000.0);
        // A value of zero or less means 8 s; for example 6.5 becomes 6500 ms.
        showRightHalfCameraLock(ms);
    }

    // ===================== Camera Lock (RIGHT HALF) =====================

    public void showRightHalfCameraLock(final long durationMs) {
        // The work is posted, so any thread can call this. When triggerPenaltyAfterBlast calls it,
        // the lock appears one handler turn later.
        mainHandler.post(() -> {
            dismissCameraLock();
            if (windowManager == null) return;
            final int mySeq = ++cameraLockSeq;
            final int[] dims = getRealScreenDimensions();
            final int sw = dims[0];
            final int sh = dims[1];
            // On a 1081 px wide screen splitX is 540 and widthRight is 541, so the odd pixel goes
            // to the right half. The width is never under 100 px.
            final int splitX = sw / 2;
            final int widthRight = Math.max(100, sw - splitX);
            final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // This constructor sets x = splitX and y = 0. With TOP|LEFT gravity those are offsets
            // from the top-left corner, so the window covers the full height from the middle to
            // the right edge.
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    widthRight,
                    sh,
                    splitX,
                    0,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;

            // The window is not marked NOT_TOUCHABLE, so touches on the right half land here and
            // are consumed. FLAG_NOT_FOCUSABLE also turns on not-touch-modal, so touches on the
            // left half still reach the app below.
            cameraLockRoot = new FrameLayout(context) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    return true; // nuốt mọi event, không cho touch xuyên xuống camera
                }
            };
            cameraLockRoot.setClickable(true);
            cameraLockRoot.setFocusable(false);

            GradientDrawable bg = new GradientDrawable();
            // A partly transparent red gradient, running top to bottom by default, so the screen
            // underneath stays visible.
            bg.setColors(new int[]{
                    Color.argb(132, 127, 29, 29),
                    Color.argb(162, 48, 8, 12)
            });
            bg.setStroke(dpToPx(3), Color.parseColor("#EF4444"));
            cameraLockRoot.setBackground(bg);

            HazardStripeView topH = new HazardStripeView(context);
            FrameLayout.LayoutParams hLpTop = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(14), Gravity.TOP);
            cameraLockRoot.addView(topH, hLpTop);

            HazardStripeView botH = new HazardStripeView(context);
            FrameLayout.LayoutParams hLpBot = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(14), Gravity.BOTTOM);
            cameraLockRoot.addView(botH, hLpBot);

            LinearLayout center = new LinearLayout(context);
            center.setOrientation(LinearLayout.VERTICAL);
            center.setGravity(Gravity.CENTER_HORIZONTAL);
            center.setPadding(dpToPx(22), dpToPx(16), dpToPx(22), dpToPx(16));
            GradientDrawable cboxBg = new GradientDrawable();
            cboxBg.setCornerRadius(dpToPx(16));
            cboxBg.setColor(Color.parseColor("#DD090D16"));
            cboxBg.setStroke(dpToPx(2), Color.parseColor("#FACC15"));
            center.setBackground(cboxBg);

            LinearLayout.LayoutParams centerLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView aim = new TextView(context);
            aim.setText("🎯 AIM LOCKED");
            aim.setTextColor(Color.parseColor("#FACC15"));
            aim.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            aim.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            aim.setGravity(Gravity.CENTER);
            center.addView(aim, centerLp);

            TextView hint = new TextView(context);
            hint.setText("🔒 KHÓA TÂM & XOAY CAMERA PHẢI!");
            hint.setTextColor(Color.parseColor("#FEE2E2"));
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            hint.setTypeface(Typeface.DEFAULT_BOLD);
            hint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hLp.topMargin = dpToPx(4);
            center.addView(hint, hLp);

            cameraLockCountdownTv = new TextView(context);
            // Shows the requested duration at first; the tick posted after the window is added
            // overwrites it at once.
            cameraLockCountdownTv.setText(String.format(Locale.US, "%.1fs", durationMs / 1000.0));
            cameraLockCountdownTv.setTextColor(Color.parseColor("#FACC15"));
            cameraLockCountdownTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            cameraLockCountdownTv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            cameraLockCountdownTv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cdLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cdLp.topMargin = dpToPx(6);
            cdLp.bottomMargin = dpToPx(6);
            center.addView(cameraLockCountdownTv, cdLp);

            TextView foot = new TextView(context);
            foot.setText("🛡️ Gửi 5K Zypage / 10 Xu ghi 'CUU' hoặc dùng nửa TRÁI di chuyển");
            foot.setTextColor(Color.parseColor("#FCA5A5"));
            foot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            foot.setGravity(Gravity.CENTER);
            center.addView(foot, centerLp);

            FrameLayout.LayoutParams centerLayout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            cameraLockRoot.addView(center, centerLayout);

            try { windowManager.addView(cameraLockRoot, lp); }
            catch (Exception e) { cameraLockRoot = null; return; }

            // The deadline and the auto-dismiss both use at least 1000 ms; for example a 400 ms
            // request keeps the lock up for 1 s.
            cameraLockEndElapsedMs = SystemClock.elapsedRealtime() + Math.max(1000L, durationMs);

            // Refreshes the countdown label every 100 ms from the deadline and stops once the lock
            // is replaced, removed or reaches zero.
            cameraLockTickRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mySeq != cameraLockSeq || cameraLockRoot == null) return;
                    final long remain = Math.max(0L, cameraLockEndElapsedMs - SystemClock.elapsedRealtime());
                    if (cameraLockCountdownTv != null) {
                        cameraLockCountdownTv.setText(String.format(Locale.US, "%.1fs", remain / 1000.0));
                    }
                    if (remain > 0L) mainHandler.postDelayed(this, 100);
                }
            };
            mainHandler.post(cameraLockTickRunnable);

            // Removes the lock when its time is up, unless a newer lock or cancelAll has moved
            // cameraLockSeq first.
            cameraLockDismissRunnable = () -> { if (mySeq == cameraLockSeq) dismissCameraLock(); };
            mainHandler.postDelayed(cameraLockDismissRunnable, Math.max(1000L, durationMs));
        });
    }

    /**
     * Removes both pending runnables before the window, so no tick runs against a removed lock.
     * Like the other dismiss methods, it can run with nothing shown.
     */
    private void dismissCameraLock() {
        if (cameraLockTickRunnable != null) {
            mainHandler.removeCallbacks(cameraLockTickRunnable);
            cameraLockTickRunnable = null;
        }
        if (cameraLockDismissRunnable != null) {
            mainHandler.removeCallbacks(cameraLockDismissRunnable);
            cameraLockDismissRunnable = null;
        }
        cameraLockCountdownTv = null;
        if (cameraLockRoot != null && windowManager != null) {
            try { windowManager.removeView(cameraLockRoot); } catch (Exception ignored) {}
            cameraLockRoot = null;
        }
    }

    // ===================== Audio cues =====================

    private void playSingleC4BeepAsync(final boolean panicMode) {
        // Synthesis and playback run on a new thread because playPcmBuffer blocks until the sound
        // ends.
        new Thread(() -> {
            try {
                final int fs = 22050;
                final int totalMs = panicMode ? 65 : 85;
                // At 22050 Hz a normal 85 ms beep is 22050 * 85 / 1000 = 1874 samples, and a 65 ms
                // panic beep is 1433.
                final int n = fs * totalMs / 1000;
                short[] pcm = new short[n];
                for (int i = 0; i < n; i++) {
                    double t = i / (double) fs;
                    double env = 1.0;
                    // The volume ramps up over 60 samples, then falls linearly to 0 at the end of
                    // the buffer; at i = 937 of 1874 it is 0.5.
                    if (i < 60) env = i / 60.0;
                    else env = Math.max(0.0, 1.0 - (i / (double) n));
                    // A tone plus one about an octave below, weighted 0.72 and 0.28. The weights
                    // add up to 1, so the peak stays at or under 22000, inside the 16-bit range.
                    double v = Math.sin(2 * Math.PI * 4185.0 * t) * 0.72
                            + Math.sin(2 * Math.PI * 2092.0 * t) * 0.28;
                    pcm[i] = (short) (v * env * 22000);
                }
                playPcmBuffer(fs, pcm);
            } catch (Exception ignored) {}
        }, "C4BeepAudio").start();
    }

    /**
     * Three rising notes, each 110 ms, placed one after another in a single buffer.
     */
    private void playDefusedSoundAsync() {
        new Thread(() -> {
            try {
                final int fs = 22050;
                final double[] freqs = {587.33, 783.99, 1046.50};
                final int noteMs = 110;
                // Each note is 22050 * 110 / 1000 = 2425 samples, so the buffer holds 7275.
                final int n = fs * noteMs / 1000;
                short[] pcm = new short[n * freqs.length];
                for (int k = 0; k < freqs.length; k++) {
                    double f = freqs[k];
                    for (int i = 0; i < n; i++) {
                        double t = i / (double) fs;
                        // A half-sine envelope starts and ends each note at zero, so there is no
                        // jump in the waveform where two notes meet.
                        double env = Math.sin(Math.PI * (i / (double) n));
                        double v = Math.sin(2 * Math.PI * f * t) * env;
                        pcm[k * n + i] = (short) (v * 19000);
                    }
                }
                playPcmBuffer(fs, pcm);
            } catch (Exception ignored) {}
        }, "C4DefuseAudio").start();
    }

    /**
     * A 1.15 s rumble made of a falling low sine plus raw and smoothed noise, all under a decaying
     * envelope.
     */
    private void playExplosionSoundAsync() {
        new Thread(() -> {
            try {
                final int fs = 22050;
                // 22050 * 1.15 truncates to 25357 samples.
                final int n = (int) (fs * 1.15);
                short[] pcm = new short[n];
                // The fixed seed makes every explosion produce the same noise, so all explosions
                // sound identical.
                Random rnd = new Random(1337);
                double lastNoise = 0;
                for (int i = 0; i < n; i++) {
                    double t = i / (double) fs;
                    // The volume decays as e^(-3.4 t), which is about 0.14 at 0.58 s. The first
                    // 160 samples also ramp up linearly.
                    double env = Math.exp(-3.4 * t);
                    if (i < 160) env *= (i / 160.0);
                    // The pitch falls linearly from 95 Hz to 30 Hz over the first 1/2.4 ≈ 0.42 s,
                    // then stays at 30 Hz.
                    double f = 95.0 - Math.min(1.0, t * 2.4) * 65.0;
                    double sub = Math.sin(2 * Math.PI * f * t) * Math.exp(-4.5 * t) * 0.65;
                    double noise = (rnd.nextDouble() * 2 - 1);
                    // A one-pole low-pass on the noise (78% old value, 22% new sample) gives the
                    // darker rumble; some raw noise is mixed back in for crackle.
                    lastNoise = lastNoise * 0.78 + noise * 0.22;
                    double v = (sub + lastNoise * 0.85 + noise * 0.25) * env * 1.4;
                    // The 1.4 gain can push the signal past full scale, so it is clipped to -1..1
                    // before scaling to 32000.
                    v = Math.max(-1.0, Math.min(1.0, v));
                    pcm[i] = (short) (v * 32000);
                }
                playPcmBuffer(fs, pcm);
            } catch (Exception ignored) {}
        }, "C4ExplodeAudio").start();
    }

    /**
     * Blocks the calling thread for the sound's length plus 60 ms, then stops and releases the
     * track. Callers therefore run it on their own threads. Any failure ends silently.
     */
    private void playPcmBuffer(final int sampleRate, final short[] pcm) {
        if (pcm == null || pcm.length == 0) return;
        AudioTrack track = null;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            // In MODE_STATIC the whole clip is given at once. The buffer size is in bytes, so
            // 16-bit mono needs two bytes per sample.
            track = new AudioTrack(attrs, format, pcm.length * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
            track.write(pcm, 0, pcm.length);
            track.play();
            // For example 1874 samples at 22050 Hz gives 84 ms (integer division), so the thread
            // sleeps 144 ms.
            long durMs = (pcm.length * 1000L) / sampleRate;
            Thread.sleep(durMs + 60);
        } catch (Exception ignored) {
        } finally {
            if (track != null) {
                try { track.stop(); } catch (Exception ignored) {}
                try { track.release(); } catch (Exception ignored) {}
            }
        }
    }

    // ===================== Misc helpers =====================

    private int[] getRealScreenDimensions() {
        // Returns the full screen size in pixels as {width, height}, trying three sources in turn.
        DisplayMetrics dm = new DisplayMetrics();
        // From Android R the current window metrics give the bounds directly. A zero size or an
        // exception falls through to getRealMetrics, which counts system bar areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && windowManager != null) {
            try {
                Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
                if (bounds.width() > 0 && bounds.height() > 0) {
                    return new int[]{bounds.width(), bounds.height()};
                }
            } catch (Exception ignored) {}
        }
        if (windowManager != null) {
            try {
                windowManager.getDefaultDisplay().getRealMetrics(dm);
                if (dm.widthPixels > 0 && dm.heightPixels > 0) {
                    return new int[]{dm.widthPixels, dm.heightPixels};
                }
            } catch (Exception ignored) {}
        }
        DisplayMetrics fallback = context.getResources().getDisplayMetrics();
        // The last fallback uses the resource metrics, raised to at least 1280 by 720; for example
        // 1080 by 2400 becomes 1280 by 2400.
        return new int[]{Math.max(1280, fallback.widthPixels), Math.max(720, fallback.heightPixels)};
    }

    /**
     * Uses the single-length vibrate call. A missing vibrator service is skipped, and any
     * exception, such as a SecurityException without the vibrate permission, is swallowed.
     */
    private void vibrateShort(long ms) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(ms);
        } catch (Exception ignored) {}
    }

    /**
     * Rounds to the nearest pixel; at density 2.625, 7 dp is 18.375 and becomes 18 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // ===================== Inner views =====================

    public static final class HazardStripeView extends View {
        /**
         * HazardStripeView draws yellow slanted stripes on a dark fill across its whole size. The
         * Paint and Path are reused on every draw instead of being allocated each time.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        public HazardStripeView(Context context) {
            super(context);
            p.setStyle(Paint.Style.FILL);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            canvas.drawColor(Color.parseColor("#111827"));
            p.setColor(Color.parseColor("#FACC15"));
            // The stripe period is 1.9 times the height, at least 18 px. Each stripe is a
            // parallelogram leaning right by 0.75 h and 0.52 of a period wide; at h = 14 that is a
            // 26.6 px step and a 13.83 px slant.
            float step = Math.max(18f, h * 1.9f);
            float slant = step * 0.52f;
            // Starts one height left of 0 and runs to one height past the width, so partial
            // stripes also cover both edges.
            for (float x = -h; x < w + h; x += step) {
                path.reset();
                path.moveTo(x, h);
                path.lineTo(x + h * 0.75f, 0f);
                path.lineTo(x + h * 0.75f + slant, 0f);
                path.lineTo(x + slant, h);
                path.close();
                canvas.drawPath(path, p);
            }
        }
    }

    /**
     * Draws a blast that depends only on the time since construction. It redraws every frame until
     * its progress reaches 1, then stays on its last frame until the window is removed.
     */
    private static final class FireballExplosionView extends View {
        private final long startMs;
        private final long durationMs;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] angles = new float[28];
        private final float[] dists = new float[28];
        private final float[] sizes = new float[28];

        FireballExplosionView(Context context, long durationMs) {
            super(context);
            this.startMs = SystemClock.elapsedRealtime();
            // Durations below 600 ms are raised to 600 ms.
            this.durationMs = Math.max(600L, durationMs);
            // The fixed seed gives every blast the same 28 sparks: distances are 0.45 to 1.4 of
            // the spark range, and sizes are 4 to 14 px.
            Random rnd = new Random(99);
            for (int i = 0; i < angles.length; i++) {
                angles[i] = (float) (rnd.nextDouble() * Math.PI * 2.0);
                dists[i] = 0.45f + rnd.nextFloat() * 0.95f;
                sizes[i] = 4f + rnd.nextFloat() * 10f;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            long elapsed = SystemClock.elapsedRealtime() - startMs;
            // t runs from 0 to 1 over durationMs, and every effect below is a function of it.
            float t = Math.min(1f, elapsed / (float) durationMs);

            float cx = w * 0.5f;
            float cy = h * 0.5f;
            // maxR is 1.15 times the half-diagonal, so the effects reach the corners. A 1080 by
            // 2400 view gives hypot(540, 1200) ≈ 1315.9 and maxR ≈ 1513.
            float maxR = (float) Math.hypot(cx, cy) * 1.15f;

            // flash trắng mở màn
            if (t < 0.14f) {
                // For the first 14% of the blast the screen is a near-opaque cream whose alpha
                // falls from 245 to about 159 (245 * 0.65).
                int flash = (int) (245 * (1f - (t / 0.14f) * 0.35f));
                canvas.drawColor(Color.argb(Math.max(0, Math.min(255, flash)), 255, 250, 225));
            } else {
                // fade dần sang cam cháy
                float overlayAlpha = 1f - t;
                // After that the overlay is orange. Its alpha and green channel both fall linearly
                // to 0 at t = 1; at t = 0.14 the alpha is about 141.
                int a = (int) (165 * overlayAlpha);
                canvas.drawColor(Color.argb(Math.max(0, Math.min(255, a)), 255, (int) (130 * overlayAlpha), 15));
            }

            // The core radius grows from 0.14 to 1.10 times maxR along t^0.52, so it expands
            // fastest at the start; at t = 0.25 it is already about 0.61 maxR.
            float coreR = (0.14f + (float) Math.pow(t, 0.52) * 0.96f) * maxR;
            // The core stays fully opaque until t = 0.52, then fades linearly to 0 at t = 1; at t
            // = 0.76 ca is 127.
            float coreA = Math.max(0f, 1f - Math.max(0f, (t - 0.52f) / 0.48f));
            int ca = (int) (coreA * 255);
            if (ca > 0 && coreR > 2f) {
                // A new gradient is built every frame because both its radius and its alpha
                // change.
                RadialGradient grad = new RadialGradient(
                        cx, cy, coreR,
                        new int[]{
                                Color.argb(ca, 255, 255, 240),
                                Color.argb(ca, 250, 204, 21),
                                Color.argb((int) (ca * 0.94f), 249, 115, 22),
                                Color.argb((int) (ca * 0.76f), 220, 38, 38),
                                Color.argb(0, 69, 10, 10)
                        },
                        new float[]{0f, 0.22f, 0.50f, 0.78f, 1f},
                        Shader.TileMode.CLAMP
                );
                p.setShader(grad);
                canvas.drawCircle(cx, cy, coreR, p);
                p.setShader(null);
            }

            // ring blast
            float ringR = maxR * Math.min(1.25f, 1.55f * t);
            // The ring radius is 1.55 t maxR, capped at 1.25 maxR from t ≈ 0.81. Its alpha falls
            // from 240 and reaches 0 at t ≈ 0.95.
            int ringA = (int) (Math.max(0f, 1f - t * 1.05f) * 240);
            if (ringA > 0) {
                ringP.setStyle(Paint.Style.STROKE);
                // Both ring strokes thin out as t rises, but never below 8 px for the outer ring
                // and 4 px for the inner one, at 0.72 of the radius.
                ringP.setStrokeWidth(Math.max(8f, 44f * (1f - t)));
                ringP.setColor(Color.argb(ringA, 254, 240, 138));
                canvas.drawCircle(cx, cy, ringR, ringP);
                ringP.setStrokeWidth(Math.max(4f, 22f * (1f - t)));
                ringP.setColor(Color.argb((int) (ringA * 0.85f), 248, 113, 113));
                canvas.drawCircle(cx, cy, ringR * 0.72f, ringP);
            }

            // debris sparks
            int da = (int) (Math.max(0f, 1f - t * 0.9f) * 245);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb(da, 251, 191, 36));
            for (int i = 0; i < angles.length; i++) {
                // Each spark moves straight outward at a rate set by its fixed distance factor,
                // reaching 0.9 maxR times that factor at t = 1.
                float dist = maxR * 0.9f * t * dists[i];
                float px = cx + (float) Math.cos(angles[i]) * dist;
                // The t² * 140 term adds a downward fall that reaches 140 px at the end. Sparks
                // shrink to half their size as t goes to 1.
                float py = cy + (float) Math.sin(angles[i]) * dist + t * t * 140f;
                float sz = sizes[i] * (1f - t * 0.5f);
                canvas.drawCircle(px, py, sz, p);
            }

            // Asks for another frame only while t is below 1, so the animation stops by itself
            // when the duration has passed.
            if (t < 1f) postInvalidateOnAnimation();
        }
    }
}
