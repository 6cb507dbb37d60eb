/*
 * Returns a new ActionScript Object whose statusbar and navigationbar properties hold the bar
 * heights reported by the context. Each caught exception is only logged, and the call returns
 * whatever exists at that point.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class GetAndroidConfigFunction implements FREFunction {
	private String TAG = "MultiPickGalleryANE";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject returnRES = null;
		MultiPickGalleryContext aneContext = (MultiPickGalleryContext) context;
		try {
			// If creating the object fails, returnRES stays null; if a later property fails, the
			// object is returned without it, e.g. with statusbar only.
			returnRES = FREObject.newObject("Object", null);
			FREUtilities.setPropertyToObject(returnRES, "statusbar",
					aneContext.getStatusBarHeight());
			FREUtilities.setPropertyToObject(returnRES, "navigationbar",
					aneContext.getNavigationBarHeight());
		} catch (FREWrongThreadException e) {
			Log.e(TAG, e.toString());
		} catch (FREInvalidObjectException e) {
			Log.e(TAG, e.toString());
		} catch (FRETypeMismatchException e) {
			Log.e(TAG, e.toString());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
		} catch (FREASErrorException e) {
			Log.e(TAG, e.toString());
		} catch (FRENoSuchNameException e) {
			Log.e(TAG, e.toString());
		} catch (FREReadOnlyException e) {
			Log.e(TAG, e.toString());
		}
		// ActionScript must therefore handle a null result or a missing navigationbar.
		return returnRES;
	}
}
