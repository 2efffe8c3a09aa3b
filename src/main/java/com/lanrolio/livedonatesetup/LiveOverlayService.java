package com.lanrolio.livedonatesetup;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: creates the overlay controllers and routes each command Intent to them. The Intent's
 * action picks the call, and its extras are named after the parameters of the method they feed.
 * The C4 attempt goes out as a broadcast "c4_attempt"; the event source answers with c4_defused or
 * c4_explode.
 */
public class LiveOverlayService extends Service implements C4BombController.Callback,
        FlashEffectController.Callback, PhonkAuraController.AuraStateCallback, PhonkAuraController.SyncCallback {

    private static final String TAG = "LiveOverlayService";
    private static final int DEFAULT_SMOKE_LEVEL = 10;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;

    private C4BombController c4Controller;
    private FlashEffectController flashController;
    private PhonkAuraController phonkController;
    private PredictionLeaderboardDialog leaderboardDialog;

    private boolean flashWindowShown = false;
    private FrameLayout smokeRoot = null;
    private boolean smokeWindowShown = false;
    private int smokeToken = 0;
    private NativeMonthlyTickerView tickerView = null;
    private boolean tickerWindowShown = false;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        c4Controller = new C4BombController(this, windowManager, this);
        flashController = new FlashEffectController(this, this);
        phonkController = new PhonkAuraController(this, windowManager, this);
        leaderboardDialog = new PredictionLeaderboardDialog(this, windowManager, mainHandler, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String serverOrigin = intent.getStringExtra("serverOrigin");
        if (serverOrigin != null) {
            leaderboardDialog.setServerOrigin(serverOrigin);
            phonkController.setServerOrigin(serverOrigin);
        }
        switch (intent.getAction()) {
            case "c4_start":
                c4Controller.startC4(intent.getStringExtra("c4Id"), intent.getStringExtra("mode"),
                        intent.getStringExtra("captcha"), (long) number(intent, "seed"),
                        number(intent, "durationSec"), intent.getStringExtra("donorLabel"),
                        (int) number(intent, "missileChain"), (int) number(intent, "missileHits"),
                        (int) number(intent, "missileMax"));
                break;
            case "c4_missile":
                c4Controller.updateMissileHits(intent.getStringExtra("c4Id"),
                        (int) number(intent, "hits"), (int) number(intent, "max"));
                break;
            case "c4_defused":
                c4Controller.handleDefused(intent.getStringExtra("c4Id"),
                        intent.getStringExtra("defusedBy"), intent.getStringExtra("donorName"));
                break;
            case "c4_explode":
                c4Controller.handleExplode(intent.getStringExtra("c4Id"), intent.getStringExtra("label"),
                        intent.getStringExtra("penaltyType"), number(intent, "penaltySec"),
                        (int) number(intent, "explosionMs"));
                break;
            case "c4_cancel":
                c4Controller.cancelAll();
                break;
            case "flash":
                flashController.startFlash(number(intent, "durationSec"), intent.getStringExtra("style"));
                break;
            case "flash_pulse":
                flashController.pulse();
                break;
            case "smoke":
                showSmoke(Math.round(number(intent, "durationSec") * 1000),
                        intent.hasExtra("level") ? (int) number(intent, "level") : DEFAULT_SMOKE_LEVEL,
                        intent.getBooleanExtra("stack", false));
                break;
            case "aura_toggle":
                phonkController.toggleFarmingAura();
                break;
            case "combat_toggle":
                phonkController.toggleCombatBgm();
                break;
            case "combat_next":
                phonkController.nextCombatTrack();
                break;
            case "phonk_sync":
                phonkController.syncFromServerAsync(this);
                break;
            case "ticker":
                showTicker(intent);
                break;
            case "leaderboard":
                leaderboardDialog.show();
                break;
            default:
                Log.w(TAG, "Unknown command: " + intent.getAction());
        }
        return START_NOT_STICKY;
    }

    /**
     * Reads a number extra whatever its type (am startservice --ei, --el, --ef, --ed or --es), 0 when
     * it is missing or not a number.
     */
    private static double number(Intent intent, String key) {
        Bundle extras = intent.getExtras();
        Object value = extras != null ? extras.get(key) : null;
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    private static WindowManager.LayoutParams overlayParams(int width, int height, int extraFlags) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | extraFlags,
                PixelFormat.TRANSLUCENT);
    }

    /** Adds the window, or updates its layout when it is already shown. Returns whether it shows. */
    private boolean showWindow(View view, WindowManager.LayoutParams params, boolean shown) {
        try {
            if (shown) windowManager.updateViewLayout(view, params);
            else windowManager.addView(view, params);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Overlay window refused: " + e.getMessage());
            return shown;
        }
    }

    private void removeWindow(View view) {
        try {
            windowManager.removeView(view);
        } catch (Exception ignored) {}
    }

    // ===================== C4 callback =====================

    @Override
    public void onStreamerSubmitAttempt(String c4Id, String attempt) {
        Intent out = new Intent("c4_attempt");
        out.putExtra("c4Id", c4Id);
        out.putExtra("attempt", attempt);
        sendBroadcast(out);
    }

    @Override
    public void onTriggerFlashPenalty(double seconds) {
        flashController.startFlash(seconds, "csgo");
    }

    @Override
    public void onTriggerSmokePenalty(double seconds) {
        showSmoke(Math.round(seconds * 1000), DEFAULT_SMOKE_LEVEL, false);
    }

    // ===================== Flash window =====================

    @Override
    public void onFlashWindowPrepare(boolean requiresTouchIntercept) {
        WindowManager.LayoutParams params = overlayParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                requiresTouchIntercept ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        flashWindowShown = showWindow(flashController.getContainerView(), params, flashWindowShown);
    }

    @Override
    public void onFlashWindowDismiss() {
        if (!flashWindowShown) return;
        removeWindow(flashController.getContainerView());
        flashWindowShown = false;
    }

    // ===================== Smoke window =====================

    private void showSmoke(long durationMs, int level, boolean stack) {
        if (smokeRoot == null) smokeRoot = new FrameLayout(this);
        if (!smokeWindowShown) {
            smokeWindowShown = showWindow(smokeRoot, overlayParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE), false);
        }
        smokeToken = SmokeCloudRenderer.addSmokeLayer(this, smokeRoot, mainHandler, durationMs, level, stack,
                smokeToken, this::removeSmokeWindow);
    }

    private void removeSmokeWindow() {
        if (!smokeWindowShown) return;
        removeWindow(smokeRoot);
        smokeWindowShown = false;
    }

    // ===================== Ticker window =====================

    private void showTicker(Intent intent) {
        // The view draws at no less than its minimum canvas, so the window is never smaller.
        int canvasWidth = Math.max((int) number(intent, "canvasWidth"), NativeMonthlyTickerView.MIN_CANVAS_WIDTH);
        int canvasHeight = Math.max((int) number(intent, "canvasHeight"), NativeMonthlyTickerView.MIN_CANVAS_HEIGHT);
        List<NativeMonthlyTickerView.TickerItem> items = new ArrayList<>();
        String itemsJson = intent.getStringExtra("items");
        if (itemsJson != null && !itemsJson.trim().isEmpty()) {
            try {
                JSONArray array = new JSONArray(itemsJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) continue;
                    items.add(new NativeMonthlyTickerView.TickerItem(item.optInt("rank", i + 1),
                            item.optString("prefix"), item.optString("name"), item.optString("coins")));
                }
            } catch (Exception e) {
                Log.w(TAG, "Bad ticker items: " + e.getMessage());
            }
        }
        if (tickerView == null) tickerView = new NativeMonthlyTickerView(this);
        WindowManager.LayoutParams params = overlayParams(canvasWidth, canvasHeight,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        tickerWindowShown = showWindow(tickerView, params, tickerWindowShown);
        tickerView.updateData(intent.getStringExtra("title"), items, (float) number(intent, "durationSec"),
                canvasWidth, canvasHeight, intent.getStringExtra("signature"));
    }

    // ===================== Phonk callbacks =====================

    @Override
    public void onAuraStateChanged(boolean active, String trackName) {
        if (active) Toast.makeText(this, trackName, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCombatBgmStateChanged(boolean playing, String trackName) {
        if (playing) Toast.makeText(this, trackName, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSyncFinished(boolean success, String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        c4Controller.cancelAll();
        flashController.cancel();
        phonkController.releaseAll();
        leaderboardDialog.dismiss();
        removeSmokeWindow();
        if (tickerView != null) {
            tickerView.destroy();
            if (tickerWindowShown) removeWindow(tickerView);
            tickerWindowShown = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
