/*
 * Unpacks a downloaded archive into one output file and packs plain files into a zip. extract
 * tells gzip from zip by the first two bytes, then streams the whole gzip or the first zip entry
 * with a wanted extension into the output through copy. zipDirectory and zipFiles gather files
 * into an array for zip, which writes each regular file as a top-level entry. Errors are printed
 * and turned into a false result.
 */
package team.anterra.player.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks downloaded guides (gz, or the first zip entry with a wanted extension) and zips files
 * for bug reports.
 */
public class ArchiveExtractor {

    /**
     * Returns false when the file is neither gz nor zip, or the zip has no entry ending in one of
     * the comma-separated extensions.
     */
    public static boolean extract(Context context, File archive, File output, String extensions) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(archive));
            // Marking before the peek and resetting after it hands the decompressors the stream
            // from its first byte.
            in.mark(4);
            int b1 = in.read();
            int b2 = in.read();
            in.reset();
            // 0x1f 0x8b is the gzip signature and PK the start of a zip; anything else, or a file
            // shorter than two bytes, falls through to false.
            if (b1 == 0x1f && b2 == 0x8b) {
                copy(new GZIPInputStream(in), output);
                return true;
            }
            if (b1 == 'P' && b2 == 'K') {
                ZipInputStream zis = new ZipInputStream(in);
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String name = entry.getName().toLowerCase();
                    // Extensions are split on commas, trimmed and lower-cased, as is the entry
                    // name: with "xml, gz" an entry Guide.XML matches ".xml", and only the first
                    // matching entry is copied.
                    for (String ext : extensions.split(",")) {
                        if (!entry.isDirectory() && name.endsWith("." + ext.trim().toLowerCase())) {
                            copy(zis, output);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
        return false;
    }

    // the files of dirPath and the extra file, if any
    public static boolean zipDirectory(String dirPath, String zipPath, File extraFile) {
        File[] files = new File(dirPath).listFiles();
        // listFiles returns null when dirPath is not a readable directory.
        if (files == null)
            return false;
        File[] all = new File[files.length + 1];
        System.arraycopy(files, 0, all, 0, files.length);
        all[files.length] = extraFile;
        return zip(zipPath, all);
    }

    public static boolean zipFiles(String zipPath, File first, File second) {
        return zip(zipPath, new File[]{first, second});
    }

    private static boolean zip(String zipPath, File[] files) {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipPath));
            byte[] buffer = new byte[8192];
            for (File f : files) {
                // Null and non-regular files are skipped, so a null extra file or a subdirectory
                // adds nothing.
                if (f == null || !f.isFile())
                    continue;
                // Entries are named by file name only; two files with the same name make
                // putNextEntry throw, and zip then returns false.
                zos.putNextEntry(new ZipEntry(f.getName()));
                InputStream in = new FileInputStream(f);
                int n;
                while ((n = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, n);
                }
                in.close();
                zos.closeEntry();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(zos);
        }
    }

    private static void copy(InputStream in, File output) throws Exception {
        OutputStream out = new FileOutputStream(output);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignore) {
            }
        }
    }
}
