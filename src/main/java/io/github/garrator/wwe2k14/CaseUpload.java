package io.github.garrator.wwe2k14;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads finished case zips from the cases folder to a WebDAV folder with PUT.
 * <p>
 * It runs after a zip tap and when the button is attached, so zips whose upload
 * failed earlier are tried again. An {@code .uploaded} marker beside each zip
 * keeps a zip from being sent twice.
 */
final class CaseUpload {
  private static final String TAG = "wwe2k14.case";
  /**
   * Set while an upload thread runs, so only one pass over the folder happens at a time. A call
   * during a pass returns without queueing anything.
   */
  private static final AtomicBoolean running = new AtomicBoolean(false);

  private CaseUpload() {}

  /** Upload whatever is pending, once at a time, off the caller's thread. */
  static void startPending(Context context, File casesDir) {
    SharedPreferences p = context.getSharedPreferences(CaseButton.PREFS, Context.MODE_PRIVATE);
    String base = p.getString("url", "").trim();
    String user = p.getString("user", "");
    String pass = p.getString("password", "");
    // Same https rule as the dialog. Without an address nothing is sent.
    if (base.isEmpty() || !base.toLowerCase(Locale.ROOT).startsWith("https://")) return;
    if (!running.compareAndSet(false, true)) return;
    new Thread(() -> {
      try {
        // Zips that failed in this run are not retried until the next startPending. This lets the
        // loop end when the server keeps refusing.
        Set<String> failed = new HashSet<>();
        while (true) {
          File[] zips = casesDir.listFiles((dir, name) -> name.endsWith(".zip"));
          // Folder missing or unreadable: nothing to do. The finally block still clears the flag.
          if (zips == null) return;
          // Sorted by path, so zips go up in name order.
          Arrays.sort(zips);
          boolean progress = false;
          for (File z : zips) {
            File marker = new File(z.getPath() + ".uploaded");
            if (marker.exists() || failed.contains(z.getName())) continue;
            try {
              put(base, user, pass, z);
              // The marker is written only after a 2xx reply, so a failed upload is tried again
              // later.
              marker.createNewFile();
              progress = true;
              Log.i(TAG, "uploaded " + z.getName() + " (" + z.length() + " bytes)");
            } catch (Exception e) {
              failed.add(z.getName()); // another zip may still get through
              Log.w(TAG, "upload of " + z.getName() + " failed: " + e);
            }
          }
          // The folder is listed again only after a pass that uploaded something, to pick up zips
          // written meanwhile.
          if (!progress) return;
        }
      } finally {
        running.set(false);
      }
    }, "case-upload").start();
  }

  /**
   * After a zip tap, wait (bounded) for a zip newer than {@code before}, then upload it.
   * {@code before} is {@link #newest} taken before the native side was asked for the zip, which
   * may already be written when the native call returns.
   */
  static void watch(final Context context, final File casesDir, Handler ui, final long before) {
    // Polls every 2 s for up to 120 s. A zip that appears later is sent on the next attach or
    // save.
    final long until = SystemClock.uptimeMillis() + 120_000L;
    ui.postDelayed(new Runnable() {
      @Override public void run() {
        if (newest(casesDir) > before) {
          startPending(context, casesDir);
        } else if (SystemClock.uptimeMillis() < until) {
          ui.postDelayed(this, 2_000L);
        }
      }
    }, 2_000L);
  }

  /** 0 when the folder is empty or missing, so any new zip counts as newer. */
  static long newest(File casesDir) {
    File[] zips = casesDir.listFiles((dir, name) -> name.endsWith(".zip"));
    long n = 0;
    if (zips != null) {
      for (File z : zips) n = Math.max(n, z.lastModified());
    }
    return n;
  }

  private static void put(String base, String user, String pass, File file) throws Exception {
    String url = base.endsWith("/") ? base + file.getName() : base + "/" + file.getName();
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("PUT");
    c.setDoOutput(true);
    c.setConnectTimeout(15_000);
    c.setReadTimeout(60_000);
    // The body is streamed with this exact length, so the loop below must write every byte of the
    // file.
    c.setFixedLengthStreamingMode(file.length());
    if (!user.isEmpty()) {
      String cred = user + ":" + pass;
      c.setRequestProperty("Authorization", "Basic "
          + Base64.encodeToString(cred.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }
    try (InputStream in = new FileInputStream(file);
         OutputStream out = c.getOutputStream()) {
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
    int status = c.getResponseCode(); // completes the exchange
    c.disconnect();
    // A non-2xx status throws, so the caller leaves the zip without a marker.
    if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
  }
}
