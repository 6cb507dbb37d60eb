package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Date;

/**
 * Stores the start of the timeframe that the picker and the background listing keep to, from the
 * ActionScript Date in args[0] (its "time" in milliseconds); null clears it. Returns null.
 */
public class SetStartTimeframeDateFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        try {
            extContext.setStartTimeframes(dateFrom(args[0]));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * The Date that an ActionScript Date stands for, or null for null.
     */
    static Date dateFrom(FREObject asDate) throws Exception {
        if (asDate == null) {
            return null;
        }
        return new Date((long) asDate.getProperty("time").getAsDouble());
    }
}
