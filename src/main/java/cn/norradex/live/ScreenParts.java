/*
 * A scrolling page of views built in code, in the studio's dark colours, as the launcher and the
 * import screen draw themselves: titles and texts, fields and buttons added to one column.
 */
package cn.norradex.live;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds an activity's whole screen as a dark scroll view holding one vertical column, and then
 * appends styled views to it. The constructor replaces the activity's content, so it must run
 * before any of the add methods. Each add method creates its view, appends it to the public column
 * and returns it, so call order is screen order and callers can style the view further.
 */
final class ScreenParts {
    static final int BG = 0xff0d0e10, CARD = 0xff191a1d, RED = 0xfff1483c, WHITE = 0xffeeeeee;
    final LinearLayout body;
    private final Activity activity;

    /** Sets the activity's content to an empty scrolling column. */
    ScreenParts(Activity activity) {
        this.activity = activity;
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(8), dp(16), dp(16));
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(BG);
        scroll.addView(body);
        activity.setContentView(scroll);
    }

    /**
     * Scales density-independent units to pixels, adding half before truncating so positive values
     * round to nearest: 3 at density 1.5 gives 4.5 + .5 = 5.
     */
    int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + .5f); }

    TextView text(String value, int sp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(WHITE);
        view.setTextSize(sp);
        view.setPadding(0, dp(8), 0, dp(4));
        body.addView(view);
        return view;
    }

    EditText field(String hint, int lines) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setHintTextColor(0xff888888);
        field.setTextColor(WHITE);
        field.setGravity(Gravity.TOP);
        field.setMinLines(lines);
        field.setBackgroundTintList(ColorStateList.valueOf(0xff777777));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height following the minimum
        // line count.
        body.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(WHITE);
        button.setAllCaps(false);
        button.setBackgroundTintList(ColorStateList.valueOf(CARD));
        button.setOnClickListener(view -> action.run());
        // Buttons span the column at a fixed 52-unit height, whatever the label length.
        body.addView(button, new LinearLayout.LayoutParams(-1, dp(52)));
        return button;
    }
}
