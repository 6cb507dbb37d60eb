package com.bradefen.ane.multipickgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiPickGalleryExtensionTest {

    @Test
    public void contextRegistersEveryFunctionAndAnswersIsSupported() throws Exception {
        GalleryHost host = new GalleryHost();

        assertEquals(40, host.functions.size());
        assertTrue(host.functions.keySet().containsAll(java.util.Arrays.asList("openGallery",
                "getKeyboardY", "removeSharedAsset", "finishGif", "getVideoPosterByteArray")));
        assertTrue(host.call("isSupported").getAsBool());
    }

    @Test
    public void testActivityInflatesItsLayout() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        assertEquals("Open Activity", ((Button) activity.findViewById(R.id.btn_test)).getText().toString());
    }
}
