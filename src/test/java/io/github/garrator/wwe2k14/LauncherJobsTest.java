/*
 * Exercises LauncherActivity's j-methods, the calls the native launcher makes into Java, and
 * checks three results: the events sent back through NativeLog, the files written, and the
 * activities started. launcher() starts the activity from the real launch intent. answer() plays
 * the picker or document screen the launcher opened. doc(), zip() and arm64Library() build the
 * inputs, and read() reads the outputs back. The exit-record tests fill ActivityManager's exit
 * history before launcher(), so the start-up pass sees it. The assertions read each event as a
 * flag followed by two bracketed values: the result text, then a tag or name.
 */
package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getExternalFilesDir(null);

    /** The launcher as Android starts it from its MAIN/LAUNCHER intent. */
    private LauncherActivity launcher() {
        // The opt-in that the manifest cannot carry here (see the README).
        app.getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // Building with the launch intent and calling setup() runs create, start and resume, as a
        // tap on the app's icon would.
        return Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private void exit(String process, int pid, int reason, long time) {
        ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
        // Adds one entry to the shadow ActivityManager's exit history, which the launcher reads
        // when it starts.
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process).setPid(pid).setReason(reason).setTimestamp(time).build());
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A document a picker could hand back: a file outside the app's folders. */
    static Uri doc(String name, byte[] data) throws Exception {
        // The file sits in the cache folder, outside the external files folder, so an import has
        // to copy it.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The picker the launcher asked for answers with these documents. */
    static Intent answer(Activity a, int result, Uri... uris) {
        // Takes the activity the launcher started for a result and delivers the answer to it. It
        // returns the request so tests can check its flags and action.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        Intent data = null;
        // One Uri goes in the data field, and several go in ClipData as a multi-select picker
        // returns them. With none, the data stays null, as in a cancel.
        if (uris.length == 1) data = new Intent().setData(uris[0]);
        else if (uris.length > 1) {
            data = new Intent();
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(asked.intent, result, data);
        return asked.intent;
    }

    /** A zip of the given entries: a name, then its text or bytes. */
    static byte[] zip(Object... namesAndData) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // Arguments come in pairs: a String value is stored as UTF-8 text, and any other value
            // must be a byte array.
            for (int i = 0; i < namesAndData.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) namesAndData[i]));
                Object d = namesAndData[i + 1];
                z.write(d instanceof String ? bytes((String) d) : (byte[]) d);
            }
        }
        return out.toByteArray();
    }

    /** The start of a 64-bit ARM shared library (e_type 3, e_machine 183). */
    static byte[] arm64Library() {
        // A 64-byte header with the ELF magic; the tests change byte 16 or 18 to make wrong
        // libraries.
        byte[] b = new byte[64];
        b[0] = 0x7f; b[1] = 'E'; b[2] = 'L'; b[3] = 'F'; b[4] = 2; b[5] = 1;
        b[16] = 3; b[18] = (byte) 183;
        return b;
    }

    @Test
    public void startRecordsExitsRunsTheStartUpModuleAndSendsBack() throws Exception {
        // A native crash of the :game process is recorded in last_game_exit.txt by reason name.
        // The launcher's own ANR goes to last_launcher_exit.txt with its code, 6 for ANR.
        exit(app.getPackageName() + ":game", 100, ApplicationExitInfo.REASON_CRASH_NATIVE, 1000);
        exit(app.getPackageName(), 101, ApplicationExitInfo.REASON_ANR, 2000);
        LauncherActivity a = launcher();
        assertTrue(read(new File(files, "logs/last_game_exit.txt")).contains("reason: CRASH_NATIVE"));
        assertTrue(read(new File(files, "logs/last_launcher_exit.txt")).contains("reason_code: 6"));
        assertFalse(ShadowLog.getLogsForTag("startup").isEmpty());
        // The back press is not acted on here; it is sent to the native side as an EV_BACK event.
        a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
        assertEquals("true [null] [null]", NativeLog.event(LauncherActivity.EV_BACK));
    }

    @Test
    public void eachGameExitIsRecordedOnceRebuiltPidsAreSkippedAndCleanLauncherExitsAreNot() throws Exception {
        new File(files, "logs").mkdirs();
        // pid 100 is listed as rebuilt, as GameActivity writes it, so its newer crash is skipped
        // and pid 99's low-memory exit is the one recorded.
        Files.write(new File(files, "logs/rebuilt_pid.txt").toPath(), bytes("100\n"));
        exit(app.getPackageName() + ":game", 99, ApplicationExitInfo.REASON_LOW_MEMORY, 1000);
        exit(app.getPackageName() + ":game", 100, ApplicationExitInfo.REASON_CRASH, 2000);
        // A launcher that exited by itself wrote its own exit, so no launcher record is made.
        exit(app.getPackageName(), 101, ApplicationExitInfo.REASON_EXIT_SELF, 3000);
        launcher();
        File record = new File(files, "logs/last_game_exit.txt");
        assertTrue(read(record).contains("reason: LOW_MEMORY"));
        assertFalse(new File(files, "logs/last_launcher_exit.txt").exists());
        record.delete();
        // With the same history, a second start writes nothing, so an exit already recorded is not
        // recorded again.
        launcher();
        assertFalse(record.exists());
    }

    @Test
    public void aLiveGameIsBroughtForwardUnlessATronExportIsPastBoot() throws Exception {
        ActivityManager.RunningAppProcessInfo game =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":game", 200, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
        // Only create() runs, so the check happens before anything is shown. A listed :game
        // process brings the game forward with bring_back, and the launcher finishes.
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).create().get();
        Intent forward = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getBooleanExtra("wwe2k14.bring_back", false));
        assertTrue(a.isFinishing());
        assertTrue(a.jGameAlive());

        // The :game process is still listed from above, but a pending tron export whose progress
        // reads running keeps the launcher on screen.
        Files.write(new File(files, "trons_pending.txt").toPath(), bytes(""));
        new File(files, "trons").mkdirs();
        Files.write(new File(files, "trons/progress.json").toPath(), bytes("{\"state\":\"running\"}"));
        LauncherActivity menu = launcher();
        assertFalse(menu.isFinishing());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void pickGameKeepsAReadGrantAndReportsTheFileOrTheCancel() throws Exception {
        LauncherActivity a = launcher();
        a.jPickGame();
        Uri game = doc("game.iso", bytes("iso"));
        Intent asked = answer(a, Activity.RESULT_OK, game);
        // The picker is asked for a persistable grant, and the picked Uri ends up in the
        // resolver's persisted permissions.
        assertTrue((asked.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0);
        assertEquals("true [" + game + "] [game.iso]", NativeLog.event(LauncherActivity.EV_GAME_PICKED));
        assertEquals(game, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        ShadowLog.clear();
        a.jPickGame();
        answer(a, Activity.RESULT_CANCELED);
        // A cancel still sends the event, with false and no file.
        assertEquals("false [null] [null]", NativeLog.event(LauncherActivity.EV_GAME_PICKED));
    }

    /** A provider that gives no lasting grant: Android refuses to persist it. */
    @Implements(ContentResolver.class)
    public static class NoLastingGrant extends ShadowContentResolver {
        /**
         * Makes taking a persistable grant throw a SecurityException; the Config on one test
         * applies it to that test only.
         */
        @Implementation
        protected void takePersistableUriPermission(Uri uri, int flags) {
            throw new SecurityException("No persistable permission grants found for " + uri);
        }
    }

    @Test
    @Config(shadows = NoLastingGrant.class)
    public void pickGameFromAProviderWithoutALastingGrantGivesAMessage() throws Exception {
        LauncherActivity a = launcher();
        a.jPickGame();
        answer(a, Activity.RESULT_OK, doc("game.iso", bytes("iso")));
        // The failure becomes a message event, and no game-picked event is sent.
        assertTrue(NativeLog.event(LauncherActivity.EV_MESSAGE).contains("would not keep access"));
        assertTrue(NativeLog.lines("nativeEvent " + LauncherActivity.EV_GAME_PICKED).isEmpty());
    }

    @Test
    public void openFdGivesADescriptorOrMinusOne() throws Exception {
        LauncherActivity a = launcher();
        // A readable document gives a descriptor of 0 or more, and a missing file gives -1 instead
        // of an exception.
        assertTrue(a.jOpenFd(doc("game.iso", bytes("iso")).toString()) >= 0);
        assertEquals(-1, a.jOpenFd(Uri.fromFile(new File(files, "missing.iso")).toString()));
    }

    @Test
    public void addDlcCopiesThePickedFilesAndLeavesNoHalfFileOfAFailedOne() throws Exception {
        LauncherActivity a = launcher();
        File dlc = new File(files, "dlc");
        a.jAddDlc(dlc.getPath());
        answer(a, Activity.RESULT_OK, doc("a.pac", bytes("AAA")), doc("b.pac", bytes("BB")));
        // Two small files: 2 of 2 copied, and a few bytes show as 0 MB.
        assertEquals("true [Copied 2 of 2 file(s), 0 MB] [null]", NativeLog.event(LauncherActivity.EV_DLC_ADDED));
        assertEquals("AAA", read(new File(dlc, "a.pac")));
        assertEquals("BB", read(new File(dlc, "b.pac")));

        ShadowLog.clear();
        a.jAddDlc(dlc.getPath());
        // Of the three sources only c.pac exists, so one is copied and the event flag is false.
        answer(a, Activity.RESULT_OK, doc("c.pac", bytes("C")), Uri.fromFile(new File(files, "a.pac")),
                Uri.fromFile(new File(files, "gone.pac")));
        assertEquals("false [Copied 1 of 3 file(s), 0 MB (gone.pac failed)] [null]",
                NativeLog.event(LauncherActivity.EV_DLC_ADDED));
        // A failed copy leaves no partial file under its name.
        assertFalse(new File(dlc, "gone.pac").exists());
        assertEquals("AAA", read(new File(dlc, "a.pac"))); // a failed copy keeps the earlier file
    }

    @Test
    public void addSongsCopiesSongsUnderTheirNamesAndSkipsTheRest() throws Exception {
        LauncherActivity a = launcher();
        File songs = new File(files, "songs");
        a.jPickAudio(songs.getPath(), "");
        // The song check ignores case, so Theme.MP3 is kept under its own name, and notes.txt is
        // counted as not a song file.
        answer(a, Activity.RESULT_OK, doc("Theme.MP3", bytes("m")), doc("notes.txt", bytes("t")));
        assertTrue(NativeLog.event(LauncherActivity.EV_SONGS_ADDED)
                .startsWith("true [1 song(s) added, 1 not a song file"));
        assertEquals(Arrays.asList("Theme.MP3"), Arrays.asList(songs.list()));
    }

    @Test
    public void songsNumberOnAClashAndAStemReplacesItsOtherExtensions() throws Exception {
        LauncherActivity a = launcher();
        File songs = new File(files, "songs");
        songs.mkdirs();
        Files.write(new File(songs, "a.mp3").toPath(), bytes("old"));
        Files.write(new File(songs, "intro.mp3").toPath(), bytes("old intro"));
        // With @entrance as the second argument the file keeps its picked name. a.mp3 is taken, so
        // the new file becomes a (2).mp3 and the old one stays; @entrance comes back as the
        // event's tag.
        a.jPickAudio(songs.getPath(), "@entrance");
        answer(a, Activity.RESULT_OK, doc("a.mp3", bytes("new")));
        assertEquals("true [1 song(s) added] [@entrance]", NativeLog.event(LauncherActivity.EV_SONGS_ADDED));
        assertEquals("new", read(new File(songs, "a (2).mp3")));
        assertEquals("old", read(new File(songs, "a.mp3")));

        ShadowLog.clear();
        a.jPickAudio(songs.getPath(), "intro");
        // With a stem such as intro, the picker allows only one file.
        assertFalse(shadowOf(a).peekNextStartedActivityForResult().intent
                .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        answer(a, Activity.RESULT_OK, doc("Song.OGG", bytes("ogg")));
        assertEquals("true [1 song(s) added] [intro]", NativeLog.event(LauncherActivity.EV_SONGS_ADDED));
        // The picked file is saved under the stem with its own extension, lower-cased, and
        // intro.mp3 is removed so only one intro remains.
        assertEquals("ogg", read(new File(songs, "intro.ogg")));
        assertFalse(new File(songs, "intro.mp3").exists());
    }

    @Test
    public void promptTextSendsTheTextOnOkAndNothingOnCancel() throws Exception {
        LauncherActivity a = launcher();
        a.jPromptText("Name", "AB", "tag1");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's view is the text field itself, filled with the given text.
        EditText field = (EditText) shadowOf(d).getView();
        assertEquals("AB", field.getText().toString());
        field.setText("ABC");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("true [ABC] [tag1]", NativeLog.event(LauncherActivity.EV_TEXT));

        ShadowLog.clear();
        a.jPromptText("Name", "AB", "tag2");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel also sends one event, once the looper runs: false, empty text, and the tag.
        assertEquals(Arrays.asList("nativeEvent 12 false [] [tag2]"), NativeLog.lines("nativeEvent"));
    }

    @Test
    public void shareOffersTheLogsReadOnlyOrSaysThereIsNone() throws Exception {
        LauncherActivity a = launcher();
        a.jShare(new String[] { new File(files, "logs/none.txt").getPath() });
        // A path that does not exist gives a message instead of a share sheet.
        assertEquals("false [No log to share yet] [null]", NativeLog.event(LauncherActivity.EV_MESSAGE));

        File log = new File(files, "logs/startup.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), bytes("boot"));
        a.jShare(new String[] { log.getPath() });
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent. Its stream is a FileShareProvider content Uri for
        // the path below the files folder, and reading it returns the file's bytes.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri u = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).get(0);
        assertEquals("content://" + FileShareProvider.AUTHORITY + "/logs/startup.txt", u.toString());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(u)) {
            assertEquals("boot", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void theShareProviderRefusesWritesAndPathsOutsideTheFolder() throws Exception {
        launcher();
        new File(files, "logs").mkdirs();
        Files.write(new File(files, "logs/a.txt").toPath(), bytes("a"));
        Files.write(new File(files.getParentFile(), "secret.txt").toPath(), bytes("s"));
        ContentResolver cr = app.getContentResolver();
        Uri inside = FileShareProvider.uriFor(files, new File(files, "logs/a.txt"));
        for (String mode : new String[] { "w", "rw" }) {
            // Both write modes are refused with FileNotFoundException.
            try { cr.openFileDescriptor(inside, mode); fail(mode); } catch (java.io.FileNotFoundException expected) { }
        }
        // uriFor throws IOException for a file that resolves outside the folder.
        try { FileShareProvider.uriFor(files, new File(files, "../secret.txt")); fail(); }
        catch (java.io.IOException expected) { }
        // An encoded ../ in the Uri path does not reach secret.txt in the parent folder: open
        // fails, and a query returns no rows.
        Uri escape = Uri.parse("content://" + FileShareProvider.AUTHORITY + "/logs/..%2F..%2Fsecret.txt");
        try { cr.openFileDescriptor(escape, "r"); fail(); } catch (java.io.FileNotFoundException expected) { }
        assertEquals(0, cr.query(escape, null, null, null, null).getCount());
    }

    @Test
    public void exportSavesZipsTheSaveFolderWithoutItsRootCache() throws Exception {
        LauncherActivity a = launcher();
        File save = new File(files, "save");
        new File(save, "cache").mkdirs();
        // Only the cache folder at the save's root is left out; slot/cache is an ordinary folder
        // and goes into the zip.
        new File(save, "slot/cache").mkdirs();
        Files.write(new File(save, "cache/c.bin").toPath(), bytes("c"));
        Files.write(new File(save, "slot/cache/s.bin").toPath(), bytes("s"));
        Files.write(new File(save, "profile.sav").toPath(), bytes("p"));
        a.jExportSaves(save.getPath());
        File out = new File(app.getCacheDir(), "export.zip");
        // The export asks for a new document and writes the zip to the Uri that comes back.
        Intent asked = answer(a, Activity.RESULT_OK, Uri.fromFile(out));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals("true [Save exported (2 files)] [null]", NativeLog.event(LauncherActivity.EV_SAVES_EXPORTED));
        List<String> names = new java.util.ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(new java.io.FileInputStream(out))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("profile.sav", "slot/cache/s.bin"), names);
    }

    @Test
    public void importSavesSwapsTheSaveInAndKeepsTheOldOneAndItsCache() throws Exception {
        LauncherActivity a = launcher();
        File save = new File(files, "save");
        new File(save, "cache").mkdirs();
        Files.write(new File(save, "cache/c.bin").toPath(), bytes("c"));
        Files.write(new File(save, "profile.sav").toPath(), bytes("old"));
        a.jImportSaves(save.getPath());
        // The zip's two files become the save, and the old save moves to save.before_import beside
        // it. The root cache folder stays in the new save.
        answer(a, Activity.RESULT_OK, doc("save.zip", zip("profile.sav", "new", "slot/1.sav", "1")));
        assertEquals("true [Save imported (2 files); the old one is kept as a backup] [null]",
                NativeLog.event(LauncherActivity.EV_SAVES_IMPORTED));
        assertEquals("new", read(new File(save, "profile.sav")));
        assertEquals("c", read(new File(save, "cache/c.bin")));
        assertEquals("old", read(new File(files, "save.before_import/profile.sav")));
    }

    @Test
    public void importSavesRefusesAZipSlipAndKeepsTheOldSave() throws Exception {
        LauncherActivity a = launcher();
        File save = new File(files, "save");
        save.mkdirs();
        Files.write(new File(save, "profile.sav").toPath(), bytes("old"));
        a.jImportSaves(save.getPath());
        // An entry whose path leaves the save folder fails the whole import, so the save is
        // unchanged and no file appears outside it.
        answer(a, Activity.RESULT_OK, doc("bad.zip", zip("ok.sav", "1", "../evil.sav", "x")));
        assertTrue(NativeLog.event(LauncherActivity.EV_SAVES_IMPORTED).startsWith("false [Import failed: bad path"));
        assertEquals("old", read(new File(save, "profile.sav")));
        assertFalse(new File(files, "evil.sav").exists());
    }

    @Test
    public void addDriverMakesAReadOnlyDriverFolderOrRefusesAWrongFile() throws Exception {
        LauncherActivity a = launcher();
        // Drivers live in the internal files folder, not the external one the other jobs use.
        File drivers = new File(a.jDriversDir());
        a.jImportDriver(drivers.getPath());
        answer(a, Activity.RESULT_OK, doc("turnip.so", arm64Library()));
        assertEquals("true [Driver added and chosen: turnip] [turnip]",
                NativeLog.event(LauncherActivity.EV_DRIVER_IMPORTED));
        File lib = new File(drivers, "turnip/turnip.so");
        // The imported library has no owner write permission.
        assertFalse(Files.getPosixFilePermissions(lib.toPath())
                .contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
        assertTrue(read(new File(drivers, "turnip/" + DriverImport.INFO)).contains("\"library\": \"turnip.so\""));

        ShadowLog.clear();
        a.jImportDriver(drivers.getPath());
        // A file that is neither a .zip nor a .so is refused with a hint, and no folder is named.
        answer(a, Activity.RESULT_OK, doc("readme.txt", bytes("not a driver")));
        assertEquals("false [readme.txt is not a driver: pick a driver .zip or a .so] [null]",
                NativeLog.event(LauncherActivity.EV_DRIVER_IMPORTED));
    }

    @Test
    public void pickTronZipReportsThePickAndACancelSendsNothing() throws Exception {
        LauncherActivity a = launcher();
        a.jPickTronZip();
        // The cancelled pick sends nothing, so only the later pick sends an event.
        answer(a, Activity.RESULT_CANCELED);
        a.jPickTronZip();
        Uri tron = doc("tron.zip", zip("a", "b"));
        answer(a, Activity.RESULT_OK, tron);
        assertEquals("true [" + tron + "] [tron.zip]", NativeLog.event(LauncherActivity.EV_TRONZIP_PICKED));
        assertEquals(1, NativeLog.lines("nativeEvent " + LauncherActivity.EV_TRONZIP_PICKED).size());
    }

    @Test
    public void startGameHandsTheArgumentsToTheGameAndFinishes() {
        LauncherActivity a = launcher();
        String[] args = { "--file=@GAME_FD@", "--wwe2k14_case=true" };
        int[] touch = { 0, 100, 70, 1 };
        // The args, game Uri and touch array go into the game intent as extras unchanged, and the
        // launcher finishes.
        a.jStartGame(args, "content://game", touch);
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Arrays.asList(args), Arrays.asList(game.getStringArrayExtra(GameActivity.EXTRA_ARGS)));
        assertEquals("content://game", game.getStringExtra(GameActivity.EXTRA_GAME_URI));
        assertTrue(Arrays.equals(touch, game.getIntArrayExtra(GameActivity.EXTRA_TOUCH)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void startViewerPassesAFreshTokenOrSaysTheFolderIsNotWritable() throws Exception {
        LauncherActivity a = launcher();
        a.jStartViewer(new String[] { "--arena" }, "content://game");
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        String token = viewer.getStringExtra(ViewerActivity.EXTRA_LAUNCH_TOKEN);
        // Each start writes a new token to the token file and passes the same token in the intent.
        assertEquals(token, read(new File(files, ViewerActivity.LAUNCH_TOKEN_FILE)));
        a.jStartViewer(new String[] { "--arena" }, "content://game");
        assertFalse(token.equals(read(new File(files, ViewerActivity.LAUNCH_TOKEN_FILE))));
        shadowOf(a).getNextStartedActivity();

        new File(files, ViewerActivity.LAUNCH_TOKEN_FILE).delete();
        // A directory in place of the token file makes the write fail, so the viewer is not
        // started and a message is sent instead.
        new File(files, ViewerActivity.LAUNCH_TOKEN_FILE).mkdir(); // cannot be written as a file
        a.jStartViewer(new String[] { "--arena" }, "content://game");
        assertTrue(NativeLog.event(LauncherActivity.EV_MESSAGE).startsWith("true [The Arena Viewer could not be started"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void editTouchOpensTheEditorWithTheLook() {
        LauncherActivity a = launcher();
        a.jEditTouch(new int[] { 120, 80 });
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(TouchEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(Arrays.equals(new int[] { 120, 80 }, edit.getIntArrayExtra(TouchEditActivity.EXTRA_LOOK)));
    }

    @Test
    public void smallCallsOpenGithubOnlyClearTheUpdateTellTheSizesAndHandleTheGame() throws Exception {
        LauncherActivity a = launcher();
        // Only github.com addresses are opened; any other address starts nothing.
        a.jOpenUrl("https://example.com/x");
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        a.jOpenUrl("https://github.com/x");
        assertEquals(Uri.parse("https://github.com/x"), shadowOf(a).getNextStartedActivity().getData());

        File update = new File(files, "update");
        update.mkdirs();
        Files.write(new File(update, "update.apk").toPath(), bytes("apk"));
        a.jClearUpdate();
        // The update folder is deleted off the main thread, so the test polls up to 100 times at
        // 20 ms.
        for (int i = 0; i < 100 && update.exists(); i++) Thread.sleep(20);
        assertFalse(update.exists());

        // jFilesDir is the external files folder, while drivers sit under the internal one.
        assertEquals(files.getAbsolutePath(), a.jFilesDir());
        assertEquals(new File(app.getFilesDir(), "drivers").getAbsolutePath(), a.jDriversDir());
        // Expects two positive values.
        int[] size = a.jScreenSize();
        assertTrue(size.length == 2 && size[0] > 0 && size[1] > 0);

        assertFalse(a.jGameAlive());
        // jGameAlive follows ActivityManager's process list: it is false until a :game process is
        // listed.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":game", 321, null)));
        assertTrue(a.jGameAlive());
        // jKillGame kills the pid of the listed :game process, 321 here.
        a.jKillGame();
        assertTrue(ShadowProcess.wasKilled(321));

        a.jQuit();
        assertTrue(a.isFinishing());
    }
}
