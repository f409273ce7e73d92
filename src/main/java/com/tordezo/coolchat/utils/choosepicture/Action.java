/*
 * Turns a picture Uri into a filesystem path. It tries, in order, a file Uri, a document Uri from
 * the system picker (KitKat and later), a content Uri, and then the raw path. The lookups go
 * through queryData, which reads MediaStore's DATA column. Null means no path was found.
 */
package com.tordezo.coolchat.utils.choosepicture;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves a picked or captured picture's Uri to a file path.
 */
public class Action {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The document check must come before the content-scheme check, because document Uris also
        // use the content scheme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // A media document id has the form "image:42".
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // For "image:42", split gives ["image", "42"], and 42 is appended to the external
            // images Uri. The part before the colon is not checked.
            if (split.length == 2) {
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1]));
                return queryData(context, contentUri);
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return queryData(context, uri);
        }
        // Any other scheme falls back to the path part of the Uri.
        return uri.getPath();
    }

    private static String queryData(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            // Any failure of the query, including a missing DATA column, ends in the null below.
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is released on every path, whether the query
            // succeeds or throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
