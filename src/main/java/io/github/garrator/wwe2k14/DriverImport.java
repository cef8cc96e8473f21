package io.github.garrator.wwe2k14;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Turns a picked driver file into a driver folder.
 * <p>
 * It accepts a driver .zip (optionally with a meta.json describing it) or a
 * bare .so. The library is checked to be a 64-bit ARM shared object, the
 * files are stored in a new folder under the drivers folder together with a
 * generated info file, and the libraries are made read-only.
 */
final class DriverImport {

  /** Name of the info file written into each driver folder. */
  static final String INFO = "wwe2k14_driver.json";

  /** Largest total number of bytes copied out of one pick. */
  static final long MAX_BYTES = 256L << 20;

  /**
   * ok stays false and folder stays null for every fail() result.
   */
  static final class Result {
    boolean ok;
    String message;
    /** On success, the name of the folder the driver was stored in. */
    String folder;
  }

  /**
   * Import the driver found in {@code data}; {@code name} is the picked file's
   * name, used in messages and as a fallback for the driver's name.
   */
  static Result run(InputStream data, String name, File dir) {
    Result r = new Result();
    if (!dir.isDirectory() && !dir.mkdirs()) {
      return fail("Could not make the drivers folder");
    }
    File tmp = new File(dir, ".incoming");
    // Clears leftovers from an earlier import that stopped midway.
    deleteTree(tmp);
    if (!tmp.mkdirs()) return fail("Could not make the drivers folder");

    try {
      InputStream in = new BufferedInputStream(data);
      // The two accepted shapes are told apart by their magic bytes, not by
      // the picked file's name.
      in.mark(8);
      // The mark limit of 8 covers these 4 bytes, so reset() rewinds to the first byte.
      byte[] head = new byte[4];
      int got = readFully(in, head);
      in.reset();

      String displayName;
      String library;
      String description = "", version = "", author = "";

      // A bare library takes its name from the picked file, with .so added if missing, e.g. mydrv
      // becomes mydrv.so.
      if (got == 4 && head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F') {
        library = safeName(baseName(name).toLowerCase(Locale.ROOT).endsWith(".so")
            ? baseName(name) : baseName(name) + ".so");
        copy(in, new File(tmp, library), MAX_BYTES);
        displayName = stem(baseName(name));
      } else if (got == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
        // Entries are streamed to disk one at a time, flattened to their base names.
        String meta = null;
        List<String> libs = new ArrayList<>();
        long total = 0;
        try (ZipInputStream zin = new ZipInputStream(in)) {
          ZipEntry e;
          while ((e = zin.getNextEntry()) != null) {
            if (e.isDirectory()) continue;
            String entryBase = baseName(e.getName());
            // Empty names and names starting with a dot are skipped.
            if (entryBase.isEmpty() || entryBase.startsWith(".")) continue;
            if (entryBase.equals(INFO)) continue; // ours wins over theirs
            // Entries with the same base name overwrite each other, so the last one in the zip is
            // kept.
            String safe = safeName(entryBase);
            File f = new File(tmp, safe);
            // All entries share one MAX_BYTES budget. Each copy gets only what earlier entries
            // left.
            total += copy(zin, f, MAX_BYTES - total);
            if (safe.equals("meta.json")) {
              // meta.json is parsed from the copy just written to disk.
              meta = new String(readAll(f), StandardCharsets.UTF_8);
            }
            if (safe.toLowerCase(Locale.ROOT).endsWith(".so") && !libs.contains(safe)) {
              libs.add(safe);
            }
          }
        }
        // meta.json's libraryName names the driver; without it the zip must
        // hold exactly one .so.
        String declared = meta != null ? field(meta, "libraryName") : "";
        if (declared.isEmpty()) {
          if (libs.size() != 1) {
            return fail(libs.isEmpty()
                ? "No driver (.so) in " + baseName(name)
                : "Several .so files in " + baseName(name)
                    + " and no meta.json saying which is the driver");
          }
          declared = libs.get(0);
        }
        // libraryName is flattened like the entries, so lib/arm64/x.so still finds x.so.
        library = safeName(baseName(declared));
        if (!new File(tmp, library).isFile()) {
          return fail(baseName(name) + ": its meta.json names " + library
              + ", which is not in it");
        }
        displayName = meta != null ? field(meta, "name") : "";
        if (displayName.isEmpty()) displayName = stem(baseName(name));
        if (meta != null) {
          description = field(meta, "description");
          version = field(meta, "driverVersion");
          author = field(meta, "author");
        }
      } else {
        return fail(baseName(name) + " is not a driver: pick a driver .zip or a .so");
      }

      // Refuse a library that cannot be loaded as a 64-bit ARM shared object.
      String check = checkLibrary(new File(tmp, library));
      if (check != null) return fail(library + " " + check);

      // The folder name is derived from the driver's name, kept to safe ASCII.
      String folderName = safeName(displayName.toLowerCase(Locale.ROOT).replace(' ', '_'));
      if (folderName.length() > 40) folderName = folderName.substring(0, 40);
      if (folderName.isEmpty() || folderName.startsWith(".")) folderName = "driver";
      File finalDir = new File(dir, folderName);
      // An existing folder is never reused: a clash becomes name_2, then name_3, and so on.
      for (int i = 2; finalDir.exists(); i++) {
        finalDir = new File(dir, folderName + "_" + i);
      }

      String info = "{\n"
          + "  \"name\": " + quote(displayName) + ",\n"
          + "  \"library\": " + quote(library) + ",\n"
          + "  \"description\": " + quote(description) + ",\n"
          + "  \"version\": " + quote(version) + ",\n"
          + "  \"author\": " + quote(author) + ",\n"
          + "  \"source\": " + quote(baseName(name)) + "\n"
          + "}\n";
      // Written last into tmp, so it replaces any file of that name. Zip entries with that name
      // were skipped anyway.
      try (OutputStream w = new FileOutputStream(new File(tmp, INFO))) {
        w.write(info.getBytes(StandardCharsets.UTF_8));
      }
      // The imported libraries are made read-only.
      File[] files = tmp.listFiles();
      if (files != null) {
        for (File f : files) {
          if (f.getName().toLowerCase(Locale.ROOT).endsWith(".so")) {
            f.setWritable(false, false);
          }
        }
      }
      // The folder appears under its final name only when complete. After the rename, the finally
      // block finds no .incoming left to delete.
      if (!tmp.renameTo(finalDir)) return fail("Could not store the driver");

      r.ok = true;
      r.folder = finalDir.getName();
      r.message = "Driver added and chosen: " + displayName;
      return r;
    } catch (IOException e) {
      return fail("Could not read " + baseName(name) + ": " + e.getMessage());
    } finally {
      // Runs on every exit, including failures, so partial copies do not stay behind.
      deleteTree(tmp);
    }
  }

  private static Result fail(String message) {
    Result r = new Result();
    r.message = message;
    return r;
  }

  /**
   * @return null when the ELF can be a driver, otherwise what is wrong with
   *         the library. Only the first 20 bytes of the header are read.
   */
  static String checkLibrary(File so) throws IOException {
    byte[] h = new byte[20];
    try (InputStream in = new FileInputStream(so)) {
      // Fewer than 20 bytes cannot hold the header fields checked below.
      if (readFully(in, h) < h.length) return "is too short to be a library";
    }
    if (!(h[0] == 0x7f && h[1] == 'E' && h[2] == 'L' && h[3] == 'F')) {
      return "is not a library (no ELF header)";
    }
    // Byte 4 is the ELF class (2 = 64-bit) and byte 5 the data encoding (1 = little-endian). The
    // reads below assume little-endian.
    if (h[4] != 2 || h[5] != 1) {
      return "is not a 64-bit library";
    }
    // e_type and e_machine are read little-endian at offsets 16 and 18. 183 is the ELF machine
    // value for AArch64, and type 3 marks a shared object.
    int type = (h[16] & 0xff) | ((h[17] & 0xff) << 8);
    int machine = (h[18] & 0xff) | ((h[19] & 0xff) << 8);
    if (machine != 183) return "is not for 64-bit ARM phones";
    if (type != 3) return "is not a shared library";
    return null;
  }

  /** Scalar value of "name":"..." anywhere in {@code json}; simple, not RFC. */
  static String field(String json, String name) {
    // Takes the first match anywhere in the text, nested objects included. A missing key or a
    // non-string value gives "".
    Matcher m = Pattern
        .compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
        .matcher(json);
    if (!m.find()) return "";
    String v = m.group(1);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (c == '\\' && i + 1 < v.length()) {
        char n = v.charAt(++i);
        switch (n) {
          // \n and \t become spaces, so a value stays on one line. Other escapes keep the escaped
          // character, e.g. \" gives ".
          case 'n': case 't': out.append(' '); break;
          case 'u':
            // Four hex digits follow; the loop's i++ steps past the last one.
            if (i + 4 < v.length()) {
              try {
                out.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16));
              } catch (NumberFormatException e) {
                out.append('?');
              }
              i += 4;
            } else out.append(n);
            break;
          default: out.append(n);
        }
      } else out.append(c);
    }
    return out.toString().trim();
  }

  static String quote(String s) {
    StringBuilder out = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
      else out.append(c);
    }
    return out.append('"').toString();
  }

  private static String baseName(String name) {
    if (name == null) return "";
    String n = name.replace('\\', '/');
    // Accepts both / and \ as separators and trims. Null gives "".
    return n.substring(n.lastIndexOf('/') + 1).trim();
  }

  private static String stem(String name) {
    int dot = name.lastIndexOf('.');
    // dot > 0 keeps a dot-led name whole, e.g. ".so" stays ".so", while "a.b.so" gives "a.b".
    return dot > 0 ? name.substring(0, dot) : name;
  }

  /** A picker label or zip entry is data, not a path: no separators. */
  private static String safeName(String name) {
    // e.g. "my lib (1).so" becomes my_lib__1_.so. Slashes become _ as well.
    return name.replaceAll("[^A-Za-z0-9._+-]", "_");
  }

  private static int readFully(InputStream in, byte[] buf) throws IOException {
    int total = 0;
    while (total < buf.length) {
      int n = in.read(buf, total, buf.length - total);
      // Stops at end of stream, so a count below buf.length means the input was shorter.
      if (n <= 0) break;
      total += n;
    }
    return total;
  }

  /** Copies up to {@code max} bytes; fails past it (a zip bomb, a wrong pick). */
  private static long copy(InputStream in, File to, long max) throws IOException {
    long total = 0;
    try (OutputStream out = new FileOutputStream(to)) {
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) {
        total += n;
        // Checked before writing, so no more than max bytes reach the file. The partial file is
        // left for the caller to remove.
        if (total > max) throw new IOException("bigger than 256 MB");
        out.write(buf, 0, n);
      }
    }
    return total;
  }

  private static byte[] readAll(File f) throws IOException {
    try (InputStream in = new FileInputStream(f);
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    }
  }

  static void deleteTree(File dir) {
    // listFiles is null for a plain file or a missing path, which ends the recursion. Delete
    // failures are ignored.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) deleteTree(f);
    }
    dir.delete();
  }
}
