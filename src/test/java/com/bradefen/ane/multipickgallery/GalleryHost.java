package com.bradefen.ane.multipickgallery;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The AIR runtime's part in the tests: it loads the extension, gives the context the AIR app's
 * activity, calls functions by name and reads the status events.
 */
class GalleryHost {
    final ActivityController<Activity> airActivity = Robolectric.buildActivity(Activity.class).setup();
    final MultiPickGalleryExtension extension = new MultiPickGalleryExtension();
    final FREContext context;
    final Map<String, FREFunction> functions;
    final List<String[]> events = new ArrayList<String[]>();

    GalleryHost() {
        extension.initialize();
        context = extension.createContext("");
        context.setActivity(airActivity.get());
        functions = context.getFunctions();
    }

    FREObject call(String name, FREObject... args) {
        FREFunction function = functions.get(name);
        assertNotNull("no function " + name, function);
        return function.call(context, args);
    }

    /** Runs the main looper and background work until the event with this code arrives. */
    String[] awaitEvent(String code) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] event; (event = context.pollStatusEvent()) != null; ) {
                events.add(event);
            }
            for (String[] event : events) {
                if (event[0].equals(code)) {
                    events.remove(event);
                    return event;
                }
            }
            SystemClock.sleep(10);
        }
        fail("no " + code + " event; got " + events.size() + " others");
        return null;
    }
}
