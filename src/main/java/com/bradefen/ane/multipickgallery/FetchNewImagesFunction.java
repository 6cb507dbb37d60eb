/*
 * Native-extension entry point that casts the calling context to MultiPickGalleryContext, asks it
 * to fetch new images, and returns null.
 */
package com.bradefen.ane.multipickgallery;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class FetchNewImagesFunction implements FREFunction {
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        MultiPickGalleryContext context = (MultiPickGalleryContext)freContext;
        context.fetchNewImages();
        return null;
    }
}
