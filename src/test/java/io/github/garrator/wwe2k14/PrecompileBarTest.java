/*
 * Pins down how PrecompileBar.of turns a state word, two done/total pairs and elapsed milliseconds
 * into the bar's title, counts, detail and permille fill.
 */
package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrecompileBarTest {
    @Test
    public void theShaderCountLeadsWhileUnfinishedThenThePipelines() {
        // Unfinished shaders lead: 5 / 10 gives 500 permille.
        PrecompileBar.Text t = PrecompileBar.of("running", 0, 40, 5, 10, 0);
        assertEquals("5 / 10 shaders  (50%)", t.counts);
        assertEquals(500, t.permille);
        // 37 / 120 is 308.3 permille, kept as 308, while the counts line shows 30%.
        t = PrecompileBar.of("running", 37, 120, 10, 10, 0);
        assertEquals("37 / 120 pipelines  (30%)", t.counts);
        assertEquals(308, t.permille);
        t = PrecompileBar.of("done", 40, 40, 0, 0, 5000);
        assertEquals("SHADERS READY|40 / 40|Starting the game...|1000", t.title + "|" + t.counts + "|" + t.detail + "|" + t.permille);
    }

    @Test
    public void countsAreClampedAndNoTotalsMeansNoFill() {
        assertEquals("40 / 40 pipelines  (100%)", PrecompileBar.of("running", 55, 40, 0, 0, 0).counts);
        assertEquals(0, PrecompileBar.of("running", -3, 40, 0, 0, 0).permille);
        // No totals give permille -1, so no fill, and 65 000 ms reads as 1:05.
        PrecompileBar.Text t = PrecompileBar.of("starting", 0, 0, 0, 0, 65_000);
        assertEquals("Starting...|Elapsed 1:05|-1", t.counts + "|" + t.detail + "|" + t.permille);
    }

    @Test
    public void theEtaComesFromTheRateAfterTenSecondsRoundedUpToMinutes() {
        assertEquals("Elapsed 0:09", PrecompileBar.of("running", 50, 200, 0, 0, 9_999).detail);
        assertEquals("Elapsed 0:20  -  about a minute left", PrecompileBar.of("running", 50, 200, 0, 0, 20_000).detail);
        // At 50 done in 20 s the 150 left take 60 s, read as about a minute; one more millisecond
        // tips the estimate past 60 s, which rounds up to 2.
        assertEquals("about 2 min left", PrecompileBar.estimate(50, 200, 20_001));
        assertEquals("Elapsed 0:30  -  finishing...", PrecompileBar.of("running", 200, 200, 0, 0, 30_000).detail);
        assertEquals("0:00", PrecompileBar.clock(-5000));
    }
}
