/*
 * Static helpers for GIF making. They wrap paths into indexed AssetDescriptors, load each asset's
 * source size, pick one frame size shared by all assets, and blend two bitmaps for cross-fades.
 * minSize reads getSize, so loadSize must run on the same descriptors first.
 */
package com.bradefen.ane.multipickgallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

class GifHelper {
    /**
     * Each descriptor's index is its position in the input list.
     */
    public static ArrayList<AssetDescriptor> getDescriptors(ArrayList<String> _assets) {
        ArrayList<AssetDescriptor> descriptors = new ArrayList<>();
        for (int index = 0; index < _assets.size(); index++) {
            String path = _assets.get(index);
            descriptors.add(new AssetDescriptor(index, path));
        }
        return descriptors;
    }

    public static void loadSize(List<AssetDescriptor> _assetsDescriptors) {
        for (AssetDescriptor asset : _assetsDescriptors) {
            asset.loadSourceSize();
        }
    }

    /**
     * With no assets, this returns a minimum-by-minimum square. Otherwise each asset's shorter
     * side is set to _minimum and its longer side is scaled by the same ratio, capped by the
     * running value. For example, with minimum 480 and one 1920x1080 asset, scale is 480/1080,
     * width becomes min(1920, 853) = 853, and the result is 853x480. The side pinned to _minimum
     * follows the last asset's orientation.
     */
    public static Size minSize(List<AssetDescriptor> _assetsDescriptors, int _minimum) {
        if (_assetsDescriptors.isEmpty()) {
            return new Size(_minimum, _minimum);
        }
        int minWidth = _assetsDescriptors.get(0).getSize().getWidth();
        int minHeight = _assetsDescriptors.get(0).getSize().getHeight();
        Size minSize = _assetsDescriptors.get(0).getSize();

        for (AssetDescriptor asset : _assetsDescriptors) {
            Size size = asset.getSize();
            minWidth = Math.min(minSize.getWidth(), size.getWidth());
            minHeight = Math.min(minSize.getHeight(), size.getHeight());
            if (size.getWidth() > size.getHeight()) {
                double scale = (double) _minimum / (double) size.getHeight();
                minWidth = Math.min(minWidth, (int) (size.getWidth() * scale));
                minHeight = _minimum;
            } else {
                double scale = (double) _minimum / (double) size.getWidth();
                minHeight = Math.min(minHeight, (int) (size.getHeight() * scale));
                minWidth = _minimum;
            }
            minSize = new Size(minWidth, minHeight);
        }
        return new Size(minWidth, minHeight);
    }

    /**
     * The result has c's size in ARGB_8888. c is drawn opaque at the origin. s is drawn unscaled
     * at the origin, so any part of s beyond c's bounds is cut off.
     */
    public static Bitmap combineImages(Bitmap c, Bitmap s, int alpha) {
        Bitmap cs = null;

        int width, height = 0;


        width = c.getWidth();
        height = c.getHeight();


        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0f, null);

        // draw the second image over the first with the given alpha
        Paint paint = new Paint();
        // Paint alpha ranges from 0 (invisible) to 255 (opaque).
        paint.setAlpha(alpha);


        comboImage.drawBitmap(s, 0f, 0f, paint);

        return cs;
    }
}
