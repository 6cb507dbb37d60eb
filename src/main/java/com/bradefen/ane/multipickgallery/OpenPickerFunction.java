package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Opens the picker screen; args[0] tells whether it shows the swipe hint. Returns null. The screen
 * later sends LIST_OF_IMAGES, MAKE_GIF or CANCEL.
 */
public class OpenPickerFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            extContext.startGalleryActivity(args[0].getAsBool());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
