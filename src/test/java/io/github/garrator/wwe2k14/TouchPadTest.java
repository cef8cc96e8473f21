/*
 * Exercises TouchPad on its own, laid out for a 1600 by 800 view at size 100: hit slop, sticks
 * clamped to their circle, digital triggers, the d-pad's dead zone and wedges, shrinking into a
 * small view, and edit mode with dragging, layout text, cancel and reset.
 */
package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchPadTest {
    private final TouchPad pad = new TouchPad();

    public TouchPadTest() {
        pad.layout(1600, 800, 100, 70);
    }

    private float radius(int id) {
        // Each box pairs a name with a left, top, right, bottom rectangle; the one whose middle is
        // within 0.01 px of the control's centre gives the radius as half its height.
        for (Object[] b : pad.boxes()) {
            float[] r = (float[]) b[1];
            float[] c = pad.centre(id);
            if (Math.abs((r[0] + r[2]) / 2 - c[0]) < 0.01f && Math.abs((r[1] + r[3]) / 2 - c[1]) < 0.01f)
                return (r[3] - r[1]) / 2;
        }
        throw new AssertionError(id);
    }

    @Test
    public void buttonsHitWithinTheirSlopAndReleaseWhenTheFingerLeaves() {
        float[] a = pad.centre(TouchPad.A);
        float r = radius(TouchPad.A);
        // A fresh touch hits up to 1.3 radii from the centre, but once held the button tolerates
        // 1.59 radii and lets go by 1.7, and move returns true on that release.
        assertTrue(pad.down(0, a[0] + 1.3f * r, a[1]));
        assertEquals(1 << TouchPad.A, pad.buttons());
        pad.move(0, a[0] + 1.59f * r, a[1]);
        assertEquals(1 << TouchPad.A, pad.buttons());
        assertTrue(pad.move(0, a[0] + 1.7f * r, a[1]));
        assertEquals(0, pad.buttons());
        // A second finger at 1.4 radii is beyond the slop for a new touch, and pointer id 20 is
        // not taken even at the centre.
        assertFalse(pad.down(1, a[0] + 1.4f * r, a[1]));
        assertFalse(pad.down(20, a[0], a[1]));
    }

    @Test
    public void sticksAreClampedToTheCircleAndTriggersAreDigital() {
        float[] s = pad.centre(TouchPad.LSTICK);
        float r = radius(TouchPad.LSTICK);
        pad.down(0, s[0], s[1]);
        pad.move(0, s[0] + 0.5f * r, s[1]);
        assertEquals(0.5f, pad.lx(), 1e-4f);
        // An offset of 3r, -4r lies 5 radii out, so it is scaled back onto the circle: 3/5 and
        // -4/5 give 0.6 and -0.8.
        pad.move(0, s[0] + 3 * r, s[1] - 4 * r);
        assertEquals(0.6f, pad.lx(), 1e-4f);
        assertEquals(-0.8f, pad.ly(), 1e-4f);
        float[] lt = pad.centre(TouchPad.LT);
        pad.down(1, lt[0], lt[1]);
        assertEquals(1f, pad.lt(), 0f);
        pad.up(0);
        assertEquals(0f, pad.lx(), 0f);
        assertEquals(1f, pad.lt(), 0f);
    }

    @Test
    public void theDpadHasADeadZoneAndOverlappingWedges() {
        float[] d = pad.centre(TouchPad.DPAD);
        float r = radius(TouchPad.DPAD);
        // 0.1 radii from the centre falls in the dead zone; y grows downward, so +y is DOWN and -y
        // is UP.
        pad.down(0, d[0] + 0.1f * r, d[1]);
        assertEquals(0, pad.buttons());
        pad.move(0, d[0] + 0.8f * r, d[1]);
        assertEquals(1 << TouchPad.RIGHT, pad.buttons());
        // At 45 degrees both neighbouring wedges match, so RIGHT and DOWN are held together.
        pad.move(0, d[0] + 0.5f * r, d[1] + 0.5f * r);
        assertEquals(1 << TouchPad.RIGHT | 1 << TouchPad.DOWN, pad.buttons());
        pad.move(0, d[0], d[1] - 0.8f * r);
        assertEquals(1 << TouchPad.UP, pad.buttons());
        pad.move(0, d[0] - 0.8f * r, d[1]);
        assertEquals(1 << TouchPad.LEFT, pad.buttons());
    }

    @Test
    public void aSmallViewShrinksThePadToFit() {
        TouchPad small = new TouchPad();
        small.layout(700, 300, 150, 70);
        assertTrue(small.sizeUsed() < 150);
        assertEquals(100, pad.sizeUsed());
    }

    @Test
    public void draggingAFaceButtonMovesTheClusterAndStopsAtTheEdge() {
        float[] a = pad.centre(TouchPad.A), x = pad.centre(TouchPad.X), lt = pad.centre(TouchPad.LT);
        pad.startEdit();
        assertTrue(pad.editDown(0, x[0], x[1]));
        // Dragging X carries A by the same offset while LT, outside the face cluster, stays put.
        pad.editMove(0, x[0] - 100, x[1] + 10);
        assertEquals(TouchPad.EDIT_NONE, pad.editUp(0, x[0] - 100, x[1] + 10));
        assertArrayEquals(new float[] { a[0] - 100, a[1] + 10 }, pad.centre(TouchPad.A), 0.01f);
        assertArrayEquals(lt, pad.centre(TouchPad.LT), 0.01f);
        pad.editDown(0, lt[0], lt[1]);
        // A drag 5000 px left is stopped with LT's box at the left edge, its left side at x 0.
        pad.editMove(0, lt[0] - 5000, lt[1]);
        assertEquals("LT", pad.boxes().get(0)[0]);
        assertEquals(0f, ((float[]) pad.boxes().get(0)[1])[0], 0.01f);
    }

    @Test
    public void theLayoutTextRoundTripsAndBadLinesAreSkipped() {
        pad.startEdit();
        float[] b = pad.centre(TouchPad.B), rs = pad.centre(TouchPad.RSTICK);
        pad.editDown(0, b[0], b[1]);
        pad.editMove(0, b[0] - 80, b[1] - 40);
        pad.editUp(0, b[0] - 80, b[1] - 40);
        pad.editDown(0, rs[0], rs[1]);
        pad.editMove(0, rs[0] - 60, rs[1]);
        pad.editUp(0, rs[0] - 60, rs[1]);
        pad.endEdit(true);
        TouchPad copy = new TouchPad();
        copy.setLayoutText(pad.layoutText());
        copy.layout(1600, 800, 100, 70);
        assertArrayEquals(pad.centre(TouchPad.Y), copy.centre(TouchPad.Y), 0.05f);
        assertArrayEquals(pad.centre(TouchPad.RSTICK), copy.centre(TouchPad.RSTICK), 0.05f);

        TouchPad unplaced = new TouchPad();
        // Unknown names, non-numbers and NaN are dropped; RB survives with its x clamped to 3 and
        // is written back with four decimals.
        unplaced.setLayoutText("wwe2k14 touch layout 1\nNOPE 1 1\nLB x 0.1\nRB 9 0\nLT NaN 0\n");
        assertEquals("wwe2k14 touch layout 1\nRB 3.0000 0.0000\n", unplaced.layoutText());
    }

    @Test
    public void cancelRestoresTheStartAndResetTheDefaults() {
        float[] lb = pad.centre(TouchPad.LB);
        float[] reset = pad.editButtonCentre(TouchPad.EDIT_RESET), done = pad.editButtonCentre(TouchPad.EDIT_DONE);
        pad.startEdit();
        pad.editDown(0, lb[0], lb[1]);
        pad.editMove(0, lb[0] + 50, lb[1] + 50);
        pad.endEdit(false);
        assertArrayEquals(lb, pad.centre(TouchPad.LB), 0.01f);
        assertFalse(pad.moved());

        pad.setLayoutText("wwe2k14 touch layout 1\nLB 0.1 0.1\n");
        pad.startEdit();
        pad.editDown(0, reset[0], reset[1]);
        // A button fires only when press and release both land on it: down on Reset, up on Done,
        // yields nothing, and the saved layout still counts as moved.
        assertEquals(TouchPad.EDIT_NONE, pad.editUp(0, done[0], done[1]));
        assertTrue(pad.moved());
        pad.editDown(0, reset[0], reset[1]);
        assertEquals(TouchPad.EDIT_RESET, pad.editUp(0, reset[0], reset[1]));
        assertFalse(pad.moved());
        assertTrue(pad.editing());
    }
}
