package mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.tam.media.FrameGrabber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Stand-in for Android's media provider (the "media" authority behind MediaStore), which
 * Robolectric lacks. It keeps the images, videos and their thumbnails of the external volume in an
 * SQLite database: queries hand the projection, selection, arguments and sort order to SQLite as
 * given; insert adds rows for new files (with RELATIVE_PATH and DISPLAY_NAME and no DATA, the file
 * is made under the external storage directory); openFile opens a row's file; a thumbnail asked
 * for through ContentResolver.loadThumbnail is made, stored and recorded in the thumbnails table,
 * as the old media provider did. The host registers it and records the device's files with
 * {@link #scanFile}, doing the media scanner's part.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] TABLES = {"images", "video", "thumbnails", "videothumbnails"};
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"images/media", "video/media", "images/thumbnails", "video/thumbnails"};
        for (int i = 0; i < paths.length; i++) {
            sMatcher.addURI(MediaStore.AUTHORITY, "*/" + paths[i], 2 * i);
            sMatcher.addURI(MediaStore.AUTHORITY, "*/" + paths[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " media_type INTEGER, mime_type TEXT, _display_name TEXT, relative_path TEXT,"
                + " bucket_display_name TEXT, _size INTEGER, " + MediaStore.MediaColumns.DATE_TAKEN
                + " INTEGER, date_modified INTEGER, date_added INTEGER, width INTEGER, height INTEGER,"
                + " orientation INTEGER DEFAULT 0, duration INTEGER)");
        mDatabase.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1");
        mDatabase.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3");
        mDatabase.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        mDatabase.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT, video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        if (match % 2 == 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{uri.getLastPathSegment()});
        }
        return mDatabase.query(TABLES[match / 2], projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    /** An image or video row's mime type, the collection's type, or null for thumbnails. */
    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        if (match >= 4) {
            return null;
        }
        return match % 2 == 1 ? column(uri, MediaStore.MediaColumns.MIME_TYPE)
                : match == 0 ? MediaStore.Images.Media.CONTENT_TYPE : MediaStore.Video.Media.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        if (match < 4) {
            String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            if (!row.containsKey(MediaStore.MediaColumns.DATA) && relativePath != null && name != null) {
                File file = new File(new File(Environment.getExternalStorageDirectory(), relativePath), name);
                file.getParentFile().mkdirs();
                row.put(MediaStore.MediaColumns.DATA, file.getPath());
            }
            if (row.containsKey(MediaStore.MediaColumns.DATA)) {
                row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                        new File(row.getAsString(MediaStore.MediaColumns.DATA)).getParentFile().getName());
            }
            long now = System.currentTimeMillis();
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, match < 2
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            row.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
            putIfAbsent(row, MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
            putIfAbsent(row, MediaStore.MediaColumns.DATE_TAKEN, now);
        }
        long id = mDatabase.insert(match < 4 ? "files" : TABLES[match / 2], null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    private static void putIfAbsent(ContentValues row, String key, long value) {
        if (!row.containsKey(key)) {
            row.put(key, value);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    /** Opens the file of the row; mode "w" creates it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Hands an image or video row's thumbnail to ContentResolver.loadThumbnail, which asks with
     * the size in EXTRA_SIZE: a JPEG that fits the size, made from the image or the video's first
     * frame at the first request and recorded in the thumbnails table (MICRO_KIND up to 96 pixels,
     * else MINI_KIND).
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        int match = match(uri);
        Point size = opts == null ? null : (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE);
        if (size == null || match != 1 && match != 3) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        long id = ContentUris.parseId(uri);
        File thumbnail = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails/"
                + TABLES[match / 2] + id + "_" + size.x + "x" + size.y + ".jpg");
        if (!thumbnail.exists()) {
            Bitmap picture = picture(uri, match == 3);
            if (picture == null) {
                throw new FileNotFoundException("No picture for " + uri);
            }
            float scale = Math.min(1f, Math.min((float) size.x / picture.getWidth(),
                    (float) size.y / picture.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                    Math.max(1, Math.round(picture.getHeight() * scale)), true);
            thumbnail.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(thumbnail)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, thumbnail.getPath());
            row.put(match == 1 ? MediaStore.Images.Thumbnails.IMAGE_ID : MediaStore.Video.Thumbnails.VIDEO_ID, id);
            row.put(MediaStore.Images.Thumbnails.KIND, size.x <= 96
                    ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND);
            row.put(MediaStore.Images.Thumbnails.WIDTH, scaled.getWidth());
            row.put(MediaStore.Images.Thumbnails.HEIGHT, scaled.getHeight());
            mDatabase.insert(TABLES[match / 2 + 2], null, row);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /**
     * The image, or the video's first frame (through the FrameGrabber stand-in) at the size
     * recorded for it; null if there is none.
     */
    private Bitmap picture(Uri uri, boolean video) {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        String width = column(uri, MediaStore.MediaColumns.WIDTH);
        String height = column(uri, MediaStore.MediaColumns.HEIGHT);
        if (path == null || !video) {
            return path == null ? null : BitmapFactory.decodeFile(path);
        }
        if (width == null || height == null) {
            return null;
        }
        FrameGrabber grabber = new FrameGrabber();
        grabber.setDataSource(path);
        grabber.setTargetSize(Integer.parseInt(width), Integer.parseInt(height));
        grabber.init();
        Bitmap frame = grabber.getFrameAtTime(0);
        grabber.release();
        return frame;
    }

    private String column(Uri uri, String column) {
        try (Cursor cursor = query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The host's part, as the media scanner would: records the file on the device's storage in
     * the media store, with what the scanner reads from the file itself (the mime type from the
     * name; width, height and orientation of an image; duration, width and height of an MP4 video;
     * the dates from the file). Returns the new row's uri.
     */
    public static Uri scanFile(Context context, File file) throws IOException {
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        boolean video = mimeType != null && mimeType.startsWith("video/");
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        if (video) {
            try (IsoFile mp4 = new IsoFile(file.getPath())) {
                MovieHeaderBox header = mp4.getMovieBox().getMovieHeaderBox();
                row.put(MediaStore.MediaColumns.DURATION, header.getDuration() * 1000 / header.getTimescale());
                for (TrackBox track : mp4.getMovieBox().getBoxes(TrackBox.class)) {
                    if (track.getTrackHeaderBox().getWidth() > 0) {
                        row.put(MediaStore.MediaColumns.WIDTH, (int) track.getTrackHeaderBox().getWidth());
                        row.put(MediaStore.MediaColumns.HEIGHT, (int) track.getTrackHeaderBox().getHeight());
                    }
                }
            }
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            row.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
            row.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
            int exif = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            row.put(MediaStore.MediaColumns.ORIENTATION, exif == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : exif == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : exif == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        }
        return context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }
}
