package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Stores the title of the picker's secondary button given in args[0]; null means no such button.
 * Returns null.
 */
public class SetPickerSecondaryButtonTitleFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            extContext.setPickerSecondaryButtonTitle(args[0] == null ? null : args[0].getAsString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
