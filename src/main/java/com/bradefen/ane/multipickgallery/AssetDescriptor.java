/*
 * Describes one picked media file (a GIF, video or still image, told apart by the end of its path)
 * and turns it into bitmaps cropped and scaled to a common size. Callers must run loadSourceSize
 * first. It fills size and, for GIF and video, the frame count or duration that setEstimatedFrames
 * and getDuration read. setEstimatedFrames then fixes how many frames loadFrame samples, and
 * loadFrame decodes the file again to produce them. The bitmap field is overwritten by each decode
 * and recycled after copying.
 */
package com.bradefen.ane.multipickgallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.Size;

import com.tam.media.FrameGrabber;
import com.waynejo.androidndkgif.GifDecoder;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

class AssetDescriptor implements Serializable {
    private String assetId;
    private int index;
    private int type;
    /**
     * GIF frame count, set only by getGifSize.
     */
    private int frames;
    private int estimatedFrames;
    /**
     * Video length in milliseconds less 300, set only by getVideoSize; it stays 0 for other types.
     */
    private int duration_millisec;
    /**
     * Holds the latest decoded bitmap; loadFrame recycles it after each copy, and getImageSize
     * leaves it null because a bounds-only decode returns no bitmap.
     */
    private Bitmap bitmap;

    /**
     * Null until loadSourceSize or setSize runs, yet loadFrame reads it for every known type.
     */
    private Size size = null;

    private DescriptorHandler handler;

    /**
     * Source seconds are divided by durationSeconds, multiplied by fps and downsample, and then
     * reduced by offset. Example: a 4700 ms video with durationSeconds 4, fps 10, downsample 1 and
     * offset 0 gives 4 / 4 * 10 * 1 = 40. A 30-frame GIF with downsample 2, durationSeconds 1.5
     * and fps 10 gives 15 / 1.5 * 10 * 2 = 200. Type NONE keeps the previous value before the
     * offset step.
     */
    public void setEstimatedFrames(double fps, double durationSeconds, int downsample, int offset) {
        if (type == GIF_TYPE) {
            // frames / downsample is integer division before the floor, so 31 / 2 gives 15; a
            // downsample of 0 throws ArithmeticException.
            estimatedFrames = (int) (Math.floor(frames / downsample));
            estimatedFrames = (int) (estimatedFrames / durationSeconds * fps * downsample);
        } else if (type == VIDEO_TYPE) {
            estimatedFrames = (int)((duration_millisec / 1000) / durationSeconds * fps * downsample);
        } else if (type == IMAGE_TYPE) {
            estimatedFrames = (int)Math.round(IMAGE_DURATION / durationSeconds * fps * downsample);
        }
        // An offset larger than the estimate leaves one frame. An offset equal to it leaves zero,
        // and loadFrame then returns no GIF or video frames.
        estimatedFrames = offset > estimatedFrames ? 1 : estimatedFrames - offset;
    }

    /**
     * NONE is never assigned, so it is 0, the type given to paths with no recognised ending.
     */
    public static int NONE;
    public static int GIF_TYPE = 1;
    public static int VIDEO_TYPE = 2;
    public static int IMAGE_TYPE = 3;

    /**
     * Seconds that one still image counts for in setEstimatedFrames and getDuration.
     */
    public static double IMAGE_DURATION = 0.2;

    public AssetDescriptor(int index, String assetId) {
        this.index = index;
        this.assetId = assetId;
        // Matching is case-sensitive, so a path ending in JPG or jpeg stays NONE, and
        // loadSourceSize and loadFrame do nothing for it.
        type = NONE;
        // The type is chosen by file extension only
        if (assetId.endsWith("gif")) {
            type = GIF_TYPE;
        } else if (assetId.endsWith("mp4") || assetId.endsWith("3gp")){
            type = VIDEO_TYPE;
        } else if (assetId.endsWith("jpg") || assetId.endsWith("png")) {
            type = IMAGE_TYPE;
        }
    }

    public DescriptorHandler getHandler() { return this.handler; }
    public void setHandler(DescriptorHandler handler) { this.handler = handler; }

    public String getAssetId() {
        return assetId;
    }

    public int getType() {
        return type;
    }

    public int getEstimatedFrames() {
        return estimatedFrames;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    /**
     * NONE leaves size unchanged. The GIF and video readers also store frames and
     * duration_millisec as a side effect.
     */
    public void loadSourceSize() {
        if (type == GIF_TYPE) {
            size = getGifSize();
        } else if (type == VIDEO_TYPE) {
            size = getVideoSize();
        } else if (type == IMAGE_TYPE) {
            size = getImageSize();
        }
    }

    /**
     * Uses a cover fit: the scale is the larger of the two target-to-source ratios, the centred
     * source crop of stdSize divided by that scale is cut out, and createBitmap scales it to
     * stdSize. Example: a 400x300 source with stdSize 200x200 gives scale max(0.5, 0.667) = 0.667
     * and a 300x300 crop at x 50, y 0. GIF and video yield up to estimatedFrames bitmaps and an
     * image yields one.
     */
    public List<Bitmap> loadFrame(Size stdSize) {
        List<Bitmap> frameBitmaps = new ArrayList<Bitmap>();
        if (type == GIF_TYPE) {
            Matrix m = new Matrix();
            GifDecoder decoder = new GifDecoder();
            decoder.load(assetId);
            float scale = Math.max((float) stdSize.getWidth() / size.getWidth(), (float) stdSize.getHeight() / size.getHeight());
            int scaledWidth = Math.round(stdSize.getWidth() / scale);
            int scaledHeight = Math.round(stdSize.getHeight() / scale);
            int x = (int)(size.getWidth() * 0.5 - scaledWidth/2);
            int y = (int)(size.getHeight() * 0.5 -  scaledHeight/2);
            // Clamping keeps the crop origin between 0 and the last position where the crop still
            // fits in the source.
            x = Math.max(Math.min(x, size.getWidth()  - scaledWidth), 0);
            y = Math.max(Math.min(y, size.getHeight() - scaledHeight), 0);

            m.postScale(scale, scale);
            int count = decoder.frameNum();

            for (int f = 0; f < estimatedFrames; f++) {
                // Samples evenly with the integer step count / estimatedFrames, so 30 frames with
                // 10 wanted gives indices 0, 3, ..., 27. When estimatedFrames exceeds count the
                // step is 0 and every sample is frame 0.
                bitmap = decoder.frame(count / estimatedFrames * f);
                Bitmap bitmap2 = Bitmap.createBitmap(bitmap, x, y, scaledWidth, scaledHeight, m, true);
                bitmap.recycle();
                frameBitmaps.add(bitmap2);
            }
        } else if (type == VIDEO_TYPE) {
            FrameGrabber frameGrabber = new  FrameGrabber();
            frameGrabber.setDataSource(assetId);
            frameGrabber.setTargetSize(size.getWidth(), size.getHeight());
            frameGrabber.init();
            SystemClock.sleep(1500);
            float scale = Math.max((float) stdSize.getWidth() / size.getWidth(), (float) stdSize.getHeight() / size.getHeight());
            int scaledWidth = Math.round(stdSize.getWidth() / scale);
            int scaledHeight = Math.round(stdSize.getHeight() / scale);
            int x = (int)(size.getWidth() * 0.5 - scaledWidth/2);
            int y = (int)(size.getHeight() * 0.5 -  scaledHeight/2);
            x = Math.max(Math.min(x, size.getWidth()  - scaledWidth), 0);
            y = Math.max(Math.min(y, size.getHeight() - scaledHeight), 0);
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            double duration = duration_millisec;
            for (int f = 0; f < estimatedFrames; f++) {
                // Example: 4700 / 5 = 940, giving seek points 0, 940, 1880 ms and so on.
                int seek = (int) (duration / estimatedFrames) * f;
                // seek is in milliseconds and is multiplied by 1000 for the grabber's time
                // argument. A null frame ends sampling early, so the list can be shorter than
                // estimatedFrames.
                bitmap = frameGrabber.getFrameAtTime(seek * 1000L);
                if (bitmap == null) {
                    break;
                }
                Bitmap bitmap2 = Bitmap.createBitmap(bitmap, x, y, scaledWidth, scaledHeight, m, true);
                bitmap.recycle();
                frameBitmaps.add(bitmap2);
            }
            frameGrabber.release();
        } else if (type == IMAGE_TYPE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(assetId, options);
            Matrix m = new Matrix();
            int sWidth  = size.getWidth();
            int sHeight = size.getHeight();
            int tWidth  = stdSize.getWidth();
            int tHeight = stdSize.getHeight();
            try {
                ExifInterface exif = new ExifInterface(assetId);
                int rotation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Dimensions are swapped for images stored rotated by 90 or 270 degrees
                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        m.postRotate(90);
                        // size already holds the displayed dimensions from getImageSize, so
                        // swapping restores the stored pixel dimensions the crop is cut from. The
                        // target is swapped too, so that after the 90 degree rotation the result
                        // matches stdSize.
                        sWidth = size.getHeight();
                        sHeight = size.getWidth();
                        tWidth = stdSize.getHeight();
                        tHeight = stdSize.getWidth();
                        break;
                    }
                    // A 180 degree turn keeps both dimensions.
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        m.postRotate(180);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        m.postRotate(270);
                        sWidth = size.getHeight();
                        sHeight = size.getWidth();
                        tWidth = stdSize.getHeight();
                        tHeight = stdSize.getWidth();
                        break;
                    }
                }
            } catch (IOException e) {
                // Without readable EXIF data the image is cropped unrotated.
                e.printStackTrace();
            }


            // The crop is taken in stored orientation, and the matrix then rotates and scales it
            // in the single createBitmap call.
            float scale = Math.max((float) tWidth / sWidth, (float) tHeight / sHeight);
            int scaledWidth = Math.round(tWidth / scale);
            int scaledHeight = Math.round(tHeight / scale);
            int x = (int)(sWidth * 0.5 - scaledWidth/2);
            int y = (int)(sHeight * 0.5 -  scaledHeight/2);
            x = Math.max(Math.min(x, sWidth  - scaledWidth), 0);
            y = Math.max(Math.min(y, sHeight - scaledHeight), 0);
            m.postScale(scale, scale);
            frameBitmaps.add(Bitmap.createBitmap(bitmap, x, y, scaledWidth, scaledHeight, m, true));
            bitmap.recycle();
        }


        return frameBitmaps;
    }

    /**
     * Decodes the whole GIF only to read its dimensions and frame count.
     */
    private Size getGifSize() {
        GifDecoder decoder = new GifDecoder();
        decoder.load(assetId);
        int width = decoder.width();
        int height = decoder.height();
        frames = decoder.frameNum();
        return new Size(width, height);
    }

    private Size getImageSize() {
        int width = 0, height = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(assetId, options);
        width = options.outWidth;
        height = options.outHeight;
        try {
            ExifInterface exif = new ExifInterface(assetId);
            int rotation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Width and height are swapped for 90 and 270 degrees so that size describes the image
            // as displayed; loadFrame relies on this when it swaps them back.
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    width = options.outHeight;
                    height = options.outWidth;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    width = options.outHeight;
                    height = options.outWidth;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Size(width, height);
    }

    @SneakyThrows
    private Size getVideoSize() {
        int width = 0;
        int height = 0;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(assetId);
            // The first decodable frame supplies the size. A null frame makes getWidth throw, and
            // the retriever is still released by the finally block.
            Bitmap frame = mediaMetadataRetriever.getFrameAtTime();
            width = frame.getWidth();
            height = frame.getHeight();

            //Duration
            duration_millisec = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Example: a 5000 ms clip is stored as 4700.
            duration_millisec = duration_millisec - 300;
        } finally {
            mediaMetadataRetriever.release();
        }
        return new Size(width, height);
    }

    public double getDuration(int downsample) {
        // GIF gives the integer frames / downsample, and a downsample of 0 throws
        // ArithmeticException. Video gives whole seconds, e.g. 4700 gives 4. Image gives
        // IMAGE_DURATION, 0.2.
        return  type == GIF_TYPE ? frames / downsample : type == VIDEO_TYPE ? (duration_millisec / 1000) : type == IMAGE_TYPE ? IMAGE_DURATION : 0.0;
    }
}
