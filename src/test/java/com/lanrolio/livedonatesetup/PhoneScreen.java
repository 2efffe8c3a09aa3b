package com.lanrolio.livedonatesetup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What the phone's screen shows, and taps and typing on it: shared by the tests and OverlayHost. */
final class PhoneScreen {
    private PhoneScreen() {}

    /** Every window on screen, topmost first. */
    static List<View> windows() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>(wm.getViews());
        Collections.reverse(views);
        return views;
    }

    /** The texts of every shown TextView under root, one a line; a password field shows dots. */
    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    /** The texts of every window, topmost first. */
    static String texts() {
        StringBuilder sb = new StringBuilder();
        for (View w : windows()) collect(w, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            TextView tv = (TextView) v;
            boolean secret = tv.getTransformationMethod() instanceof PasswordTransformationMethod;
            sb.append(secret ? "•".repeat(tv.getText().length()) : tv.getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /**
     * The first shown view under root whose text is text, else whose text or hint holds it; one
     * that takes taps comes before one that only shows the text.
     */
    static TextView find(View root, String text) {
        for (int pass = 0; pass < 4; pass++) {
            TextView found = find(root, text, pass % 2 == 0, pass < 2);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView find(View v, String text, boolean exact, boolean clickable) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (!clickable || v.isClickable())) {
            TextView tv = (TextView) v;
            String t = tv.getText().toString();
            String hint = tv.getHint() != null ? tv.getHint().toString() : "";
            if (exact ? t.equals(text) : (t.contains(text) || hint.contains(text))) return tv;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text, exact, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps text in the topmost window that shows it; an EditText so tapped takes focus. */
    static void tap(String text) {
        for (View w : windows()) {
            TextView v = find(w, text);
            if (v == null) continue;
            if (v instanceof EditText) v.requestFocus();
            else v.performClick();
            idle();
            return;
        }
        throw new AssertionError("no window shows \"" + text + "\":\n" + texts());
    }

    /** Types into the focused, else the first, EditText of the topmost window that has one. */
    static void type(String text) {
        for (View w : windows()) {
            View focused = w.findFocus();
            EditText field = focused instanceof EditText ? (EditText) focused : find(w, EditText.class);
            if (field == null) continue;
            field.setText(text);
            idle();
            return;
        }
        throw new AssertionError("no window has a text field:\n" + texts());
    }

    /**
     * Runs what is due on the main looper until no thread of the app is at work (its HTTP calls),
     * for up to 10 s of real time, then one frame, so that new windows are laid out.
     */
    static void idle() {
        long end = System.nanoTime() + 10_000_000_000L;
        shadowOf(Looper.getMainLooper()).idle();
        while (appThreadsBusy() && System.nanoTime() < end) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** Whether a thread that the app started is alive: still starting, or running the app's code. */
    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread t = thread.getKey();
            if (t == Thread.currentThread() || t.getThreadGroup() != Thread.currentThread().getThreadGroup()) continue;
            if (thread.getValue().length == 0) return true;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.lanrolio.livedonatesetup.")) return true;
            }
        }
        return false;
    }

    /** Lets ms of app time pass, then waits for the app's threads as idle() does. */
    static void advance(long ms) {
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
        }
        idle();
    }

    /**
     * Starts what the app asked to start, as a phone would, giving each 200 ms to come up, and
     * closes those in started that have finished.
     */
    static void launchActivities(List<ActivityController<? extends Activity>> started) throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            started.add(Robolectric.buildActivity(type, next).setup());
            advance(200);
        }
        for (Iterator<ActivityController<? extends Activity>> it = started.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
        idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
