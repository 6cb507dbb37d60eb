/*
 * Checks that the extension context exposes its 40 named functions, including a sample of five,
 * and that isSupported answers true.
 */
package com.bradefen.ane.multipickgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiPickGalleryExtensionTest {

    @Test
    public void contextRegistersEveryFunctionAndAnswersIsSupported() throws Exception {
        GalleryHost host = new GalleryHost();

        // A different count means a function was added or dropped without this test changing.
        assertEquals(40, host.functions.size());
        assertTrue(host.functions.keySet().containsAll(java.util.Arrays.asList("openGallery",
                "getKeyboardY", "removeSharedAsset", "finishGif", "getVideoPosterByteArray")));
        assertTrue(host.call("isSupported").getAsBool());
    }
}
