package io.github.garrator.wwe2k14;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Export and import the whole save folder as one .zip file.
 *
 * The cache/ sub-folder of the root level is left out of the export.
 *
 * Has nothing of Android in it, only the File API, hence its own class without a Context.
 */
public final class SaveZip {

    private SaveZip() {}

    /**
     * Packs the whole save folder into the stream. The cache/ entry of the root level is left out.
     * The name of the root folder is not saved, the entries are named relative to it.
     *
     * @return the number of files that were saved
     */
    public static int export(File saveDir, OutputStream out) throws IOException {
        // A one-slot array lets the recursion in add() count the files it writes.
        int[] count = new int[1];
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The root starts with the empty name, so it gets no entry of its own and every entry
            // is relative to it.
            add(zip, saveDir, "", count);
        }
        return count[0];
    }

    private static void add(ZipOutputStream zip, File file, String entryName,
                            int[] count) throws IOException {
        if (file.isDirectory()) {
            // Only the root's "cache/" matches, because names are relative. A nested "x/cache/" is
            // still exported.
            if (entryName.equals("cache/")) {
                return;
            }
            File[] children = file.listFiles();
            // listFiles() gives null on an I/O error; that folder is then skipped rather than
            // failing the export.
            if (children == null) {
                return;
            }
            for (File child : children) {
                add(zip, child, entryName + child.getName()
                        + (child.isDirectory() ? "/" : ""), count);
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, zip);
        }
        zip.closeEntry();
        count[0]++;
    }

    /**
     * Unpacks the stream into the save folder. It is unpacked next to it first and only if it works
     * out is it swapped in, so that a bad .zip in the middle does not eat the existing save data.
     * The old one is kept with the suffix .before_import.
     *
     * @param saveDir the save folder; it does not need to exist
     * @return the number of files; a .zip that holds no files throws
     */
    public static int importTo(InputStream in, File saveDir) throws IOException {
        // The canonical form is taken so that a bare relative name still has a parent; staging and
        // backup sit next to the save folder.
        File parent = saveDir.getCanonicalFile().getParentFile();
        File staging = new File(parent, saveDir.getName() + ".import_tmp");
        deleteTree(staging);
        if (!staging.mkdirs()) {
            throw new IOException("cannot make " + staging);
        }
        // The trailing separator keeps a sibling such as "save.import_tmpX" from passing the
        // prefix check.
        String stagingPrefix = staging.getCanonicalPath() + File.separator;
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                /* Zip-slip: an entry can try to escape the target folder with ../ in its name.
                   Only allow what lies strictly under staging/. */
                File out = new File(staging, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(stagingPrefix)) {
                    throw new IOException("bad path in the .zip: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Entries may come without their folder entries, so the parents are made here.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zip, os);
                }
                count++;
            }
        } catch (IOException e) {
            deleteTree(staging);
            throw e;
        }
        // An empty .zip is refused before the old save is moved.
        if (count == 0) {
            deleteTree(staging);
            throw new IOException("the .zip holds no files");
        }

        File backup = new File(parent, saveDir.getName() + ".before_import");
        // Only one backup generation is kept; an earlier one is replaced.
        deleteTree(backup);
        // The old folder must be moved away first, because renaming staging onto an existing
        // folder would fail.
        if (saveDir.exists() && !saveDir.renameTo(backup)) {
            deleteTree(staging);
            throw new IOException("cannot move the old save aside");
        }
        if (!staging.renameTo(saveDir)) {
            /* Put the old one back if we moved it */
            backup.renameTo(saveDir);
            throw new IOException("cannot put the imported save in place");
        }

        /* The old cache/ is not exported, so bring it across when the .zip did not have one. */
        File oldCache = new File(backup, "cache");
        File newCache = new File(saveDir, "cache");
        // The old cache is used only if the import brought no cache/ of its own.
        if (oldCache.isDirectory() && !newCache.exists()) {
            oldCache.renameTo(newCache);
        }
        return count;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        // read() returns -1 at the end of the stream. With a non-empty buffer it never returns 0,
        // so this loop ends only at the end.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    static void deleteTree(File f) {
        if (!f.exists()) return;
        // listFiles() is null for plain files. Delete results are ignored, so undeletable parts
        // may remain.
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) {
            for (File kid : kids) {
                deleteTree(kid);
            }
        }
        f.delete();
    }
}
