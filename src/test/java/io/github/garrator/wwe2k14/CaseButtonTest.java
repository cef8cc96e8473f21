/*
 * Drives the case button in the game screen and checks two things: a tap writes a case zip, and
 * the upload settings send that zip to a local https WebDAV folder with PUT. startWebDav starts
 * the server and makes https connections in this JVM trust its certificate. Its handler records
 * each request in got and answers with status. Each test finds the button with caseButton, fills
 * the long-press dialog with save, and waits with awaitRequests before it reads got. stop shuts
 * the server after each test.
 */
package io.github.garrator.wwe2k14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class CaseButtonTest {
    /**
     * Holds the keystore that startWebDav makes; it is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder that zips() lists; only names ending in .zip count as case zips.
     */
    private final File cases = new File(app.getExternalFilesDir(null), "cases");
    private HttpsServer server;
    /** "PUT path auth", then the body, for each request the WebDAV stand-in got. */
    private final List<Object> got = new ArrayList<>();
    /**
     * Written by the test thread between uploads and read on the server thread, hence volatile;
     * the refusal test sets 500 and then 204.
     */
    private volatile int status = 201;

    /** A local https WebDAV folder that takes PUTs, with a certificate made for this run. */
    private String startWebDav() throws Exception {
        File ks = new File(tmp.getRoot(), "dav.p12");
        // keytool from the running JDK makes a fresh RSA key for localhost, valid two days, so
        // each run has its own certificate; a nonzero exit code fails the test at once.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "dav", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the server's key store and the clients' trust store, so the self-made
        // certificate is accepted.
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Sets the JVM-wide default, so any HttpsURLConnection opened after this point trusts the
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Port 0 lets the system pick a free port, which the returned address reads back.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/dav/", x -> {
            byte[] body = x.getRequestBody().readAllBytes();
            // The request line and Authorization header go in first and the body second, so each
            // request adds two entries and n requests make 2n.
            synchronized (got) {
                got.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " "
                        + x.getRequestHeaders().getFirst("Authorization"));
                got.add(body);
            }
            // A length of -1 sends the status with no response body.
            x.sendResponseHeaders(status, -1);
            x.close();
        });
        server.start();
        return "https://localhost:" + server.getAddress().getPort() + "/dav";
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * Depth-first search for the first TextView whose text is exactly "!"; returns null if there
     * is none.
     */
    private static View caseButton(View v) {
        if (v instanceof TextView && "!".contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = caseButton(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Long press, fill the upload dialog and press Save; returns the dialog. */
    private AlertDialog save(View button, String url, String user, String password, boolean hide) {
        button.performLongClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's view is a column: children 1 to 4 are address, user, password and the hide
        // check box, and child 0 is left alone.
        ViewGroup col = (ViewGroup) shadowOf(d).getView();
        ((EditText) col.getChildAt(1)).setText(url);
        ((EditText) col.getChildAt(2)).setText(user);
        ((EditText) col.getChildAt(3)).setText(password);
        ((android.widget.CheckBox) col.getChildAt(4)).setChecked(hide);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the Save click posted on the main looper.
        GameJobsTest.idle(0);
        return d;
    }

    /** The case zips the taps so far have written. */
    private String[] zips() {
        String[] l = cases.list((d, n) -> n.endsWith(".zip"));
        return l == null ? new String[0] : l;
    }

    /** Waits for n requests and for the upload pass to end. */
    private void awaitRequests(int n) throws InterruptedException {
        // Reads CaseUpload's private static flag by reflection, so the wait also covers the end of
        // the pass and not only the arrival of requests.
        java.util.concurrent.atomic.AtomicBoolean running =
                org.robolectric.util.ReflectionHelpers.getStaticField(CaseUpload.class, "running");
        // At most 400 sleeps of 25 ms, about 10 seconds; it then returns without failing, and the
        // asserts report what arrived.
        for (int i = 0; i < 400 && (got.size() < 2 * n || running.get()); i++) Thread.sleep(25);
    }

    @Test
    public void aTapWritesACaseZipThatIsPutToTheWebDavFolder() throws Exception {
        new File(app.getExternalFilesDir(null), "logs").mkdirs();
        Files.write(new File(app.getExternalFilesDir(null), "logs/startup.txt").toPath(), new byte[] { 'x' });
        String dav = startWebDav();
        View button = caseButton(GameJobsTest.game("--wwe2k14_case=true").getWindow().getDecorView());
        save(button, dav, "me", "pw", false);
        button.performClick();
        assertEquals(1, zips().length);
        File zip = new File(cases, zips()[0]);
        // Advances the main looper by 2 s so the upload pass started by the tap can run.
        GameJobsTest.idle(2000);
        awaitRequests(1);
        // The path is /dav/ plus the zip name, and user me with password pw arrive as Basic with
        // the Base64 of "me:pw".
        assertEquals("PUT /dav/" + zip.getName() + " Basic "
                + Base64.getEncoder().encodeToString("me:pw".getBytes(StandardCharsets.UTF_8)), got.get(0));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), (byte[]) got.get(1));
        // A .uploaded file beside the zip marks it as sent.
        assertTrue(new File(zip.getPath() + ".uploaded").exists());
    }

    @Test
    public void aRefusedUploadLeavesNoMarkerAndIsSentAgainLater() throws Exception {
        String dav = startWebDav();
        View button = caseButton(GameJobsTest.game("--wwe2k14_case=true").getWindow().getDecorView());
        button.performClick();
        File zip = new File(cases, zips()[0]);
        // Saving the settings starts an upload pass, so the zip is written first and the 500 is
        // set before the save.
        status = 500;
        save(button, dav, "", "", false);
        awaitRequests(1);
        // An empty user and password send no Authorization header, which the handler records as
        // null.
        assertEquals("PUT /dav/" + zip.getName() + " null", got.get(0));
        assertFalse(new File(zip.getPath() + ".uploaded").exists());
        status = 204;
        // A second save with 204 sends the same zip again as the second request, and only this
        // success adds the marker.
        save(button, dav, "", "", false);
        awaitRequests(2);
        assertTrue(new File(zip.getPath() + ".uploaded").exists());
    }

    @Test
    public void aHiddenButtonNeedsThreeQuickTapsAndTheAddressMustBeHttps() throws Exception {
        View button = caseButton(GameJobsTest.game("--wwe2k14_case=true").getWindow().getDecorView());
        // An http address is refused: the dialog stays open and a toast states the rule.
        AlertDialog d = save(button, "http://example.org/dav", "me", "pw", true);
        assertTrue(d.isShowing());
        assertEquals("The upload address must start with https://", ShadowToast.getTextOfLatestToast());
        d.dismiss();
        save(button, "", "me", "pw", true);
        // An empty address is stored as an empty string, and the hide box drops the button's alpha
        // below 0.1.
        assertEquals("", app.getSharedPreferences(CaseButton.PREFS, 0).getString("url", null));
        assertTrue(button.getAlpha() < 0.1f);
        // While the button is hidden, one or two taps write nothing and the third quick tap writes
        // the zip.
        button.performClick();
        button.performClick();
        assertEquals(0, zips().length);
        button.performClick();
        assertEquals(1, zips().length);
    }
}
