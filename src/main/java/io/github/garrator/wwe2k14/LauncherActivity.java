package io.github.garrator.wwe2k14;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.lorvolin.port135300.Entry;
import org.libsdl.app.SDLActivity;

/** The launcher: the native side draws the menus here, and the game is started
 *  in the separate :game process instead of running in this one.
 *
 *  The j* methods are the Java side of the launcher's JNI seam; results go back
 *  to the native side through event(). Slow work (copies, imports, exports) runs
 *  on threads of its own so the menu keeps drawing.
 *
 *  The one piece of state kept across the native calls: the folder a pending
 *  picker should write into. */
public class LauncherActivity extends SDLActivity {
    private static final String TAG = "wwe2k14";
    private static final String UPDATE_PREFIX = "https://github.com/example-user/wwe2k14-recomp/releases/download/";
    /**
     * Request codes only need to differ from each other; onActivityResult tells the pickers apart
     * by them.
     */
    private static final int REQ_GAME = 7101;
    private static final int REQ_DLC = 7102;
    private static final int REQ_EXPORT = 7103;
    private static final int REQ_IMPORT = 7104;
    private static final int REQ_DRIVER = 7105;
    private static final int REQ_TRONZIP = 7106;
    private static final int REQ_SONGS = 7107;

    private String pendingDir; // where a picker should put its result
    /** The name the picked songs are copied under ("" or "@..." = each keeps its
     *  own name), so the result of that same picker call knows where they go. */
    private String pendingStem = "";
    private OnBackInvokedCallback backCallback; // 33+, set in onCreate

    /** Event codes shared with the native side; they must match its constants. */
    static final int EV_GAME_PICKED = 0;
    static final int EV_DLC_ADDED = 1;
    static final int EV_SAVES_EXPORTED = 2;
    static final int EV_SAVES_IMPORTED = 3;
    static final int EV_UPDATE = 4;
    static final int EV_BACK = 5;
    static final int EV_MESSAGE = 6;
    static final int EV_DRIVER_IMPORTED = 7;
    /** A tron.zip was picked: its URI and display name. */
    static final int EV_TRONZIP_PICKED = 10;
    /** The songs picker came back: the summary, and the stem it was asked for. */
    static final int EV_SONGS_ADDED = 11;
    /** The text prompt came back: the text (empty if cancelled) and the tag the
     *  caller passed. */
    static final int EV_TEXT = 12;
    /** The update download finished, or failed. */
    static final int EV_UPDATE_DOWNLOADED = 9;
    /** Download progress: bytes done and total, for the menu row. */
    static final int EV_UPDATE_PROGRESS = 8;

    /** Set once control is being handed to the game. */
    private boolean startingGame;

    @Override
    protected String[] getLibraries() {
        // SDL loads these in order, so c++_shared must come before launcher, which needs it.
        return new String[] { "c++_shared", "launcher" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so on this path none of SDL's setup runs. A pending
        // tron export past boot keeps the menu, because that live ":game" process is the export.
        if (!getIntent().getBooleanExtra("wwe2k14.from_game", false)
                && gameProcessAlive() && !tronExportPastBoot()) {
            // The game process is alive: bring the game forward instead of
            // showing a second menu. A "wwe2k14.from_game" start is the game
            // handing back, where the menu is what is wanted.
            Log.i(TAG, "the game is running: bringing it forward");
            startActivity(new Intent(this, GameActivity.class)
                    .putExtra("wwe2k14.bring_back", true));
            finish();
            // No transition animation, so nothing flashes between this finish and the game coming
            // forward.
            overridePendingTransition(0, 0);
            // Finishing alone leaves the process alive; end it.
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        // Both exit records are written on every start that reaches the menu, before SDL and the
        // native side start.
        writeLastGameExit();
        writeLastLauncherExit();
        // A picker result can reach a recreated activity, so the pending folder and stem must
        // survive through the saved state. pendingStem is never null: a missing key keeps "".
        if (savedInstanceState != null) {
            pendingDir = savedInstanceState.getString("pendingDir");
            String stem = savedInstanceState.getString("pendingStem");
            if (stem != null) pendingStem = stem;
        }
        super.onCreate(savedInstanceState);
        Entry.show(this);
        if (Build.VERSION.SDK_INT >= 33) {
            // Back goes to the native side as EV_BACK; the menu decides what it does.
            backCallback = () -> event(EV_BACK, true, null, null);
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null pendingDir is simply not stored, and it reads back as null.
        if (pendingDir != null) outState.putString("pendingDir", pendingDir);
        outState.putString("pendingStem", pendingStem);
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        super.onDestroy();
        // Kill the process only when this activity is really going away, not on
        // a configuration change.
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** The launcher's counterpart to writeLastGameExit below: records why the
     *  launcher's own process last died, if it was a crash, ANR, failed start or
     *  low-memory kill. */
    private void writeLastLauncherExit() {
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            ActivityManager am = getSystemService(ActivityManager.class);
            // Only the newest 8 exits of the package are looked at, newest first.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(getPackageName(), 0, 8);
            ApplicationExitInfo info = null;
            for (ApplicationExitInfo e : exits) {
                // An exact name match picks the launcher's own process and excludes ":game".
                if (e.getProcessName() != null && e.getProcessName().equals(getPackageName())) { info = e; break; }
            }
            // Only the newest launcher exit counts; if it is a normal exit, nothing is written and
            // an older last_launcher_exit.txt stays as it was.
            if (info == null) return;
            // Only the exits that explain a vanished launcher.
            int r = info.getReason();
            if (r != ApplicationExitInfo.REASON_CRASH
                    && r != ApplicationExitInfo.REASON_CRASH_NATIVE
                    && r != ApplicationExitInfo.REASON_LOW_MEMORY
                    && r != ApplicationExitInfo.REASON_ANR
                    && r != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) return;
            File logs = new File(filesDir(), "logs");
            if (!logs.isDirectory() && !logs.mkdirs()) return;
            // Locale.US keeps the digits ASCII whatever the phone's language.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String ts = fmt.format(new Date(info.getTimestamp()));
            String txt = "time: " + ts
                    + "\nreason_code: " + r
                    + "\nstatus: " + info.getStatus()
                    + "\ndescription: " + info.getDescription()
                    + "\nimportance: " + info.getImportance()
                    + "\n";
            try (OutputStream os = new FileOutputStream(new File(logs, "last_launcher_exit.txt"))) {
                os.write(txt.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "could not read the launcher's last exit", e);
        }
    }

    /** True while a ":game" process of this app is running. */
    private boolean gameProcessAlive() {
        ActivityManager am = getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am != null ? am.getRunningAppProcesses() : null;
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            // The list holds only this app's processes, so any name ending in ":game" is this
            // app's game process.
            if (p.processName != null && p.processName.endsWith(":game")) return true;
        }
        return false;
    }

    /** True while a tron export is pending and its progress file says it is
     *  exporting or has finished: then a live game process is the export, not a
     *  game to bring back. */
    private boolean tronExportPastBoot() {
        File filesDir = filesDir();
        // Without trons_pending.txt there is no export, so a live game process is a game to bring
        // back.
        if (!new File(filesDir, "trons_pending.txt").isFile()) return false;
        TronExportService.Progress p = TronExportService.Progress.read(
                new File(filesDir, "trons").getAbsolutePath());
        // A null progress counts as not past boot.
        return p != null && (p.exporting() || p.finished());
    }

    /** Is the ":game" process alive right now? */
    public boolean jGameAlive() { return gameProcessAlive(); }

    /** Kill every ":game" process of this app (a stuck tron export). */
    public void jKillGame() {
        ActivityManager am = getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am != null ? am.getRunningAppProcesses() : null;
        if (procs == null) return;
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            if (p.processName != null && p.processName.endsWith(":game")) {
                Log.i(TAG, "launcher: stopping the game's process " + p.pid + " (a stuck tron export)");
                // Process.killProcess on another pid only works within the same app, which is all
                // this list holds.
                android.os.Process.killProcess(p.pid);
            }
        }
    }

    private static void event(int code, boolean ok, String a, String b) {
        // Before the launcher library is loaded there is no native side; the event is logged and
        // dropped.
        try { nativeEvent(code, ok, a, b); }
        catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "launcher: native side not loaded", e);
        }
    }

    /** Read the game process's last exit from ApplicationExitInfo and write it to
     *  the logs folder, with its trace if Android kept one. Exits of the pids
     *  listed in rebuilt_pid.txt are skipped. The same exit is never recorded
     *  twice. */
    private void writeLastGameExit() {
        if (Build.VERSION.SDK_INT < 30) return;
        try {

            ActivityManager am = getSystemService(ActivityManager.class);
            // Pid 0 asks for every process of the package; only the newest 8 exits are examined.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(getPackageName(), 0, 8);
            Set<String> rebuiltPids = new HashSet<>();
            try {
                File pf = new File(new File(filesDir(), "logs"), "rebuilt_pid.txt");
                // A missing or unreadable rebuilt_pid.txt leaves the set empty, so no exit is
                // skipped.
                if (pf.isFile()) for (String p : new String(Files.readAllBytes(
                    pf.toPath()), StandardCharsets.UTF_8).split("\\s+"))
                    if (!p.isEmpty()) rebuiltPids.add(p);
            } catch (Exception ignored) {}
            ApplicationExitInfo info = null;
            for (ApplicationExitInfo e : exits) {
                // Pids are compared as decimal strings, matching the whitespace-separated entries
                // of rebuilt_pid.txt.
                if (rebuiltPids.contains(Integer.toString(e.getPid()))) continue;
                // The list is newest first, so this takes the newest ":game" exit that is not
                // skipped.
                if (e.getProcessName() != null && e.getProcessName().endsWith(":game")) { info = e; break; }
            }
            if (info == null) return;
            File logs = new File(filesDir(), "logs");
            if (!logs.isDirectory() && !logs.mkdirs()) return;
            File seen = new File(logs, "last_game_exit.seen");
            // The exit's timestamp is its identity: if it equals what the seen file holds, this
            // exit was recorded by an earlier start.
            String ts = Long.toString(info.getTimestamp());
            if (seen.isFile()) {
                String prev = new String(Files.readAllBytes(seen.toPath()),
                        StandardCharsets.UTF_8).trim();
                if (ts.equals(prev)) return; // already recorded
            }
            // Reason names; unknown codes fall back to the number.
            String[] reasons = { "UNKNOWN", "EXIT_SELF", "SIGNALED", "LOW_MEMORY",
                    "CRASH", "CRASH_NATIVE", "ANR", "INITIALIZATION_FAILURE",
                    "PERMISSION_CHANGE", "EXCESSIVE_RESOURCE_USAGE", "USER_REQUESTED",
                    "USER_STOPPED", "DEPENDENCY_DIED", "OTHER", "FREEZER",
                    "PACKAGE_STATE_CHANGE", "PACKAGE_UPDATED" };
            String reasonStr;
            int rc = info.getReason();
            // The table is indexed by the ApplicationExitInfo REASON_ constants, so its order must
            // follow their values: REASON_CRASH is 4 and gives "CRASH", and a code of 17 or more
            // gives "REASON_17" and so on.
            if (rc >= 0 && rc < reasons.length) reasonStr = reasons[rc];
            else reasonStr = "REASON_" + rc;
            // getPss and getRss are in kilobytes, hence the _kb labels.
            String txt = "time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            .format(new Date(info.getTimestamp()))
                    + "\nreason: " + reasonStr
                    + "\nstatus: " + info.getStatus()
                    + "\ndescription: " + info.getDescription()
                    + "\nimportance: " + info.getImportance()
                    + "\npss_kb: " + info.getPss()
                    + "\nrss_kb: " + info.getRss()
                    + "\n";
            try (OutputStream os = new FileOutputStream(new File(logs, "last_game_exit.txt"))) {
                os.write(txt.getBytes(StandardCharsets.UTF_8));
            }
            // Drop the previous trace first, so an old one never stands for this exit.
            File trace = new File(logs, "last_game_exit_trace.bin");
            if (trace.isFile() && !trace.delete()) Log.w(TAG, "could not delete " + trace);
            // This stream is null when Android kept no trace for the exit; then no trace file
            // exists after the delete above.
            try (InputStream in = info.getTraceInputStream()) {
                if (in != null) {
                    try (OutputStream os = new FileOutputStream(trace)) {
                        byte[] buf = new byte[65536];
                        for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                    }
                }
            }
            // The seen stamp is written last, so if any earlier step throws, the same exit is
            // recorded again on the next start.
            try (OutputStream os = new FileOutputStream(seen)) {
                os.write(ts.getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "last game exit: " + txt.replace("\n", "; "));
        } catch (Exception e) {
            Log.w(TAG, "could not read the last game exit", e);
        }
    }

    /** The app's external files folder, or its internal one when there is no
     *  external storage. */
    private File filesDir() {
        // getExternalFilesDir returns null when external storage is unavailable.
        File dir = getExternalFilesDir(null);
        return dir != null ? dir : getFilesDir();
    }

    public String jFilesDir() { return filesDir().getAbsolutePath(); }

    /** The drivers folder in the app's internal storage. */
    public String jDriversDir() { return new File(getFilesDir(), "drivers").getAbsolutePath(); }

    /** Open the system file browser for one driver file. Result:
     *  event(EV_DRIVER_IMPORTED, ok, message, folder). */
    public void jImportDriver(final String dir) {
        runOnUiThread(() -> {
            // pendingDir is one slot shared by every picker; starting another picker before this
            // one returns replaces it.
            pendingDir = dir;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_DRIVER);
        });
    }

    /** The display size: the maximum window bounds where available, else the
     *  display's real metrics. */
    public int[] jScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The maximum window bounds include the system bars, so this is the whole display.
            Rect b = getWindowManager().getMaximumWindowMetrics().getBounds();
            if (b != null) return new int[] { b.width(), b.height() };
        }
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics also includes the system decorations, matching the branch above.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    /** Open the system file browser for the game file, asking for a persistable
     *  read grant. Result comes back as event(EV_GAME_PICKED, ...). */
    public void jPickGame() {
        // The persistable flag is what lets takePersistableUriPermission succeed in
        // onActivityResult.
        runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                REQ_GAME));
    }

    /** Open a content URI read-only and hand its descriptor to the caller.
     *  Returns -1 if it cannot be opened, -2 if it opens but cannot seek. */
    public int jOpenFd(String uriStr) {
        try {
            ParcelFileDescriptor pfd =
                    getContentResolver().openFileDescriptor(Uri.parse(uriStr), "r");
            // A null descriptor is reported as -1, the same as a failed open.
            if (pfd == null) return -1;
            // The descriptor must be seekable to be usable in place.
            try {
                // Seeking to the end and back proves the descriptor is seekable (a pipe fails
                // here) and leaves the offset at 0 for the caller.
                android.system.Os.lseek(pfd.getFileDescriptor(), 0, android.system.OsConstants.SEEK_END);
                android.system.Os.lseek(pfd.getFileDescriptor(), 0, android.system.OsConstants.SEEK_SET);
            } catch (android.system.ErrnoException ee) {
                Log.w(TAG, "launcher: " + uriStr + " cannot seek (" + ee.getMessage()
                        + "): not usable in place");
                pfd.close();
                // -2 tells the caller the file opened but cannot be used in place; the descriptor
                // is closed first.
                return -2;
            }
            // detachFd: ownership passes to the caller
            return pfd.detachFd();
        } catch (Exception e) {
            Log.w(TAG, "launcher: cannot open " + uriStr, e);
            return -1;
        }
    }

    /** Add DLC files: the picked files are copied into `dir`. The result comes
     *  back as event(EV_DLC_ADDED, ok, summary). */
    public void jAddDlc(final String dir) {
        runOnUiThread(() -> {
            pendingDir = dir;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQ_DLC);
        });
    }

    /** Pick songs to copy into `dir`. With a plain `stem` the one picked file is
     *  copied as stem + its extension; with "" or "@..." several files can be
     *  picked and each keeps its own name. Result:
     *  event(EV_SONGS_ADDED, ok, summary, stem). */
    public void jPickAudio(final String dir, final String stem) {
        runOnUiThread(() -> {
            pendingDir = dir;
            pendingStem = stem != null ? stem : "";
            // Several files may be picked only when each keeps its own name; a plain stem takes
            // one file.
            boolean multi = pendingStem.isEmpty() || pendingStem.startsWith("@");
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "audio/*", "application/ogg", "application/octet-stream" })
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi), REQ_SONGS);
        });
    }

    /** One text question, answered back as event(EV_TEXT, ok, text, tag). */
    public void jPromptText(final String title, final String initial, final String tag) {
        runOnUiThread(() -> {
            final EditText field = new EditText(this);
            // The prompt types capital letters by default.
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            field.setText(initial);
            // The cursor starts after the initial text.
            field.setSelection(field.getText().length());
            // OK, Cancel and a cancel by back or an outside tap each send one EV_TEXT; Cancel
            // dismisses rather than cancels, so the cancel listener does not fire a second time.
            new AlertDialog.Builder(this).setTitle(title).setView(field)
                    .setPositiveButton("OK", (d, w) -> event(EV_TEXT, true, field.getText().toString(), tag))
                    .setNegativeButton("Cancel", (d, w) -> event(EV_TEXT, false, "", tag))
                    .setOnCancelListener(d -> event(EV_TEXT, false, "", tag))
                    .show();
        });
    }

    /** File extensions accepted as songs. */
    private static final String[] SONG_EXTS = { ".mp3", ".m4a", ".wav", ".flac", ".wma", ".aac", ".ogg", ".opus", ".oga", ".mp4" };

    private static boolean isSongName(String name) {
        // Locale.ROOT keeps the lowercasing free of language-specific rules, so ".MP3" always
        // matches ".mp3".
        String n = name.toLowerCase(Locale.ROOT);
        for (String e : SONG_EXTS) if (n.endsWith(e)) return true;
        return false;
    }

    /** The name's extension with its dot, lowercased, or "" if there is none. */
    private static String extOf(String name) {
        int dot = name.lastIndexOf('.');
        // "a.b.MP3" gives ".mp3", a name without a dot gives "".
        return dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "";
    }

    /** Runs copySongsImpl and reports anything it throws as a failed event. */
    private void copySongs(final ArrayList<Uri> uris, final File dir, final String stem) {
        try { copySongsImpl(uris, dir, stem); }
        catch (Throwable e) {
            Log.w(TAG, "launcher: song copy crashed", e);
            event(EV_SONGS_ADDED, false, "The songs could not be copied: " + e, stem);
        }
    }

    private void copySongsImpl(final ArrayList<Uri> uris, final File dir, final String stem) {
        // With a plain stem the copy replaces that stem's song; otherwise each file is added under
        // its own name.
        boolean replace = !stem.isEmpty() && !stem.startsWith("@"); // one file under the stem's name
        dir.mkdirs();
        // Space guard: the songs' size plus 64 MB of slack.
        long bytes = 0;
        // A size the provider will not give counts as 0, so with no sizes known the space guard is
        // skipped.
        for (Uri u : uris) bytes += sizeOf(u);
        // 64 << 20 is 67,108,864 bytes: 100 MB of songs need 164 MB free.
        if (bytes > 0 && dir.getUsableSpace() < bytes + (64 << 20)) {
            // The MB figures are rounded down: 1.9 MB is shown as 1.
            event(EV_SONGS_ADDED, false, "Not enough free storage for these songs: they need "
                    + (bytes >> 20) + " MB and the phone has " + (dir.getUsableSpace() >> 20)
                    + " MB free.", stem);
            return;
        }
        int added = 0, skipped = 0, failed = 0;
        String firstFailed = null;
        for (Uri uri : uris) {
            // Characters \ / : * ? " < > | become '_', and leading dots are stripped: "..x.mp3"
            // becomes "x.mp3", and ".mp3" becomes "mp3", which is then skipped.
            String name = displayName(uri).replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("^\\.+", "");
            if (!isSongName(name)) { skipped++; continue; }
            // Stem "intro" and "Song.MP3" give "intro.mp3".
            String destName = replace ? stem + extOf(name) : name;
            // The data goes to a ".part" file first and is renamed into place only after a full
            // copy.
            File dest = new File(dir, destName), tmp = new File(dir, destName + ".part");
            if (!replace && dest.exists()) { // keep both versions
                // isSongName passed, so the name has a dot and lastIndexOf cannot be -1.
                String base = name.substring(0, name.lastIndexOf('.'));
                String ext = name.substring(name.lastIndexOf('.'));
                // "a.mp3" becomes "a (2).mp3", then "a (3).mp3", trying numbers up to 99.
                for (int i = 2; dest.exists() && i < 100; i++) dest = new File(dir, base + " (" + i + ")" + ext);
            }
            boolean ok = false;
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(tmp)) {
                if (in == null) throw new IOException("cannot read");
                byte[] buf = new byte[1 << 20];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                ok = true;
            } catch (Exception e) {
                Log.w(TAG, "launcher: song copy failed for " + uri, e);
            }
            // A replacing copy removes the stem's files in every song extension first.
            if (ok && replace) for (String other : SONG_EXTS) new File(dir, stem + other).delete();
            // Deleting the stem's other files only after a successful copy means a failed copy
            // keeps the old song. It also means "intro.ogg" and "intro.mp3" never coexist.
            if (!ok || !tmp.renameTo(dest)) { // the .part file never survives a failed copy
                tmp.delete();
                failed++; if (firstFailed == null) firstFailed = name; continue;
            }
            added++;
        }
        // The event counts as a success when at least one song was added. For example: "3 song(s)
        // added, 1 not a song file (...), a.mp3 and 1 more failed".
        event(EV_SONGS_ADDED, added > 0,
                added + " song(s) added"
                        + (skipped > 0 ? ", " + skipped + " not a song file (mp3, m4a, wav, flac, ogg, opus, aac, wma)" : "")
                        + (failed > 0 ? ", " + (failed == 1 ? firstFailed : firstFailed + " and " + (failed - 1) + " more") + " failed"
                        : ""), stem);
    }

    /** Share files through a chooser. `paths` are absolute files under filesDir;
     *  the ones that exist are shared as content URIs. */
    public void jShare(final String[] paths) {
        runOnUiThread(() -> {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = null;
            for (String p : paths) {
                File f = new File(p);
                // Paths that are not existing files are skipped without a message.
                if (!f.isFile()) continue;
                try {
                    // A file whose URI cannot be made is skipped and logged; the rest are still
                    // shared.
                    Uri u = FileShareProvider.uriFor(filesDir(), f);
                    uris.add(u);
                    // The URIs are also carried in the ClipData, which the read grant flag covers.
                    if (clip == null) clip = ClipData.newRawUri(f.getName(), u);
                    else clip.addItem(new ClipData.Item(u));
                } catch (Exception e) {
                    Log.w(TAG, "launcher: cannot share " + p, e);
                }
            }
            if (uris.isEmpty()) {
                event(EV_MESSAGE, false, "No log to share yet", null);
                return;
            }
            // A single .zip is typed as a zip, anything else as text.
            boolean zipish = uris.size() == 1
                    && uris.get(0).getPath() != null && uris.get(0).getPath().endsWith(".zip");
            // Only a single URI whose path ends in ".zip" is typed as a zip.
            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .setType(zipish ? "application/zip" : "text/plain")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    .putExtra(Intent.EXTRA_SUBJECT, "WWE 2K14 log")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setClipData(clip);
            startActivity(Intent.createChooser(share, "Share the log"));
        });
    }

    /** Export the save folder as a zip through the system "save file" dialog.
     *  Result via event(EV_SAVES_EXPORTED, ...). */
    public void jExportSaves(final String dir) {
        runOnUiThread(() -> {
            pendingDir = dir;
            // The stamp is in local time, formatted as yyyyMMdd_HHmm.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date());
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, "wwe2k14_save_" + stamp + ".zip"), REQ_EXPORT);
        });
    }

    /** Import a save zip. The import runs on a thread of its own; the result
     *  comes back as event(EV_SAVES_IMPORTED, ...). */
    public void jImportSaves(final String dir) {
        runOnUiThread(() -> {
            pendingDir = dir;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT);
        });
    }

    /** Pick tron.zip. The URI comes back as event(EV_TRONZIP_PICKED, ...). */
    public void jPickTronZip() {
        runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), REQ_TRONZIP));
    }

    /** Update checks are turned off: this does nothing, and runUpdateCheck below
     *  is not called. */
    public void jCheckUpdate(final String url) {
    }

    /** Ask `url` for the release JSON and report it as
     *  event(EV_UPDATE, ok, body, status). */
    private void runUpdateCheck(String url) {
        String body = "";
        HttpURLConnection conn = null;
        int code = 0;
        try {
            // A debuggable build can answer from a local test file instead.
            File test = new File(getExternalFilesDir(null), "update_test.json");
            // The test file is used only on a debuggable build.
            if (isDebuggableBuild() && test.isFile()) {
                byte[] bytes = Files.readAllBytes(test.toPath());
                event(EV_UPDATE, true, new String(bytes, StandardCharsets.UTF_8), "200");
                return;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Accept", "application/vnd.github+json");
            conn.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            conn.setRequestProperty("User-Agent", "wwe2k14-launcher-android");
            code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // The loop checks the size after each read, so the body is cut at a little
                    // over 4 MB rather than rejected.
                    byte[] chunk = new byte[16384];
                    // Stops reading once 4 MB have been kept.
                    for (int n; (n = in.read(chunk)) > 0 && buf.size() < (4 << 20); ) buf.write(chunk, 0, n);
                    body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "launcher: update check failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        // The code stays 0 when no response arrived, and that reports as a failure with status
        // "0".
        event(EV_UPDATE, code == HttpURLConnection.HTTP_OK, body, Integer.toString(code));
    }

    private boolean isDebuggableBuild() {
        return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The update cache in the app's external files folder, or null without
     *  external storage. */
    private File updateDir() {
        File ext = getExternalFilesDir(null);
        if (ext == null) return null;
        return new File(ext, "update");
    }

    /** Update downloads are turned off: this does nothing, and runUpdateDownload
     *  below is not called. */
    public void jDownloadUpdate(final String spec) { }

    /** Download the release APK and check it against its SHA-256. `spec` is
     *  "<downloadUrl> <sha256>". Result: EV_UPDATE_DOWNLOADED (text "" on
     *  success, the error otherwise); progress: EV_UPDATE_PROGRESS (text =
     *  "done total"). The file is kept as update.apk only when the digest
     *  matches. */
    private void runUpdateDownload(final String spec) {
        final File dir = updateDir();
        final File part = dir == null ? null : new File(dir, "update.apk.part");
        final File done = dir == null ? null : new File(dir, "update.apk");
        HttpURLConnection conn = null;
        boolean ok = false;
        String msg = null;
        try {
            String[] parts = spec.split(" ");
            // Only the project's own release downloads are fetched; file:// is
            // accepted only on a debuggable build.
            if (dir == null || parts.length != 2
                    || !parts[0].startsWith(UPDATE_PREFIX)
                    && !(isDebuggableBuild() && parts[0].startsWith("file:///")))
                throw new IOException("unexpected download address");
            dir.mkdirs();
            // An older update.apk is removed first, so after a failure no APK is left to install.
            if (done.exists()) done.delete();
            InputStream in;
            long total;
            if (parts[0].startsWith("file:///")) {
                File src = new File(parts[0].substring(7));
                in = new FileInputStream(src);
                total = src.length();
            } else {
                conn = (HttpURLConnection) new URL(parts[0]).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setRequestProperty("User-Agent", "wwe2k14-launcher-android");
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("GitHub answered " + code);
                // The total is -1 when the server sends no length, and the progress text then
                // reads "got -1".
                total = conn.getContentLengthLong();
                in = conn.getInputStream();
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream is = in; OutputStream os = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                long got = 0, lastReport = 0;
                for (int n; (n = is.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                    md.update(buf, 0, n);
                    got += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 300 ms; the first chunk reports at once,
                    // since lastReport starts at 0.
                    if (now - lastReport > 300) {
                        event(EV_UPDATE_PROGRESS, true, got + " " + total, null);
                        lastReport = now;
                    }
                }
            }
            StringBuilder hex = new StringBuilder();
            // The hex digest is 64 lowercase characters, and it is compared to the given sum
            // ignoring case.
            for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            if (!hex.toString().equalsIgnoreCase(parts[1]))
                throw new IOException("the download did not match GitHub's checksum; nothing was changed");
            // update.apk exists only after the digest matched.
            if (!part.renameTo(done))
                throw new IOException("the download could not be saved");
            ok = true;
        } catch (Exception e) {
            Log.w(TAG, "launcher: update download failed", e);
            msg = e.getMessage() == null ? e.toString() : e.getMessage();
            // The .part file is removed on every failure.
            if (part != null) part.delete();
        } finally {
            if (conn != null) conn.disconnect();
        }
        event(EV_UPDATE_DOWNLOADED, ok, ok ? "" : msg, null);
    }

    /** Update installs are turned off: this does nothing, and installUpdateBody
     *  below is not called. */
    public void jInstallUpdate() { }

    /** Hand the cached APK to the system installer, first sending the player to
     *  the "install unknown apps" setting if this app may not install yet. */
    private void installUpdateBody() {
        try {
            File dir = updateDir();
            File apk = dir == null ? null : new File(dir, "update.apk");
            if (apk != null && apk.isFile()) {
                // If this app may not install packages yet, the player is sent to the setting and
                // must press INSTALL again.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    event(EV_MESSAGE, true, "Allow installs from this app, then come back and press INSTALL again", null);
                    startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + getPackageName())));
                    return;
                }
                // The URI is made relative to the external files folder, where updateDir lives.
                Uri uri = FileShareProvider.uriFor(getExternalFilesDir(null), apk);
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                return;
            }
            event(EV_MESSAGE, false, "The update file is gone: download it again", null);
        } catch (Exception e) {
            Log.w(TAG, "launcher: update install failed", e);
            event(EV_MESSAGE, false, "The update could not be started: " + e.getMessage(), null);
        }
    }

    /** Empty the update cache and remove its folder, off the calling thread. */
    public void jClearUpdate() {
        new Thread(() -> {
            File dir = updateDir();
            File[] files = dir == null ? null : dir.listFiles();
            // Only the folder's direct entries are deleted; the folder itself goes only if that
            // leaves it empty.
            if (files != null) for (File f : files) f.delete();
            if (dir != null) dir.delete();
        }, "wwe2k14-update-clean").start();
    }

    /** Open a github.com URL in the browser; any other URL is ignored. */
    public void jOpenUrl(final String url) {
        // The prefix check runs before any work, so any other URL is dropped without an event.
        if (url == null || !url.startsWith("https://github.com/")) return;
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Log.w(TAG, "launcher: no browser for " + url, e);
            }
        });
    }

    /** Hand off to the game: the arguments, the game URI and the touch layout
     *  go to GameActivity as extras, and the launcher finishes. */
    public void jStartGame(final String[] args, final String game, final int[] touch) {
        runOnUiThread(() -> {
            Intent intent = new Intent(this, GameActivity.class)
                    .putExtra("wwe2k14.args", args)
                    .putExtra("wwe2k14.game_uri", game)
                    .putExtra("wwe2k14.touch", touch);
            // The game starts in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Finishing makes onDestroy kill the launcher's process. The game lives in ":game", so
            // it survives that kill.
            startingGame = true;
            startActivity(intent);
            finish();
        });
    }

    /** Start the Arena Viewer. A fresh launch token is written to the files
     *  folder and passed along; if it cannot be written, the viewer is not
     *  started. */
    public void jStartViewer(final String[] viewerArgs, final String game) {
        runOnUiThread(() -> {
            // A new random token is used for every launch, written to the file before the viewer
            // is started with it.
            String token = UUID.randomUUID().toString();
            boolean wrote = false;
            try (OutputStream os = new FileOutputStream(
                    new File(filesDir(), "viewer_launch.token"))) {
                os.write(token.getBytes(StandardCharsets.UTF_8));
                wrote = true;
            } catch (Exception e) {
                Log.w(TAG, "launcher: cannot write the viewer's launch token", e);
            }
            if (!wrote) {
                event(EV_MESSAGE, true,
                        "The Arena Viewer could not be started (the app's files folder is not writable).", null);
                return;
            }
            Intent intent = new Intent(this, ViewerActivity.class)
                    .putExtra("wwe2k14.viewer_args", viewerArgs)
                    .putExtra("wwe2k14.game_uri", game)
                    .putExtra("wwe2k14.viewer_token", token);
            startActivity(intent);
        });
    }

    /** Open the touch-layout editor for the given layout. */
    public void jEditTouch(final int[] touch) {
        runOnUiThread(() -> startActivity(new Intent(this, TouchEditActivity.class)
                .putExtra("wwe2k14.touch_look", touch)));
    }

    /** Quit: finish the launcher on the UI thread. */
    public void jQuit() {
        // Finishing leads onDestroy to kill the process as well.
        runOnUiThread(this::finish);
    }

    /** A picked document's real name, or a fallback. */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // An empty or missing display name falls back to the last path segment, then to
            // "file".
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.isEmpty()) return n;
            }
        } catch (Exception ignored) { /* query failed: take the segment name */ }
        String seg = uri.getLastPathSegment();
        return seg != null ? seg : "file";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only if it is RESULT_OK and carries data.
        boolean ok = resultCode == RESULT_OK && data != null;
        switch (requestCode) {
            case REQ_GAME:
                if (ok && data.getData() != null) {
                    Uri uri = data.getData();
                    // Keep read access to the game file; refuse the pick if the
                    // provider will not make it lasting.
                    try {
                        // This throws SecurityException when the provider offers no lasting grant.
                        getContentResolver().takePersistableUriPermission(
                                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException e) {
                        Log.w(TAG, "launcher: no lasting permission for " + uri, e);
                        event(EV_MESSAGE, true, "Android would not keep access to that file. Choose it again from the phone's own storage (not a cloud or app folder).", null);
                        return;
                    }
                    event(EV_GAME_PICKED, true, uri.toString(), displayName(uri));
                } else event(EV_GAME_PICKED, false, null, null);
                break;
            case REQ_TRONZIP: {
                // A cancelled tron.zip pick sends no event.
                if (!(ok && data.getData() != null)) break;
                Uri uri = data.getData();
                event(EV_TRONZIP_PICKED, true, uri.toString(), displayName(uri));
                break;
            }
            case REQ_DLC: {
                if (!ok) break;
                ArrayList<Uri> uris = new ArrayList<>();
                // Several picked files arrive in the ClipData, a single one in getData.
                if (data.getClipData() != null)
                    for (int i = 0; i < data.getClipData().getItemCount(); i++)
                        uris.add(data.getClipData().getItemAt(i).getUri());
                else if (data.getData() != null) uris.add(data.getData());
                // The folder is copied before the thread starts, so a later picker cannot change
                // where these files go.
                String dir = pendingDir;
                final int total = uris.size();
                // The count is announced before copying starts, even when it is 0.
                event(EV_MESSAGE, true, "Copying " + total + " file(s)...", null);
                new Thread(() -> copyDlc(uris, new File(dir)), "wwe2k14-dlc").start();
                break;
            }
            case REQ_SONGS: {
                if (!ok) break;
                ArrayList<Uri> uris = new ArrayList<>();
                if (data.getClipData() != null)
                    for (int i = 0; i < data.getClipData().getItemCount(); i++)
                        uris.add(data.getClipData().getItemAt(i).getUri());
                else if (data.getData() != null) uris.add(data.getData());
                // No files or no pending folder means no event at all.
                if (uris.isEmpty()) break;
                String dir = pendingDir, stem = pendingStem;
                if (dir == null) break;
                event(EV_MESSAGE, true, "Copying " + uris.size() + " song(s)...", null);
                new Thread(() -> copySongs(uris, new File(dir), stem), "wwe2k14-songs").start();
                break;
            }
            case REQ_EXPORT:
                if (!ok || data.getData() == null) break;
                final Uri out = data.getData();
                final File saves = new File(pendingDir);
                new Thread(() -> {
                    // "w" opens the chosen document for writing; the event carries the file count
                    // SaveZip.export returns.
                    try (OutputStream os = getContentResolver().openOutputStream(out, "w")) {
                        event(EV_SAVES_EXPORTED, true, "Save exported ("
                                + SaveZip.export(saves, os) + " files)", null);
                    } catch (Exception e) {
                        Log.w(TAG, "launcher: export failed", e);
                        event(EV_SAVES_EXPORTED, false, "Export failed: " + e.getMessage(), null);
                    }
                }, "wwe2k14-export").start();
                break;
            case REQ_IMPORT:
                if (!ok || data.getData() == null) break;
                final Uri in = data.getData();
                final File target = new File(pendingDir);
                new Thread(() -> {
                    try (InputStream is = getContentResolver().openInputStream(in)) {
                        event(EV_SAVES_IMPORTED, true, "Save imported ("
                                + SaveZip.importTo(is, target) + " files); the old one is kept as a backup", null);
                    } catch (Exception e) {
                        Log.w(TAG, "launcher: import failed", e);
                        event(EV_SAVES_IMPORTED, false, "Import failed: " + e.getMessage(), null);
                    }
                }, "wwe2k14-import").start();
                break;
            case REQ_DRIVER:
                if (!ok || data.getData() == null) break;
                final Uri drv = data.getData();
                final File drvDir = new File(pendingDir);
                // The name is read here on the UI thread and used for both the message and the
                // import.
                final String drvName = displayName(drv);
                event(EV_MESSAGE, true, "Adding " + drvName + "...", null);
                new Thread(() -> {
                    DriverImport.Result r;
                    try (InputStream is = getContentResolver().openInputStream(drv)) {
                        if (is == null) throw new IOException("cannot read");
                        r = DriverImport.run(is, drvName, drvDir);
                    } catch (Exception e) {
                        Log.w(TAG, "launcher: driver import failed", e);
                        // A read failure is reported through a default Result carrying only a
                        // message.
                        r = new DriverImport.Result();
                        r.message = "Could not read " + drvName + ": " + e.getMessage();
                    }
                    event(EV_DRIVER_IMPORTED, r.ok, r.message, r.folder);
                }, "wwe2k14-driver").start();
                break;
        }
    }

    /** The byte count a picked document claims, or 0 when it won't say; only
     *  used for the free-space check. */
    private long sizeOf(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[] { OpenableColumns.SIZE }, null, null, null)) {
            // The SIZE column may be null, and that counts as unknown.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) { /* size unknown */ }
        return 0;
    }

    /** Runs copyDlcImpl and reports anything it throws as a failed event. */
    private void copyDlc(final ArrayList<Uri> uris, final File dir) {
        try { copyDlcImpl(uris, dir); }
        catch (Throwable e) {
            Log.w(TAG, "launcher: DLC copy crashed", e);
            event(EV_DLC_ADDED, false, "The files could not be copied: " + e, null);
        }
    }

    /** Runs on a worker thread. Copies each picked file into `dir` under its
     *  display name, with the characters \ / : * ? " < > | replaced by '_'. */
    private void copyDlcImpl(final ArrayList<Uri> uris, final File dir) {
        dir.mkdirs();
        long bytes = 0;
        for (Uri u : uris) bytes += sizeOf(u);
        // Space guard: the files' size plus 64 MB of slack.
        if (bytes > 0 && dir.getUsableSpace() < bytes + (64 << 20)) {
            event(EV_DLC_ADDED, false, "Not enough free storage for these files: they need "
                    + (bytes >> 20) + " MB and the phone has " + (dir.getUsableSpace() >> 20)
                    + " MB free. Free some space and try again.", null);
            return;
        }
        int done = 0, failed = 0;
        long copied = 0;
        String lastFailed = null;
        for (Uri uri : uris) {
            // Unlike songs, DLC names keep leading dots and are not de-duplicated: a file of the
            // same name is overwritten.
            String name = displayName(uri).replaceAll("[\\\\/:*?\"<>|]", "_");
            File dest = new File(dir, name);
            File part = new File(dir, name + ".part"); // dest is replaced only by a whole copy
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(part)) {
                if (in == null) throw new IOException("cannot read");
                byte[] buf = new byte[1 << 20];
                for (int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); copied += n; }
                if (!part.renameTo(dest)) throw new IOException("cannot replace " + name);
                done++;
            } catch (Exception e) {
                Log.w(TAG, "launcher: DLC copy failed for " + uri, e);
                // A failed copy keeps any earlier file of the same name.
                part.delete(); // no half-written file left behind
                failed++;
                lastFailed = name;
            }
        }
        int total = uris.size();
        // Success means no file failed; only the last failed name is reported.
        event(EV_DLC_ADDED, failed == 0,
                "Copied " + done + " of " + total + " file(s), " + (copied >> 20) + " MB"
                        + (lastFailed == null ? "" : " (" + lastFailed + " failed)"), null);
    }

    /** Reports an outcome to the native side. */
    static native void nativeEvent(int code, boolean ok, String a, String b);
}
