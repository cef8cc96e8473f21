package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
        return Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private void exit(String process, int pid, int reason, long time) {
        ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process).setPid(pid).setReason(reason).setTimestamp(time).build());
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A document a picker could hand back: a file outside the app's folders. */
    private Uri doc(String name, byte[] data) throws Exception {
        File f = new File(app.getCacheDir(), "picked/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The picker the launcher asked for answers with these documents. */
    private Intent answer(Activity a, int result, Uri... uris) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        Intent data = null;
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

    static byte[] zip(String... namesAndTexts) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                z.write(bytes(namesAndTexts[i + 1]));
            }
        }
        return out.toByteArray();
    }

    /** The start of a 64-bit ARM shared library (e_type 3, e_machine 183). */
    static byte[] arm64Library() {
        byte[] b = new byte[64];
        b[0] = 0x7f; b[1] = 'E'; b[2] = 'L'; b[3] = 'F'; b[4] = 2; b[5] = 1;
        b[16] = 3; b[18] = (byte) 183;
        return b;
    }

    @Test
    public void startRecordsExitsRunsTheStartUpModuleAndSendsBack() throws Exception {
        exit(app.getPackageName() + ":game", 100, ApplicationExitInfo.REASON_CRASH_NATIVE, 1000);
        exit(app.getPackageName(), 101, ApplicationExitInfo.REASON_ANR, 2000);
        LauncherActivity a = launcher();
        assertTrue(read(new File(files, "logs/last_game_exit.txt")).contains("reason: CRASH_NATIVE"));
        assertTrue(read(new File(files, "logs/last_launcher_exit.txt")).contains("reason_code: 6"));
        assertFalse(ShadowLog.getLogsForTag("startup").isEmpty());
        a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
        assertEquals("true [null] [null]", NativeLog.event(LauncherActivity.EV_BACK));
    }

    @Test
    public void eachGameExitIsRecordedOnceRebuiltPidsAreSkippedAndCleanLauncherExitsAreNot() throws Exception {
        new File(files, "logs").mkdirs();
        Files.write(new File(files, "logs/rebuilt_pid.txt").toPath(), bytes("100\n"));
        exit(app.getPackageName() + ":game", 99, ApplicationExitInfo.REASON_LOW_MEMORY, 1000);
        exit(app.getPackageName() + ":game", 100, ApplicationExitInfo.REASON_CRASH, 2000);
        exit(app.getPackageName(), 101, ApplicationExitInfo.REASON_EXIT_SELF, 3000);
        launcher();
        File record = new File(files, "logs/last_game_exit.txt");
        assertTrue(read(record).contains("reason: LOW_MEMORY"));
        assertFalse(new File(files, "logs/last_launcher_exit.txt").exists());
        record.delete();
        launcher();
        assertFalse(record.exists());
    }

    @Test
    public void aLiveGameIsBroughtForwardUnlessATronExportIsPastBoot() throws Exception {
        ActivityManager.RunningAppProcessInfo game =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":game", 200, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).create().get();
        Intent forward = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getBooleanExtra("wwe2k14.bring_back", false));
        assertTrue(a.isFinishing());
        assertTrue(a.jGameAlive());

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
        assertTrue((asked.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0);
        assertEquals("true [" + game + "] [game.iso]", NativeLog.event(LauncherActivity.EV_GAME_PICKED));
        assertEquals(game, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        ShadowLog.clear();
        a.jPickGame();
        answer(a, Activity.RESULT_CANCELED);
        assertEquals("false [null] [null]", NativeLog.event(LauncherActivity.EV_GAME_PICKED));
    }

    /** A provider that gives no lasting grant: Android refuses to persist it. */
    @Implements(ContentResolver.class)
    public static class NoLastingGrant extends ShadowContentResolver {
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
        assertTrue(NativeLog.event(LauncherActivity.EV_MESSAGE).contains("would not keep access"));
        assertTrue(NativeLog.lines("nativeEvent " + LauncherActivity.EV_GAME_PICKED).isEmpty());
    }

    @Test
    public void openFdGivesADescriptorOrMinusOne() throws Exception {
        LauncherActivity a = launcher();
        assertTrue(a.jOpenFd(doc("game.iso", bytes("iso")).toString()) >= 0);
        assertEquals(-1, a.jOpenFd(Uri.fromFile(new File(files, "missing.iso")).toString()));
    }
}
