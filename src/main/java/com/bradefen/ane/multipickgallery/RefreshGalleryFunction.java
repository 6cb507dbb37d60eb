package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Asks the media scanner to scan the file whose path is given in args[0]. Returns null.
 */
public class RefreshGalleryFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            extContext.refreshGallery(args[0].getAsString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
