/*
 * Launches NaptheTopupActivity with a full set of card extras and checks several things: the
 * window is secure, the screen shows the masked PIN, UID, serial and @-prefixed recipient but
 * never the raw PIN, and the WebView loads the top-up page. It also checks that the PIN button
 * injects the PIN into the page's focused element without using the clipboard, and that the close
 * button finishes the activity.
 */
package com.lanrolio.livedonatesetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NaptheTopupActivityTest {

    @Test
    public void opensNaptheSecurelyWithPinHiddenAndFillsFocusedInput() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("com.lanrolio.livedonatesetup", app.getPackageName());

        Intent intent = new Intent(app, NaptheTopupActivity.class)
                .putExtra("topupUid", "123456789")
                .putExtra("recipientUniqueId", "minh_ff")
                .putExtra("recipientNickname", "Minh")
                .putExtra("cardLabel", "Garena 50K")
                .putExtra("cardSerial", "SER-001")
                .putExtra("cardPin", "918273645501")
                .putExtra("maskedPin", "●●●●5501");
        NaptheTopupActivity activity = Robolectric.buildActivity(NaptheTopupActivity.class, intent).setup().get();

        // Bitwise test on the window flags, since other flags may be set alongside FLAG_SECURE.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        String texts = PhoneScreen.texts(activity.getWindow().getDecorView());
        assertTrue(texts, texts.contains("●●●●5501"));
        assertTrue(texts, texts.contains("123456789") && texts.contains("SER-001") && texts.contains("@minh_ff"));
        // PhoneScreen.texts turns password fields into dots, so this fails only if some visible
        // TextView carries the raw digits.
        assertFalse(texts, texts.contains("918273645501"));

        WebView web = PhoneScreen.find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals("https://napthe.vn/", shadowOf(web).getLastLoadedUrl());

        PhoneScreen.find(activity.getWindow().getDecorView(), "🔐 Mã thẻ").performClick();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The PIN must reach the page as a quoted JavaScript string aimed at whatever element has
        // focus.
        assertTrue(js, js.contains("document.activeElement") && js.contains("\"918273645501\""));

        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The fill goes through JavaScript alone, so nothing may have been placed on the
        // clipboard.
        assertFalse(cb.hasPrimaryClip());

        PhoneScreen.find(activity.getWindow().getDecorView(), "✖️ Đóng").performClick();
        assertTrue(activity.isFinishing());
    }
}
