package com.lanrolio.livedonatesetup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Reads and taps what a view tree shows, for the tests. */
final class UiTexts {
    private UiTexts() {}

    /** The texts of every shown TextView under root, one per line. */
    static String of(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The first shown TextView under root whose text is text, else whose text contains it. */
    static TextView text(View root, String text) {
        TextView exact = findText(root, text, true);
        return exact != null ? exact : findText(root, text, false);
    }

    private static TextView findText(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(text) : t.contains(text)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        TextView v = text(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" in:\n" + of(root));
        v.performClick();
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
}
