package io.github.garrator.wwe2k14;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * The small {@code !} button in the top-left corner of the screen.
 * <p>
 * A tap asks the native side to write a case zip into the {@code cases} folder.
 * When the button is hidden, three quick taps are needed instead of one.
 * <p>
 * Uploads are opt-in. A long press opens a dialog that keeps an https address,
 * user and password in this app's private preferences.
 */
final class CaseButton {

  /**
   * Preference file shared with CaseUpload, which reads "url", "user" and "password" from it.
   */
  static final String PREFS = "case_upload";
  private static final String TAG = "wwe2k14.case";

  private final Context context;
  private final File cases;

  private final Handler ui = new Handler(Looper.getMainLooper());
  private TextView view;
  /**
   * State for the hidden-mode triple tap. It is only touched from click callbacks on the main
   * thread.
   */
  private long lastTap;
  private int taps;

  private CaseButton(Context context, File dataDir) {
    this.context = context;
    cases = new File(dataDir, "cases");
  }

  /** Build the button, attach it, and upload whatever is already on disk. */
  static void attach(Context context, ViewGroup root, File dataDir) {
    CaseButton b = new CaseButton(context, dataDir);
    b.build(root);
    // Sends zips left from earlier runs. It does nothing until an https address has been saved.
    CaseUpload.startPending(context, b.cases);
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private void build(ViewGroup root) {
    DisplayMetrics m = context.getResources().getDisplayMetrics();
    float d = m.density;

    view = new TextView(context);
    view.setText("!");
    view.setTextColor(0xFFFFFFFF);
    view.setTextSize(16);
    view.setGravity(Gravity.CENTER);
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(0x99000000);
    bg.setStroke((int) (1.5f * d), 0xCCFFFFFF);
    view.setBackground(bg);

    int size = (int) (40 * d);
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(size, size);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    int margin = (int) (8 * d);
    lp.setMargins(margin, margin, 0, 0);
    view.setLayoutParams(lp);
    // Alpha is set before the view is added, so a hidden button never shows at full opacity.
    applyHidden();

    view.setOnClickListener(v -> onTap());
    view.setOnLongClickListener(v -> { showDialog(); return true; });
    root.addView(view);
  }

  private boolean hidden() { return prefs().getBoolean("hidden", false); }

  /**
   * At 0.04 the hidden button is nearly invisible but keeps its place and still gets taps.
   */
  private void applyHidden() { view.setAlpha(hidden() ? 0.04f : 1f); }

  private void onTap() {
    long now = SystemClock.uptimeMillis();
    if (hidden()) {
      // Taps at most 600 ms apart count up, e.g. taps at 0, 500 and 1000 ms reach 3. A longer gap
      // starts the count again at 1.
      taps = (now - lastTap <= 600) ? taps + 1 : 1;
      lastTap = now;
      if (taps < 3) return;
      // Reset so the next case needs three fresh taps.
      taps = 0;
    }
    // Also stamped on visible taps, so after hiding the 600 ms window runs from the last tap of
    // either mode.
    lastTap = now;
    try {
      long before = CaseUpload.newest(cases);
      nativeCaseTap();
      Toast.makeText(context, "Writing a case zip...", Toast.LENGTH_SHORT).show();
      // Polls for the new zip and uploads it once it appears.
      CaseUpload.watch(context, cases, ui, before);
    } catch (UnsatisfiedLinkError e) {
      // The native tap may be missing from a build; log rather than crash.
      Log.w(TAG, "the native case tap is not in this build", e);
      Toast.makeText(context, "This build has no case zip", Toast.LENGTH_SHORT).show();
    }
  }

  private void showDialog() {
    float d = context.getResources().getDisplayMetrics().density;
    SharedPreferences p = prefs();

    LinearLayout col = new LinearLayout(context);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = (int) (20 * d);
    col.setPadding(pad, (int) (8 * d), pad, 0);

    TextView info = new TextView(context);
    info.setText("A case zip is written when you tap the corner button. "
        + "Zips stay in the app's files folder (cases). To upload them, type "
        + "your WebDAV address, user and password; they are kept only on this "
        + "phone.");
    col.addView(info);

    EditText url = field("https://.../folder",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
        p.getString("url", ""));
    EditText user = field("user", InputType.TYPE_CLASS_TEXT,
        p.getString("user", ""));
    EditText pass = field("password",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
        p.getString("password", ""));
    col.addView(url);
    col.addView(user);
    col.addView(pass);

    CheckBox hide = new CheckBox(context);
    hide.setText("Hide the button (three quick taps still write a case)");
    hide.setChecked(hidden());
    col.addView(hide);

    AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle("Report button")
        .setView(col)
        .setPositiveButton("Save", null)
        .setNegativeButton("Cancel", null)
        .create();
    dialog.show();
    // Set after show() so that an address not starting with https:// keeps
    // the dialog open instead of being saved.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
      String u = url.getText().toString().trim();
      // An empty address is allowed and turns uploads off, since CaseUpload only runs with an
      // https address.
      if (!u.isEmpty() && !u.toLowerCase(Locale.ROOT).startsWith("https://")) {
        Toast.makeText(context, "The upload address must start with https://",
            Toast.LENGTH_LONG).show();
        return;
      }
      p.edit()
          .putString("url", u)
          .putString("user", user.getText().toString())
          .putString("password", pass.getText().toString())
          .putBoolean("hidden", hide.isChecked())
          .apply();
      // apply() has already updated the in-memory preferences that hidden() reads, so the new
      // choice shows at once.
      applyHidden();
      // Retry pending uploads with the new settings.
      CaseUpload.startPending(context, cases);
      dialog.dismiss();
    });
  }

  private EditText field(String hint, int type, String value) {
    EditText e = new EditText(context);
    e.setHint(hint);
    e.setInputType(type);
    e.setSingleLine(true);
    e.setText(value);
    return e;
  }

  private static native void nativeCaseTap();
}
