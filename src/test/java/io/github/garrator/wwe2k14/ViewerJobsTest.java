package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getExternalFilesDir(null);
    private final File chars = new File(files, "chars");

    /** The viewer as the launcher's jStartViewer starts it. */
    private ViewerActivity viewer(String[] args, String gameUri) {
        LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        l.jStartViewer(args, gameUri);
        return Robolectric.buildActivity(ViewerActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
    }

    /** A picked document whose text stands for its bytes one to one (headers such as \u0089PNG). */
    private static Uri doc(String name, String data) throws Exception {
        return LauncherJobsTest.doc(name, data.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void answer(Activity a, Uri... uris) {
        LauncherJobsTest.answer(a, uris.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, uris);
    }

    private String picked() throws InterruptedException {
        String line = NativeLog.await("nativeCharPicked");
        ShadowLog.clear();
        return line;
    }

    @Test
    public void theLaunchersTokenLetsTheIntentArgumentsThroughWithTheGameFile() throws Exception {
        viewer(new String[] { "--arena", "--game=@GAME_FD@" }, doc("game.iso", "ISO").toString());
        String args = GameJobsTest.mainArgs();
        assertTrue(args, args.startsWith("[--arena, --game=/proc/self/fd/"));
        assertEquals("ISO", LauncherJobsTest.read(new File(args.substring(args.indexOf("/proc"), args.length() - 1))));
        assertFalse(new File(files, ViewerActivity.LAUNCH_TOKEN_FILE).exists());
    }

    @Test
    public void withoutTheTokenOnlyAFreshArgsFileIsReadOnceAndOthersAreDeletedUnread() throws Exception {
        Intent foreign = new Intent(app, ViewerActivity.class)
                .putExtra(ViewerActivity.EXTRA_ARGS, new String[] { "--foreign" })
                .putExtra(ViewerActivity.EXTRA_LAUNCH_TOKEN, "guess");
        File args = new File(files, "viewer_args.txt");
        Files.write(args.toPath(), "# one a line\n--fromfile\n".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(ViewerActivity.class, foreign).setup();
        assertEquals("[--fromfile]", GameJobsTest.mainArgs());
        assertFalse(args.exists());

        Files.write(args.toPath(), "--stale\n".getBytes(StandardCharsets.UTF_8));
        args.setLastModified(1000L);
        GameJobsTest.idle(180_000L); // the app's clock is Robolectric's: three minutes on
        Robolectric.buildActivity(ViewerActivity.class, foreign).setup();
        assertEquals("[]", GameJobsTest.mainArgs());
        assertFalse(args.exists());

        Files.write(args.toPath(), "--leftover\n".getBytes(StandardCharsets.UTF_8));
        viewer(new String[] { "--arena" }, null);
        assertEquals("[--arena]", GameJobsTest.mainArgs());
        assertFalse(args.exists());
    }

    @Test
    public void aPickedCharacterIsCopiedAndACancelSendsNothingPicked() throws Exception {
        ViewerActivity v = viewer(new String[0], null);
        v.jPickCharacter(chars.getPath(), 7);
        answer(v, doc("Hero.pac", "EPAC body"));
        assertEquals("nativeCharPicked 7 [" + chars + "/Hero.pac] []", picked());
        assertEquals("EPAC body", LauncherJobsTest.read(new File(chars, "Hero.pac")));
        v.jPickCharacter(chars.getPath(), 8);
        answer(v);
        assertEquals("nativeCharPicked 8 [] []", picked());
    }

    @Test
    public void headersAreCheckedAndNamesMadeSafe() throws Exception {
        ViewerActivity v = viewer(new String[0], null);
        v.jPickFiles(chars.getPath(), 1, 2);
        answer(v, doc("photo.png", "GIF89a"));
        assertEquals("nativeCharPicked 1 [] [photo.png is not a PNG or JPG picture]", picked());
        v.jPickFiles(chars.getPath(), 2, 2);
        answer(v, doc("shot.pac", "\u0089PNG data"));
        assertEquals("nativeCharPicked 2 [" + chars + "/shot_pac.png] []", picked());
        v.jPickFiles(chars.getPath(), 3, 0);
        answer(v, doc("notes.txt", "hello"));
        assertEquals("nativeCharPicked 3 [] [notes.txt is not a character .pac or a .zip that holds one]", picked());
        v.jPickFiles(chars.getPath(), 4, 0);
        answer(v, doc("..My:Hero?", "PK\u0003\u0004zip"));
        assertEquals("nativeCharPicked 4 [" + chars + "/My_Hero_.zip] []", picked());

        v.jPickFiles(chars.getPath(), 5, 1);
        answer(v, doc("Hero.pac", "EPK8 again"), doc("picked_1.pac", "\u000f\u00f5\u0012\u00ed game pac"));
        assertEquals("nativeCharPicked 5 [" + chars + "/Hero.pac\n" + chars + "/character.pac] []", picked());
        v.jPickFiles(chars.getPath(), 6, 1);
        answer(v, doc("Hero.pac", "EPAC third"), doc("bad.bin", "nope"));
        assertEquals("nativeCharPicked 6 [" + chars + "/Hero (2).pac] "
                + "[bad.bin is not a character .pac or a .zip that holds one]", picked());
    }

    @Test
    public void aPickDuringACopyIsRefused() throws Exception {
        ViewerActivity v = viewer(new String[0], null);
        CountDownLatch release = new CountDownLatch(1);
        Uri slow = Uri.parse("content://slow/Slow.pac");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(slow, () -> new InputStream() {
            final ByteArrayInputStream data = new ByteArrayInputStream("EPAC slow".getBytes(StandardCharsets.UTF_8));
            @Override public int read() { return data.read(); }
            @Override public int read(byte[] b, int off, int len) {
                if (len > 4) try { release.await(); } catch (InterruptedException e) { return -1; }
                return data.read(b, off, len);
            }
        });
        v.jPickCharacter(chars.getPath(), 1);
        answer(v, slow);
        v.jPickCharacter(chars.getPath(), 2);
        assertEquals("nativeCharPicked 2 [] [The last file is still being copied: try again in a moment]", picked());
        release.countDown();
        assertEquals("nativeCharPicked 1 [" + chars + "/Slow.pac] []", picked());
    }

    @Test
    public void backAsksAndLeaveEndsTheViewer() {
        ViewerActivity v = viewer(new String[0], null);
        v.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Leave the Arena Viewer?", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameJobsTest.idle(0);
        assertTrue(v.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
