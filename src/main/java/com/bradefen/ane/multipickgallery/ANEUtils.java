package com.bradefen.ane.multipickgallery;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Folders the extension writes to, file names made from paths, and the device's size class.
 */
public class ANEUtils {
    /**
     * The device's shared storage while it is mounted, so its paths are those that the media store
     * lists; otherwise the app's own files folder.
     */
    public static String getValidStorage(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The folder of that name in getValidStorage. Callers create it and its subfolders.
     */
    public static String getValidFolder(Context context, String folderName) {
        return getValidStorage(context) + File.separator + folderName;
    }

    /**
     * The MD5 digest of the text as 32 lowercase hex digits.
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True for large and extra large screens.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
