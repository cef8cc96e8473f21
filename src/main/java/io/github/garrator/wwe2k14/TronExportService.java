/*
 * Keeps the app's process in the foreground while a tron preview export runs, and shows the
 * export's progress in an ongoing notification. start asks Android to launch the service, and
 * onStartCommand records the export directory, posts the foreground notification and starts a
 * once-a-second poll on the main looper. Each poll re-reads progress.json into a Progress
 * snapshot, refreshes the notification, and kills the process a few seconds after the export
 * reports done or failed, or after an exit request file appears. The static running field lets the
 * static finish method reach the live instance and stop it.
 */
package io.github.garrator.wwe2k14;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Foreground service that keeps the tron preview export going while the user
 * is away from the app, and shows its progress in a notification.
 *
 * The state is read from the progress.json file the export writes, and from the
 * game's exit_request.txt. Once the export is over (or the game asked to exit),
 * the service ends the game's process.
 */
public class TronExportService extends Service
{
    private static final String TAG = "wwe2k14";
    /**
     * Shared with the foreground notification, so each notify in poll replaces the foreground
     * notification in place instead of adding a second one.
     */
    private static final int ID_PROGRESS = 9801;
    private static final int ID_RESULT = 9802;
    private static final String CHANNEL_PROGRESS = "tron_export";
    private static final String CHANNEL_RESULT = "tron_export_result";
    /** Off: no result notification is posted when the export ends. */
    static final boolean kResultNotification = false;

    static final String EXTRA_DIR = "wwe2k14.trons_dir";

    /**
     * The live instance, set in onStartCommand and cleared in stopNow or onDestroy; finish uses it
     * to stop the service from a static context.
     */
    private static TronExportService running;

    /**
     * Stays null until an intent carries EXTRA_DIR; until then Progress.read returns null and the
     * notification shows the starting state.
     */
    private String dir;
    private Handler handler;
    /**
     * Time in milliseconds when poll first saw the export over; zero means it has not been seen
     * over yet.
     */
    private long overSince;

    /** Starts the foreground service for the export in the given trons dir. */
    static void start(Context context, String dir)
    {
        try
        {
            // Android requires the started service to call startForeground soon after this, which
            // onStartCommand does; a refused start is only logged, so the export goes on without
            // the service.
            context.startForegroundService(new Intent(context, TronExportService.class)
                    .putExtra(EXTRA_DIR, dir));
        }
        catch (Exception e)
        {
            Log.w(TAG, "tron export: the foreground service could not start", e);
        }
    }

    /** The game is dying. Say how the export ended and get this service off the
     * screen. */
    static void finish(Context context, String dir, String note)
    {
        // Null when dir is null or the file is missing or unreadable, so every branch below checks
        // for null before using the counts.
        Progress progress = Progress.read(dir);

        String text;
        String title = "Tron previews stopped";

        if (note != null)
        {
            // Something tore the game down before this build was over: that is
            // not something it chose to do, so it always gets a message.
            text = note + (progress != null && progress.total > 0
                    ? " (" + progress.done + " of " + progress.total + " done)."
                      + " Build them again to finish."
                    : ".");
        }
        else if (progress != null && progress.state.equals("done"))
        {
            // A clean finish: the export's own progress file carries this
            // build's real numbers.
            title = "Tron previews ready";

            // With ok=40, total=42, elapsed=150 and mb=12.4 this gives "40 of 42 videos and
            // pictures made in 3 minutes, 12 MB".
            text = progress.ok + " of " + progress.total + " videos and pictures made"
                   + (progress.elapsed > 0
                      ? " in " + Progress.duration(progress.elapsed).replace("about ", "")
                      : "")
                   + String.format(Locale.US, ", %.0f MB", progress.mb);
        }
        else if (progress != null && progress.state.equals("failed"))
        {
            title = "Tron previews failed";

            text = "None could be made (" + progress.message
                   + "). Open the launcher and use SHARE for the game's log.";
        }
        else
        {
            // No finished or failed state to quote: the game just ended.
            text = "The game ended before the export finished"
                   + (progress != null && progress.total > 0
                      ? " (" + progress.done + " of " + progress.total + " done)" : "")
                   + ". Build them again to finish.";
        }

        // The title and text are only written to the log here; the service is then stopped, which
        // takes its notification away.
        Log.i(TAG, "tron export: " + title + ": " + text);

        TronExportService service = running;

        if (service != null)
        {
            service.stopNow();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A later start without the extra keeps the directory from an earlier start.
        if (intent != null && intent.getStringExtra(EXTRA_DIR) != null)
        {
            dir = intent.getStringExtra(EXTRA_DIR);
        }
        running = this;

        // Make sure the channels exist, then post the progress notification
        // as this service's foreground notification.
        NotificationManager manager = getSystemService(NotificationManager.class);

        if (manager != null)
        {
            makeChannels(manager);
        }

        Notification note = progressNotification(Progress.read(dir));

        try
        {
            // The foreground type has to match the API level: the typed overload exists from 29,
            // and the media-processing type is used from 35.
            if (Build.VERSION.SDK_INT >= 35)
            {
                // Android 15 limits media processing to 6 hours in every 24;
                // onTimeout below stops this service when it happens.
                startForeground(ID_PROGRESS, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING);
            }
            else if (Build.VERSION.SDK_INT >= 29)
            {
                startForeground(ID_PROGRESS, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            else
            {
                startForeground(ID_PROGRESS, note);
            }
        }
        catch (Exception first)
        {
            // If the typed call throws, the untyped call is tried; if that also throws it is only
            // logged and the poll still starts.
            try
            {
                Log.w(TAG, "tron export: typed startForeground refused, trying without a type", first);
                startForeground(ID_PROGRESS, note);
            }
            catch (Exception e)
            {
                Log.w(TAG, "tron export: startForeground refused", e);
            }
        }

        // A repeated onStartCommand reaches this with a handler already set, so only one poll
        // chain ever runs.
        if (handler == null)
        {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::poll, 1000L);
        }

        // If the system kills the service it is not recreated, since a new instance would have no
        // directory to watch.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /** A snapshot of the export's progress.json. */
    static final class Progress
    {
        String state = "starting";
        String phase = "";
        String item = "";
        String message = "";
        int done;
        int total;
        int ok;
        int itemFrame;
        int itemFrames;
        double mb;
        /**
         * Minus one marks the elapsed and remaining times as unknown; detail leaves out the
         * remaining time and finish leaves out the elapsed time when they are negative.
         */
        double elapsed = -1;
        double eta = -1;

        static Progress read(String dir)
        {
            if (dir == null)
            {
                return null;
            }
            try
            {
                byte[] bytes = Files.readAllBytes(new File(dir, "progress.json").toPath());
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                Progress p = new Progress();
                // Each key falls back to the same default as the field, so a partly written file
                // still gives a usable snapshot.
                p.state = json.optString("state", "starting");
                p.phase = json.optString("phase", "");
                p.item = json.optString("item", "");
                p.message = json.optString("message", "");
                p.done = json.optInt("done", 0);
                p.total = json.optInt("total", 0);
                p.ok = json.optInt("ok", 0);
                p.itemFrame = json.optInt("item_frame", 0);
                p.itemFrames = json.optInt("item_frames", 0);
                p.mb = json.optDouble("mb", 0);
                p.elapsed = json.optDouble("elapsed_s", -1);
                p.eta = json.optDouble("eta_s", -1);
                return p;
            }
            catch (Exception e)
            {
                // A missing file, a read error and malformed JSON all come back as null, which
                // callers treat as the export not having started.
                return null;
            }
        }

        boolean exporting()
        {
            return this.state.equals("running");
        }

        boolean finished()
        {
            return this.state.equals("done") || this.state.equals("failed");
        }

        int permille()
        {
            if (total <= 0)
            {
                return 0;
            }

            // The fraction of frames done for the current item, capped at 1 and zero when the
            // frame count is unknown.
            double current = itemFrames > 0 ? Math.min(1.0, itemFrame / (double) itemFrames) : 0;
            // The fraction is added only while items remain: with done=3, total=10, itemFrame=50
            // and itemFrames=200 this is (3 + 0.25) * 1000 / 10 = 325, and with done=10 it is
            // exactly 1000.
            double scaled = (done + (done < total ? current : 0.0)) * 1000.0 / total;
            return (int) Math.min(1000, Math.round(scaled));
        }

        String counts()
        {
            // Shows the item being worked on, one past those done, capped at the total: done=3 of
            // 10 gives "4 / 10" and done=10 gives "10 / 10".
            int current = Math.min(done + 1, total);
            return current + " / " + total;
        }

        static String duration(double seconds)
        {
            if (seconds < 0)
            {
                return "";
            }
            // Rounds to the nearest minute: 29 s gives "under a minute", 89 s gives "about 1
            // minute", and 150 s rounds 2.5 up to "about 3 minutes".
            long minutes = Math.round(seconds / 60.0);
            if (minutes < 1)
            {
                return "under a minute";
            }
            if (minutes == 1)
            {
                return "about 1 minute";
            }
            return "about " + minutes + " minutes";
        }

        String line()
        {
            if (!this.exporting())
            {
                return "Starting the game";
            }

            // With an empty phase only the item name is shown, with no leading colon.
            String text = phase.isEmpty() ? item : phase + ": " + item;
            return counts() + "  " + text;
        }

        String detail()
        {
            StringBuilder s = new StringBuilder(String.format(Locale.US, "%.0f MB written", mb));
            if (eta >= 0)
            {
                s.append(", ").append(duration(eta)).append(" left");
            }
            return s.toString();
        }
    }

    private boolean exitRequested()
    {
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's
        // internal files dir is checked instead.
        File base = getExternalFilesDir(null);
        if (base == null)
        {
            base = getFilesDir();
        }
        // Only the file's existence is tested; its contents are never read.
        return new File(new File(base, "logs"), "exit_request.txt").isFile();
    }

    private void endProcess(String reason)
    {
        Log.i(TAG, "tron export: the service ends the game's process ("
              + (reason != null ? reason : "export over") + ")");
        // finish logs the outcome and stops this service before the process is killed on the next
        // line.
        finish(this, dir, reason);
        // Kills the process this service runs in, which takes down the game running in the same
        // process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // The launcher was swiped out of recents. A running or finished export
        // is left alone; otherwise nothing is running, so the process ends.
        Progress progress = Progress.read(dir);

        // A null snapshot, from a missing or unreadable progress.json, counts as the export not
        // having started.
        if (progress != null && (progress.exporting() || progress.finished()))
        {
            Log.i(TAG, "tron export: the app's task was removed; the export keeps going");
        }
        else
        {
            endProcess("The app was closed before the export started");
        }
    }

    private void poll()
    {
        Progress progress = Progress.read(dir);

        if ((progress != null && progress.finished()) || exitRequested())
        {
            long now = System.currentTimeMillis();

            // overSince is only ever set once, so later polls measure from the first one that saw
            // the export over; with polls one second apart, the process ends on the poll about
            // four seconds later.
            if (overSince == 0)
            {
                // Give the export a few seconds after it is over before the
                // process is ended.
                overSince = now;
            }
            else if (now - overSince > 3000)
            {
                endProcess(null);
                return;
            }
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null)
        {
            try
            {
                manager.notify(ID_PROGRESS, progressNotification(progress));
            }
            catch (Exception e)
            {
                Log.w(TAG, "tron export: notification update failed", e);
            }
        }

        // Re-posted at the end of every poll except the one that ends the process, so the loop
        // continues until stopNow or onDestroy clears the handler.
        handler.postDelayed(this::poll, 1000L);
    }

    /** Android's foreground-service time limit was reached: stop this service. */
    @Override
    public void onTimeout(int startId, int fgsType)
    {
        Log.w(TAG, "tron export: Android's foreground-service time limit reached");
        stopNow();
    }

    private void stopNow()
    {
        if (handler != null)
        {
            // Dropping the pending poll first keeps it from running again on a stopped service.
            handler.removeCallbacksAndMessages(null);
        }
        running = null;

        if (Build.VERSION.SDK_INT >= 33)
        {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        else
        {
            // Before API 33 the boolean overload is used, where true also removes the
            // notification.
            stopForeground(true);
        }
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
        // Cleared only when it still points here, so a newer instance registered by a later start
        // is not lost.
        if (running == this)
        {
            running = null;
        }
        super.onDestroy();
    }

    private Notification progressNotification(Progress progress)
    {
        Notification.Builder d = builder(this, CHANNEL_PROGRESS)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Building tron previews")
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        if (progress != null && progress.finished())
        {
            // Shows a full bar during the few seconds between the export finishing and poll ending
            // the process.
            d.setContentText("Finishing: " + progress.message).setProgress(1000, 1000, false);
        }
        else if (progress != null && progress.exporting())
        {
            d.setContentText(progress.line())
                    .setSubText(progress.detail())
                    .setProgress(1000, progress.permille(), false)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(progress.line() + "\n" + progress.detail()
                                     + "\nYou can leave the app; this keeps going."));
        }
        else
        {
            // Zero max with indeterminate set gives a moving bar, because no counts are available
            // yet.
            d.setContentText("Starting the game. Keep it on screen until the export starts.")
                    .setProgress(0, 0, true);
        }

        if (Build.VERSION.SDK_INT >= 31)
        {
            // From API 31 Android may delay showing a foreground service's notification for a few
            // seconds; this asks for it to be shown right away.
            d.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return d.build();
    }

    private static Notification.Builder builder(Context context, String channel)
    {
        Notification.Builder d = new Notification.Builder(context, channel);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
        // and from API 31 a mutability flag such as FLAG_IMMUTABLE must be given.
        d.setContentIntent(PendingIntent.getActivity(context, 0,
                new Intent(context, LauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return d;
    }

    private static void makeChannels(NotificationManager manager)
    {
        // Each channel is created only when it does not exist yet.
        if (manager.getNotificationChannel(CHANNEL_PROGRESS) == null)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_PROGRESS,
                    "Tron previews: progress", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("While BUILD TRON PREVIEWS runs");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        if (manager.getNotificationChannel(CHANNEL_RESULT) == null)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_RESULT,
                    "Tron previews: finished", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("When BUILD TRON PREVIEWS ends");
            manager.createNotificationChannel(channel);
        }
    }
}
