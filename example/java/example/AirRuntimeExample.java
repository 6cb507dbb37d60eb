package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import dalvik.system.CloseGuard;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.bradefen.ane.multipickgallery.GalleryMedia;
import com.bradefen.ane.multipickgallery.GalleryScreensTest;
import com.bradefen.ane.multipickgallery.MultiPickGalleryActivity;
import com.elsarix.extension.camera.CameraHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import mediastore.MediaStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the AIR runtime's part for one extension, and no more, on Robolectric's Android: it runs
 * the calls file named by the system property "calls" (see example/camera.calls) and prints each
 * call's answer and the status events that follow. A line is either a call, the function's name
 * and its arguments as JSON (strings, numbers, booleans, null, arrays, objects, "$" for the last
 * answer or "$[0].name" a part of it, "/sdcard/..." a path on the device's shared storage,
 * {"ByteArray": "file" or size}, {"BitmapData": [width, height, "rrggbb"]},
 * {"Date": "2024-05-01T12:00:00Z"}), or the host's part, a line starting with "@" (see host()).
 * Between lines it lets the main looper, started services and background work finish.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // images really decoded and encoded
@Config(shadows = {CameraHost.CameraDeviceShadow.class, CameraHost.CaptureSessionShadow.class,
        CameraHost.ImageReaderShadow.class})
public class AirRuntimeExample {
    /** Background work is taken as done once nothing new happens for this long. */
    private static final long QUIET_MS = 500;
    private static final long AWAIT_MS = 120000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> mAnswered = new HashSet<>();
    private final Map<String, Uri> mMedia = new HashMap<>();
    private final List<String> mEvents = new ArrayList<>(); // codes since the last call
    private FREExtension mExtension;
    private FREContext mContext;
    private Map<String, FREFunction> mFunctions;
    private FREObject mAnswer;

    @Test
    public void run() throws Exception {
        // The device: mounted storage with its public folders, and the AIR app's activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CloseGuard.setEnabled(false); // leak warnings go to a device's log, not to the app
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (String dir : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM,
                Environment.DIRECTORY_MOVIES}) {
            Environment.getExternalStoragePublicDirectory(dir).mkdirs();
        }
        mActivities.add(Robolectric.buildActivity(Activity.class).setup());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            String[] words = line.split("\\s+", 2);
            if (line.startsWith("@")) {
                settle(host(words[0].substring(1), words.length > 1 ? words[1].split("\\s+") : new String[0]));
            } else {
                call(words[0], new JSONArray("[" + (words.length > 1 ? words[1] : "") + "]"));
                settle(null);
            }
        }
        print("> dispose");
        mContext.dispose();
        mExtension.dispose();
        settle(null);
    }

    private void call(String name, JSONArray json) throws Exception {
        FREFunction function = mFunctions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("the context has no function " + name);
        }
        FREObject[] args = new FREObject[json.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = fre(json.get(i));
        }
        mEvents.clear();
        try {
            mAnswer = function.call(mContext, args);
            print("  = " + mAnswer);
        } catch (RuntimeException e) { // the runtime hands it to ActionScript as an error
            print("  threw " + e);
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof FREByteArray) { // filled in by the extension
                print("  argument " + (i + 1) + ": " + args[i]);
            }
        }
    }

    /** A JSON value as the ActionScript value that the runtime hands over. */
    private FREObject fre(Object value) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof String && ((String) value).startsWith("$")) {
            FREObject answer = mAnswer; // "$[0].name": a part of the last answer
            Matcher step = Pattern.compile("\\[(\\d+)]|\\.(\\w+)").matcher((String) value);
            while (step.find()) {
                answer = step.group(1) != null ? ((FREArray) answer).getObjectAt(Integer.parseInt(step.group(1)))
                        : answer.getProperty(step.group(2));
            }
            return answer;
        } else if (value instanceof Boolean) {
            return FREObject.newObject((Boolean) value);
        } else if (value instanceof Integer) {
            return FREObject.newObject((Integer) value);
        } else if (value instanceof Number) {
            return FREObject.newObject(((Number) value).doubleValue());
        } else if (value instanceof String) {
            return FREObject.newObject(device((String) value));
        } else if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            FREArray array = FREArray.newArray(json.length());
            for (int i = 0; i < json.length(); i++) {
                array.setObjectAt(i, fre(json.get(i)));
            }
            return array;
        }
        JSONObject json = (JSONObject) value;
        if (json.has("ByteArray")) {
            Object from = json.get("ByteArray");
            byte[] data = from instanceof String ? Files.readAllBytes(Paths.get((String) from)) : new byte[(Integer) from];
            return GalleryMedia.byteArray(data);
        } else if (json.has("BitmapData")) {
            JSONArray size = json.getJSONArray("BitmapData");
            int rgb = Integer.parseInt(size.getString(2), 16);
            return FREBitmapData.newBitmapData(size.getInt(0), size.getInt(1), false,
                    new Byte[]{(byte) 0xFF, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        FREObject object = FREObject.newObject(json.has("Date") ? "Date" : "Object", null);
        if (json.has("Date")) {
            object.setProperty("time", FREObject.newObject((double) Instant.parse(json.getString("Date")).toEpochMilli()));
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext() && !json.has("Date"); ) {
            String key = keys.next();
            object.setProperty(key, fre(json.get(key)));
        }
        return object;
    }

    /**
     * The host's part (the device, its hardware and its user); answers the event code to wait for,
     * if any.
     */
    private String host(String verb, String[] args) throws Exception {
        long start = System.currentTimeMillis();
        switch (verb) {
            case "extension": // the runtime loads the extension and makes its context
                mExtension = (FREExtension) Class.forName(args[0]).getDeclaredConstructor().newInstance();
                mExtension.initialize();
                mContext = mExtension.createContext("");
                mContext.setActivity(mActivities.get(0).get());
                mFunctions = mContext.getFunctions();
                print("  " + mFunctions.size() + " functions");
                return null;
            case "await": // waits for a long job's event, unless it came already
                return mEvents.contains(args[0]) ? null : args[0];
            case "grant": // the user answers the permission dialogs
            case "deny":
                if (verb.equals("grant")) {
                    shadowOf(mApp).grantPermissions(args);
                } else {
                    shadowOf(mApp).denyPermissions(args);
                }
                for (ActivityController<? extends Activity> controller : mActivities) {
                    Activity activity = controller.get();
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    if (request != null && !activity.isFinishing() && mAnswered.add(request)) {
                        int[] results = new int[request.requestedPermissions.length];
                        for (int i = 0; i < results.length; i++) {
                            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
                        }
                        controller.pause();
                        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                        controller.resume();
                    }
                }
                return null;
            case "camera": // a back camera, registered with Robolectric's camera manager
                shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
                CameraHost.addCamera(mApp);
                return null;
            case "preview": // the camera hands the preview reader an NV12 frame: file width height
                byte[] yuv = Files.readAllBytes(Paths.get(args[0]));
                int width = Integer.parseInt(args[1]), height = Integer.parseInt(args[2]);
                byte[] uv = Arrays.copyOfRange(yuv, width * height, yuv.length);
                CameraHost.deliver(new CameraHost.TestImage(ImageFormat.YUV_420_888, width, height,
                        Arrays.copyOf(yuv, width * height), uv, Arrays.copyOfRange(uv, 1, uv.length)));
                return null;
            case "still": // the camera hands the still reader a JPEG
                BufferedImage image = ImageIO.read(new File(args[0]));
                CameraHost.deliver(new CameraHost.TestImage(ImageFormat.JPEG, image.getWidth(), image.getHeight(),
                        Files.readAllBytes(Paths.get(args[0]))));
                return null;
            case "file": // a file on the device's storage, recorded in the media store: file path date
                File file = new File(device(args[1]));
                file.getParentFile().mkdirs();
                Files.copy(Paths.get(args[0]), file.toPath());
                file.setLastModified(Instant.parse(args[2]).toEpochMilli());
                mMedia.put(file.getPath(), MediaStoreProvider.scanFile(mApp, file));
                if (file.getName().endsWith(".mp4")) {
                    GalleryMedia.describe(file.getPath()); // what the platform's retriever reads
                }
                return null;
            case "share": // another app shares files of the media store with the AIR app
                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.setClipData(ClipData.newRawUri("", mMedia.get(device(args[0]))));
                for (int i = 1; i < args.length; i++) {
                    share.getClipData().addItem(new ClipData.Item(mMedia.get(device(args[i]))));
                }
                mActivities.get(0).get().setIntent(share);
                return null;
            case "launch": // the user opens a screen of the app
                mActivities.add(Robolectric.buildActivity(Class.forName(args[0]).asSubclass(Activity.class)).setup());
                return null;
            case "tap": // the user taps the picker's cell, once the grid has stopped filling
                int cell = Integer.parseInt(args[0]);
                for (int seen = -1, cells; System.currentTimeMillis() - start < AWAIT_MS; seen = cells) {
                    settle(null);
                    GridView grid = grid(front().getWindow().getDecorView());
                    cells = grid == null ? 0 : grid.getChildCount();
                    if (cells > cell && cells == seen) {
                        GalleryScreensTest.tap((MultiPickGalleryActivity) front(), cell);
                        return null;
                    }
                }
                print("  no cell " + cell + " on the screen");
                return null;
            case "press": // the user taps the text on the screen in front, once it shows
                String text = String.join(" ", args);
                ArrayList<View> views = new ArrayList<>();
                while (views.isEmpty() && System.currentTimeMillis() - start < AWAIT_MS) {
                    settle(null);
                    front().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
                }
                if (views.isEmpty()) {
                    print("  no \"" + text + "\" on the screen");
                } else {
                    views.get(0).performClick();
                }
                return null;
            default:
                throw new IllegalArgumentException("no host line @" + verb);
        }
    }

    /** The screen in front: the last one started that is not finishing. */
    private Activity front() {
        Activity front = null;
        for (ActivityController<? extends Activity> controller : mActivities) {
            front = controller.get().isFinishing() ? front : controller.get();
        }
        return front;
    }

    /** The first grid on the screen, if any. */
    private static GridView grid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = grid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    /** Prints the line with the device's shared storage and the app's data folder as on a device. */
    private void print(String line) {
        System.out.println(line.replace(Environment.getExternalStorageDirectory().getPath(), "/sdcard")
                .replace(mApp.getDataDir().getPath(), "/data/user/0/" + mApp.getPackageName()));
    }

    /** A path under "/sdcard/" as the path of the device's shared storage. */
    private static String device(String path) {
        return path.startsWith("/sdcard/") ? Environment.getExternalStorageDirectory() + path.substring(7) : path;
    }

    /**
     * Runs the main looper, the services and activities that the extension started and the
     * background work, printing the status events as they arrive, until nothing new happens for
     * QUIET_MS and the awaited event (if any) has come.
     */
    private void settle(String await) throws Exception {
        long start = System.currentTimeMillis(), last = start;
        while (System.currentTimeMillis() - last < QUIET_MS || await != null) {
            if (System.currentTimeMillis() - start > AWAIT_MS) {
                print("  no " + await + " event");
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            boolean busy = false;
            for (Intent intent : shadowOf(mApp).getAllStartedServices()) {
                print("  started service " + intent.getComponent().getClassName());
                busy = true;
            }
            try {
                GalleryMedia.runStartedServices();
            } catch (InvocationTargetException e) { // on a device, the app would stop here
                print("  service threw " + e.getCause());
            }
            for (Intent intent; (intent = shadowOf(mApp).getNextStartedActivity()) != null; busy = true) {
                if (intent.getComponent() == null) {
                    print("  started activity for " + intent.getAction()); // outside the app
                    continue;
                }
                print("  started activity " + intent.getComponent().getClassName());
                Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                mActivities.add(Robolectric.buildActivity(activity, intent).setup());
            }
            for (String[] event; mContext != null && (event = mContext.pollStatusEvent()) != null; busy = true) {
                print("  event " + event[0] + " " + event[1]);
                await = event[0].equals(await) ? null : await;
                mEvents.add(event[0]);
            }
            for (ActivityController<? extends Activity> controller : mActivities) {
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    print("  finished " + controller.get().getClass().getName());
                    controller.pause().stop().destroy();
                    busy = true;
                }
            }
            last = busy ? System.currentTimeMillis() : last;
            Thread.sleep(10);
        }
    }
}
