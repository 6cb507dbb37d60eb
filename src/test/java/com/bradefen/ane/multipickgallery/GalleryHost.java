package com.bradefen.ane.multipickgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The AIR runtime's part in the tests: it loads the extension, gives the context the AIR app's
 * activity, calls functions by name and reads the status events. It also does the device's part:
 * the shared storage is mounted, the media store stand-in is registered for the "media" authority,
 * and the media that a test makes on the device's storage is recorded in it as the media scanner
 * would.
 */
class GalleryHost {
    final ActivityController<Activity> airActivity = Robolectric.buildActivity(Activity.class).setup();
    final MultiPickGalleryExtension extension = new MultiPickGalleryExtension();
    final FREContext context;
    final Map<String, FREFunction> functions;
    final List<String[]> events = new ArrayList<String[]>();

    GalleryHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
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

    /** Runs the main looper and background work until the condition holds. */
    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("still not " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }

    /** Starts, as Android would, the activity that the given one asked for, which must be of cls. */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** An ActionScript Date at time ms. */
    static FREObject date(long time) throws Exception {
        FREObject date = FREObject.newObject("Date", null);
        date.setProperty("time", FREObject.newObject((double) time));
        return date;
    }

    /** An ActionScript Array of the strings. */
    static FREArray array(String... values) throws Exception {
        FREArray array = FREArray.newArray(values.length);
        for (int i = 0; i < values.length; i++) {
            array.setObjectAt(i, FREObject.newObject(values[i]));
        }
        return array;
    }

    /** The "path" of each object of the ActionScript Array. */
    static List<String> paths(FREObject array) throws Exception {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < ((FREArray) array).getLength(); i++) {
            paths.add(((FREArray) array).getObjectAt(i).getProperty("path").getAsString());
        }
        return paths;
    }

    /** A file of the device's camera folder, with its parent folders made. */
    static File cameraFile(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Writes a one-colour image (JPEG, or PNG for a ".png" name) of that size to the camera
     * folder, dated at time ms, and records it in the media store.
     */
    static File image(String name, int width, int height, long time) throws IOException {
        File file = cameraFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            GalleryMedia.picture(width, height, 4).compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return record(file, time);
    }

    /** Writes an H.264 MP4 of that size and frame count at 10 fps, dated at time ms, and records it. */
    static File video(String name, int width, int height, int frames, long time) throws IOException {
        File file = cameraFile(name);
        GalleryMedia.encode(file, width, height, frames, 10);
        return record(file, time);
    }

    /** Dates the file at time ms and records it in the media store, as the media scanner would. */
    static File record(File file, long time) throws IOException {
        file.setLastModified(time);
        MediaStoreProvider.scanFile(RuntimeEnvironment.getApplication(), file);
        return file;
    }
}
