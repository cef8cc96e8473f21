/*
 * Checks SaveZip.importTo, which unpacks a zip stream into a save folder: a bad or empty archive
 * leaves the old save and no temp or backup folder beside it, while a good one replaces the
 * contents, cache included, and replaces any earlier backup.
 */
package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SaveZipTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anEmptyOrBadZipIsRefusedAndTheOldSaveStays() throws Exception {
        File save = tmp.newFolder("save");
        Files.write(new File(save, "profile.sav").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // An archive with no entries and bytes that are no zip at all end in the same IOException
        // message.
        for (byte[] zip : new byte[][] { LauncherJobsTest.zip(), "not a zip".getBytes(StandardCharsets.UTF_8) }) {
            try {
                SaveZip.importTo(new ByteArrayInputStream(zip), save);
                fail();
            } catch (IOException e) {
                assertEquals("the .zip holds no files", e.getMessage());
            }
        }
        assertEquals("old", LauncherJobsTest.read(new File(save, "profile.sav")));
        assertFalse(new File(tmp.getRoot(), "save.import_tmp").exists());
        assertFalse(new File(tmp.getRoot(), "save.before_import").exists());
    }

    @Test
    public void aZipWithItsOwnCacheKeepsItAndTheBackupIsReplaced() throws Exception {
        File save = tmp.newFolder("save");
        new File(save, "cache").mkdirs();
        Files.write(new File(save, "cache/old.bin").toPath(), new byte[1]);
        new File(tmp.getRoot(), "save.before_import").mkdirs();
        Files.write(new File(tmp.getRoot(), "save.before_import/older.sav").toPath(), new byte[1]);
        // The return value counts the files unpacked, here the single cache/new.bin.
        assertEquals(1, SaveZip.importTo(new ByteArrayInputStream(
                LauncherJobsTest.zip("cache/new.bin", "n")), save));
        assertEquals("[new.bin]", java.util.Arrays.toString(new File(save, "cache").list()));
        // The older backup's older.sav is gone; the backup now holds the save as it was before
        // this import, which was just its cache folder.
        assertEquals("[cache]", java.util.Arrays.toString(new File(tmp.getRoot(), "save.before_import").list()));
    }
}
