/*
 * Packs a directory tree into one zip file. ZipFolder opens the output and hands it to the
 * recursive zip, which walks each folder depth first. Each regular file becomes an entry named by
 * its path relative to the source folder, with '/' between levels.
 */
package com.tordezo.coolchat.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class XZip {

    /**
     * Zips every file under srcFolderPath into zipFilePath, replacing it.
     */
    public static void ZipFolder(String srcFolderPath, String zipFilePath) throws Exception {
        File folder = new File(srcFolderPath);
        // FileOutputStream truncates an existing file at this path, so an old archive is replaced,
        // not appended to.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
            zip(folder, "", out);
        } finally {
            // Closing writes the zip's central directory; an archive left unclosed could not be
            // read back.
            out.close();
        }
    }

    private static void zip(File file, String prefix, ZipOutputStream out) throws Exception {
        File[] files = file.listFiles();
        // listFiles gives null for a path that is not a readable directory. Such a path is
        // skipped, so a missing source folder yields an empty zip.
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File f : files) {
            if (f.isDirectory()) {
                // For a file src/a/b.txt, the recursion passes the prefix "a/", and the entry is
                // named "a/b.txt". An empty directory adds no entry.
                zip(f, prefix + f.getName() + "/", out);
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + f.getName()));
            InputStream in = new FileInputStream(f);
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }
}
