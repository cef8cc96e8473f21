package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class TouchJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The editor tests expect Done to write this file, Back to leave it as it was, and Done after
     * Reset to delete it.
     */
    private final File layoutFile = new File(app.getExternalFilesDir(null), "touch_layout.txt");

    /**
     * Depth-first search of the view tree returning the first TouchOverlay found, or null when
     * there is none.
     */
    static TouchOverlay overlay(View v) {
        if (v instanceof TouchOverlay) return (TouchOverlay) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TouchOverlay o = overlay(((ViewGroup) v).getChildAt(i));
                if (o != null) return o;
            }
        return null;
    }

    /** The pad model laid out as the overlay lays itself out. */
    static TouchPad model(View overlay, int size) {
        TouchPad pad = new TouchPad();
        // Points taken from this model match the overlay's hit areas only while size equals the
        // value the activity was started with, 100 or 120 below.
        pad.layout(overlay.getWidth(), overlay.getHeight(), size, 70);
        return pad;
    }

    static void touch(View v, int action, int pointer, float[] at) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = pointer;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = at[0];
        c.y = at[1];
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event with the pointer id given, so even pointer 1 goes out as a
        // plain ACTION_DOWN at pointer index 0 rather than ACTION_POINTER_DOWN.
        MotionEvent e = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { p },
                new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v, float[] at) {
        touch(v, MotionEvent.ACTION_DOWN, 0, at);
        touch(v, MotionEvent.ACTION_UP, 0, at);
    }

    private static String lastUpdate() {
        List<String> l = NativeLog.lines("nativeUpdate");
        // The newest nativeUpdate line; get(-1) throws if nothing has been sent yet.
        return l.get(l.size() - 1);
    }

    @Test
    public void touchesInTheGameBecomeButtonsSticksAndTriggers() {
        shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(true);
        GameActivity g = GameJobsTest.game(new String[0], null, new int[] { TouchOverlay.MODE_AUTO, 100, 70, 1 }).get();
        TouchOverlay o = overlay(g.getWindow().getDecorView());
        assertEquals(View.VISIBLE, o.getVisibility());
        TouchPad pad = model(o, 100);

        touch(o, MotionEvent.ACTION_DOWN, 0, pad.centre(TouchPad.A));
        // Each update line is the button bitmask followed by six floats; holding A alone sets the
        // mask to 1.
        assertEquals("nativeUpdate 1 0.0 0.0 0.0 0.0 0.0 0.0", lastUpdate());
        assertEquals(12, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        touch(o, MotionEvent.ACTION_UP, 0, pad.centre(TouchPad.A));
        assertEquals("nativeUpdate 0 0.0 0.0 0.0 0.0 0.0 0.0", lastUpdate());

        float[] stick = pad.centre(TouchPad.LSTICK);
        touch(o, MotionEvent.ACTION_DOWN, 1, stick);
        // Moving one pad unit to the right fills the stick fully, so the second field, the left
        // stick's x, reads 1.0.
        touch(o, MotionEvent.ACTION_MOVE, 1, new float[] { stick[0] + pad.unit(), stick[1] });
        assertEquals("nativeUpdate 0 1.0 0.0 0.0 0.0 0.0 0.0", lastUpdate());
        touch(o, MotionEvent.ACTION_CANCEL, 1, stick);
        tap(o, pad.centre(TouchPad.RT));
        // The tap's update is searched among all lines because its release has already logged a
        // zeroed one.
        assertTrue(NativeLog.lines("nativeUpdate").contains("nativeUpdate 0 0.0 0.0 0.0 0.0 0.0 1.0"));

        touch(o, MotionEvent.ACTION_DOWN, 0, pad.centre(TouchPad.A));
        // Laying out again with width and height swapped while A is still down must drop every
        // held input and report zeros.
        o.layout(0, 0, o.getHeight(), o.getWidth()); // turned to portrait while A is held
        assertEquals("nativeUpdate 0 0.0 0.0 0.0 0.0 0.0 0.0", lastUpdate());
    }

    /** A game whose picker dialog is open until the test closes it. */
    @Implements(TouchOverlay.class)
    public static class PickerGame extends NativeSide.Touch {
        /**
         * Static and volatile so the test can close the picker between steps; the shadowed
         * nativePickerOpen returns it in place of TouchOverlay's own.
         */
        static volatile boolean open;
        @Implementation protected static boolean nativePickerPossible() { return true; }
        @Implementation protected static boolean nativePickerOpen() { return open; }
    }

    @Test
    @Config(shadows = PickerGame.class)
    public void anOpenPickerHidesTheControlsUntilItCloses() {
        PickerGame.open = true;
        GameActivity g = GameJobsTest.game(new String[0], null, new int[] { TouchOverlay.MODE_ALWAYS, 100, 70, 0 }).get();
        TouchOverlay o = overlay(g.getWindow().getDecorView());
        assertEquals(View.GONE, o.getVisibility());
        assertEquals("nativeUpdate 0 0.0 0.0 0.0 0.0 0.0 0.0", lastUpdate());
        PickerGame.open = false;
        // Visibility is checked only after GameJobsTest.idle(250) lets the overlay see the closed
        // picker.
        GameJobsTest.idle(250);
        assertEquals(View.VISIBLE, o.getVisibility());
    }

    @Test
    public void theQuitDialogMovesTheControlsAndBackEndsTheMove() {
        GameActivity g = GameJobsTest.game(new String[0], null, new int[] { TouchOverlay.MODE_ALWAYS, 100, 70, 0 }).get();
        TouchOverlay o = overlay(g.getWindow().getDecorView());
        g.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Move touch controls", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        GameJobsTest.idle(0);
        assertTrue(o.editing());
        g.onBackPressed();
        assertFalse(o.editing());
        assertFalse(g.isFinishing());
    }

    private TouchEditActivity editor(int[] look) {
        // Turns on the platform back callback so the back test below can reach the editor's
        // OnBackInvokedCallback through the window's dispatcher.
        app.getApplicationInfo().setEnableOnBackInvokedCallback(true);
        LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        l.jEditTouch(look);
        return Robolectric.buildActivity(TouchEditActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
    }

    @Test
    public void dragMovesTheFaceButtonsAsOneAndDoneSavesTheLayout() throws Exception {
        TouchEditActivity e = editor(new int[] { 120, 80 });
        TouchOverlay o = overlay(e.getWindow().getDecorView());
        // Size 120 matches the first value of the look passed to the editor.
        TouchPad pad = model(o, 120);
        float[] b = pad.centre(TouchPad.B);
        touch(o, MotionEvent.ACTION_DOWN, 0, b);
        touch(o, MotionEvent.ACTION_MOVE, 0, new float[] { b[0] - 40, b[1] + 20 });
        touch(o, MotionEvent.ACTION_UP, 0, new float[] { b[0] - 40, b[1] + 20 });
        tap(o, pad.editButtonCentre(TouchPad.EDIT_DONE));
        String text = new String(Files.readAllBytes(layoutFile.toPath()), StandardCharsets.UTF_8);
        // Offsets are saved in pad units with four decimals under Locale.ROOT: a drag 40 px left
        // and 20 px down becomes -40 / unit and 20 / unit.
        String off = String.format(java.util.Locale.ROOT, " %.4f %.4f", -40 / pad.unit(), 20 / pad.unit());
        // Dragging B moves the whole face cluster, so A, B, X and Y each get a line with the same
        // offset after the header.
        assertEquals("wwe2k14 touch layout 1\nA" + off + "\nB" + off + "\nX" + off + "\nY" + off + "\n", text);
        assertTrue(e.isFinishing());
    }

    @Test
    public void backThrowsTheDragAwayAndResetRestoresTheDefaults() throws Exception {
        Files.write(layoutFile.toPath(), "wwe2k14 touch layout 1\nLT 0.1 0.1\n".getBytes(StandardCharsets.UTF_8));
        TouchEditActivity e = editor(null);
        TouchOverlay o = overlay(e.getWindow().getDecorView());
        TouchPad pad = model(o, 100);
        // The model gets the same saved layout as the file, so LT's centre is where the editor
        // drew it.
        pad.setLayoutText("wwe2k14 touch layout 1\nLT 0.1 0.1\n");
        float[] lt = pad.centre(TouchPad.LT);
        touch(o, MotionEvent.ACTION_DOWN, 0, lt);
        touch(o, MotionEvent.ACTION_MOVE, 0, new float[] { lt[0] + 30, lt[1] });
        touch(o, MotionEvent.ACTION_UP, 0, new float[] { lt[0] + 30, lt[1] });
        e.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        assertTrue(e.isFinishing());
        assertEquals("wwe2k14 touch layout 1\nLT 0.1 0.1\n",
                new String(Files.readAllBytes(layoutFile.toPath()), StandardCharsets.UTF_8));

        TouchEditActivity again = editor(null);
        TouchOverlay o2 = overlay(again.getWindow().getDecorView());
        // The earlier model still locates the edit buttons, as this editor has the same view size
        // and no look.
        tap(o2, pad.editButtonCentre(TouchPad.EDIT_RESET));
        assertFalse(again.isFinishing());
        tap(o2, pad.editButtonCentre(TouchPad.EDIT_DONE));
        // Reset alone leaves the editor open; Done after it deletes the file rather than writing
        // the defaults out.
        assertFalse(layoutFile.exists());
        assertTrue(again.isFinishing());
    }
}
