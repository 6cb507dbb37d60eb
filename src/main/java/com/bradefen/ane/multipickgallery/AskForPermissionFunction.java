package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Opens the permission screen for the Android permission named in args[0]. Returns null. The screen
 * sends PERMISSION_GRANTED or PERMISSION_DENIED.
 */
public class AskForPermissionFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            extContext.startPermissionActivity(args[0].getAsString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
