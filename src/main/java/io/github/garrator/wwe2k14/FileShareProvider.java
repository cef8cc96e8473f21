package io.github.garrator.wwe2k14;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only content provider for files under the app's external files folder.
 */
public class FileShareProvider extends ContentProvider {

  public static final String AUTHORITY =
      "io.github.garrator.wwe2k14.files";

  /** content:// URI for an existing file under {@code root}'s subtree. */
  public static Uri uriFor(File root, File file) throws IOException {
    String rootPath = root.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The added separator rejects the root itself and sibling folders sharing its prefix, such as
    // /x/files2 against /x/files.
    if (!filePath.startsWith(rootPath + File.separator)) {
      throw new IOException("outside the app folder: " + filePath);
    }
    return new Uri.Builder()
        .scheme("content")
        .authority(AUTHORITY)
        .encodedPath(Uri.encode(
            filePath.substring(rootPath.length()), "/"))
        .build();
  }

  private File fileFor(Uri uri) throws FileNotFoundException {
    File root = getContext().getExternalFilesDir(null);
    if (root == null || uri.getPath() == null) {
      throw new FileNotFoundException("no app folder");
    }
    // Traversal-proofed: resolve via canonical path and refuse anything
    // that isn't an existing file under the app's own files folder.
    try {
      // getPath is already decoded, and canonicalizing resolves ".." and symlinks before the
      // prefix check.
      File candidate =
          new File(root, uri.getPath()).getCanonicalFile();
      if (!candidate.getPath().startsWith(
              root.getCanonicalPath() + File.separator)
          || !candidate.isFile()) {
        throw new FileNotFoundException(uri.toString());
      }
      return candidate;
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Any mode other than exactly "r", including "rw", is refused.
    if (!"r".equals(mode)) {
      throw new FileNotFoundException("read only");
    }
    return ParcelFileDescriptor.open(
        fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(
        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    try {
      File file = fileFor(uri);
      // Only a file that passes fileFor gives a row; otherwise the cursor stays empty.
      cursor.addRow(new Object[] {file.getName(), file.length()});
    } catch (FileNotFoundException ignored) {
      // a missing file gives an empty cursor
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // The type comes from the extension alone, so every non-zip file is reported as text.
    return (uri.getPath() != null && uri.getPath().endsWith(".zip"))
        ? "application/zip"
        : "text/plain";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(
      Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    return 0;
  }

  @Override
  public boolean onCreate() {
    // No setup is needed, because each call resolves its path afresh.
    return true;
  }
}
