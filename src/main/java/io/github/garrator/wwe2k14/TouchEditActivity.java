package io.github.garrator.wwe2k14;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

/**
 * Drags the on-screen controller around, on its own screen without the game library.
 *
 * The drag and the drawing are TouchOverlay's, the same code the buttons appear on in the game.
 * Back cancels the edit.
 */
public class TouchEditActivity extends Activity {
    static final String EXTRA_LOOK = "wwe2k14.touch_look";

    private TouchOverlay overlay;
    private android.window.OnBackInvokedCallback backCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Landscape is needed because the overlay draws nothing and takes no touches while the
        // view is taller than wide.
        super.onCreate(savedInstanceState);
        /* The editor is always landscape, like the controller in the game. */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Lets the window reach into a display cutout on the short edges, so the pad lays out over
        // the full width.
        attrs.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attrs);

        /* The size and the opacity of the look that is currently in effect, passed along so that
           the user sees the buttons as they will be; the place comes from the file the overlay
           reads itself. A missing extra means the defaults. */
        int[] look = getIntent().getIntArrayExtra(EXTRA_LOOK);
        // Both values are taken only from an array of exactly two; any other shape falls back to
        // 100 size and 70 opacity.
        int size = look != null && look.length == 2 ? look[0] : 100;
        int opacity = look != null && look.length == 2 ? look[1] : 70;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(42, 45, 51)); /* neutral grey */
        // ALWAYS keeps it visible, vibration is off, and standalone skips every call into the game
        // library.
        overlay = new TouchOverlay(this, TouchOverlay.MODE_ALWAYS, size, opacity, false, true);
        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        hideSystemBars(root);

        /* Drag mode immediately; when it ends, the screen closes. */
        overlay.startEdit(done -> finish());

        // From API 33 back goes through the dispatcher; older versions reach onBackPressed().
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // The callback is kept in a field so onDestroy() can unregister the same instance.
            backCallback = this::cancel;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
    }

    private void hideSystemBars(View decor) {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /* Back is CANCEL, not SAVE: it throws away the unsaved drag; a real save needs the save
       button pressed. Outside edit mode it closes the screen. */
    private void cancel() {
        if (overlay != null && overlay.editing()) {
            overlay.cancelEdit();
        } else {
            finish();
        }
    }

    /**
     * super is not called, because it would close the screen without going through cancel().
     */
    @SuppressWarnings("MissingSuperCall")
    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onDestroy() {
        // Stops the overlay's pending handler work once the screen is gone.
        if (overlay != null) overlay.release();
        if (android.os.Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        super.onDestroy();
    }
}
