package az.qiyuan.os;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The view-tree helpers the tests share. */
final class QoViews {
    static View screen(Activity a) { return a.getWindow().getDecorView(); }

    /** The first view under root of that type showing that text, or of that type when text is null. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Checks the node before its children, depth-first, so the first match in tree order wins;
        // contentEquals also matches styled text.
        if (type.isInstance(root) && (text == null
                || root instanceof TextView && text.contentEquals(((TextView) root).getText())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    static TextView find(View root, String text) { return find(root, TextView.class, text); }

    /** Taps the text as a finger would: the nearest view around it that listens for clicks. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Every text under root, in tree order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Buttons and edit fields are TextViews too, so their texts are included.
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return out;
    }
}
