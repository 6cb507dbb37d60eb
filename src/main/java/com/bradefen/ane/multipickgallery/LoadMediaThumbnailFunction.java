/*
 * Resolves a media path passed in from ActionScript to its original path, thumbnail path and
 * orientation, and returns them as a plain ActionScript Object. call chooses the
 * MultiPickGalleryContext lookup by Android level and, below Android Q, by whether the path ends
 * in "mp4". Any exception is logged and the function returns whatever result holds at that point.
 * RGBA2ARGB is a standalone pixel-reordering helper that recycles the bitmap it is given, and call
 * does not use it.
 */
package com.bradefen.ane.multipickgallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class LoadMediaThumbnailFunction implements FREFunction {
    ////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////
    private String TAG = "MultiPickGalleryANE";

    ////////////////////////////////////////////////
    // HELPER FUNCTIONS
    ////////////////////////////////////////////////
    public static Bitmap RGBA2ARGB(Bitmap bitmap)
    {
        // Reads every pixel as a packed int, rotates the bytes of each one into a second array and
        // builds a new ARGB_8888 bitmap of the same size from that array. The input bitmap is
        // recycled before returning, so callers must not use it afterwards.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] lastPixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int pixel = 0;
        int i = pixels.length;
        int pixel2 = 0;
        while ((i--) > 0)
        {
            pixel2 = pixels[pixel];
            // move the lowest byte to the top and shift the other three bytes down
            pixel2 = (pixel2 & 0xff) << 24 | (pixel2 & 0xff000000) >>> 24 << 16 |
                    (pixel2 & 0xff0000) >> 16 << 8 | (pixel2 & 0xff00) >> 8;

            // For 0x11223344 this gives 0x44112233. The >>> on the top byte keeps the sign bit
            // from filling the upper bits before the shift back left.
            lastPixels[pixel] = pixel2;
            pixel++;
        }
        Bitmap converted = Bitmap.createBitmap(lastPixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        // Recycling is done only after createBitmap has copied lastPixels, so the returned bitmap
        // does not depend on the source.
        bitmap.recycle();
        return converted;
    }

    ////////////////////////////////////////////////
    // INTERFACE FUNCTIONS
    ////////////////////////////////////////////////
    public FREObject call(FREContext context, FREObject[] args)
    {
        MultiPickGalleryContext mContext = (MultiPickGalleryContext) context;
        FREObject result = null;
        try {
            MultiPickGalleryContext.MediaInfo mediaInfo;
            String path = args[0].getAsString();
            // From Android Q one context lookup serves every path. Earlier levels take the video
            // lookup only for a case-sensitive "mp4" ending, so "clip.MP4" goes to the image
            // lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                mediaInfo = mContext.getThumbnailPathAndroidQ(path);
            } else {
                if (path.endsWith("mp4")) {
                    mediaInfo = mContext.getVideoThumbPath(path);
                } else {
                    mediaInfo = mContext.getThumbnailPath(path);
                }
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();

            // result is created before any mediaInfo field is read. A failure from here on,
            // including a null mediaInfo, returns this Object with whatever properties were
            // already set, while a failure in the lookup above returns null.
            result = FREObject.newObject("Object", null);
            result.setProperty("originalPath", FREObject.newObject(mediaInfo.originalPath));
            result.setProperty("thumbnailPath", FREObject.newObject(mediaInfo.thumbnailPath));
            result.setProperty("orientation", FREObject.newObject(mediaInfo.orientation));
        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.toString());
        } catch (FREInvalidObjectException e) {
            Log.e(TAG, e.toString());
        } catch (FRETypeMismatchException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        } catch (FREASErrorException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }
}
