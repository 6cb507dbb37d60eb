/*
 * Entry point that the AIR runtime drives through FREExtension. createContext builds a
 * MultiPickGalleryContext and also keeps it in the public static context field, and dispose clears
 * that field. initialize only logs.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MultiPickGalleryExtension implements FREExtension {
    ////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////
    private static String TAG = MultiPickGalleryExtension.class.getName();
    /**
     * Null before the first createContext and again after dispose; otherwise it holds the context
     * that was created last.
     */
    public static FREContext context;

    ////////////////////////////////////////////////
    // BASE FUNCTIONS
    ////////////////////////////////////////////////
    public void initialize() {
        Log.d(TAG, "NativeExtension initialized.");
    }

    public void dispose() {
        Log.d(TAG, "NativeExtension disposed.");
        context = null;
    }

    /**
     * contextType is ignored, and every call builds a new MultiPickGalleryContext.
     */
    public FREContext createContext(String contextType) {
        // Each call replaces the static field, so only the newest context stays reachable through
        // it.
        context = new MultiPickGalleryContext();
        return context;
    }
}
