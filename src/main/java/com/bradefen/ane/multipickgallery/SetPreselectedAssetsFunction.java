/*
 * Turns the ActionScript Array in args[0] into a list of path strings and hands the whole list to
 * the context's setPreselectedAssets. A null args[0] stores an empty list.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;

/**
 * Stores the paths, an ActionScript Array of String in args[0], that the picker shows as already
 * selected. Returns null.
 */
public class SetPreselectedAssetsFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            // A null args[0] casts to null and leaves the list empty. A non-array object throws
            // ClassCastException, which the catch below logs.
            FREArray array = (FREArray) args[0];
            ArrayList<String> paths = new ArrayList<String>();
            if (array != null) {
                for (long i = 0; i < array.getLength(); i++) {
                    // A null or non-string element throws and ends the loop early, so
                    // setPreselectedAssets is not called and this call changes nothing.
                    paths.add(array.getObjectAt(i).getAsString());
                }
            }
            extContext.setPreselectedAssets(paths);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
