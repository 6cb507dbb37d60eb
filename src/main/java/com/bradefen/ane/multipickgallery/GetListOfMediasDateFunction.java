package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;

/**
 * Returns the creation dates ("yyyy:MM:dd HH:mm:ss", UTC) of the items that NEW_IMAGES_SELECTION
 * announced, as an ActionScript Array of String. Take-once, like getListOfImages: null when no new
 * list has arrived since the last call.
 */
public class GetListOfMediasDateFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        FREArray result = null;
        try {
            ArrayList<String> dates = extContext.listOfDates();
            if (dates != null) {
                result = FREArray.newArray(dates.size());
                for (int i = 0; i < dates.size(); i++) {
                    result.setObjectAt(i, FREObject.newObject(dates.get(i)));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }
}
