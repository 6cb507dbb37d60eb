package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Stores the absolute path of the check icon PNG given in args[0]. Returns null.
 */
public class SetCheckedImageFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            extContext.setCheckedImagePath(args[0] == null ? null : args[0].getAsString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
