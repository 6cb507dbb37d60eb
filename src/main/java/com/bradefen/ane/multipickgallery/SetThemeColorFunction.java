/*
 * Passes the integer colour in args[0] to the context's setThemeColor. A missing or non-numeric
 * argument throws inside the try and is logged, and the function returns null either way.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Stores the picker's top bar colour (0xRRGGBB) given in args[0]. Returns null.
 */
public class SetThemeColorFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            extContext.setThemeColor(args[0].getAsInt());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
