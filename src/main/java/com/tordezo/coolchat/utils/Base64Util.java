/*
 * Turns a file's bytes into one Base64 string. encode reads the whole file into memory and encodes
 * it, giving null if a read fails partway. encodePic also gives null, rather than throwing, when
 * the file cannot be opened.
 */
package com.tordezo.coolchat.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Base64Util {

    /**
     * Base64 of an image file, or null when it cannot be read.
     */
    public static String encodePic(File file) {
        try {
            return encode(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64 of the whole file, read into memory.
     */
    public static String encode(File file) throws FileNotFoundException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // NO_WRAP leaves out line breaks, so the result is one unbroken token that fits a form
            // field or JSON value.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing in finally releases the stream even when a read fails; a failure to close is
            // ignored because the result is already decided.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
