/*
 * Checks the rules beneath the gallery listing and the permission screen: the timeframe filter's
 * strict ends, that the background listing reads every media store row exactly once across its
 * windows, that each fetch sends the media again and that none is sent without a media store, that
 * every media store cursor gets closed, and that the permission activity reports each answer and
 * finishes. Media is recorded with timestamps around the T and DAY constants shared with
 * GalleryScreensTest. The listed helper runs the same sequence of function call, event wait and
 * getter for every listing check.
 */
package com.bradefen.ane.multipickgallery;

import static com.bradefen.ane.multipickgallery.GalleryScreensTest.DAY;
import static com.bradefen.ane.multipickgallery.GalleryScreensTest.T;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.adobe.fre.FREObject;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The rules that the listing and the permission screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {
    /**
     * One hour in milliseconds, used to place media just inside or just outside the timeframe.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void timeframeKeepsOnlyMediaStrictlyInsideBothEnds() throws Exception {
        GalleryHost host = new GalleryHost();
        File atStart = GalleryHost.image("start.jpg", 300, 300, T);
        File inside = GalleryHost.image("inside.jpg", 300, 300, T + HOUR);
        File after = GalleryHost.image("after.jpg", 300, 300, T + DAY + HOUR);
        File clipInside = GalleryHost.video("inside.mp4", 64, 48, 2, T + 2 * HOUR);
        File clipBefore = GalleryHost.video("before.mp4", 64, 48, 2, T - HOUR);
        // The photo stamped exactly T sits on the start bound and must be left out, as the bounds
        // are strict.
        host.call("setStartTimeframeDate", GalleryHost.date(T));
        host.call("setEndTimeframeDate", GalleryHost.date(T + DAY));
        // Newest first: the clip at T plus 2 h comes before the photo at T plus 1 h.
        List<String> kept = Arrays.asList(clipInside.getPath(), inside.getPath());

        assertEquals(kept, listed(host));
        // The picker screen must show the same list as the background listing.
        assertEquals(kept, GalleryScreensTest.itemPaths(GalleryScreensTest.openPicker(host).get()));
        // With the end cleared to null no bound applies at all: even the clip an hour before the
        // start comes back, and all five are listed newest first.
        host.call("setEndTimeframeDate", (FREObject) null);
        assertEquals(Arrays.asList(after.getPath(), clipInside.getPath(), inside.getPath(), atStart.getPath(),
                clipBefore.getPath()), listed(host));
    }

    @Test
    public void backgroundListingReadsEveryRowOnceAcrossItsWindows() throws Exception {
        GalleryHost host = new GalleryHost();
        File photo = GalleryHost.image("photo0.jpg", 8, 8, T);
        File clip = GalleryHost.video("clip0.mp4", 16, 16, 1, T);
        // 25 copies of each file plus the two originals make 52 rows, each pair stamped 1 ms after
        // the last so that the order is defined.
        for (int i = 1; i < 26; i++) {
            GalleryHost.record(Files.copy(photo.toPath(), GalleryHost.cameraFile("photo" + i + ".jpg").toPath()).toFile(), T + i);
            GalleryHost.record(Files.copy(clip.toPath(), GalleryHost.cameraFile("clip" + i + ".mp4").toPath()).toFile(), T + i);
        }

        List<String> paths = listed(host);
        assertEquals(52, paths.size());
        // The set is as large as the list, so no row was read twice where two windows meet.
        assertEquals(52, new HashSet<String>(paths).size());
    }

    @Test
    public void eachFetchSendsTheMediaAndNoneWithoutAMediaStore() throws Exception {
        GalleryHost host = new GalleryHost();
        File photo = GalleryHost.image("photo.jpg", 8, 8, T);
        // A helper built on the application itself, outside the host's named functions.
        GalleryHelper helper = new GalleryHelper(RuntimeEnvironment.getApplication());
        // Fetching twice must send the same single photo each time, not an empty second batch.
        for (int i = 0; i < 2; i++) {
            helper.fetch();
            host.awaitEvent("NEW_IMAGES_SELECTION");
            assertEquals(Arrays.asList(photo.getPath()), GalleryHost.paths(host.call("getListOfImages")));
        }

        // Registering null for the media store authority removes the provider, and the listing
        // must then come back empty rather than fail.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        assertEquals(Collections.emptyList(), listed(host));
    }

    @Test
    public void mediaStoreCursorsAreClosed() throws Exception {
        GalleryHost host = new GalleryHost();
        // Replaces the media store with a provider that keeps every cursor it returns.
        KeptCursors store = Robolectric.setupContentProvider(KeptCursors.class, MediaStore.AUTHORITY);
        GalleryHost.video("clip.mp4", 64, 48, 2, T);
        listed(host);
        // Ids 1 and 2 cover a thumbnail that is found and one that is not; both lookups must close
        // their cursors.
        assertNotNull(CustomGridView.getVideoThumbnail(RuntimeEnvironment.getApplication(), 1));
        assertNull(CustomGridView.getVideoThumbnail(RuntimeEnvironment.getApplication(), 2));
        for (Cursor cursor : store.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    /** The media store stand-in, keeping every cursor it hands out. */
    public static class KeptCursors extends MediaStoreProvider {
        /**
         * Synchronized, as queries may come from more than one thread.
         */
        final List<Cursor> cursors = Collections.synchronizedList(new ArrayList<Cursor>());

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = super.query(uri, projection, selection, args, order);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void permissionScreenReportsEachAnswerAndCloses() throws Exception {
        GalleryHost host = new GalleryHost();
        String camera = Manifest.permission.CAMERA;
        PermissionActivity screen = GalleryScreensTest.askFor(host, camera);
        // A denial sends PERMISSION_DENIED and the screen finishes.
        screen.onRequestPermissionsResult(123321, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
        host.awaitEvent("PERMISSION_DENIED");
        assertTrue(screen.isFinishing());

        screen = GalleryScreensTest.askFor(host, camera);
        // A grant that comes back with request code 1 instead of 123321 sends no event, yet the
        // screen still finishes.
        screen.onRequestPermissionsResult(1, new String[]{camera}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The main looper is drained so that any posted event would be queued before the null
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.context.pollStatusEvent());
        assertTrue(screen.isFinishing());

        // Once the permission is held, the screen reports PERMISSION_GRANTED without asking, as
        // the null last requested permission shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        screen = GalleryScreensTest.askFor(host, camera);
        host.awaitEvent("PERMISSION_GRANTED");
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertTrue(screen.isFinishing());
    }

    /** The paths that the background listing sends with NEW_IMAGES_SELECTION. */
    private static List<String> listed(GalleryHost host) throws Exception {
        // The event is awaited before the list is read, so getListOfImages returns the finished
        // listing.
        host.call("loadAllCameraRollAssets");
        host.awaitEvent("NEW_IMAGES_SELECTION");
        return GalleryHost.paths(host.call("getListOfImages"));
    }
}
