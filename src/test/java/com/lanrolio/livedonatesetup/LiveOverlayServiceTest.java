package com.lanrolio.livedonatesetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class LiveOverlayServiceTest {
    private Application app;
    private LiveOverlayService service;

    @Before
    public void startService() {
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(LiveOverlayService.class);
    }

    /** Delivers a command Intent; extras come as name, value pairs. */
    private void send(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) intent.putExtra(key, (int) (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (long) (Long) value);
            else if (value instanceof Double) intent.putExtra(key, (double) (Double) value);
            else if (value instanceof Boolean) intent.putExtra(key, (boolean) (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        service.onStartCommand(intent, 0, 1);
        PhoneScreen.idle();
    }

    /** The window holding a view of that class name, or null. */
    private static View window(String viewClass) {
        for (View w : PhoneScreen.windows()) {
            if (holds(w, viewClass)) return w;
        }
        return null;
    }

    private static boolean holds(View v, String viewClass) {
        if (v.getClass().getSimpleName().equals(viewClass)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (holds(((ViewGroup) v).getChildAt(i), viewClass)) return true;
            }
        }
        return false;
    }

    private static View flashWindow() {
        for (View w : PhoneScreen.windows()) {
            if (PhoneScreen.find(w, TextureView.class) != null) return w;
        }
        return null;
    }

    private static int flags(View window) {
        return ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private void startBomb(String mode, String captcha) {
        send("c4_start", "c4Id", "b1", "mode", mode, "captcha", captcha, "seed", 77L,
                "durationSec", 15.0, "donorLabel", "", "missileHits", 1, "missileMax", 3);
    }

    @Test
    public void keypadRoundSendsTypedCodeAsAttempt() {
        send("c4_start", "c4Id", "b1", "mode", "c4_num", "captcha", "4421", "seed", 77L,
                "durationSec", 15.0, "donorLabel", "Minh");
        String shown = PhoneScreen.texts();
        assertTrue(shown, shown.contains("💣 MINH ĐẶT BOM C4"));

        for (String key : new String[]{"4", "4", "8", "⌫", "2", "1"}) PhoneScreen.tap(key);
        assertTrue(PhoneScreen.texts().contains("4421"));
        PhoneScreen.tap("GỠ BOM");

        Intent attempt = lastBroadcast();
        assertNotNull(attempt);
        assertEquals("c4_attempt", attempt.getAction());
        assertEquals("b1", attempt.getStringExtra("c4Id"));
        assertEquals("4421", attempt.getStringExtra("attempt"));

        PhoneScreen.advance(5000);
        Matcher countdown = Pattern.compile("(\\d+\\.\\d)s\n").matcher(PhoneScreen.texts());
        assertTrue(countdown.find());
        double left = Double.parseDouble(countdown.group(1));
        assertTrue(String.valueOf(left), left > 9.5 && left <= 10.0);
    }

    @Test
    public void textModeSendsTypedTextAndIgnoresEmptyInput() {
        startBomb("gboard_text", "Ab3x");
        assertTrue(PhoneScreen.texts().contains("💣 BOM C4 • CHỮ + SỐ"));
        PhoneScreen.tap("GỠ BOM");
        assertNull(lastBroadcast());

        PhoneScreen.tap("Gõ đúng");
        PhoneScreen.type(" Ab3x ");
        PhoneScreen.tap("GỠ BOM");
        assertEquals("Ab3x", lastBroadcast().getStringExtra("attempt"));
    }

    @Test
    public void missileBadgeFollowsItsBombOnly() {
        startBomb("c4_num", "1234");
        assertTrue(PhoneScreen.texts().contains("🚀 1/3"));
        send("c4_missile", "c4Id", "other", "hits", 3, "max", 3);
        assertTrue(PhoneScreen.texts().contains("🚀 1/3"));
        send("c4_missile", "c4Id", "b1", "hits", 2, "max", 3);
        assertTrue(PhoneScreen.texts().contains("🚀 2/3"));
    }

    @Test
    public void defusedBannerNamesViewerOrStreamerThenGoes() {
        startBomb("c4_num", "1234");
        send("c4_defused", "c4Id", "b1", "defusedBy", "viewer", "donorName", "an");
        String shown = PhoneScreen.texts();
        assertTrue(shown, shown.contains("🛡️ AN ĐÃ GIẢI C4 CỨU STREAMER!"));
        assertFalse(shown.contains("GỠ BOM"));

        send("c4_defused", "c4Id", "b1", "defusedBy", "streamer");
        assertEquals("🟢 STREAMER ĐÃ GỠ BOM C4 THÀNH CÔNG!\n", PhoneScreen.texts());
        PhoneScreen.advance(2700);
        assertTrue(PhoneScreen.windows().isEmpty());
    }

    @Test
    public void explosionThenEachPenalty() {
        startBomb("c4_num", "1234");
        send("c4_explode", "c4Id", "b1", "penaltyType", "flashbang", "penaltySec", 3.0, "explosionMs", 1000);
        assertNotNull(window("FireballExplosionView"));
        assertFalse(PhoneScreen.texts().contains("GỠ BOM"));
        assertNull(flashWindow());
        PhoneScreen.advance(1000);
        assertNull(window("FireballExplosionView"));
        View flash = flashWindow();
        assertNotNull(flash);
        PhoneScreen.advance(3200);
        assertNull(flashWindow());

        send("c4_explode", "c4Id", "b2", "penaltyType", "smoke", "penaltySec", 2.0, "explosionMs", 900);
        PhoneScreen.advance(900);
        View smoke = PhoneScreen.windows().get(0);
        assertEquals(6, ((ViewGroup) smoke).getChildCount());
        PhoneScreen.advance(2500);
        assertTrue(PhoneScreen.windows().isEmpty());

        send("c4_explode", "c4Id", "b3", "penaltyType", "aim", "penaltySec", 2.5, "explosionMs", 900);
        PhoneScreen.advance(900);
        String shown = PhoneScreen.texts();
        assertTrue(shown, shown.contains("🎯 AIM LOCKED") && shown.contains("2.5s"));
        PhoneScreen.advance(1000);
        assertTrue(PhoneScreen.texts().contains("1.5s"));
        PhoneScreen.advance(1600);
        assertTrue(PhoneScreen.windows().isEmpty());
    }

    @Test
    public void cancelRemovesEveryC4LayerAndThePendingPenalty() {
        startBomb("c4_num", "1234");
        send("c4_cancel");
        assertTrue(PhoneScreen.windows().isEmpty());

        startBomb("c4_num", "1234");
        send("c4_explode", "c4Id", "b1", "penaltyType", "aim", "penaltySec", 5.0, "explosionMs", 900);
        send("c4_defused", "c4Id", "b1", "defusedBy", "streamer");
        assertEquals(2, PhoneScreen.windows().size());
        send("c4_cancel");
        PhoneScreen.advance(1500);
        assertTrue(PhoneScreen.windows().isEmpty());
    }

    @Test
    public void shortFlashesStackAndFade() {
        send("flash", "durationSec", 0.5);
        View flash = flashWindow();
        assertNotNull(flash);
        assertTrue((flags(flash) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        PhoneScreen.advance(300);
        send("flash", "durationSec", 0.5);
        assertEquals(1, PhoneScreen.windows().size());
        PhoneScreen.advance(700);
        assertNotNull(flashWindow());
        PhoneScreen.advance(800);
        assertNull(flashWindow());
    }

    @Test
    public void longFlashHoldsFadesAndPulseFadesAgain() {
        send("flash", "durationSec", 2.0);
        PhoneScreen.advance(500);
        send("flash_pulse");
        PhoneScreen.advance(1400);
        assertNotNull(flashWindow());
        PhoneScreen.advance(300);
        assertNull(flashWindow());

        send("flash", "durationSec", 2.0, "style", "intro");
        assertTrue((flags(flashWindow()) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        View white = ((ViewGroup) PhoneScreen.find(flashWindow(), TextureView.class).getParent()).getChildAt(1);
        PhoneScreen.advance(1500);
        assertTrue(white.getAlpha() < 1f);
        send("flash_pulse");
        assertEquals(1f, white.getAlpha(), 0f);
        PhoneScreen.advance(1500);
        assertNull(flashWindow());
    }

    @Test
    public void smokeStacksAndItsWindowGoesWhenEmpty() {
        send("smoke", "durationSec", 2.0, "level", 10);
        View smoke = PhoneScreen.windows().get(0);
        assertTrue((flags(smoke) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(6, ((ViewGroup) smoke).getChildCount());
        PhoneScreen.advance(500);
        send("smoke", "durationSec", 2.0, "stack", true);
        assertEquals(12, ((ViewGroup) smoke).getChildCount());
        PhoneScreen.advance(1800);
        assertEquals(1, PhoneScreen.windows().size());
        assertEquals(6, ((ViewGroup) smoke).getChildCount());
        PhoneScreen.advance(600);
        assertTrue(PhoneScreen.windows().isEmpty());

        send("smoke", "durationSec", 1.0);
        assertEquals(1, PhoneScreen.windows().size());
    }

    @Test
    public void auraToggleAddsThenRemovesCinematicOverlay() {
        send("aura_toggle");
        assertNotNull(window("PhonkCinematicOverlayView"));
        assertEquals("Phonk", ShadowToast.getTextOfLatestToast());
        send("aura_toggle");
        assertNull(window("PhonkCinematicOverlayView"));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void tickerWindowShowsItsTitle() {
        String items = "[{\"rank\":1,\"prefix\":\"🥇\",\"name\":\"Minh\",\"coins\":\"12.5K\"}]";
        send("ticker", "title", "TOP THÁNG 12", "items", items, "durationSec", 20.0,
                "canvasWidth", 900, "canvasHeight", 60, "signature", "a");
        View ticker = window("NativeMonthlyTickerView");
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ticker.getLayoutParams();
        assertEquals(900, lp.width);
        assertEquals(60, lp.height);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, lp.gravity);
        Bitmap first = draw(ticker);
        assertTrue(Integer.toHexString(first.getPixel(30, 30)), first.getPixel(30, 30) >>> 24 > 0);

        send("ticker", "title", "TOP TUẦN", "items", items, "durationSec", 20.0,
                "canvasWidth", 900, "canvasHeight", 60, "signature", "a");
        assertTrue(first.sameAs(draw(ticker)));
        send("ticker", "title", "TOP TUẦN", "items", items, "durationSec", 20.0,
                "canvasWidth", 900, "canvasHeight", 60, "signature", "b");
        assertEquals(1, PhoneScreen.windows().size());
        assertFalse(first.sameAs(draw(ticker)));

        send("ticker", "title", "TOP", "items", items, "durationSec", 20.0, "signature", "c");
        lp = (WindowManager.LayoutParams) ticker.getLayoutParams();
        assertEquals(200, lp.width);
        assertEquals(36, lp.height);
        Bitmap small = draw(ticker);
        assertTrue(Integer.toHexString(small.getPixel(30, 18)), small.getPixel(30, 18) >>> 24 > 0);
    }

    private static Bitmap captcha(String code, long seed) {
        C4CaptchaCanvasView view = new C4CaptchaCanvasView(RuntimeEnvironment.getApplication());
        view.setCaptcha(code, seed, "c4_num");
        view.layout(0, 0, 300, 100);
        return draw(view);
    }

    @Test
    public void captchaIsDrawnFromCodeAndSeed() {
        Bitmap image = captcha("4821", 77L);
        assertTrue(image.sameAs(captcha("4821", 77L)));
        assertFalse(image.sameAs(captcha("4821", 78L)));
        assertFalse(image.sameAs(captcha("4822", 77L)));
        // At 300x100 this seed's 62nd value, the first noise colour's index, is its largest.
        captcha("4821", 2450506229L);
    }
}
