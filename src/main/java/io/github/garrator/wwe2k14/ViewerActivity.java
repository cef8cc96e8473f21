package io.github.garrator.wwe2k14;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * The SDL activity that runs the arena viewer. It stays in landscape, asks
 * before leaving, and kills its process when it goes.
 */
public class ViewerActivity extends SDLActivity
{
	private static final String TAG = "wwe2k14";

	static final String EXTRA_ARGS = "wwe2k14.viewer_args";
	static final String EXTRA_GAME_URI = "wwe2k14.game_uri";
	static final String EXTRA_LAUNCH_TOKEN = "wwe2k14.viewer_token";
	static final String LAUNCH_TOKEN_FILE = "viewer_launch.token";
	/**
	 * 120000 ms is two minutes; an arguments file older than that counts as stale.
	 */
	private static final long ARGS_FILE_MAX_AGE_MS = 120000L;
	private static final String GAME_FD_TOKEN = "@GAME_FD@";
	private static final int REQ_CHAR = 7201;
	/**
	 * 1024 << 20 is 1,073,741,824 bytes (1 GiB); the same bound applies to the provider's reported
	 * size and to the bytes actually streamed.
	 */
	private static final long CHAR_MAX_BYTES = 1024L << 20;
	private static final int NAME_MAX_UTF8 = 200;

	// Picked files are copied on a worker thread. A pick made while a copy is
	// still running is refused, not queued.
	private volatile boolean charCopying;
	private int pendingCharId;
	private String pendingCharDir;
	private int pendingKind; // 0 one character file, CHAR_KIND_MULTI several files, 2 a picture
	private int copySeq;

	// Back callback, API 33+.
	private OnBackInvokedCallback backCallback;

	@Override protected String[] getLibraries()
	{
		return new String[] { "c++_shared", "viewer" };
	}

	private static final int CHAR_KIND_MULTI = 1;

	public void jPickCharacter(String dir, int ctxId)
	{
		jPickFiles(dir, ctxId, 0);
	}

	// Opens the system file picker; the result comes back through
	// nativeCharPicked for the same ctxId.
	public void jPickFiles(String dir, int ctxId, int kind)
	{
		runOnUiThread(() -> {
			if (charCopying)
			{
				// The refusal goes back through the same callback, with an empty path and a
				// reason.
				nativeCharPicked(ctxId, "",
						"The last file is still being copied: try again in a moment");
				return;
			}
			pendingCharDir = dir;
			pendingCharId = ctxId;
			pendingKind = kind;
			try
			{
				Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT)
						.addCategory(Intent.CATEGORY_OPENABLE)
						.setType(kind == 2 ? "image/*" : "*/*");
				if (kind == CHAR_KIND_MULTI)
					in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				startActivityForResult(in, REQ_CHAR);
			}
			catch (Exception e)
			{
				Log.w(TAG, "viewer: no file picker", e);
				nativeCharPicked(ctxId, "", "This phone has no file picker for that");
			}
		});
	}

	// Copies the picked files on a worker thread. A multi-file pick replies
	// once, with one path per line and the errors joined by "; ".
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQ_CHAR)
			return;
		// Copied now because a later pick overwrites the pending fields while this copy is still
		// running.
		final int ctxId = pendingCharId;
		final int kind = pendingKind;
		List<Uri> uris = new ArrayList<>();
		if (resultCode == RESULT_OK && data != null)
		{
			// At most 200 files are taken from one multi-pick; the rest are ignored.
			if (data.getClipData() != null)
				for (int i = 0; i < data.getClipData().getItemCount() && i < 200; ++i)
					uris.add(data.getClipData().getItemAt(i).getUri());
			else if (data.getData() != null)
				uris.add(data.getData());
		}
		if (uris.isEmpty())
		{ // cancelled
			// Empty path and empty reason together mean the user cancelled.
			nativeCharPicked(ctxId, "", "");
			return;
		}
		if (charCopying)
		{
			nativeCharPicked(ctxId, "",
					"The last file is still being copied: try again in a moment");
			return;
		}
		final String dir = pendingCharDir;
		// Set on the UI thread before the worker starts, so a result arriving meanwhile is refused
		// above.
		charCopying = true;
		new Thread(() -> {
			try
			{
				// A multi-kind pick with a single file still goes through the loop below, replying
				// with one path and no newline.
				if (uris.size() == 1 && kind != CHAR_KIND_MULTI)
				{
					copyPicked(uris.get(0), dir, ctxId, kind);
					return;
				}
				StringBuilder paths = new StringBuilder(), errors = new StringBuilder();
				for (Uri u : uris)
				{
					String[] r = copyOne(u, dir, ctxId, kind);
					if (!r[0].isEmpty())
						paths.append(paths.length() > 0 ? "\n" : "").append(r[0]);
					if (!r[1].isEmpty())
						errors.append(errors.length() > 0 ? "; " : "").append(r[1]);
				}
				nativeCharPicked(ctxId, paths.toString(), errors.toString());
			}
			finally
			{
				// Cleared even if the copy or the native call throws, so picking is never blocked
				// for good.
				charCopying = false;
			}
		}, "wwe2k14-charpick").start();
	}

	// File type checks on the first four bytes.
	private static boolean isPng(byte[] b)
	{
		// Only the first four bytes are checked; a damaged file with a valid header still passes.
		return (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	private static boolean isJpg(byte[] b)
	{
		// Three bytes are enough for a JPG start marker plus the next marker's lead byte.
		return (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF;
	}

	private void copyPicked(Uri uri, String dir, int ctxId, int kind)
	{
		String[] r = copyOne(uri, dir, ctxId, kind);
		nativeCharPicked(ctxId, r[0], r[1]);
	}

	private static boolean isZip(byte[] b)
	{
		// "PK" followed by bytes 3 and 4 marks a zip local file header.
		return b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
	}

	// "EPAC" or "EPK8".
	private static boolean isPac(byte[] b)
	{
		return b[0] == 'E' && b[1] == 'P'
				&& ((b[2] == 'A' && b[3] == 'C') || (b[2] == 'K' && b[3] == '8'));
	}

	// A .pac with a different header from a character .pac.
	private static boolean isGamePac(byte[] b)
	{
		return (b[0] & 0xFF) == 0x0F && (b[1] & 0xFF) == 0xF5
				&& (b[2] & 0xFF) == 0x12 && (b[3] & 0xFF) == 0xED;
	}

	// Returns {resultPath, ""} on success or {"", reason} on failure.
	private String[] copyOne(Uri uri, String dir, int ctxId, int kind)
	{
		// Each copy gets its own temporary name, e.g. picked_7_3.part. copySeq is touched only by
		// the one copy thread that charCopying allows at a time.
		File part = new File(dir, "picked_" + ctxId + "_" + (copySeq++) + ".part");
		String name = "";
		try
		{
			name = displayName(uri);
			// -1 (unknown) passes this check; the streaming loop enforces the bound instead.
			long size = providerSize(uri);
			if (size > CHAR_MAX_BYTES)
				return new String[] { "",
						name + " is too big (" + (size >> 20) + " MB; a character zip or pac is far smaller)" };

			byte[] head = new byte[4];
			int got = 0;
			try (InputStream in = getContentResolver().openInputStream(uri))
			{
				if (in == null)
					throw new IOException("cannot read it");
				// Stops at end of stream or a zero-byte read; fewer than 4 bytes is rejected
				// below.
				for (int r; got < 4 && (r = in.read(head, got, 4 - got)) > 0; got += r) { }
			}

			if (kind == 2) // a picture
			{
				if (got < 4 || (!isPng(head) && !isJpg(head)))
					return new String[] { "", name + " is not a PNG or JPG picture" };
			}
			else if (got < 4
					|| (!isZip(head) && !isPac(head) && !isGamePac(head)))
				return new String[] { "",
						name + " is not a character .pac or a .zip that holds one" };

			String base = name.toLowerCase(Locale.ROOT);
			if (kind == 2)
			{
				// The picture gets the extension its header calls for.
				if (isPng(head))
				{
					if (!base.endsWith(".png"))
						name += ".png";
				}
				else if (!base.endsWith(".jpg") && !base.endsWith(".jpeg"))
					name += ".jpg";
				// The .pac and .zip fragments are neutralised so safeName keeps the picture
				// extension instead of treating the file as a pac or zip.
				name = safeName(name.replace(".pac", "_pac").replace(".zip", "_zip"), "");
			}
			else
				name = safeName(name, isZip(head) ? ".zip" : ".pac");
			// Sizes are shown in whole MB, at least 1. For example, 5,242,880 bytes shows "(5
			// MB)", and 300 KB shows "(1 MB)".
			final String toast = "Copying " + name + (size > 0 ? " (" + Math.max(1, size >> 20) + " MB)" : "") + "...";
			runOnUiThread(() -> Toast.makeText(this, toast, Toast.LENGTH_SHORT).show());

			new File(dir).mkdirs();
			long n = 0;
			try (InputStream in = getContentResolver().openInputStream(uri);
					OutputStream os = new FileOutputStream(part))
			{
				if (in == null)
					throw new IOException("cannot read it");
				byte[] buf = new byte[65536];
				for (int r; (r = in.read(buf)) > 0;)
					if ((n += r) > CHAR_MAX_BYTES)
						throw new IOException("the file is too big (over 1 GB)");
					else
						os.write(buf, 0, r);
			}
			// A multi-file pick never overwrites: it numbers the name instead.
			File finalDst = new File(dir, name);
			// Example: if Hero.pac exists, this tries "Hero (2).pac", then "Hero (3).pac". A name
			// without a dot becomes "Hero (2)".
			if (kind == CHAR_KIND_MULTI)
				for (int i = 2; finalDst.exists(); ++i)
				{
					int dot = name.lastIndexOf('.');
					finalDst = new File(dir, (dot > 0 ? name.substring(0, dot) : name)
							+ " (" + i + ")" + (dot > 0 ? name.substring(dot) : ""));
				}
			// For single picks this replaces any existing file of the same name; renameTo would
			// not overwrite it reliably.
			finalDst.delete();
			if (!part.renameTo(finalDst))
				throw new IOException("could not finish the copy");
			Log.i(TAG, "viewer: picked file " + finalDst + " (" + n + " bytes)");
			return new String[] { finalDst.getAbsolutePath(), "" };
		}
		catch (Exception e)
		{
			Log.w(TAG, "viewer: pick copy failed", e);
			// Removes a partial copy. Failures before the copy starts leave no .part file to
			// remove.
			part.delete();
			return new String[] { "", "Could not read " + name + ": " + e.getMessage() };
		}
	}

	// -1 when the provider does not know the size (the copy bound is then
	// enforced while streaming instead).
	private long providerSize(Uri uri)
	{
		try (Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.SIZE }, null, null, null))
		{
			if (c != null && c.moveToFirst() && !c.isNull(0))
				return c.getLong(0);
		}
		catch (Exception ignored) { }
		return -1;
	}

	private String displayName(Uri uri)
	{
		try (Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null))
		{
			if (c != null && c.moveToFirst())
			{
				String name = c.getString(0);
				if (name != null && !name.isEmpty())
					return name;
			}
		}
		catch (Exception ignored) { }
		String fromUri = uri.getLastPathSegment();
		return fromUri != null ? fromUri : "character";
	}

	// The picked name becomes a path component: directories stripped, control
	// and reserved characters replaced, leading dots and spaces removed.
	private static String safeName(String raw, String zipExt)
	{
		int slash = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
		String s = slash >= 0 ? raw.substring(slash + 1) : raw;
		StringBuilder sb = new StringBuilder();
		// A surrogate pair becomes a single '_'.
		for (int i = 0; i < s.length(); ++i)
		{
			char ch = s.charAt(i);
			// Skipping the low half leaves ch on the high surrogate, which the check below turns
			// into '_'. A lone surrogate also becomes '_'.
			if (Character.isHighSurrogate(ch) && i + 1 < s.length()
					&& Character.isLowSurrogate(s.charAt(i + 1)))
				++i;
			if (ch < 0x20 || ch == 0x7F || Character.isSurrogate(ch)
					|| ch == ':' || ch == '*' || ch == '?' || ch == '"'
					|| ch == '<' || ch == '>' || ch == '|')
				ch = '_';
			sb.append(ch);
		}
		// Stripping leading dots and spaces also turns "." or ".." into an empty name, which then
		// becomes "character".
		String name = sb.toString().replaceAll("^[. ]+", "");
		// A name already ending in .pac or .zip keeps its own extension.
		String ext = zipExt;
		String lower = name.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".zip") || lower.endsWith(".pac"))
		{
			// The extension keeps its own case, so "Hero.PAC" stays "Hero" + ".PAC".
			ext = name.substring(name.length() - 4);
			name = name.substring(0, name.length() - 4);
		}
		// Shortened until the whole name fits in NAME_MAX_UTF8 bytes of UTF-8.
		while (!name.isEmpty() && (name + ext).getBytes(StandardCharsets.UTF_8).length > NAME_MAX_UTF8)
			name = name.substring(0, name.length() - 1);
		// Names starting with "picked_" are replaced so a result can never collide with a .part
		// temporary file.
		if (name.trim().isEmpty() || name.startsWith("picked_"))
			name = "character";
		return name + ext;
	}

	private static final String FILES_DIR_ENV = "WWE2K14_FILES_DIR";

	private File filesDir()
	{
		File dir = getExternalFilesDir(null);
		return dir != null ? dir : getFilesDir();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Publish the files dir to native code before SDLActivity.onCreate runs.
		try { Os.setenv(FILES_DIR_ENV, filesDir().getAbsolutePath(), true); }
		catch (ErrnoException e) { Log.e(TAG, "setenv " + FILES_DIR_ENV + " failed", e); }

		// leave() kills the process right away, so the activity never finishes starting in this
		// case.
		if (savedInstanceState != null)
		{
			// Rebuilt by Android after the process died: go back instead.
			Log.i(TAG, "viewer: rebuilt by Android, back to the launcher");
			leave();
			return;
		}
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams viewerParams = getWindow().getAttributes();
		viewerParams.layoutInDisplayCutoutMode = WindowManager
				.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		getWindow().setAttributes(viewerParams);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			backCallback = () -> askQuit();
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
		}
	}

	@Override protected void onDestroy()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null)
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
		super.onDestroy();
		// When finishing, the process goes with the activity.
		if (isFinishing())
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override public void setOrientationBis(int w, int h, boolean resizable, String hint)
	{
		// Whatever SDL asks for, the viewer stays in landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	// Back always asks first; only one question is shown at a time.
	private AlertDialog quitDialog;

	// Used below API 33, where the callback above is not registered.
	@Override public void onBackPressed()
	{
		askQuit();
	}

	private void askQuit()
	{
		// A second Back while the question is up does nothing.
		if (quitDialog != null && quitDialog.isShowing())
			return;
		// The dialog is kept so the check above can see whether it is still showing.
		quitDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
				.setTitle("Leave the Arena Viewer?")
				.setPositiveButton("Leave", (d, w) -> leave())
				.setNegativeButton("Stay", null)
				.create();
		quitDialog.show();
	}

	private void leave()
	{
		Log.i(TAG, "viewer: back to the launcher");
		finish();
		// no exit animation
		overridePendingTransition(0, 0);
		// The process is killed right after finish so no native state survives into a later
		// launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private boolean fromOurLauncher()
	{
		String token = getIntent().getStringExtra(EXTRA_LAUNCH_TOKEN);
		File tokenFile = new File(filesDir(), LAUNCH_TOKEN_FILE);
		String expected = null;
		try
		{
			if (tokenFile.isFile())
				expected = new String(Files.readAllBytes(tokenFile.toPath()),
						StandardCharsets.UTF_8).trim();
		}
		catch (Exception e)
		{
			Log.w(TAG, "viewer: cannot read the launch token", e);
		}
		// consumed either way, so a token works only once
		if (tokenFile.isFile() && !tokenFile.delete())
			Log.w(TAG, "viewer: could not delete " + tokenFile);
		// A missing or empty token file never matches, so such a launch is untrusted.
		return token != null && expected != null && !expected.isEmpty() && expected.equals(token);
	}

	@Override protected String[] getArguments()
	{
		File argsFile = new File(filesDir(), "viewer_args.txt");
		List<String> args = new ArrayList<>();
		boolean trusted = fromOurLauncher();
		// The arguments file is only read when the launch is not ours and the
		// file is fresh; otherwise it is deleted unread.
		if (argsFile.isFile() && (trusted
				|| System.currentTimeMillis() - argsFile.lastModified() > ARGS_FILE_MAX_AGE_MS))
		{
			Log.i(TAG, "viewer: ignoring " + (trusted ? "a leftover " : "a stale ") + argsFile);
			if (!argsFile.delete())
				Log.w(TAG, "could not delete " + argsFile);
		}
		else if (argsFile.isFile())
		{
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
					new FileInputStream(argsFile), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = r.readLine()) != null)
				{
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#"))
						args.add(line);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "reading " + argsFile + " failed", e);
			}
			if (!argsFile.delete())
				Log.w(TAG, "could not delete " + argsFile);
			Log.i(TAG, "viewer arguments from viewer_args.txt: " + args);
			return args.toArray(new String[0]);
		}
		// Intent arguments count only with the launcher's token.
		String[] fromIntent = trusted
				? getIntent().getStringArrayExtra(EXTRA_ARGS) : null;
		if (fromIntent == null)
		{
			if (getIntent().hasExtra(EXTRA_ARGS))
				Log.w(TAG, "viewer: arguments without the launcher's token ignored");
			return new String[0];
		}
		String gameFd = null;
		// The game file is opened at the first argument that names it, and that descriptor is
		// reused for later ones. An argument whose descriptor cannot be had is dropped, not passed
		// on with the placeholder.
		for (String a : fromIntent)
		{
			if (a.contains(GAME_FD_TOKEN))
			{
				if (gameFd == null)
					gameFd = openGameFile(getIntent().getStringExtra(EXTRA_GAME_URI));
				if (gameFd == null)
					continue;
				a = a.replace(GAME_FD_TOKEN, gameFd);
			}
			args.add(a);
		}
		Log.i(TAG, "viewer arguments from the launcher: " + args);
		return args.toArray(new String[0]);
	}

	// Opens the game file's content URI and returns its descriptor as a
	// /proc/self/fd path, or null when it cannot be opened.
	private String openGameFile(String uri)
	{
		if (uri == null)
			return null;
		try
		{
			ParcelFileDescriptor pfd = getContentResolver()
					.openFileDescriptor(Uri.parse(uri), "r");
			if (pfd == null)
				return null;
			// detached so it outlives this call
			return "/proc/self/fd/" + pfd.detachFd();
		}
		catch (Exception e)
		{
			Log.e(TAG, "viewer: cannot open the game file " + uri, e);
			return null;
		}
	}

	static native void nativeCharPicked(int ctxId, String path, String reason);
}
