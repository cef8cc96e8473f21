/*
 * Checks DriverImport.run, which reads a picked stream under its file name and either makes one
 * driver folder under the given directory or refuses the input with a message. Inputs are zips and
 * library headers built with the LauncherJobsTest helpers, and every refusal must leave the
 * directory empty.
 */
package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;

public class DriverImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the bytes in a stream so each case reaches run as a picked file would.
     */
    private DriverImport.Result run(byte[] data, String name, File dir) {
        return DriverImport.run(new ByteArrayInputStream(data), name, dir);
    }

    @Test
    public void aZipWithMetaJsonIsNamedByItAndAZipWithoutTakesItsOneLibrary() throws Exception {
        File dir = tmp.newFolder("drivers");
        DriverImport.Result r = run(LauncherJobsTest.zip("meta.json",
                "{\"name\": \"Turnip Mesa\", \"libraryName\": \"lib/vulkan.ad07.so\", \"driverVersion\": \"24.1\"}",
                "lib/vulkan.ad07.so", LauncherJobsTest.arm64Library(), "lib/other.so", LauncherJobsTest.arm64Library()),
                "turnip.zip", dir);
        assertTrue(r.message, r.ok);
        // The folder name comes from meta.json's name, lower-cased with the space turned into an
        // underscore. The info file records the library without its lib/ folder, and driverVersion
        // as version.
        assertEquals("turnip_mesa", r.folder);
        String info = LauncherJobsTest.read(new File(dir, "turnip_mesa/" + DriverImport.INFO));
        assertTrue(info.contains("\"library\": \"vulkan.ad07.so\"") && info.contains("\"version\": \"24.1\""));

        // Without meta.json the zip's single .so is the driver, the folder and name follow the zip
        // name without .zip, and the other entries are copied too.
        r = run(LauncherJobsTest.zip("drv/a.so", LauncherJobsTest.arm64Library(), "readme.txt", "hi"), "Driver One.zip", dir);
        assertEquals("Driver One", r.message.substring("Driver added and chosen: ".length()));
        assertTrue(new File(dir, "driver_one/a.so").isFile() && new File(dir, "driver_one/readme.txt").isFile());
        // The .incoming working folder is gone once the import ends.
        assertFalse(new File(dir, ".incoming").exists());
    }

    @Test
    public void aNameClashGetsANumberedFolder() throws Exception {
        File dir = tmp.newFolder("drivers");
        assertEquals("x", run(LauncherJobsTest.arm64Library(), "x.so", dir).folder);
        // "x" clashes with the folder made from x.so, so it gets x_2; the library inside is still
        // saved as x.so.
        assertEquals("x_2", run(LauncherJobsTest.arm64Library(), "x", dir).folder);
        assertTrue(new File(dir, "x_2/x.so").isFile());
    }

    @Test
    public void wrongLibrariesAndZipsAreRefusedAndLeaveNothing() throws Exception {
        File dir = tmp.newFolder("drivers");
        byte[] x86 = LauncherJobsTest.arm64Library();
        // Changes e_machine from 183, so the header no longer names 64-bit ARM.
        x86[18] = 62;
        assertEquals("x86.so is not for 64-bit ARM phones", run(x86, "x86.so", dir).message);
        byte[] exe = LauncherJobsTest.arm64Library();
        // Sets e_type to 2, which the ELF standard uses for an executable rather than a shared
        // library.
        exe[16] = 2;
        assertEquals("exe.so is not a shared library", run(exe, "exe.so", dir).message);
        assertEquals("fake.so is not a library (no ELF header)",
                run(LauncherJobsTest.zip("fake.so", "plain text, not a library"), "fake.zip", dir).message);
        assertEquals("Several .so files in two.zip and no meta.json saying which is the driver",
                run(LauncherJobsTest.zip("a.so", LauncherJobsTest.arm64Library(), "b.so", LauncherJobsTest.arm64Library()),
                        "two.zip", dir).message);
        assertEquals("No driver (.so) in none.zip", run(LauncherJobsTest.zip("a.txt", "a"), "none.zip", dir).message);
        assertEquals("bad.zip: its meta.json names gone.so, which is not in it",
                run(LauncherJobsTest.zip("meta.json", "{\"libraryName\":\"gone.so\"}", "a.so", LauncherJobsTest.arm64Library()),
                        "bad.zip", dir).message);
        // After all six refusals the directory holds nothing.
        assertEquals(0, dir.list().length);
    }
}
