/*
 * Tests how TronExportService.Progress reads progress.json from a folder and turns it into a bar
 * fill and text. Each test writes its JSON into its own temporary folder first. A null folder, a
 * missing file or broken JSON read as null; an empty object reads as a starting state, neither
 * exporting nor finished.
 */
package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TronProgressTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TronExportService.Progress read(String json) throws Exception {
        Files.write(new File(tmp.getRoot(), "progress.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return TronExportService.Progress.read(tmp.getRoot().getPath());
    }

    @Test
    public void aMissingOrBadFileReadsAsNotStarted() throws Exception {
        assertNull(TronExportService.Progress.read(null));
        assertNull(TronExportService.Progress.read(tmp.getRoot().getPath()));
        assertNull(read("{not json"));
        TronExportService.Progress p = read("{}");
        assertEquals("starting", p.state);
        assertEquals("Starting the game", p.line());
        assertTrue(!p.exporting() && !p.finished());
    }

    @Test
    public void permilleCountsAndDetailFollowTheExport() throws Exception {
        TronExportService.Progress p = read("{\"state\":\"running\",\"phase\":\"video\",\"item\":\"intro\",\"done\":3,"
                + "\"total\":10,\"item_frame\":50,\"item_frames\":200,\"mb\":12.4,\"eta_s\":150}");
        // Three items done plus 50 of 200 frames of the current one make 3.25 of 10 items, which
        // is 325 permille; the line shows the running item as the fourth.
        assertEquals(325, p.permille());
        assertEquals("4 / 10  video: intro", p.line());
        assertEquals("12 MB written, about 3 minutes left", p.detail());
        p.done = 10;
        assertEquals(1000, p.permille());
        assertEquals("10 / 10", p.counts());
        // Done past total still caps at 1000, and a zero total gives 0 instead of dividing by it.
        p.done = 12;
        assertEquals(1000, p.permille());
        p.total = 0;
        assertEquals(0, p.permille());
        assertTrue(read("{\"state\":\"failed\"}").finished());
    }

    @Test
    public void durationsRoundToMinutes() {
        assertEquals("", TronExportService.Progress.duration(-1));
        // Seconds round to the nearest minute: 89 s is 1.48, so about 1; 150 s is 2.5, which
        // rounds up to 3.
        assertEquals("under a minute", TronExportService.Progress.duration(29));
        assertEquals("about 1 minute", TronExportService.Progress.duration(89));
        assertEquals("about 3 minutes", TronExportService.Progress.duration(150));
    }
}
