/*
 * Runs GameActivity under Robolectric as the launcher starts it. It checks what reaches the native
 * side and when the activity hands back to the launcher. game() builds the launcher, calls
 * jStartGame and builds the game from the intent that call started. mainArgs reads the main
 * arguments back from the SDL log, idle advances the main looper clock, and wentToLauncher checks
 * the hand-back. Most tests write control files in the external files folder, idle the looper and
 * then read the marker files the game leaves.
 */
package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /**
     * Touch settings handed through unchanged by the tests that do not look at them.
     */
    static final int[] NO_TOUCH = { 2, 100, 70, 0 };
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getExternalFilesDir(null);

    /** The game as the launcher's jStartGame starts it. */
    static ActivityController<GameActivity> game(String[] args, String gameUri, int[] touch) {
        // The back-callback opt-in has to be set before the activities are built, or the quit
        // test's back dispatcher has no callback to call.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        l.jStartGame(args, gameUri, touch);
        // The game is built from the intent the launcher itself started, so its extras are exactly
        // what jStartGame put in.
        return Robolectric.buildActivity(GameActivity.class, shadowOf(l).getNextStartedActivity()).setup();
    }

    static GameActivity game(String... args) {
        return game(args, null, NO_TOUCH).get();
    }

    /** The arguments the native main last received, as the SDL stand-in logged them. */
    static String mainArgs() {
        String last = null;
        // The last matching line wins; 17 is the length of "main starts with ", which leaves the
        // bracketed argument list.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("SDL"))
            if (i.msg.startsWith("main starts with ")) last = i.msg.substring(17);
        return last;
    }

    /** The activity finished into the launcher (as the game hands back) and ended its process. */
    static boolean wentToLauncher(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // All four must hold: the activity is finishing, the process was killed, a next activity
        // was started, and it is the launcher with EXTRA_FROM_GAME set.
        return a.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()) && next != null
                && next.getComponent().getClassName().equals(LauncherActivity.class.getName())
                && next.getBooleanExtra(GameActivity.EXTRA_FROM_GAME, false);
    }

    static void idle(long ms) {
        // Advances the looper's clock, so timed polls and delayed posts run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static String screen(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    private void write(String path, String text) throws Exception {
        // A path starting with / is used as it is; any other path is taken relative to the
        // external files folder.
        File f = new File(path.startsWith("/") ? path : files + "/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return LauncherJobsTest.read(f);
    }

    @Test
    public void runsWithTheLaunchersArgumentsAndTheGameFile() throws Exception {
        Uri iso = LauncherJobsTest.doc("game.iso", "ISO".getBytes(StandardCharsets.UTF_8));
        game(new String[] { "--file=@GAME_FD@", "--wwe2k14_step_hz=120" }, iso.toString(), NO_TOUCH);
        String args = mainArgs();
        // 7 is the length of "--file="; the descriptor runs up to the first comma, so another
        // argument must follow it.
        String fd = args.substring(args.indexOf("--file=") + 7, args.indexOf(','));
        assertTrue(fd, fd.startsWith("/proc/self/fd/"));
        assertEquals("ISO", read(new File(fd)));
        // After the launcher's arguments the game appends the panel peak rate, the native library
        // folder and the cache folder, each folder with a trailing slash.
        assertTrue(args, args.contains(", --wwe2k14_step_hz=120, --wwe2k14_panel_peak_hz=60, --wwe2k14_android_lib_dir="
                + app.getApplicationInfo().nativeLibraryDir + "/, --wwe2k14_android_tmp_dir="
                + app.getCacheDir().getAbsolutePath() + "/]"));
        assertEquals("shaders/vs_0001.bin\nshaders/ps_0001.bin\n", read(new File(files, "shader_list.txt")));
    }

    @Test
    public void argsTxtIsReadOnceInsteadAndAnArgumentWithoutItsGameFileIsDropped() throws Exception {
        // Comment lines and blank lines are skipped, and the two remaining lines replace the
        // launcher's arguments.
        write("args.txt", "# comment\n\n--fromfile\n--file=@GAME_FD@\n");
        GameActivity fromFile = game(new String[] { "--wwe2k14_case=true" }, null, new int[] { 1, 100, 70, 0 }).get();
        // An argument from args.txt keeps @GAME_FD@ as written; the second half shows the
        // launcher's list losing it when the game file cannot be opened.
        assertTrue(mainArgs(), mainArgs().startsWith("[--fromfile, --file=@GAME_FD@, --wwe2k14_android_lib_dir="));
        assertEquals(1, ((ViewGroup) fromFile.findViewById(android.R.id.content)).getChildCount());
        // In this run the content view holds one group, and that group is empty.
        assertEquals(0, ((ViewGroup) ((ViewGroup) fromFile.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
        // args.txt is deleted once it is read, so it applies to one start only; this run writes no
        // shader list either.
        assertFalse(new File(files, "args.txt").exists());
        assertFalse(new File(files, "shader_list.txt").exists());

        ShadowLog.clear();
        game(new String[] { "--a", "--file=@GAME_FD@", "--b" }, "file:///missing.iso", NO_TOUCH);
        assertTrue(mainArgs(), mainArgs().startsWith("[--a, --b, --wwe2k14_android_lib_dir="));
    }

    @Test
    public void theShaderListIsRewrittenOnlyWhenItDiffers() throws Exception {
        write("shader_list.txt", "old\n");
        game();
        File list = new File(files, "shader_list.txt");
        assertEquals("shaders/vs_0001.bin\nshaders/ps_0001.bin\n", read(list));
        // A modification time that survives the second start shows the unchanged list was not
        // written again.
        list.setLastModified(1000_000L);
        game();
        assertEquals(1000_000L, list.lastModified());
    }

    @Test
    public void anActivityRebuiltByAndroidGoesBackToTheLauncher() throws Exception {
        ActivityController<GameActivity> c = game(new String[0], null, NO_TOUCH);
        // Creating with a saved Bundle is how Android rebuilds an activity. The game then goes
        // back to the launcher and writes its pid, which the launcher's exit check later skips.
        GameActivity rebuilt = Robolectric.buildActivity(GameActivity.class, c.getIntent())
                .create(new android.os.Bundle()).get();
        assertTrue(wentToLauncher(rebuilt));
        assertEquals(android.os.Process.myPid() + "\n", read(new File(files, "logs/rebuilt_pid.txt")));
    }

    @Test
    public void thePrecompileCardShowsTheProgressAndReturnsWhenDone() throws Exception {
        String state = files + "/precompile.json";
        // m6_done 5 of m6_total 10 shows as "5 / 10 shaders  (50%)".
        write(state, "{\"state\":\"running\",\"m6_done\":5,\"m6_total\":10,\"made\":0,\"total\":40}");
        GameActivity g = game("--wwe2k14_precompile=" + state);
        idle(300);
        assertTrue(screen(g), screen(g).contains("5 / 10 shaders  (50%)"));
        // Once the state reads done, the game writes done to precompile_return.txt and returns
        // within the next 300 ms of looper time.
        write(state, "{\"state\":\"done\",\"made\":40,\"total\":40}");
        idle(300);
        assertEquals("done\n", read(new File(files, "precompile_return.txt")));
        assertTrue(wentToLauncher(g));
    }

    @Test
    public void thePrecompileDeadlineReturnsATimeout() throws Exception {
        GameActivity g = game("--wwe2k14_precompile=" + files + "/missing.json");
        // With no state file the card keeps waiting; 15 minutes plus a second of looper time
        // passes the deadline, and timeout is written.
        idle(15 * 60 * 1000L + 1000);
        assertEquals("timeout\n", read(new File(files, "precompile_return.txt")));
        assertTrue(wentToLauncher(g));
    }

    @Test
    public void theDiagnosticArmShowsItsStageAndLeavesFourSecondsAfterDone() throws Exception {
        File diag = new File(files, "diag");
        // Each diagnostic arm has its own folder under the diag folder, named by the
        // --wwe2k14_diag_arm number.
        write(diag + "/arm2/state.json", "{\"stage\":\"loading\"}");
        GameActivity g = game("--wwe2k14_diag=" + diag, "--wwe2k14_diag_arm=2");
        idle(500);
        assertTrue(screen(g).contains("Diagnostic run (arm 2): loading"));
        write(diag + "/arm2/state.json", "{\"stage\":\"done\"}");
        // 3.6 s after done the game is still open, and by 4.8 s it has left, which brackets the
        // four-second wait.
        idle(3600);
        assertFalse(g.isFinishing());
        idle(1200);
        assertTrue(wentToLauncher(g));

        // A hang.txt in the arm's folder makes the game leave within half a second.
        write(diag + "/arm3/hang.txt", "stuck");
        GameActivity hung = game("--wwe2k14_diag=" + diag, "--wwe2k14_diag_arm=3");
        idle(500);
        assertTrue(wentToLauncher(hung));

        GameActivity late = game("--wwe2k14_diag=" + diag, "--wwe2k14_diag_arm=4");
        // For an arm whose folder never appears, the game leaves after 12 minutes; the wait here
        // passes that mark by one second.
        idle(720_000L + 1000);
        assertTrue(wentToLauncher(late));
    }

    @Test
    public void theTronExportRunsInTheForegroundAndEndsTheProcessAfterTheExport() throws Exception {
        File trons = new File(files, "trons");
        GameActivity g = game("--wwe2k14_tron_export=" + trons);
        // Without the notification grant, the game asks for it with request code 9803; the last
        // block shows that no request is made once it is granted.
        assertEquals(9803, shadowOf(g).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(g).getLastRequestedPermission().requestedPermissions[0]);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(trons.getPath(), start.getStringExtra(TronExportService.EXTRA_DIR));
        ServiceController<TronExportService> s = Robolectric.buildService(TronExportService.class, start).create().startCommand(0, 1);
        assertEquals("Starting the game. Keep it on screen until the export starts.",
                shadowOf(s.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        write(trons + "/progress.json", "{\"state\":\"running\",\"done\":3,\"total\":10,\"item\":\"intro\",\"mb\":12}");
        idle(1000);
        Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(9801);
        // With 3 done of 10, the text shows the item in work as 4 / 10 with its name, the bar
        // stands at 300, and the game screen shows the same count.
        assertEquals("4 / 10  intro", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(300, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(screen(g).contains("Building tron previews  4 / 10"));

        write(trons + "/progress.json", "{\"state\":\"done\",\"done\":10,\"total\":10,\"ok\":10,\"message\":\"All made\"}");
        // One second of looper time after done, the process is still alive.
        idle(1000);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // A real 3.1 s sleep is needed because the kill after the export does not follow the
        // looper clock alone.
        Thread.sleep(3100);
        idle(1000);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(shadowOf(s.get()).isForegroundStopped());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(null, shadowOf(game("--wwe2k14_tron_export=" + trons)).getLastRequestedPermission());
    }

    @Test
    public void backAsksAndQuitWritesTheMarkersAndReturnsToTheLauncher() throws Exception {
        File diag = new File(files, "diag");
        new File(diag, "arm1").mkdirs();
        File trial = new File(files, "boot_trial.txt");
        write(trial.getPath(), "1");
        new File(files, "logs").mkdirs();
        GameActivity g = game("--wwe2k14_precompile=" + files + "/p.json", "--wwe2k14_diag=" + diag,
                "--wwe2k14_diag_arm=1", "--wwe2k14_boot_trial=" + trial, "--wwe2k14_tron_export=" + files + "/trons");
        ShadowLog.clear();
        // Calls the top back callback directly; it exists because game() set the opt-in.
        g.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Quit to the launcher?", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Quitting leaves a trace for each job given at start: precompile cancelled, cancel.txt in
        // the diag arm's folder, the boot trial file deleted, a tron export stop line in the log,
        // and a quit line in startup.txt.
        assertEquals("cancelled\n", read(new File(files, "precompile_return.txt")));
        assertTrue(new File(diag, "arm1/cancel.txt").isFile());
        assertFalse(trial.exists());
        assertTrue(ShadowLog.getLogsForTag("wwe2k14").stream().anyMatch(i -> i.msg.startsWith(
                "tron export: Tron previews stopped: You quit the game")));
        assertTrue(read(new File(files, "logs/startup.txt")).contains("java: the player quit to the launcher"));
        assertTrue(wentToLauncher(g));
    }

    @Test
    public void anExitRequestOrTheGameEndingReturnsToTheLauncher() throws Exception {
        // An exit request already present at start is ignored; only a later write makes the game
        // leave.
        write("logs/exit_request.txt", "old");
        GameActivity g = game("--wwe2k14_precompile=" + files + "/p.json");
        idle(400);
        assertFalse(g.isFinishing());
        write("logs/exit_request.txt", "now");
        idle(400);
        assertEquals("cancelled\n", read(new File(files, "precompile_return.txt")));
        assertTrue(wentToLauncher(g));

        ActivityController<GameActivity> c = game(new String[0], null, NO_TOUCH);
        // Marks the native main as ended, so the plain pause, stop and destroy that follow count
        // as the game ending.
        org.robolectric.util.ReflectionHelpers.setField(c.get(), "mSDLMainFinished", true);
        c.pause().stop().destroy();
        assertTrue(wentToLauncher(c.get()));
    }

    @Test
    public void batteryMemoryAndFrontReachTheNativeSide() throws Exception {
        ActivityController<GameActivity> c = game(new String[0], null, NO_TOUCH);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        idle(10);
        // The temperature from the sticky battery broadcast reaches the native side unchanged.
        assertEquals("nativeBatteryTemperature 312", NativeLog.await("nativeBatteryTemperature"));
        c.get().onTrimMemory(15);
        assertEquals("nativeTrimMemory 15", NativeLog.await("nativeTrimMemory"));
        c.pause();
        assertEquals("nativeAppInFront false", NativeLog.await("nativeAppInFront false"));
        c.resume();
        // The last nativeAppInFront line is the one written after resume, so earlier true lines
        // from the first start do not matter.
        List<String> front = NativeLog.lines("nativeAppInFront");
        assertEquals("nativeAppInFront true", front.get(front.size() - 1));
    }
}
