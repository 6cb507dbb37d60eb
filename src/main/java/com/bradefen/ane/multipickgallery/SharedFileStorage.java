/*
 * Copies files shared into the app through a SEND or SEND_MULTIPLE intent into a tmp folder under
 * the app cache, and keeps a list of their names in SharedPreferences. storeFilesFromIntent takes
 * the intent's ClipData URIs, names each copy from its MediaStore date and display-name extension,
 * copies it, and appends the names that copied fully to the "shared.files" list. The list is
 * stored as one count key plus one key per index, so every update loads it, removes all its keys
 * and writes them again. getCachedFiles and getFileNames read the folder itself, getSharedAssets
 * reads the stored list, and deleteTempFileByName changes both.
 */
package com.bradefen.ane.multipickgallery;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SharedFileStorage {

    public static final String DATE_FORMAT_ISO = "yyyy_MM_dd-HH_mm_ss_SSS";
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat(DATE_FORMAT_ISO, Locale.US);
    public static final int BUFFER_SIZE_BYTES = 1024;

    private static final String TEMP_FILES_DIR = "tmp";
    private static final String SHARED_FILES   = "shared.files";

    public static void storeFilesFromIntent(Context context, Intent data) {
        List<Uri> uris = getURIs(data);

        if (uris.isEmpty()) {
            return;
        }

        Date createdDate;
        ArrayList<String> fileNames = new ArrayList<String>();
        for (int i = 0; i < uris.size(); i++) {
            Uri assetURI = uris.get(i);
            createdDate = getCreatedDate(context, assetURI);
            // A provider with no DATE_ADDED row falls back to the current time.
            if(createdDate == null) createdDate = new java.util.Date();
            String extension = getFileExtension(context, assetURI);
            String date = getFormattedTime(createdDate);
            // The index suffix keeps names apart when items share a date. The third item (i = 2)
            // with extension jpg becomes the formatted date followed by x2.jpg, and an empty
            // extension leaves a trailing dot, as in x2.
            String fileName = String.format("%s.%s", date + "x" + i, extension);

            //Save list of filenames in shared prefs, only for files copied whole
            if (storeTempFile(context, assetURI, fileName))
                fileNames.add(fileName);
        }

        // Called even when no copy succeeded; addNewFiles then leaves the stored list unchanged.
        addNewFiles(context, fileNames);
    }

    public static List<File> getCachedFiles(Context context){

        File folder = getTempFileDir(context);

        // A missing folder, a non-directory or a failed or empty listing each gives a new empty
        // list. A non-empty listing comes back as a fixed-size Arrays.asList view.
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();

            if(files != null && files.length != 0) {
                return Arrays.asList(files);
            } else {
                return new ArrayList<File>();
            }
        } else {
            return new ArrayList<File>();
        }
    }

    public static List<String> getSharedAssets(Context context){
        // Can differ from the folder contents: it lacks files whose copy failed, and it keeps
        // names whose files were removed by any means other than deleteTempFileByName.
        return loadArray(context, SHARED_FILES);
    }

    public static List<String> getFileNames(Context context){
        List<File> files = getCachedFiles(context);
        ArrayList<String> filenames = new ArrayList<String>();

        for(File file: files)
            filenames.add(file.getName());

        return filenames;
    }

    public static String fullFilePath(Context context, String filename){
        File tempDir = getTempFileDir(context);
        File file = new File(tempDir, filename);

        // Only builds the path; the file does not need to exist.
        return file.getAbsolutePath();
    }

    public static boolean deleteTempFileByName(Context context, String filename) {
        File tempDir = getTempFileDir(context);

        // A missing folder or file returns false and leaves the stored list untouched.
        if (!tempDir.exists()) {
            return false;
        }

        File file = new File(tempDir, filename);
        if (!file.exists()) {
            return false;
        }

        // The name leaves the list before the delete, so if delete fails the file stays on disk
        // but is no longer listed.
        removeFilename(context, filename);
        return file.delete();
    }

    public static boolean saveArray(Context context, ArrayList<String> array, String arrayName) {
        SharedPreferences prefs = context.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the size under arrayName_size and each entry under arrayName_i. Index keys from a
        // longer earlier list are not removed here, so the callers run removeArray first. commit
        // writes synchronously and its success flag is returned.
        editor.putInt(arrayName + "_size", array.size());
        for (int i = 0; i < array.size(); i++)
            editor.putString(arrayName + "_" + i, array.get(i));
        return editor.commit();
    }

    private static ArrayList<String> loadArray(Context context, String arrayName) {
        SharedPreferences prefs = context.getSharedPreferences("preferencename", Context.MODE_PRIVATE);

        // A missing size key reads as 0, so a list that was never saved loads empty. A missing
        // entry key loads as null.
        int size = prefs.getInt(arrayName + "_size", 0);

        ArrayList<String> array = new ArrayList<String>();
        for (int i = 0; i < size; i++)
            array.add(prefs.getString(arrayName + "_" + i, null));
        return array;
    }

    private static void removeArray(Context context, String arrayName){
        SharedPreferences prefs = context.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The stored size tells which index keys to remove, and all removals apply together at
        // commit.
        int size = prefs.getInt(arrayName + "_size", 0);

        for (int i = 0; i < size; i++)
            editor.remove(arrayName + "_" + i);

        editor.remove(arrayName + "_size");
        editor.commit();
    }

    private static void addNewFiles(Context context, ArrayList<String> filenames) {
        ArrayList<String> loadedFilenames = loadArray(context, SHARED_FILES);

        // Nothing is rewritten when no names came in. Names already present, including repeats
        // within filenames, are skipped, so this path never adds duplicates.
        if(filenames.size() > 0) {
            for (String filename : filenames) {
                if (!loadedFilenames.contains(filename))
                    loadedFilenames.add(filename);
            }

            removeArray(context, SHARED_FILES);
            saveArray(context, loadedFilenames, SHARED_FILES);
        }
    }

    private static void removeFilename(Context context, String filename){
        ArrayList<String> loadedFilenames = loadArray(context, SHARED_FILES);

        // remove(Object) drops only the first match. A missing name leaves the list unchanged, but
        // it is still rewritten.
        loadedFilenames.remove(filename);

        removeArray(context, SHARED_FILES);
        saveArray(context, loadedFilenames, SHARED_FILES);
    }

    public static File getTempFileDir(Context context) {
        File cacheDir = context.getCacheDir();
        // The folder sits under the cache directory, which Android may clear when storage runs
        // low.
        return new File(cacheDir, TEMP_FILES_DIR);
    }

    private static List<Uri> getURIs(Intent data) {
        List<Uri> result = new ArrayList<Uri>();

        if (data == null) {
            return result;
        }

        final String action = data.getAction();

        // Only SEND and SEND_MULTIPLE are handled, compared without regard to case. A null or
        // different action gives an empty list.
        if (Intent.ACTION_SEND.equalsIgnoreCase(action)
                || Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(action)) {

            ClipData clipData = data.getClipData();

            if (clipData != null && clipData.getItemCount() != 0) {

                int itemCount = clipData.getItemCount();

                for (int i = 0; i < itemCount; i++) {
                    Uri assetUri = clipData.getItemAt(i).getUri();

                    // Items that carry no URI, such as plain text, are skipped.
                    if (assetUri != null) {
                        result.add(assetUri);
                    }
                }

                // Clearing the ClipData means a second call with the same intent finds no URIs and
                // stores nothing again.
                data.setClipData(null);
            }
        }

        return result;
    }

    /**
     * Returns false when the copy failed, leaving the file missing or partial.
     */
    private static boolean storeTempFile(Context context, Uri assetURI, String fileName) {

        File tempFileDir = getTempFileDir(context);

        if (!tempFileDir.exists()) {
            // The mkdir result is not checked. If the folder cannot be made, opening the
            // FileOutputStream fails and the IOException branch returns false.
            tempFileDir.mkdir();
        }

        ContentResolver contentResolver = context.getContentResolver();

        try (
                InputStream is = contentResolver.openInputStream(assetURI);
                OutputStream os = new FileOutputStream(new File(tempFileDir, fileName))
        ) {
            // try-with-resources closes both streams when the block ends, whether the copy
            // succeeds or fails.
            copy(is, os);
        } catch (IOException e) {
            Log.e("Error", "Failed to copy file");
            return false;
        }
        return true;
    }

    private static void copy(InputStream source,
                             OutputStream destination)
            throws IOException {

        byte[] buffer = new byte[BUFFER_SIZE_BYTES];
        int len;

        // Copies in chunks of up to 1024 bytes until read reports end of stream with -1.
        while ((len = source.read(buffer)) > 0) {
            destination.write(buffer, 0, len);
        }
    }

    private static String getFileExtension(Context context, Uri uri) {
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null);

        String fileName = null;
        if (returnCursor != null) {
            try {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 when the provider has no display-name column, and that
                // is treated like a missing name.
                if (returnCursor.moveToFirst() && nameIndex >= 0) {
                    fileName = returnCursor.getString(nameIndex);
                }
            } finally {
                returnCursor.close();
            }
        }

        // No cursor, no row or no display name gives "", as a name without a dot does.
        if (fileName == null) {
            return "";
        }

        // getName drops any directory part, and the last dot decides the extension:
        // "clip.final.mp4" gives "mp4". A leading-dot name such as ".hidden" has index 0 and gives
        // "".
        fileName = new File(fileName).getName();
        int index = fileName.lastIndexOf('.');

        return index > 0 ? fileName.substring(index + 1) : "";
    }

    private static Date getCreatedDate(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{ MediaStore.MediaColumns.DATE_ADDED },
                null, null, null);

        if (cursor != null) {

            try {

                if (cursor.moveToFirst()) {
                    // DATE_ADDED holds seconds since the epoch, and Date needs milliseconds, so
                    // 1500 seconds becomes 1,500,000 ms.
                    long seconds = cursor.getLong(0);
                    long milliseconds = TimeUnit.SECONDS.toMillis(seconds);
                    return new Date(milliseconds);
                }

            } finally {
                cursor.close();
            }
        }

        // No cursor or no row gives null, which storeFilesFromIntent replaces with the current
        // time.
        return null;
    }

    private static String getFormattedTime(Date date) {
        return SharedFileStorage.DATE_FORMAT.format(date);
    }
}
