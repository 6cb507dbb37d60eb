/*
 * Converts AIR BitmapData to an Android Bitmap with red and blue swapped, and crops and scales
 * bitmaps to a target size with a centred cover fit.
 */
package com.bradefen.ane.multipickgallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Size;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREWrongThreadException;

public class BitmapDataUtils {

	/**
	 * Colour matrix rows for red, green, blue and alpha: red takes the blue input and blue takes
	 * the red, while green and alpha pass through.
	 */
	private static final float[] mBGRToRGBColorTransform =
			new float[]{
					0, 0, 1, 0, 0,
					0, 1, 0, 0, 0,
					1, 0, 0, 0, 0,
					0, 0, 0, 1, 0};

	private static final ColorMatrixColorFilter mColorFilter = new ColorMatrixColorFilter(new ColorMatrix(mBGRToRGBColorTransform));

	public static Bitmap getBitmap(FREBitmapData freBitmap)  throws FREWrongThreadException, FREInvalidObjectException {
		// The BitmapData stays locked between acquire and release while its pixel buffer is
		// copied.
		freBitmap.acquire();
		Bitmap retBitmap = Bitmap.createBitmap(freBitmap.getWidth(), freBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(retBitmap);
		Paint paint = new Paint();
		paint.setColorFilter(mColorFilter);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		retBitmap.copyPixelsFromBuffer(freBitmap.getBits());
		freBitmap.release();
		// Draws the bitmap onto itself through the swap filter; SRC mode replaces each pixel
		// instead of blending it with the existing one.
		canvas.drawBitmap(retBitmap, 0, 0, paint);
		return retBitmap;
	}

	/**
	 * Example: 1920x1080 to 640x640 gives scale 0.593 and a 1080x1080 crop at x 420, y 0, scaled
	 * to 640x640.
	 */
	public static Bitmap resizeBitmap(Bitmap srcBitmap, Size size) {
		Matrix m = new Matrix();
		int tWidth = size.getWidth();
		int tHeight = size.getHeight();
		int sWidth = srcBitmap.getWidth();
		int sHeight = srcBitmap.getHeight();
		float scale = Math.max((float) tWidth / sWidth, (float) tHeight / sHeight);
		int scaledWidth = Math.round(tWidth / scale);
		int scaledHeight = Math.round(tHeight / scale);
		int x = (int)(sWidth * 0.5 - scaledWidth/2);
		int y = (int)(sHeight * 0.5 -  scaledHeight/2);
		x = Math.max(Math.min(x, sWidth  - scaledWidth), 0);
		y = Math.max(Math.min(y, sHeight - scaledHeight), 0);
		m.postScale(scale, scale);
		return Bitmap.createBitmap(srcBitmap, x, y, scaledWidth, scaledHeight, m, true);
	}
}
