package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Stores the end of the timeframe, from the ActionScript Date in args[0]; null clears it. Returns
 * null.
 */
public class SetEndTimeframeDateFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            extContext.setEndTimeframes(SetStartTimeframeDateFunction.dateFrom(args[0]));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
