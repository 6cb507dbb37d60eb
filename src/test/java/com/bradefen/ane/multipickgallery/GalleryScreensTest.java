/*
 * Drives the gallery extension through host.call, the way the AIR runtime invokes its named
 * functions, and checks the results on Robolectric screens: device and status-bar info, the Intent
 * extras the setters put on the picker, the picker's listing and selection, background listing of
 * camera-roll files, and the permission and test screens. Each test makes its own GalleryHost and
 * creates media files with GalleryHost.image or GalleryHost.video at times built from T and DAY.
 * It then waits with awaitEvent or idleUntil before asserting, since results arrive through events
 * and later layout passes. openPicker is the shared way in to a fully bound picker grid, and
 * getListOfImages reads back what the extension sent.
 */
package com.bradefen.ane.multipickgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
import static android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs G1 to G5 and G12 through the context's functions and the real screens. */
@RunWith(RobolectricTestRunner.class)
public class GalleryScreensTest {
    /**
     * Fixed base time in epoch milliseconds for the media files; DAY is 24 * 60 * 60 * 1000 ms, so
     * T, T + DAY and T + 2 * DAY give files whose order and formatted dates are known in advance.
     */
    static final long T = 1600000000000L;
    static final long DAY = 86400000L;

    @Test
    public void setupAndDeviceInfo() throws Exception {
        GalleryHost host = new GalleryHost();
        Activity air = host.airActivity.get();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Making the real display 48 px taller than the usable height is what lets
        // getAndroidConfig report 48 for the navigation bar on the next lines.
        display.setRealHeight(air.getResources().getDisplayMetrics().heightPixels + 48);

        FREObject config = host.call("getAndroidConfig");
        assertEquals(24, config.getProperty("statusbar").getAsInt());
        assertEquals(48, config.getProperty("navigationbar").getAsInt());
        // With no keyboard shown, the keyboard's top is expected at the bottom of the usable area,
        // that is, the display metrics' full height.
        assertEquals(air.getResources().getDisplayMetrics().heightPixels, host.call("getKeyboardY").getAsInt());
        host.call("setTranslucentStatusBar");
        // Only these two bits are compared, so other window flags the activity already carries
        // don't affect the check.
        int bars = FLAG_TRANSLUCENT_NAVIGATION | FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        assertEquals(bars, air.getWindow().getAttributes().flags & bars);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                air.getWindow().getDecorView().getSystemUiVisibility());
        // 0 is a fully transparent ARGB colour, so content drawn under the status bar shows
        // through.
        assertEquals(0, air.getWindow().getStatusBarColor());

        File photo = GalleryHost.image("photo.jpg", 300, 300, T);
        host.call("init");
        // init only reports through this event, so getListOfImages is read after it; the single
        // photo created above is the whole expected list.
        host.awaitEvent("NEW_IMAGES_SELECTION");
        assertEquals(Arrays.asList(photo.getPath()), GalleryHost.paths(host.call("getListOfImages")));
    }

    @Test
    public void settersReachThePicker() throws Exception {
        GalleryHost host = new GalleryHost();
        // None of these setters starts anything; their values are held until openGallery builds
        // the picker's Intent, and the assertions below read them back from its extras.
        host.call("setThemeColor", FREObject.newObject(0x112233));
        host.call("setThemeColorBottom", FREObject.newObject(0x445566));
        host.call("setSelectionColor", FREObject.newObject(0x778899));
        host.call("setCheckedImage", FREObject.newObject("/sdcard/check.png"));
        host.call("setPickerSecondaryButtonTitle", FREObject.newObject("MAKE GIF"));
        host.call("setPreselectedAssets", GalleryHost.array("/sdcard/a.jpg", "/sdcard/b.mp4"));
        host.call("setStartTimeframeDate", GalleryHost.date(T));
        host.call("setEndTimeframeDate", GalleryHost.date(T + DAY));
        // The argument true is what makes show_hints true in the extras.
        host.call("openGallery", FREObject.newObject(true));

        Intent intent = shadowOf(host.airActivity.get()).getNextStartedActivity();
        assertEquals(MultiPickGalleryActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertTrue(extras.getBoolean("show_hints"));
        assertEquals(0x112233, extras.getInt("theme_color"));
        assertEquals(0x445566, extras.getInt("theme_color_bottom"));
        assertEquals(0x778899, extras.getInt("selection_background_color"));
        assertEquals("/sdcard/check.png", extras.getString("check_icon_absolute_path"));
        // The extra key is looked up exactly as the picker's Intent spells it; a different
        // spelling would read null.
        assertEquals("MAKE GIF", extras.getString("picker_seccondary_button_title"));
        assertEquals(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.mp4"), extras.getStringArrayList("preselected_assets"));
        // Dates travel as Serializable Date extras, so equality with new Date(T) checks the exact
        // millisecond.
        assertEquals(new Date(T), extras.getSerializable("start_timeframe"));
        assertEquals(new Date(T + DAY), extras.getSerializable("end_timeframe"));
    }

    @Test
    public void pickerListsSelectsAndSendsTheChoice() throws Exception {
        GalleryHost host = new GalleryHost();
        File older = GalleryHost.image("older.jpg", 300, 300, T);
        File clip = GalleryHost.video("clip.mp4", 64, 48, 5, T + DAY);
        // Created with increasing times so that the picker, which lists newest first, shows newer,
        // clip, older at positions 0, 1, 2.
        File newer = GalleryHost.image("newer.png", 300, 300, T + 2 * DAY);
        host.call("setPreselectedAssets", GalleryHost.array(older.getPath()));

        // older is preselected, so openPicker only returns once the cell at position 2 shows its
        // check mark.
        MultiPickGalleryActivity picker = openPicker(host).get();
        assertEquals(Arrays.asList(newer.getPath(), clip.getPath(), older.getPath()), itemPaths(picker));
        assertEquals(View.VISIBLE, ((MultiPickGalleryActivity.ViewHolder) picker.imagegrid.getChildAt(2).getTag())
                .rlSelection.getVisibility());
        // Tapping position 0 selects newer; with the preselected older the count is 2, giving the
        // button text "ADD 2 ITEMS".
        tap(picker, 0);
        TextView add = findText(picker.getWindow().getDecorView(), "ADD ");
        // findText matches by the "ADD " prefix, because the rest of the text carries the count.
        assertEquals("ADD 2 ITEMS", add.getText().toString());
        assertEquals(View.VISIBLE, ((View) add.getParent()).getVisibility());
        add.performClick();
        // The result list is read only after the LIST_OF_IMAGES event, once the picker has handed
        // it over.
        host.awaitEvent("LIST_OF_IMAGES");
        FREArray chosen = (FREArray) host.call("getListOfImages");
        // The preselected older comes before the tapped newer, although the grid shows newer
        // first.
        assertEquals(Arrays.asList(older.getPath(), newer.getPath()), GalleryHost.paths(chosen));
        FREObject first = chosen.getObjectAt(0);
        assertEquals("image", first.getProperty("type").getAsString());
        // For an image the thumbPath is the image file itself; videos get a separate picture,
        // checked by assertThumbnail.
        assertEquals(older.getPath(), first.getProperty("thumbPath").getAsString());
        // The date uses colon-separated fields, "yyyy:MM:dd HH:mm:ss", built from older's time T.
        assertEquals("2020:09:13 12:26:40", first.getProperty("creationDate").getAsString());
        assertTrue(picker.isFinishing());

        // Set on the same host, so the next openPicker carries the new secondary title while older
        // is still preselected from before.
        host.call("setPickerSecondaryButtonTitle", FREObject.newObject("MAKE GIF"));
        picker = openPicker(host).get();
        // Position 1 is the clip; the MAKE GIF button then sends the selection with the MAKE_GIF
        // event instead of LIST_OF_IMAGES.
        tap(picker, 1);
        findText(picker.getWindow().getDecorView(), "MAKE GIF").performClick();
        host.awaitEvent("MAKE_GIF");
        // Index 1, because older, still preselected, takes index 0.
        FREObject video = ((FREArray) host.call("getListOfImages")).getObjectAt(1);
        assertEquals(clip.getPath(), video.getProperty("path").getAsString());
        assertEquals("video", video.getProperty("type").getAsString());
        // Compared with a tolerance of 0.01 because duration is a floating-point number of
        // seconds.
        assertEquals(0.5, video.getProperty("duration").getAsDouble(), 0.01);
        assertThumbnail(clip, video);

        // The controller is kept so the test can move this picker through pause and stop after the
        // back press.
        ActivityController<MultiPickGalleryActivity> left = openPicker(host);
        left.get().onBackPressed();
        left.pause().stop();
        // Leaving by back, without a choice, is reported as CANCEL.
        host.awaitEvent("CANCEL");
    }

    @Test
    public void photoTakenWithTheCameraJoinsTheChoice() throws Exception {
        GalleryHost host = new GalleryHost();
        GalleryHost.image("older.jpg", 300, 300, T);
        // Only older exists while the picker first lists; photo is written afterwards, as a camera
        // shot would be.
        MultiPickGalleryActivity picker = openPicker(host).get();
        File photo = GalleryHost.image("photo.jpg", 300, 300, T + DAY);
        // After the relisting the new photo is chosen without a tap, so ADD sends it alone and
        // older stays out.
        picker.updateUI(); // as the scan of the camera's photo completes
        findText(picker.getWindow().getDecorView(), "ADD ").performClick();
        host.awaitEvent("LIST_OF_IMAGES");
        assertEquals(Arrays.asList(photo.getPath()), GalleryHost.paths(host.call("getListOfImages")));
    }

    @Test
    public void gridCellsShowTheirOwnItemsPicture() throws Exception {
        GalleryHost host = new GalleryHost();
        GalleryHost.image("older.jpg", 300, 300, T);
        MultiPickGalleryActivity picker = openPicker(host).get();
        // Waits until the asynchronous load has put a bitmap into the first cell.
        GalleryHost.idleUntil("pictured", () -> cell(picker, 0).getDrawable() instanceof BitmapDrawable);
        MultiPickGalleryActivity.MediaItem older = picker.imageAdapter.mMediaItems.get(0);
        // The first refresh runs with the thumbnail still held; the second, after the clear, has
        // to load it again, which assertNotNull checks.
        picker.imagegrid.refreshVisibleImages();
        older.img.clear(); // as the collector does with the weakly held thumbnail
        picker.imagegrid.refreshVisibleImages();
        assertNotNull(older.img.get());

        // A later loading step lists a newer photo first; the grid binds the cell at position 0 to it.
        View shown = picker.imagegrid.getChildAt(0);
        // Kept to compare by identity after the cell view is rebound to another item.
        Drawable olderPicture = cell(picker, 0).getDrawable();
        MultiPickGalleryActivity.MediaItem newer = picker.new MediaItem();
        newer.isImage = true;
        newer.path = GalleryHost.image("newer.jpg", 300, 300, T + DAY).getPath();
        // Inserting at 0 shifts older to position 1, so position 0 now belongs to newer.
        picker.imageAdapter.mMediaItems.add(0, newer);
        // Passing the existing cell as convertView reuses it, as the grid does on scroll or
        // relisting.
        picker.imageAdapter.getView(0, shown, picker.imagegrid);
        // A reused cell must not keep older's picture once it is bound to newer.
        assertNotSame(olderPicture, cell(picker, 0).getDrawable());
    }

    @Test
    public void backgroundListingSendsTheItemsAndTheirDates() throws Exception {
        GalleryHost host = new GalleryHost();
        File photo = GalleryHost.image("photo.jpg", 40, 30, T);
        File clip = GalleryHost.video("clip.mp4", 64, 48, 5, T + DAY);
        // A copy of the photo in the extension's own folder, given the newest time; it must be
        // left out of the listing.
        File own = new File(ANEUtils.getValidFolder(host.airActivity.get(), "Eventer"), "made.jpg");
        own.getParentFile().mkdirs();
        Files.copy(photo.toPath(), own.toPath());
        GalleryHost.record(own, T + 2 * DAY);

        host.call("loadAllCameraRollAssets");
        host.awaitEvent("NEW_IMAGES_SELECTION");
        FREArray items = (FREArray) host.call("getListOfImages");
        // Only clip and photo are listed, newest first; the copy in the own folder, though newest,
        // is missing.
        assertEquals(Arrays.asList(clip.getPath(), photo.getPath()), GalleryHost.paths(items));
        FREObject video = items.getObjectAt(0);
        assertEquals("video", video.getProperty("type").getAsString());
        assertEquals(0.5, video.getProperty("duration").getAsDouble(), 0.01);
        // clip was recorded at T + DAY, so its date is one calendar day after the photo's.
        assertEquals("2020:09:14 12:26:40", video.getProperty("creationDate").getAsString());
        assertThumbnail(clip, video);
        assertEquals("image", items.getObjectAt(1).getProperty("type").getAsString());
        FREArray dates = (FREArray) host.call("getListOfImagesDate");
        // The dates list runs parallel to the items list: index 1 holds the photo's date, in the
        // same colon format.
        assertEquals(2, dates.getLength());
        assertEquals("2020:09:13 12:26:40", dates.getObjectAt(1).getAsString());
    }

    @Test
    public void permissionScreenAsksAndReportsTheAnswer() throws Exception {
        GalleryHost host = new GalleryHost();
        // askFor goes through askForPermission and returns the PermissionActivity it started,
        // which has already requested the permission.
        PermissionActivity screen = askFor(host, Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The answer is fed back with the request code taken from the recorded request, as the
        // system would deliver it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.awaitEvent("PERMISSION_GRANTED");
        // The screen finishes itself once it has reported the answer.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void testScreenButtonsStartThePickerAndThePermissionScreen() throws Exception {
        new GalleryHost();
        File photo = GalleryHost.image("photo.jpg", 300, 300, T);
        // The host is created first for its setup; TestActivity is then built and taken through
        // its full start with setup().
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();

        // This button starts the picker with a "test" string extra, asserted on the started Intent
        // below.
        test.findViewById(R.id.btn_test).performClick();
        MultiPickGalleryActivity picker = GalleryHost.startNext(test, MultiPickGalleryActivity.class).get();
        assertEquals("testextra", picker.getIntent().getStringExtra("test"));
        // Listing happens after start, so the test waits for the one photo to reach the adapter.
        GalleryHost.idleUntil("listed", () -> picker.imageAdapter.getCount() == 1);
        assertEquals(photo.getPath(), picker.imageAdapter.mMediaItems.get(0).path);
        test.findViewById(R.id.btn_launch).performClick();
        // The launch button starts the picker with no extras at all.
        assertNull(GalleryHost.startNext(test, MultiPickGalleryActivity.class).get().getIntent().getExtras());
        test.findViewById(R.id.btn_permissions).performClick();
        PermissionActivity screen = GalleryHost.startNext(test, PermissionActivity.class).get();
        // The permissions button asks for read access to external storage rather than the camera
        // permission used elsewhere.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    /** The item's thumbPath is a picture made from the video, not the video itself. */
    private static void assertThumbnail(File video, FREObject item) throws Exception {
        File thumbnail = new File(item.getProperty("thumbPath").getAsString());
        // A video's thumbPath must point to a different file from the video itself.
        assertNotEquals(video, thumbnail);
        // The clip was created 64 pixels wide, so a decodable thumbnail of width 64 shows it was
        // made from the video's frame.
        assertEquals(64, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
    }

    /**
     * Opens the picker through openGallery and waits until its grid shows every item, checked
     * where preselected, and every video has its thumbnail.
     */
    static ActivityController<MultiPickGalleryActivity> openPicker(GalleryHost host) throws Exception {
        // false leaves show_hints off; the started Intent is then run as a real activity by
        // startNext.
        host.call("openGallery", FREObject.newObject(false));
        ActivityController<MultiPickGalleryActivity> picker = GalleryHost.startNext(host.airActivity.get(),
                MultiPickGalleryActivity.class);
        // Returns only when every laid-out cell matches its item and every item has a cell, so
        // callers can tap cells and read the adapter straight away.
        GalleryHost.idleUntil("shown", () -> {
            CustomGridView grid = picker.get().imagegrid;
            List<MultiPickGalleryActivity.MediaItem> items = picker.get().imageAdapter.mMediaItems;
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Cell i is matched to item i, which holds while the grid shows its first rows
                // from position 0.
                MultiPickGalleryActivity.MediaItem item = items.get(i);
                boolean checked = ((MultiPickGalleryActivity.ViewHolder) grid.getChildAt(i).getTag())
                        .rlSelection.getVisibility() == View.VISIBLE;
                // Not ready while an item's selection lags its preselection, its check mark's
                // visibility disagrees with the selection, or a video still has no thumbnail path.
                if (item.selection != item.shouldBeSelected || checked != item.selection
                        || !item.isImage && item.thumbnailPath == null) {
                    return false;
                }
            }
            // The cell count equals the item count once the whole list is laid out; with fewer
            // cells the check above covered only part of the list.
            return grid.getChildCount() == items.size();
        });
        return picker;
    }

    private static ImageView cell(MultiPickGalleryActivity picker, int cell) {
        // Each cell keeps its ViewHolder as the view's tag; imageview is where the item's picture
        // is drawn.
        return ((MultiPickGalleryActivity.ViewHolder) picker.imagegrid.getChildAt(cell).getTag()).imageview;
    }

    static List<String> itemPaths(MultiPickGalleryActivity picker) {
        List<String> paths = new ArrayList<String>();
        // Paths come in the adapter's order, which is the grid's order, newest first.
        for (MultiPickGalleryActivity.MediaItem item : picker.imageAdapter.mMediaItems) {
            paths.add(item.path);
        }
        return paths;
    }

    static PermissionActivity askFor(GalleryHost host, String permission) throws Exception {
        host.call("askForPermission", FREObject.newObject(permission));
        // askForPermission records a start of PermissionActivity on the host activity; startNext
        // takes that Intent and runs it.
        return GalleryHost.startNext(host.airActivity.get(), PermissionActivity.class).get();
    }

    /** A finger's tap at the middle of the grid's cell. */
    public static void tap(MultiPickGalleryActivity picker, int cell) {
        View view = picker.imagegrid.getChildAt(cell);
        // getLeft and getTop are relative to the grid, which is the view the events are dispatched
        // to, so the point falls in the cell's centre.
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events are built at the same point; a down followed by an up 50 ms later is read as
        // a tap rather than a long press or a move.
        picker.imagegrid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.imagegrid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static TextView findText(View view, String prefix) {
        // Matches by prefix so that texts carrying counts, such as "ADD 2 ITEMS", can be found by
        // their fixed start.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        // Depth-first in child order, so the first matching TextView in layout order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        // null when nothing matches; callers then fail with a NullPointerException at the next
        // call.
        return null;
    }
}
