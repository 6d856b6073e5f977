/*
 * Walks a view tree depth-first, checking each view before its children in child order, so the
 * first match in that order wins; null means none matched.
 */
package cn.norradex.live;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a text view on a screen by its text or hint. */
final class WorkstationTestViews {
    static <T extends View> T find(View view, Class<T> type, String text) {
        // Text and hint are read through a TextView cast, so type must be TextView or a subclass.
        if (type.isInstance(view) && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(((TextView) view).getHint())))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
