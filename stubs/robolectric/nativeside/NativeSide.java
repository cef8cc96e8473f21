package nativeside;

import android.content.Context;
import android.util.Log;

import io.github.garrator.wwe2k14.GameActivity;
import io.github.garrator.wwe2k14.LauncherActivity;
import io.github.garrator.wwe2k14.TouchOverlay;
import io.github.garrator.wwe2k14.ViewerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;

/**
 * Stand-in for the native side (the launcher's menus, the game and the Arena Viewer), which is not
 * in this repository and is not rebuilt. Under Robolectric these shadows take the app's native
 * methods (listed in robolectric.properties): the results the Java side hands back are logged under
 * the tag "native", one line a call; the case tap writes a case zip; the touch calls answer as a
 * game with no controller and no picker would.
 */
public final class NativeSide {
    static final String TAG = "native";

    private NativeSide() {}

    @Implements(LauncherActivity.class)
    public static class Launcher extends ShadowActivity {
        @Implementation
        protected static void nativeEvent(int code, boolean ok, String a, String b) {
            Log.i(TAG, "nativeEvent " + code + " " + ok + " [" + a + "] [" + b + "]");
        }
    }

    @Implements(ViewerActivity.class)
    public static class Viewer extends ShadowActivity {
        @Implementation
        protected static void nativeCharPicked(int ctxId, String path, String reason) {
            Log.i(TAG, "nativeCharPicked " + ctxId + " [" + path + "] [" + reason + "]");
        }
    }

    @Implements(GameActivity.class)
    public static class Game extends ShadowActivity {
        @Implementation
        protected static void nativeAppInFront(boolean inFront) {
            Log.i(TAG, "nativeAppInFront " + inFront);
        }

        @Implementation
        protected static void nativeBatteryTemperature(int celsius) {
            Log.i(TAG, "nativeBatteryTemperature " + celsius);
        }

        @Implementation
        protected static void nativeTrimMemory(int level) {
            Log.i(TAG, "nativeTrimMemory " + level);
        }
    }

    @Implements(TouchOverlay.class)
    public static class Touch extends ShadowView {
        @Implementation
        protected static void nativeUpdate(int buttons, float lx, float ly, float rx, float ry,
                                           float lt, float rt) {
            Log.i(TAG, "nativeUpdate " + buttons + " " + lx + " " + ly + " " + rx + " " + ry
                    + " " + lt + " " + rt);
        }

        @Implementation
        protected static boolean nativeSetActive(boolean active) {
            return true;
        }

        @Implementation
        protected static int nativeRealPads() {
            return 0;
        }

        @Implementation
        protected static boolean nativePickerPossible() {
            return false;
        }

        @Implementation
        protected static boolean nativePickerOpen() {
            return false;
        }
    }

    @Implements(className = "io.github.garrator.wwe2k14.CaseButton")
    public static class Case {
        /** Zips the files of logs/ into a new case zip in cases/, named by the time. The zip is
         *  written before the call returns, the case the tap's upload watch must not miss. */
        @Implementation
        protected static void nativeCaseTap() {
            Context app = RuntimeEnvironment.getApplication();
            File home = app.getExternalFilesDir(null);
            if (home == null) home = app.getFilesDir();
            File cases = new File(home, "cases");
            cases.mkdirs();
            String name = "case_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File part = new File(cases, name + ".part");
            File[] logs = new File(home, "logs").listFiles(File::isFile);
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part))) {
                if (logs != null) for (File f : logs) {
                    zip.putNextEntry(new ZipEntry("logs/" + f.getName()));
                    try (InputStream in = new FileInputStream(f)) { in.transferTo(zip); }
                    zip.closeEntry();
                }
            } catch (IOException e) {
                Log.w(TAG, "nativeCaseTap: the case zip could not be written", e);
                part.delete();
                return;
            }
            part.renameTo(new File(cases, name + ".zip"));
            Log.i(TAG, "nativeCaseTap wrote " + name + ".zip");
        }
    }
}
