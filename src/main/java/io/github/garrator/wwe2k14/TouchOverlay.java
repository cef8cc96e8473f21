package io.github.garrator.wwe2k14;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The on-screen controller, painted over the game window.
 *
 * The geometry and the drawing are TouchPad.java. This file lets it draw on Android's Canvas and
 * passes the finger input to the game library.
 *
 * One on/off mode is given:
 *   - AUTO:   only while no controller is connected and opened,
 *   - ALWAYS: permanently,
 *   - OFF:    never.
 *
 * While a picker dialog is open the pad is hidden and held released. The library is told via
 * nativeSetActive() whether the overlay is shown or holding.
 */
public class TouchOverlay extends View implements InputManager.InputDeviceListener {
    public static final int MODE_AUTO = 0;
    public static final int MODE_ALWAYS = 1;
    public static final int MODE_OFF = 2;

    private static final String TAG = "wwe2k14";

    /* The overlay can run outside the game on its own screen (TouchEditActivity), without the
       game library; every call into it is skipped then. */
    private final boolean standalone;

    /* The geometry and the drawing: its own class.
       The checks and the timing stay here, the place is TouchPad's. */
    private final TouchPad pad = new TouchPad();

    private final int mode;
    private final int size;
    private final int opacity;
    private final boolean vibrate;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CanvasPainter painter = new CanvasPainter();
    private boolean shown;
    private boolean active;          // what the library was last told successfully
    private boolean hold;            // a picker dialog is open
    private boolean portrait;        // the view is taller than wide; nothing is drawn

    /** Called when edit mode ends: true when the layout was saved, false when it was cancelled. */
    public interface EditListener { void onEditEnded(boolean saved); }
    private EditListener editListener;

    /** The on-disk place of the overlay layout: the external per-app dir when it exists. */
    static File layoutFile(Context context) {
        File ext = context.getExternalFilesDir(null);
        File dir = ext != null ? ext : context.getFilesDir();
        return new File(dir, "touch_layout.txt");
    }

    /**
     * A single Runnable instance is held so removeCallbacks() matches what postDelayed() queued.
     */
    private final Runnable recheck = this::updateShown;
    /* Offers the active state to the library again when it was not loaded yet. */
    private final Runnable retry = this::syncActive;

    /**
     * The catch also covers standalone use, where the library is never loaded: no picker is
     * reported.
     */
    private static boolean pickerPossible() {
        try {
            return nativePickerPossible();
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    private static boolean pickerOpen() {
        try {
            return nativePickerOpen();
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /** The in-game side, with the size/opacity/vibration settings. */
    public TouchOverlay(Context context, int mode, int size, int opacity, boolean vibrate) {
        this(context, mode, size, opacity, vibrate, false);
    }

    /** With standalone set: the editor side, its own Activity without the game library. */
    public TouchOverlay(Context context, int mode, int size, int opacity, boolean vibrate,
                        boolean standalone) {
        super(context);
        this.standalone = standalone;
        this.mode = mode;
        this.size = size;
        this.opacity = opacity;
        this.vibrate = vibrate;

        // The saved layout is read before the first onSizeChanged() lays the pad out.
        pad.setLayoutText(readLayout(context));

        setFocusable(false); // the pad receives raw touches; the keyboard is not disturbed

        /* Hidden until updateShown() decides otherwise. */
        setVisibility(GONE);

        // The standalone editor keeps no device listener, since its visibility never depends on
        // controllers.
        if (!standalone) {
            InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            if (im != null) {
                im.registerInputDeviceListener(this, handler);
            }
        }
        // shown starts false, so a first want of true switches the view to VISIBLE.
        updateShown();
    }

    /** Stops listening for input devices and drops the pending checks. */
    public void release() {
        if (!standalone) {
            InputManager im = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
            if (im != null) {
                im.unregisterInputDeviceListener(this);
            }
        }
        // Drops both recheck and retry, which ends polling and library retries.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The overlay layout text from the on-disk layout, or null when there is none or it cannot be
     * read (= the defaults from TouchPad).
     */
    private static String readLayout(Context context) {
        File file = layoutFile(context);
        if (!file.isFile()) return null;
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "touch controls: cannot read " + file, e);
            return null;
        }
    }

    /**
     * Saves the layout text: only when it moved, otherwise the file is removed so the defaults
     * apply. Written to a temp file, then renamed, so a half-written file is never read back.
     */
    private void writeLayout() {
        File file = layoutFile(getContext());
        // An unmoved layout removes the file, so a later start falls back to the defaults.
        if (!pad.moved()) {
            if (file.isFile() && !file.delete()) {
                Log.w(TAG, "touch controls: cannot delete " + file);
            }
            Log.i(TAG, "touch controls: default places");
            return;
        }
        File tmp = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(pad.layoutText().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "touch controls: cannot write " + tmp, e);
            return;
        }
        if (!tmp.renameTo(file)) {
            Log.w(TAG, "touch controls: cannot rename " + tmp);
            return;
        }
        Log.i(TAG, "touch controls: layout saved\n" + pad.layoutText());
    }

    public boolean controlsShown() { return shown && !portrait; }

    public boolean editing() { return pad.editing(); }

    /** Starts the move mode. */
    public void startEdit(EditListener listener) {
        // A second start while editing is ignored and keeps the first listener.
        if (pad.editing()) return;
        this.editListener = listener;
        pad.startEdit();
        // pad.startEdit() runs first so the state sent is the edit-mode one.
        sendPad(); // pass the edit-mode pad state on, so no live button stays pressed
        Log.i(TAG, "touch controls: edit mode");
        invalidate();
    }

    /** Throws away the dragging and the place will stay as it was. */
    public void cancelEdit() { endEdit(false); }

    private void endEdit(boolean saved) {
        if (!pad.editing()) return;
        pad.endEdit(saved);
        if (saved) writeLayout();
        Log.i(TAG, "touch controls: edit mode " + (saved ? "done" : "cancelled"));
        invalidate();
        updateShown(); // visibility may depend on edit mode
        // Cleared before the call, so a listener that starts a new edit keeps its new listener.
        EditListener l = editListener;
        editListener = null;
        if (l != null) l.onEditEnded(saved);
    }

    private void sendPad() {
        if (standalone) return;
        try {
            nativeUpdate(pad.buttons(), pad.lx(), pad.ly(), pad.rx(), pad.ry(), pad.lt(), pad.rt());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Whether the game library has opened a real controller.
     */
    private boolean padOpened() {
        try {
            return nativeRealPads() > 0;
        } catch (UnsatisfiedLinkError e) {
            // Without the library, a connected device counts as opened, so AUTO still follows the
            // Android input layer.
            return controllerConnected(); // the library is not loaded yet
        }
    }

    /** A controller-like, non-virtual device is currently connected (Android input layer). */
    static boolean controllerConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            // Every bit of a mask must be present; a partial match does not count.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) return true;
        }
        return false;
    }

    private void updateShown() {
        boolean want;
        if (standalone) {
            want = true;   // the editor is nothing but the pad
        } else {
            // AUTO shows the pad unless a controller is both connected and opened by the library.
            want = pad.editing() || mode == MODE_ALWAYS ||
                    (mode == MODE_AUTO && !(controllerConnected() && padOpened()));
        }
        /* An open picker dialog hides the pad, except in edit mode. */
        boolean onPossible = !standalone && pickerPossible();
        // pickerOpen() is asked only when a picker can exist, and never hides the pad during edit
        // mode.
        boolean onOpen = onPossible && want && !pad.editing() && pickerOpen();
        if (onOpen) {
            want = false;
        }
        /* Poll again: fast while a picker is possible, once a second for AUTO. */
        if (!standalone && mode != MODE_OFF && (onPossible || mode == MODE_AUTO)) {
            // Removed before posting, so at most one recheck is queued. ALWAYS with no possible
            // picker does not poll.
            handler.removeCallbacks(recheck);
            handler.postDelayed(recheck, onPossible ? 250 : 1000);
        }
        if (want != shown) {
            shown = want;
            setVisibility(shown ? VISIBLE : GONE);
            Log.i(TAG, "touch controls " + (shown ? "shown" : "hidden") + " (mode " + mode + ")");
            if (!shown) {
                pad.cancel();              // do not get stuck in a held button
            }
            // The gesture strips follow visibility; hidden means an empty list.
            updateExclusion();
        }
        /* A half-pressed button must not survive a dialog. */
        if (onOpen != hold) {
            hold = onOpen;
            if (onOpen) {
                pad.cancel();
            }
        }
        syncActive();
        if (hold) {
            // While held, each poll resends the released state, at 250 ms intervals.
            sendPad(); // send the released pad
        }
    }

    /**
     * Tells the library whether the overlay is active: controls on screen OR a dialog holds them.
     */
    private void syncActive() {
        // At most one retry is pending at a time.
        handler.removeCallbacks(retry);
        boolean want = shown || hold;
        if (!standalone && want != active) {
            try {
                // A refused switch-on returns false and leaves active unchanged. Switching off is
                // recorded even when refused.
                if (nativeSetActive(want) || !want) {
                    // switching off always counts; only a refused switch-on is retried
                    active = want;
                }
            } catch (UnsatisfiedLinkError ignored) {
                Log.w(TAG, "touch controls: the game library is not loaded yet");
            }
            // This also covers an unloaded library: active stays unchanged, so another try follows
            // a second later.
            if (want != active) {
                handler.postDelayed(retry, 1000);
            }
        }
    }

    // InputManager.InputDeviceListener
    @Override public void onInputDeviceAdded(int id) { updateShown(); }
    @Override public void onInputDeviceRemoved(int id) { updateShown(); }
    @Override public void onInputDeviceChanged(int id) { updateShown(); }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) updateExclusion(); // the first layout must not pass by without its strips
    }

    /**
     * Keeps the system back gestures off the two lower side strips where the pad sits.
     */
    private void updateExclusion() {
        if (android.os.Build.VERSION.SDK_INT < 29) return;
        java.util.ArrayList<Rect> rects = new java.util.ArrayList<>();
        int w = getWidth(), h = getHeight();
        if (shown && !portrait && w > 0 && h > 0) {
            // Strips are 48 dp wide over the lower 40% of the height. For example, h = 1080 and
            // density 2.75 give a 432 px band and 132 px width.
            int m = Math.round(48 * getResources().getDisplayMetrics().density);
            int band = Math.round(h * 0.4f);
            rects.add(new Rect(0, h - band, m, h));
            rects.add(new Rect(w - m, h - band, w, h));
        }
        // An empty list clears the exclusion set earlier.
        setSystemGestureExclusionRects(rects);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Portrait releases any held buttons and skips layout; the next landscape size lays the
        // pad out again.
        portrait = h > w;
        if (portrait) {
            pad.cancel();
            sendPad(); // the game must see the release too
        } else {
            pad.layout(w, h, size, opacity);
        }
        updateExclusion();
    }

    /* ---------------- drawing ---------------- */

    @Override
    protected void onDraw(Canvas c) {
        if (portrait) return;
        painter.canvas = c;
        pad.draw(painter);
    }

    /**
     * The drawing vocabulary of the pad on Android's Canvas; only driven on the UI thread (onDraw).
     */
    private static final class CanvasPainter implements TouchPad.Painter {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        Canvas canvas;

        CanvasPainter() {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        private void set(int argb, boolean fill, float w) {
            paint.setColor(argb);
            paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(w);
        }

        @Override
        public void circle(float cx, float cy, float r, int argb, boolean fill, float w) {
            set(argb, fill, w);
            canvas.drawCircle(cx, cy, r, paint);
        }

        @Override
        public void roundRect(float l, float t, float r, float b, float radius,
                              int argb, boolean fill, float w) {
            set(argb, fill, w);
            rect.set(l, t, r, b);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        @Override
        public void line(float x0, float y0, float x1, float y1, int argb, float w) {
            set(argb, false, w);
            canvas.drawLine(x0, y0, x1, y1, paint);
        }

        @Override
        public void text(String s, float cx, float cy, float size, int argb) {
            set(argb, true, 0);
            paint.setTextSize(size);
            /* Android aligns text at the baseline; the pad wants the real optical middle. */
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative and descent positive, so this centres the glyphs on cy. For
            // example, ascent -30 and descent 8 move the baseline 11 px down.
            canvas.drawText(s, cx, cy - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    /* ---------------- input: into the library ---------------- */

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false lets touches reach the views below.
        if (!shown || portrait) return false;  // touches pass through to what lies below
        if (pad.editing()) return onEditTouch(e);

        // The buttons held before the event, used to find newly pressed ones.
        int before = pad.buttons();
        boolean changed = false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex();
                changed = pad.down(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++)
                    changed |= pad.move(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                changed = pad.up(e.getPointerId(e.getActionIndex()));
                break;
            case MotionEvent.ACTION_CANCEL:
                changed = pad.cancel();
                break;
        }
        if (changed) {
            // Retries a switch-on the library refused earlier, before the pad state is sent.
            if (!active) syncActive();   // the library may have refused it before
            sendPad();
            /* A short tap only when a new button goes down. */
            if (vibrate && (pad.buttons() & ~before) != 0) buzz();
            invalidate();
        }
        // Every touch is consumed while shown, even one that changes nothing.
        return true;                         // the pad swallows every touch while shown
    }

    /** The move mode: the buttons follow the finger; the pad reports save or cancel on release. */
    private boolean onEditTouch(MotionEvent e) {
        boolean redraw = false;
        // EDIT_RESET is handled inside the pad and acts like EDIT_NONE here.
        int action = TouchPad.EDIT_NONE;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex();
                redraw = pad.editDown(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++)
                    redraw |= pad.editMove(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int i = e.getActionIndex();
                action = pad.editUp(e.getPointerId(i), e.getX(i), e.getY(i));
                redraw = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                /* Drop the dragging of every pointer. */
                for (int i = 0; i < e.getPointerCount(); i++)
                    pad.editUp(e.getPointerId(i), -1, -1);
                redraw = true;
                break;
            default:
                break;
        }
        if (action == TouchPad.EDIT_DONE) endEdit(true);
        else if (action == TouchPad.EDIT_CANCEL) endEdit(false);
        else if (redraw) invalidate();
        return true;
    }

    private void buzz() {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            // A 12 ms one-shot at the default amplitude.
            v.vibrate(VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /* ---------------- JNI: into the game library ---------------- */

    static native boolean nativePickerPossible();

    static native boolean nativePickerOpen();

    static native void nativeUpdate(int buttons, float lx, float ly, float rx, float ry, float lt, float rt);

    static native boolean nativeSetActive(boolean active);

    static native int nativeRealPads();
}
