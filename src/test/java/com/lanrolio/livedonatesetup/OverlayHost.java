/*
 * Drives LiveOverlayService through a scripted session. run() reads each line and sends tap, type
 * and wait to PhoneScreen, while any other line becomes an Intent through split() and toIntent()
 * and goes to onStartCommand. After every line it launches requested activities and calls
 * printScreen. printScreen reports windows, screenshots, new toasts, new broadcasts and clipboard
 * changes, and the three counter fields keep each event from being printed twice across steps.
 */
package com.lanrolio.livedonatesetup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The host run: plays a landscape phone for LiveOverlayService. Not a test (plain `mvn test` skips
 * it); run it with `mvn -q test -Dtest=OverlayHost -Dcommands=FILE`. Each line of FILE is a
 * command Intent (`ACTION [--es K V] [--ei K N] [--el K N] [--ed K X] [--ez K true|false]`),
 * `tap TEXT`, `type TEXT` or `wait MS`. After each line it starts the activities that the app
 * asked for, prints what the screen shows and saves each window under target/screens/; after the
 * last, it goes on for up to 10 s and shows each change of the windows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class OverlayHost {
    /**
     * Activities started on the app's behalf, kept across lines so launchActivities can tear down
     * each one once it finishes.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Number of toasts already reported; printScreen compares it with the running total to spot
     * new ones.
     */
    private int toastsSeen = 0;
    /**
     * Index into the recorded broadcast list up to which broadcasts have been printed; that list
     * only grows, so printing resumes from here.
     */
    private int broadcastsSeen = 0;
    /**
     * Last clipboard text printed; starting empty means an empty clipboard is never reported.
     */
    private String clipboardSeen = "";

    @Test
    public void run() throws Exception {
        String commands = System.getProperty("commands");
        if (commands == null) throw new IllegalArgumentException("give the commands file: -Dcommands=FILE");
        List<String> lines = Files.readAllLines(new File(commands).toPath(), StandardCharsets.UTF_8);

        // With the Choreographer paused, frames run only when PhoneScreen moves the looper clock.
        ShadowChoreographer.setPaused(true);
        // A phone's decoder plays any track: give every data source a 3-minute length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        File screens = new File("target/screens");
        screens.mkdirs();
        // setupService runs the service's creation, and idle() then lets any work it queued or
        // started finish.
        LiveOverlayService service = Robolectric.setupService(LiveOverlayService.class);
        PhoneScreen.idle();

        // Counts only executed lines and is reused after the script ends, so screenshot names keep
        // rising; it also serves as the startId.
        int step = 0;
        for (String line : lines) {
            List<String> words = split(line.trim());
            // Blank lines and lines starting with # are skipped without using up a step.
            if (words.isEmpty() || words.get(0).startsWith("#")) continue;
            step++;
            System.out.println("\n> " + line.trim());
            String verb = words.get(0);
            // Quotes are already gone here: `type "a  b"` splits into type and a  b, so rest keeps
            // the double space.
            String rest = String.join(" ", words.subList(1, words.size()));
            if ("tap".equals(verb)) {
                PhoneScreen.tap(rest);
            } else if ("type".equals(verb)) {
                PhoneScreen.type(rest);
            } else if ("wait".equals(verb)) {
                PhoneScreen.advance(Long.parseLong(rest));
            } else {
                service.onStartCommand(toIntent(words), 0, step);
                PhoneScreen.idle();
            }
            PhoneScreen.launchActivities(activities);
            printScreen(screens, step);
        }
        // The phone goes on after the last line: each change of the windows within 10 s is shown.
        List<View> shown = PhoneScreen.windows();
        // Samples the windows every 250 ms, at most 40 times, and stops early once a sample finds
        // no window left.
        for (int ms = 250; ms <= 10_000 && !shown.isEmpty(); ms += 250) {
            PhoneScreen.advance(250);
            PhoneScreen.launchActivities(activities);
            // A step is printed only when the window list differs from the last one shown,
            // compared element by element in order.
            if (PhoneScreen.windows().equals(shown)) continue;
            shown = PhoneScreen.windows();
            System.out.println("\n> (" + ms + " ms after the last line)");
            printScreen(screens, ++step);
        }
        // Runs the service's teardown so its own cleanup happens at the end of the run.
        service.onDestroy();
    }

    /** Splits on spaces; a value in double quotes may hold spaces. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        // Marks that the current word has begun, so a pair of empty quotes still gives an empty
        // word while runs of spaces give none; for example, `--es k ""` gives --es, k and an empty
        // string.
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                // Quotes only toggle the mode and are dropped, so a"b c"d becomes the single word
                // ab cd.
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) words.add(word.toString());
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) words.add(word.toString());
        return words;
    }

    /**
     * The first word is the action and the rest come in triples of kind, key and value; `SHOW --ei
     * count 3 --ez on true` puts int 3 under count and true under on.
     */
    private static Intent toIntent(List<String> words) {
        Intent intent = new Intent(words.get(0));
        for (int i = 1; i < words.size(); i += 3) {
            // Rejects a trailing kind or key that has no value after it.
            if (i + 2 >= words.size()) throw new IllegalArgumentException("an extra takes a kind, a key and a value: " + words);
            String kind = words.get(i);
            String key = words.get(i + 1);
            String value = words.get(i + 2);
            switch (kind) {
                case "--es": intent.putExtra(key, value); break;
                case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
                case "--el": intent.putExtra(key, Long.parseLong(value)); break;
                case "--ed": intent.putExtra(key, Double.parseDouble(value)); break;
                // Any value other than true, in any letter case, gives false.
                case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                default: throw new IllegalArgumentException("unknown extra kind " + kind);
            }
        }
        return intent;
    }

    private void printScreen(File screens, int step) throws Exception {
        List<View> windows = PhoneScreen.windows();
        for (int i = 0; i < windows.size(); i++) {
            View window = windows.get(i);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            // Falls back to the view's class name when the window parameters carry no title; child
            // class names are then appended in parentheses.
            String title = lp.getTitle() != null && lp.getTitle().length() > 0 ? lp.getTitle().toString() : name(window);
            if (window instanceof ViewGroup) {
                List<String> children = new ArrayList<>();
                for (int c = 0; c < ((ViewGroup) window).getChildCount(); c++) children.add(name(((ViewGroup) window).getChildAt(c)));
                title += " (" + String.join(", ", children) + ")";
            }
            // Step 3's second window from the top is saved as 003-2.png.
            File png = new File(screens, String.format("%03d-%d.png", step, i + 1));
            Bitmap shot = save(window, png);
            // The centre pixel as ARGB hex, or - when the window had no size to draw.
            String centre = shot != null ? String.format("#%08X", shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2)) : "-";
            System.out.println("[window " + (i + 1) + "] " + title + " " + window.getWidth() + "x"
                    + window.getHeight() + ", centre " + centre + "  " + png.getPath());
            for (String text : PhoneScreen.texts(window).split("\n")) {
                if (!text.isEmpty()) System.out.println("    " + text.replace("\n", " / "));
            }
        }
        if (windows.isEmpty()) System.out.println("(no window)");

        Application app = RuntimeEnvironment.getApplication();
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastsSeen) {
            // Only the latest toast's text is available, so earlier new ones are just counted,
            // e.g. three new toasts print the last with "(and 2 earlier)".
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast()
                    + (toasts - toastsSeen > 1 ? "  (and " + (toasts - toastsSeen - 1) + " earlier)" : ""));
            toastsSeen = toasts;
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            Intent sent = broadcasts.get(broadcastsSeen);
            StringBuilder sb = new StringBuilder("[broadcast] " + sent.getAction());
            Bundle extras = sent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) sb.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(sb);
        }
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first clip item is read; String.valueOf turns an item without text into "null".
        String clipText = clip != null && clip.getItemCount() > 0 ? String.valueOf(clip.getItemAt(0).getText()) : "";
        if (!clipText.equals(clipboardSeen)) {
            System.out.println("[clipboard] " + clipText);
            clipboardSeen = clipText;
        }
    }

    private static String name(View view) {
        Class<?> type = view.getClass();
        while (type.getSimpleName().isEmpty()) type = type.getSuperclass();
        return type.getSimpleName();
    }

    /** Draws the window into a PNG file and returns the picture, or null when it has no size. */
    private static Bitmap save(View window, File png) throws Exception {
        // A window not yet laid out has zero size, and creating a bitmap of that size would fail.
        if (window.getWidth() <= 0 || window.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the window's view tree straight into the bitmap rather than capturing the screen.
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }
}
