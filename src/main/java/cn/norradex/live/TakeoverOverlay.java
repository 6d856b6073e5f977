/*
 * Shows a single floating pill button over other apps that pauses or resumes the AI, labelled 暂停
 * AI or 继续 AI. update is meant to be called repeatedly. It creates and attaches the button once
 * and afterwards only relabels it. It removes the button whenever the feature is off, overlay
 * permission is missing or no WindowManager is available. The click Runnable is captured when the
 * button is created, so a different Runnable passed in later has no effect while the button stays
 * attached.
 */
package cn.norradex.live;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

/** Floating overlay button that pauses or resumes the AI. */
final class TakeoverOverlay {
    private final Context context;
    private final WindowManager windows;
    /**
     * Non-null only while the view is attached to the window manager; hide resets it.
     */
    private Button button;

    TakeoverOverlay(Context context) {
        this.context = context;
        windows = context.getSystemService(WindowManager.class);
    }

    void update(boolean enabled, boolean paused, Runnable onClick) {
        if (!enabled || !Settings.canDrawOverlays(context) || windows == null) {
            hide();
            return;
        }
        if (button == null) {
            Button created = new Button(context);
            created.setTextSize(13);
            created.setTextColor(0xFFFFFFFF);
            created.setAllCaps(false);
            // Touches are dropped while another window covers the button.
            created.setFilterTouchesWhenObscured(true);
            created.setPadding(dp(10), 0, dp(10), 0);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF282A2E);
            bg.setCornerRadius(dp(24));
            created.setBackground(bg);
            created.setOnClickListener(v -> onClick.run());
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, dp(46),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            // With END gravity, x is measured from the right edge, so the button sits 8dp from the
            // right and 96dp from the top.
            lp.gravity = Gravity.TOP | Gravity.END;
            lp.x = dp(8);
            lp.y = dp(96);
            // If attaching fails, button stays null, so the next update call tries again.
            try { windows.addView(created, lp); } catch (SecurityException | WindowManager.BadTokenException e) { return; }
            button = created;
        }
        button.setText(paused ? "继续 AI" : "暂停 AI");
    }

    void hide() {
        if (button == null) return;
        // A view that is already detached makes removeView throw. That error is ignored and the
        // reference is cleared anyway.
        try { windows.removeView(button); } catch (IllegalArgumentException ignored) {}
        button = null;
    }

    private int dp(int value) {
        // At density 2.75, the 46dp height gives 126.5, which rounds to 127px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
