package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Writes a copy of the image at args[0] whose shorter side is args[1] pixels, at JPEG quality
 * args[2] (0 to 1). Returns null; IMAGE_LOADED or IMAGE_LOADING_ERROR follows, and getImagePath
 * then gives the copy's path.
 */
public class LoadImageFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            extContext.resizeImage(args[0].getAsString(), args[1].getAsInt(), args[2].getAsDouble());
        } catch (Exception e) {
            // A missing or undecodable image ends in IMAGE_LOADING_ERROR from resizeImage itself;
            // an argument that can't be read or another failure ends here.
            Log.e(TAG, e.toString());
            extContext.dispatchStatusEventAsync("IMAGE_LOADING_ERROR", "IMAGE_LOADING_ERROR_LEVEL");
        }
        return null;
    }
}
