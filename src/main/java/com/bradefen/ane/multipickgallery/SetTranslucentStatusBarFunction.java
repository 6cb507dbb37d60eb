/*
 * Forwards an ActionScript call to MultiPickGalleryContext.setTranslucentBar, ignoring the
 * arguments, and returns null.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class SetTranslucentStatusBarFunction implements FREFunction {
    ////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////

    private String TAG = "MultipickANE";

    ////////////////////////////////////////////////
    // INTERFACE FUNCTIONS
    ////////////////////////////////////////////////

    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext mContext = (MultiPickGalleryContext) context;
        // Only IllegalStateException is caught and logged; other runtime exceptions propagate out
        // of call.
        try {
            mContext.setTranslucentBar();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
        return null;

    }

}
