/*
 * Wraps the converted GIF path stored on the context as a string for ActionScript; if wrapping
 * throws FREWrongThreadException, the error is logged and null is returned instead.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetConvertedGifPathFunction implements FREFunction {
	private String TAG = "MultiPickGalleryANE";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject returnRES = null;
		MultiPickGalleryContext aneContext = (MultiPickGalleryContext) context;
		try {
			returnRES = FREObject.newObject(aneContext.getConvertedGifPath());
		} catch (FREWrongThreadException e) {
			Log.e(TAG, e.toString());
		}
		return returnRES;
	}
}
