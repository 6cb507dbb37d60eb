/*
 * Reports the context's isSupported result to ActionScript as a Boolean FREObject.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupportedFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    public IsSupportedFunction() {
    }

    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;

        // The check runs before the try, so only wrapping the value into an FREObject is guarded.
        boolean isSupported = extContext.isSupported();
        FREObject result = null;
        try {
            // If this is called off the runtime's thread, the error is logged and null is returned
            // instead of a Boolean.
            result = FREObject.newObject(isSupported);
        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }
}
