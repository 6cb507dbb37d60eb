/*
 * Forwards an ActionScript call to MultiPickGalleryContext.saveToCameraRoll, passing the first
 * argument unchanged, and always returns null.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class SaveMediaToFileFunction implements FREFunction {
    ////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////
    private String TAG = "MultiPickGalleryANE";

    ////////////////////////////////////////////////
    // INTERFACE FUNCTIONS
    ////////////////////////////////////////////////
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext mContext = (MultiPickGalleryContext) context;
        Log.v(TAG, "SaveMediaToFileFunction");
        // get params
        FREObject byteArray = args[0];
        // Exceptions from saveToCameraRoll are not caught here and propagate out of call.
        mContext.saveToCameraRoll(byteArray);
        return null;
    }
}
