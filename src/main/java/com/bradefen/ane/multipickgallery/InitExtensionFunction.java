/*
 * Native function that casts the context to MultiPickGalleryContext, runs its initExtension, and
 * returns null to ActionScript.
 */
package com.bradefen.ane.multipickgallery;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class InitExtensionFunction implements FREFunction {
    public InitExtensionFunction() {
    }

    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        extContext.initExtension();

        return null;
    }
}
