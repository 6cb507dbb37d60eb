package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Returns a ByteArray with the bytes of the GIF that convertToGIF wrote last, or null when there is
 * none.
 */
public class GetConvertedGifAsByteArrayFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            return FREUtilities.byteArrayFromFile(extContext.getConvertedGifPath());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
