package io.github.garrator.wwe2k14;

/**
 * Touch overlay controller model (Android-free).
 *
 * <p>Layout is expressed in <em>unit</em> - the short screen edge, capped at
 * width / kMinAspect - so the circles keep their shape on any aspect ratio.</p>
 */
public final class TouchPad {
    // Button ids; ids below 100 are bit positions in the buttons() mask.
    public static final int A = 0, B = 1, X = 2, Y = 3;
    public static final int BACK = 4;       // labelled VIEW
    public static final int START = 6;
    public static final int L3 = 7;
    public static final int R3 = 8;
    public static final int LB = 9, RB = 10;
    public static final int UP = 11, DOWN = 12, LEFT = 13, RIGHT = 14;
    public static final int LSTICK = 102, RSTICK = 103, DPAD = 104;
    public static final int LT = 100, RT = 101;

    // Face button colours.
    private static final int GREEN = 0xFF6CC24A;   // A
    private static final int RED = 0xFFE5533D;     // B
    private static final int BLUE = 0xFF3B8EDE;    // X
    private static final int YELLOW = 0xFFE8C23A;  // Y

    /** Draw operations the view implements; keeps this class Android-free. */
    public interface Painter {
        void circle(float cx, float cy, float r, int argb, boolean fill, float width);
        void roundRect(float l, float t, float r, float b, float radius, int argb, boolean fill, float width);
        void text(String label, float cx, float cy, float size, int argb);
        void line(float ax, float ay, float bx, float by, int argb, float width);
    }

    private static final class Control {
        final int id;
        final String label;
        final int color;
        float cx, cy, r;   // r = radius (circle) or half-height (rounded rect)
        float hw;          // > 0 for rounded rects: half-width around cx
        float offX, offY;  // user drag, in unit-fraction (resolution independent)

        Control(int id, String label, int color) {
            this.id = id;
            this.label = label;
            this.color = color;
        }

        float halfWidth() { return hw > 0 ? hw : r; }

        String name() {
            if (!label.isEmpty()) {
                return label;
            }
            // Only the sticks and the dpad have empty labels, so every other label doubles as the
            // persistence key in layoutText/setLayoutText; renaming a label orphans saved lines
            // for it.
            return id == LSTICK ? "LSTICK" : (id == RSTICK ? "RSTICK" : "DPAD");
        }

        /** Rectangle hit for pills, circle hit for everything else; both scaled by slack. */
        boolean hit(float px, float py, float slack) {
            if (hw > 0) {
                return Math.abs(px - cx) <= hw * slack && Math.abs(py - cy) <= r * slack;
            }
            float dx = px - cx, dy = py - cy, rr = r * slack;
            return dx * dx + dy * dy <= rr * rr;
        }
    }

    private final Control[] controls = {
        new Control(LT, "LT", 0), new Control(LB, "LB", 0),
        new Control(RT, "RT", 0), new Control(RB, "RB", 0),
        new Control(LSTICK, "", 0), new Control(RSTICK, "", 0),
        new Control(DPAD, "", 0),
        new Control(A, "A", GREEN), new Control(B, "B", RED),
        new Control(X, "X", BLUE), new Control(Y, "Y", YELLOW),
        new Control(L3, "L3", 0), new Control(R3, "R3", 0),
        new Control(BACK, "VIEW", 0), new Control(START, "START", 0),
    };

    private float scale = 1f;       // pad size 60..150%, applied by layout()
    private float alpha = 0.7f;
    // Min landscape aspect the layout targets (long edge / short edge).
    static final float kMinAspect = 1.65f;

    private float width, height;
    private float unit;
    /**
     * Index into controls (not a button id) per pointer id, -1 when free; pointer ids outside
     * 0..15 are ignored by every handler.
     */
    private final int[] pointerControl = new int[16];
    private final float[] pointerX = new float[16];
    private final float[] pointerY = new float[16];
    // Per-pointer DOWN position + control offset at DOWN: drags are relative,
    // so the control keeps its grab offset under the finger.
    private final float[] dragX0 = new float[16];
    private final float[] dragY0 = new float[16];
    private final float[] dragOffX0 = new float[16];
    private final float[] dragOffY0 = new float[16];
    private int buttons;
    private float lx, ly, rx, ry, lt, rt;

    // Edit mode: drag widgets to rearrange; the toolbar saves/cancels/resets.
    private boolean editing;
    private float[] editStart;       // offX/offY snapshot at edit start -> cancel
    private final int[] pointerEdit = new int[16];  // toolbar button under pointer
    public static final int EDIT_NONE = 0, EDIT_DONE = 1, EDIT_RESET = 2, EDIT_CANCEL = 3;
    private static final String[] kEditLabels = {"", "DONE", "RESET", "CANCEL"};

    public TouchPad() {
        java.util.Arrays.fill(pointerControl, -1);
    }

    /**
     * Lay out on a landscape view of w*h. widthPct (clamped to 60..150) scales
     * the whole layout; if it does not fit, the largest smaller size that does
     * is used, down to 60. alphaPct (clamped to 20..100) is widget opacity.
     */
    public void layout(float w, float h, int widthPct, int alphaPct) {
        width = w;
        height = h;
        // Short edge, capped so narrow aspect ratios still fit horizontally.
        unit = Math.min(h, w / kMinAspect);
        alpha = Math.max(0.2f, Math.min(1f, alphaPct / 100f));
        // Find the largest size <= the requested one that fits in-bounds.
        float pct = Math.max(0.6f, Math.min(1.5f, widthPct / 100f));
        // Steps down by 0.05 from the clamped request (1.5, 1.45, 1.4, ...) until the default
        // placement fits, stopping at 0.6 even if it still overlaps. Only default positions are
        // tested; drag offsets are applied once, afterwards.
        while (true) {
            scale = pct;
            placeDefaults();  // at this scale
            // Uses <= rather than == because repeated float subtraction of 0.05 need not land
            // exactly on 0.6.
            if (scale <= 0.6f || fits()) {
                break;
            }
            pct = scale - 0.05f;
        }
        // Must follow placeDefaults exactly once, since shift adds offsets to the current centres;
        // calling it twice would apply the drag twice.
        applyOffsets();  // re-pin saved drag offsets + clamp to the final size
    }

    private void place() {
        placeDefaults();
        applyOffsets();
    }

    private void placeDefaults() {
        float w = width, u = unit, sc = scale;
        for (Control c : controls) {
            switch (c.id) {
                case LT: pill(c, left(0.12f), 0.20f, 0.075f * sc, 0.045f * sc); break;
                case LB: pill(c, left(0.40f), 0.20f, 0.075f * sc, 0.045f * sc); break;
                case RT: pill(c, right(0.12f), 0.20f, 0.075f * sc, 0.045f * sc); break;
                case RB: pill(c, right(0.40f), 0.20f, 0.075f * sc, 0.045f * sc); break;
                case BACK: pill(c, w / 2f - 0.13f * u, 0.08f, 0.075f * sc, 0.035f * sc); break;
                case START: pill(c, w / 2f + 0.13f * u, 0.08f, 0.075f * sc, 0.035f * sc); break;
                case LSTICK: round(c, left(0.27f), 0.47f, 0.135f * sc); break;
                case A: round(c, right(0.27f), 0.47f + 0.125f * sc, 0.058f * sc); break;
                case B: round(c, right(0.27f) + 0.125f * sc * u, 0.47f, 0.058f * sc); break;
                case X: round(c, right(0.27f) - 0.125f * sc * u, 0.47f, 0.058f * sc); break;
                case Y: round(c, right(0.27f), 0.47f - 0.125f * sc, 0.058f * sc); break;
                case L3: round(c, left(0.13f), 0.86f, 0.05f * sc); break;
                case R3: round(c, right(0.13f), 0.86f, 0.05f * sc); break;
                case RSTICK: round(c, right(0.60f), 0.74f, 0.135f * sc); break;
                case DPAD: round(c, left(0.60f), 0.74f, 0.13f * sc); break;
            }
        }
    }

    /** True if no box overlaps another and all stay in bounds. */
    private boolean fits() {
        java.util.List<Object[]> b = boxes();
        for (int i = 0; i < b.size(); i++) {
            float[] a = (float[]) b.get(i)[1];
            if (a[0] < 0 || a[1] < 0 || a[2] > width || a[3] > height) {
                return false;
            }
            for (int j = i + 1; j < b.size(); j++) {
                float[] c = (float[]) b.get(j)[1];
                if (a[0] < c[2] && c[0] < a[2] && a[1] < c[3] && c[1] < a[3]) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Actual applied scale percent (may be below the requested one). */
    public int sizeUsed() { return Math.round(scale * 100f); }

    private float left(float f) { return f * unit; }
    private float right(float f) { return width - f * unit; }
    private float scaledY(float f) {
        // Top rows measure from the top edge; lower rows are anchored to the
        // bottom edge when the view is taller than one unit.
        if (f <= 0.25f || unit == height) {
            return f * unit;
        }
        return height - (1f - f) * unit;
    }
    private void round(Control c, float cx, float cyFrac, float rScale) {
        c.cx = cx;
        c.cy = scaledY(cyFrac);
        c.r = rScale * unit;
        c.hw = 0;
    }
    private void pill(Control c, float cx, float cyFrac, float hwScale, float rScale) {
        c.cx = cx;
        c.cy = scaledY(cyFrac);
        c.hw = hwScale * unit;
        c.r = rScale * unit;
    }

    private Control find(int id) {
        for (Control c : controls) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Centre (x, y) of the control with the given id, or null. */
    public float[] centre(int id) {
        Control c = find(id);
        return c == null ? null : new float[]{c.cx, c.cy};
    }

    /** Layout unit in px. */
    public float unit() { return unit; }

    /** Bounding boxes per control: {name, {left, top, right, bottom}}. */
    public java.util.List<Object[]> boxes() {
        java.util.List<Object[]> out = new java.util.ArrayList<Object[]>();
        for (Control c : controls) {
            float hw = c.halfWidth();
            out.add(new Object[]{c.name(), new float[]{c.cx - hw, c.cy - c.r, c.cx + hw, c.cy + c.r}});
        }
        return out;
    }

    // ---------- Edit mode ----------

    private static boolean face(int id) { return id == A || id == B || id == X || id == Y; }

    /**
     * Reapply saved drag offsets. A / B / X / Y are treated as one cluster:
     * applying the same delta to each member's natural placement keeps them
     * in their fixed relative positions. Other controls keep their
     * independent per-widget offsets.
     */
    private void applyOffsets() {
        java.util.List<Control> cluster = new java.util.ArrayList<Control>();
        for (Control c : controls) {
            if (face(c.id)) {
                cluster.add(c);
            } else {
                shift(java.util.Collections.singletonList(c));
            }
        }
        if (!cluster.isEmpty()) {
            shift(cluster);
        }
    }

    /** Shift `group` together by one shared offset, seeded from A if it is a
     * member (else the first member), clamped so the whole group stays in
     * bounds, and each member's offX/offY updated by the amount actually
     * applied. */
    private void shift(java.util.List<Control> group) {
        Control src = null;
        for (Control c : group) {
            // A's offset wins over the others, so members whose saved offsets disagree are snapped
            // to A's and end up sharing one offset.
            if (src == null || c.id == A) {
                src = c;
            }
        }
        // Offsets are stored as unit fractions; multiplying by the current unit keeps a drag
        // proportional across resolutions.
        float offX = src.offX * unit, offY = src.offY * unit;
        float cl = Float.MAX_VALUE, ct = Float.MAX_VALUE;
        float cr = -Float.MAX_VALUE, cb = -Float.MAX_VALUE;
        for (Control c : group) {
            float hw = c.halfWidth();
            cl = Math.min(cl, c.cx - hw); cr = Math.max(cr, c.cx + hw);
            ct = Math.min(ct, c.cy - c.r); cb = Math.max(cb, c.cy + c.r);
        }
        // If the group is wider than the view, -cl exceeds width - cr and Math.max pins the left
        // edge in bounds; the same holds for the top.
        offX = Math.max(-cl, Math.min(width - cr, offX));
        offY = Math.max(-ct, Math.min(height - cb, offY));
        for (Control c : group) {
            c.cx += offX; c.cy += offY;
            // The stored offset is overwritten with the clamped amount, so a layout on a smaller
            // view permanently shrinks saved drags. The unit check avoids 0/0 before any layout.
            c.offX = unit > 0 ? offX / unit : 0;
            c.offY = unit > 0 ? offY / unit : 0;
        }
    }

    public boolean editing() { return editing; }

    public boolean moved() {
        for (Control c : controls) {
            if (c.offX != 0 || c.offY != 0) {
                return true;
            }
        }
        return false;
    }

    public void startEdit() {
        // Releases any gameplay pointers so no button or stick stays held while editing.
        cancel();
        editing = true;
        // Snapshot is indexed in controls order, two floats per control, and endEdit restores it
        // in that same order.
        editStart = new float[controls.length * 2];
        for (int i = 0; i < controls.length; i++) {
            editStart[i * 2] = controls[i].offX;
            editStart[i * 2 + 1] = controls[i].offY;
        }
        java.util.Arrays.fill(pointerEdit, EDIT_NONE);
    }

    public void endEdit(boolean save) {
        // Only a cancel with a snapshot restores; a save keeps the offsets already applied by
        // editMove.
        if (!save && editStart != null) {
            for (int i = 0; i < controls.length; i++) {
                controls[i].offX = editStart[i * 2];
                controls[i].offY = editStart[i * 2 + 1];
            }
            place();
        }
        editing = false;
        java.util.Arrays.fill(pointerControl, -1);
        java.util.Arrays.fill(pointerEdit, EDIT_NONE);
    }

    public void resetLayout() {
        for (Control c : controls) {
            c.offX = 0;
            c.offY = 0;
        }
        place();
    }

    /** Toolbar button hit rects (edit mode only). */
    private float[] editButton(int id) {
        // CANCEL left of the screen centre, RESET at it, DONE right of it
        float w = width / 2f, h = height / 2f;
        float off = (id == EDIT_CANCEL) ? -0.23f : (id == EDIT_RESET ? 0f : 0.23f);
        float bw = 0.10f * unit, bh = 0.05f * unit;
        float cx = w + off * unit, cy = h;
        return new float[]{cx - bw, cy - bh, cx + bw, cy + bh};
    }

    public float[] editButtonCentre(int id) {
        float[] r = editButton(id);
        return new float[]{(r[0] + r[2]) / 2f, (r[1] + r[3]) / 2f};
    }

    private int editButtonAt(float px, float py) {
        for (int id = EDIT_DONE; id <= EDIT_CANCEL; id++) {
            float[] r = editButton(id);
            if (px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3]) {
                return id;
            }
        }
        return EDIT_NONE;
    }

    public boolean editDown(int pointer, float x, float y) {
        if (!editing || pointer < 0 || pointer >= pointerControl.length) return false;
        // Recorded before the control search, so one press can be both on a toolbar button and on
        // a control; editMove decides which it becomes.
        pointerEdit[pointer] = editButtonAt(x, y);
        // Nearest control under the pointer: distance beats declaration order.
        int best = nearestControl(x, y, 1.0f);
        // Retry with a modest slop, unless the pointer is on a toolbar button.
        if (best < 0 && pointerEdit[pointer] == EDIT_NONE) best = nearestControl(x, y, 1.15f);
        pointerControl[pointer] = best;
        if (best < 0) return pointerEdit[pointer] != EDIT_NONE;
        dragX0[pointer] = x;
        dragY0[pointer] = y;
        // Offsets at DOWN; editMove adds the finger's travel to these instead of accumulating
        // per-move deltas.
        dragOffX0[pointer] = controls[best].offX;
        dragOffY0[pointer] = controls[best].offY;
        return true;
    }

    /** Nearest control whose slopped hit-box contains (x, y), or -1. */
    private int nearestControl(float x, float y, float slop) {
        int best = -1;
        float bestD = Float.MAX_VALUE;
        for (int i = 0; i < controls.length; i++) {
            Control c = controls[i];
            if (c.hit(x, y, slop)) {
                float d = (x - c.cx) * (x - c.cx) + (y - c.cy) * (y - c.cy);
                if (d < bestD) {
                    best = i;
                    bestD = d;
                }
            }
        }
        return best;
    }

    public boolean editMove(int pointer, float x, float y) {
        if (!editing || pointer < 0 || pointer >= pointerControl.length
                || pointerControl[pointer] < 0 || unit <= 0) return false;
        Control c = controls[pointerControl[pointer]];
        // A press that began on a toolbar button and also on a control stays a button press until
        // the finger travels 0.025 unit; past that the button is dropped and editUp will not
        // commit it.
        if (pointerEdit[pointer] != EDIT_NONE) {
            // a press that began on a toolbar button becomes a drag only past a touch slop
            float dx = x - dragX0[pointer], dy = y - dragY0[pointer];
            float slop = 0.025f * unit;
            if (dx * dx + dy * dy < slop * slop) {
                return false;
            }
            pointerEdit[pointer] = EDIT_NONE;
        }
        // Relative to the pad position at touch-down, so the finger keeps its
        // grab offset on the control; shared face buttons move together.
        float newOffX = dragOffX0[pointer] + (x - dragX0[pointer]) / unit;
        float newOffY = dragOffY0[pointer] + (y - dragY0[pointer]) / unit;
        // Dragging any face button writes the same offset to all four, which keeps the cluster
        // rigid.
        for (Control m : controls) {
            if (m == c || (face(c.id) && face(m.id))) {
                m.offX = newOffX;
                m.offY = newOffY;
            }
        }
        // Recomputes from defaults, so the clamp in shift applies to each move and an
        // out-of-bounds drag just sticks at the edge.
        place();
        return true;
    }

    /** Returns the toolbar button committed (EDIT_DONE/RESET/CANCEL) or 0. */
    public int editUp(int pointer, float x, float y) {
        if (!editing || pointer < 0 || pointer >= pointerControl.length) return EDIT_NONE;
        int result = EDIT_NONE;
        if (pointerEdit[pointer] != EDIT_NONE) {
            int now = editButtonAt(x, y);
            // Commits only when lifted over the same button it went down on; sliding off a button
            // aborts it.
            if (now == pointerEdit[pointer]) result = now;
        }
        pointerEdit[pointer] = EDIT_NONE;
        pointerControl[pointer] = -1;
        // Only RESET is handled here; DONE and CANCEL are just returned and edit mode stays on
        // until endEdit.
        if (result == EDIT_RESET) {
            resetLayout();
        }
        return result;
    }

    // ---------- Persistence ----------
    // Format: "wwe2k14 touch layout 1" header, then one "NAME offX offY" line
    // per moved control (name = label, or LSTICK/RSTICK/DPAD for unlabeled).

    public String layoutText() {
        StringBuilder sb = new StringBuilder("wwe2k14 touch layout 1\n");
        for (Control c : controls) {
            // Unmoved controls are omitted; setLayoutText zeroes everything first, so a missing
            // line reads back as zero.
            if (c.offX != 0 || c.offY != 0) {
                sb.append(c.name()).append(
                        String.format(java.util.Locale.ROOT, " %.4f %.4f\n", c.offX, c.offY));
            }
        }
        return sb.toString();
    }

    public void setLayoutText(String text) {
        for (Control c : controls) {
            c.offX = 0;
            c.offY = 0;
        }
        if (text != null) {
            for (String line : text.split("\n")) {
                String[] f = line.trim().split("\\s+");
                // The header line has four fields, so it falls through here along with blank and
                // malformed lines.
                if (f.length != 3) continue;
                for (Control c : controls) {
                    if (!c.name().equals(f[0])) continue;
                    try {
                        // Unknown names and unparsable numbers are skipped silently; with
                        // duplicate names the last line wins.
                        float x = Float.parseFloat(f[1]), y = Float.parseFloat(f[2]);
                        if (Float.isFinite(x) && Float.isFinite(y)) {
                            // Clamped to +/-3 units; shift later clamps again to the actual view.
                            c.offX = Math.max(-3f, Math.min(3f, x));
                            c.offY = Math.max(-3f, Math.min(3f, y));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // Before the first layout unit is 0, so only the offsets are stored and layout() applies
        // them.
        if (unit > 0) {
            place();
        }
    }

    // ---------- Touch dispatch ----------

    public boolean down(int pointer, float x, float y) {
        if (pointer < 0 || pointer >= pointerControl.length) {
            return false;
        }
        int best = -1;
        float bestD = Float.MAX_VALUE;
        for (int i = 0; i < controls.length; i++) {
            Control c = controls[i];
            // Sticks get a wider grab area than the other controls.
            float slop = (c.id == LSTICK || c.id == RSTICK) ? 1.50f : 1.35f;
            if (!c.hit(x, y, slop)) continue;
            float d = (x - c.cx) * (x - c.cx) + (y - c.cy) * (y - c.cy);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        pointerControl[pointer] = best;
        pointerX[pointer] = x;
        pointerY[pointer] = y;
        return update();
    }

    public boolean move(int pointer, float x, float y) {
        // A pointer stays bound to the control chosen on DOWN; move never rebinds it, even if the
        // finger slides onto another control.
        if (pointer < 0 || pointer >= pointerControl.length || pointerControl[pointer] < 0) {
            return false;
        }
        pointerX[pointer] = x;
        pointerY[pointer] = y;
        return update();
    }

    public boolean up(int pointer) {
        if (pointer < 0 || pointer >= pointerControl.length) {
            return false;
        }
        pointerControl[pointer] = -1;
        return update();
    }

    public boolean cancel() {
        java.util.Arrays.fill(pointerControl, -1);
        return update();
    }

    private boolean update() {
        int b = 0;
        float nlx = 0, nly = 0, nrx = 0, nry = 0, nlt = 0, nrt = 0;
        for (int i = 0; i < pointerControl.length; i++) {
            int ci = pointerControl[i];
            // State is rebuilt from all live pointers each call; several pointers on one stick
            // leave the highest pointer id's value.
            if (ci < 0) continue;
            Control c = controls[ci];
            float px = pointerX[i], py = pointerY[i];
            switch (c.id) {
                case LSTICK:
                case RSTICK: {
                    // Normalised by radius and clamped to the unit circle: a finger 2r to the
                    // right gives m = 2 and (1, 0). Screen y grows downward, so a positive y means
                    // down.
                    float dx = (px - c.cx) / c.r, dy = (py - c.cy) / c.r;
                    float m = (float) Math.sqrt(dx * dx + dy * dy);
                    if (m > 1) {
                        dx /= m;
                        dy /= m;
                    }
                    if (c.id == LSTICK) { nlx = dx; nly = dy; } else { nrx = dx; nry = dy; }
                    break;
                }
                case DPAD: {
                    float dx = px - c.cx, dy = py - c.cy;
                    // Dead zone of 22% of the radius around the centre yields no direction.
                    if (dx * dx + dy * dy < (c.r * 0.22f) * (c.r * 0.22f)) {
                        break;
                    }
                    double ang = Math.toDegrees(Math.atan2(dy, dx));
                    // Each direction covers a 135-degree wedge; the wedges overlap by 45 degrees,
                    // so e.g. 45 degrees (down-right on screen) sets RIGHT and DOWN together,
                    // while 0 degrees sets RIGHT alone.
                    if (ang > -67.5 && ang < 67.5) b |= (1 << RIGHT);
                    if (ang > 22.5 && ang < 157.5) b |= (1 << DOWN);
                    if (ang > 112.5 || ang < -112.5) b |= (1 << LEFT);
                    if (ang > -157.5 && ang < -22.5) b |= (1 << UP);
                    break;
                }
                // Unlike the sticks, buttons and triggers release when the bound finger leaves
                // 1.6x the control, even while the pointer is still down. Triggers are digital, 0
                // or 1.
                case LT: if (c.hit(px, py, 1.6f)) nlt = 1; break;
                case RT: if (c.hit(px, py, 1.6f)) nrt = 1; break;
                default: if (c.hit(px, py, 1.6f)) b |= (1 << c.id); break;
            }
        }
        // Reports whether anything changed so callers can skip redundant sends and redraws.
        boolean changed = b != buttons || nlx != lx || nly != ly || nrx != rx || nry != ry
                || nlt != lt || nrt != rt;
        buttons = b;
        lx = nlx;
        ly = nly;
        rx = nrx;
        ry = nry;
        lt = nlt;
        rt = nrt;
        return changed;
    }

    public int buttons() {
        return buttons;
    }

    public float lx() { return lx; }

    public float ly() { return ly; }

    public float rx() { return rx; }

    public float ry() { return ry; }

    public float lt() { return lt; }

    public float rt() { return rt; }

    private int withAlpha(int argb, float a) {
        // Scales the colour's own alpha by a and the overlay opacity: 0xE6 = 230 at 0.7 opacity
        // gives 161.
        int base = Math.round(((argb >>> 24) & 0xFF) * a * alpha);
        return (argb & 0x00FFFFFF) | (base << 24);
    }

    /** Draws the overlay through the given painter. */
    public void draw(Painter p) {
        // Stroke grows with unit and scale but never drops below 1.5 px.
        float sw = Math.max(1.5f, unit * 0.0055f * scale);
        int lineCol = withAlpha(0xE6FFFFFF, 1.0f);
        int fill = withAlpha(0x55FFFFFF, 1f);
        if (editing) {
            // Dark veil behind the widgets while they are rearranged.
            p.roundRect(0f, 0f, width, height, 0f, 0x73000000, true, 0f);
        }
        for (Control c : controls) {
            // Only read in the face and default cases, where ids are bit positions below 100.
            boolean down = (buttons & (1 << c.id)) != 0;
            switch (c.id) {
                case A: case B: case X: case Y:
                    p.circle(c.cx, c.cy, c.r, down ? withAlpha(c.color, 0.55f) : withAlpha(0x40000000, 1f), true, 0f);
                    p.circle(c.cx, c.cy, c.r, withAlpha(c.color, 1f), false, sw * 1.2f);
                    p.text(c.label, c.cx, c.cy, c.r * 0.95f, withAlpha(c.color, 1f));
                    break;
                case LSTICK: case RSTICK: {
                    float sx = c.id == LSTICK ? lx : rx, sy = c.id == LSTICK ? ly : ry;
                    p.circle(c.cx, c.cy, c.r, withAlpha(0x30FFFFFF, 1f), true, 0f);
                    p.circle(c.cx, c.cy, c.r, withAlpha(0x99FFFFFF, 1f), false, sw);
                    float kr = c.r * 0.45f;
                    float kx = c.cx + sx * (c.r - kr * 0.6f), ky = c.cy + sy * (c.r - kr * 0.6f);
                    p.circle(kx, ky, kr, withAlpha(0x66FFFFFF, 1f), true, 0f);
                    p.circle(kx, ky, kr, lineCol, false, sw * 1.4f);
                    break;
                }
                case DPAD:
                    drawDpad(p, c, lineCol, fill, sw);
                    break;
                case LT: case RT: case LB: case RB:
                case START: case BACK: {
                    boolean on = c.id == LT ? lt > 0 : c.id == RT ? rt > 0 : (buttons & (1 << c.id)) != 0;
                    p.roundRect(c.cx - c.hw, c.cy - c.r, c.cx + c.hw, c.cy + c.r, c.r * 0.6f,
                            on ? fill : withAlpha(0x40000000, 1f), true, 0f);
                    p.roundRect(c.cx - c.hw, c.cy - c.r, c.cx + c.hw, c.cy + c.r, c.r * 0.6f,
                            lineCol, false, sw);
                    p.text(c.label, c.cx, c.cy, c.r * (c.label.length() > 2 ? 0.8f : 1.0f), lineCol);
                    break;
                }
                default:
                    p.circle(c.cx, c.cy, c.r, down ? fill : withAlpha(0x40000000, 1f), true, 0f);
                    p.circle(c.cx, c.cy, c.r, lineCol, false, sw);
                    p.text(c.label, c.cx, c.cy, c.r * 0.8f, lineCol);
                    break;
            }
        }
        if (editing) {
            drawEdit(p, sw);
        }
    }

    private void drawEdit(Painter p, float sw) {
        java.util.List<Object[]> boxes = boxes();
        for (int i = 0; i < controls.length; i++) {
            Control c = controls[i];
            // boxes() walks controls in order, so index i here is the same control as controls[i].
            float[] a = (float[]) boxes.get(i)[1];
            boolean overlap = false;
            for (int j = 0; j < controls.length && !overlap; j++) {
                // Face buttons are not flagged against each other because the cluster always moves
                // as one.
                if (j == i || (face(c.id) && face(controls[j].id))) continue;
                float[] o = (float[]) boxes.get(j)[1];
                overlap = a[0] < o[2] && o[0] < a[2] && a[1] < o[3] && o[1] < a[3];
            }
            // Overlapping a toolbar button counts too.
            for (int id = EDIT_DONE; id <= EDIT_CANCEL && !overlap; id++) {
                float[] b = editButton(id);
                overlap = a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
            }
            boolean dragging = false;
            for (int pc : pointerControl) {
                // face-button cluster: the drag rearranges all four at once,
                // so highlight them together
                if (pc >= 0 && (pc == i || (face(c.id) && face(controls[pc].id)))) dragging = true;
            }
            int col = dragging ? 0xFFFFD54A : (overlap ? 0xFFFF4D4D : 0x99FFFFFF);
            // Outline drawn just outside the control's box.
            float pad = unit * 0.012f;
            float hw = c.halfWidth() + pad, hr = c.r + pad;
            if (c.hw > 0) {
                p.roundRect(c.cx - hw, c.cy - hr, c.cx + hw, c.cy + hr, hr * 0.6f, col, false, sw * 1.3f);
            } else {
                p.circle(c.cx, c.cy, c.r + pad, col, false, sw * 1.3f);
            }
        }
        p.text("DRAG A CONTROL TO MOVE IT", width / 2f, height / 2f - 0.12f * unit,
                unit * 0.040f, 0xFFFFFFFF);
        for (int id = EDIT_DONE; id <= EDIT_CANCEL; id++) {
            float[] r = editButton(id);
            boolean press = false;
            for (int pe : pointerEdit) press |= pe == id;
            int col = id == EDIT_DONE ? (press ? 0xFFBF2630 : 0xFF8C1C21)
                    : (press ? 0xFF4A4E57 : 0xE62A2D33);
            float cr = (r[3] - r[1]) * 0.3f;
            p.roundRect(r[0], r[1], r[2], r[3], cr, col, true, 0f);
            p.roundRect(r[0], r[1], r[2], r[3], cr, 0xE6FFFFFF, false, sw);
            p.text(kEditLabels[id], (r[0] + r[2]) / 2f, (r[1] + r[3]) / 2f, unit * 0.040f, 0xFFFFFFFF);
        }
    }

    private void drawDpad(Painter p, Control c, int line, int fillCol, float sw) {
        float r = c.r, a = c.r * 0.34f;  // arm half-width = a
        // Cross-shaped dpad = 12-gon outline; lit arms filled.
        int[] arms = {UP, DOWN, LEFT, RIGHT};
        for (int id : arms) {
            float left, top, right, bottom;
            switch (id) {
                case UP: left = c.cx - a; right = c.cx + a; top = c.cy - r; bottom = c.cy - a; break;
                case DOWN: left = c.cx - a; right = c.cx + a; top = c.cy + a; bottom = c.cy + r; break;
                case LEFT: left = c.cx - r; right = c.cx - a; top = c.cy - a; bottom = c.cy + a; break;
                default: left = c.cx + a; right = c.cx + r; top = c.cy - a; bottom = c.cy + a; break;
            }
            boolean on = (buttons & (1 << id)) != 0;
            p.roundRect(left, top, right, bottom, a * 0.25f, on ? fillCol : withAlpha(0x40000000, 1f), true, 0f);
        }
        // Twelve corners of the cross, walked in order; the modulo closes the outline back to the
        // first point.
        float[][] pts = {
            {c.cx - a, c.cy - r}, {c.cx + a, c.cy - r}, {c.cx + a, c.cy - a},
            {c.cx + r, c.cy - a}, {c.cx + r, c.cy + a}, {c.cx + a, c.cy + a},
            {c.cx + a, c.cy + r}, {c.cx - a, c.cy + r}, {c.cx - a, c.cy + a},
            {c.cx - r, c.cy + a}, {c.cx - r, c.cy - a}, {c.cx - a, c.cy - a},
        };
        for (int i = 0; i < pts.length; i++) {
            float[] p1 = pts[i], p2 = pts[(i + 1) % pts.length];
            p.line(p1[0], p1[1], p2[0], p2[1], line, sw);
        }
    }
}
