package com.bradefen.ane.multipickgallery;

import android.graphics.Rect;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Returns the y, in pixels, of the top of the soft keyboard: the bottom of the part of the AIR
 * activity's window that stays visible. Without a keyboard it is the bottom of the window.
 */
public class GetKeyboardYFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            Rect visible = new Rect();
            context.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            return FREObject.newObject(visible.bottom);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
