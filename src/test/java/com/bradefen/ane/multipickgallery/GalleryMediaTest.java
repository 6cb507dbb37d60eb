/*
 * Runs jobs G6 to G11 end to end through GalleryHost, the way the ActionScript side calls them.
 * Each test makes its own media, calls a context function by name, runs any started services,
 * waits for the status event, and then reads the result back through the getter functions,
 * checking sizes, frame counts and bytes. A single host holds the context for each test, so a
 * getter reflects the most recent load made in that test. Every clip is passed to describe before
 * a video job uses it.
 */
package com.bradefen.ane.multipickgallery;

import static com.bradefen.ane.multipickgallery.GalleryMedia.args;
import static com.bradefen.ane.multipickgallery.GalleryMedia.bytes;
import static com.bradefen.ane.multipickgallery.GalleryMedia.describe;
import static com.bradefen.ane.multipickgallery.GalleryMedia.gifAt;
import static com.bradefen.ane.multipickgallery.GalleryMedia.runStartedServices;
import static com.bradefen.ane.multipickgallery.GalleryMedia.seconds;
import static com.bradefen.ane.multipickgallery.GalleryMedia.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREObject;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.waynejo.androidndkgif.GifDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import mediastore.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs G6 to G11 through the context's functions, on media the tests make. */
@RunWith(RobolectricTestRunner.class)
public class GalleryMediaTest {
    /**
     * One host per test instance; a getter such as getVideoPath answers for the most recent load
     * made on it.
     */
    private final GalleryHost host = new GalleryHost();

    private byte[] fileBytes(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    @Test
    public void g6LoadImageThumbnailAndLoadImage() throws Exception {
        String photo = GalleryHost.image("photo.jpg", 160, 120, 1000).getPath();
        FREObject info = host.call("loadImageThumbnail", args(photo));
        assertEquals(photo, info.getProperty("originalPath").getAsString());
        Bitmap thumbnail = BitmapFactory.decodeFile(info.getProperty("thumbnailPath").getAsString());
        // The thumbnail is 100 wide and keeps the 4:3 ratio: 120 * 100 / 160 = 75.
        assertEquals(100, thumbnail.getWidth());
        assertEquals(75, thumbnail.getHeight());
        assertEquals(0, info.getProperty("orientation").getAsInt());
        // a video the media scanner has not recorded yet has no thumbnail
        String unscanned = video("unscanned.mp4", 16, 16, 2, 10, false);
        info = host.call("loadImageThumbnail", args(unscanned));
        assertEquals(unscanned, info.getProperty("originalPath").getAsString());
        // The path is still echoed back, with a null thumbnailPath rather than an error.
        assertNull(info.getProperty("thumbnailPath").getAsString());

        // shorter side 120 down to 60
        host.call("loadImage", args(photo, 60, 0.8));
        host.awaitEvent("IMAGE_LOADED");
        String copy = host.call("getImagePath").getAsString();
        Bitmap picture = BitmapFactory.decodeFile(copy);
        // Bringing the shorter side from 120 down to 60 halves both sides, so the width 160
        // becomes 80.
        assertEquals(80, picture.getWidth());
        assertEquals(60, picture.getHeight());
        // The byte-array getter must return exactly the file named by getImagePath, so both read
        // the same saved copy.
        assertArrayEquals(fileBytes(copy), bytes(host.call("getImageAsByteArray")));
    }

    @Test
    public void g7LoadVideoMakesAGifThroughEitherService() throws Exception {
        String video = video("clip.mp4", 96, 64, 30, 10, false);
        describe(video);
        // The same assertions run for both load functions, so they must agree on frame count, size
        // and the remembered source.
        for (String function : new String[]{"loadVideo", "loadVideoLegacy"}) {
            // 2 s of the 3 s clip at 5 fps, shorter side 64 down to 32
            host.call(function, args(video, true, 0, 0, 0, 96, 32, 2, 5));
            runStartedServices();
            host.awaitEvent("VIDEO_LOADED");
            String gif = host.call("getVideoPath").getAsString();
            GifDecoder decoder = gifAt(gif);
            // 2 s at 5 fps gives 10 frames.
            assertEquals(function, 10, decoder.frameNum());
            // Halving the shorter side from 64 to 32 halves the width too, from 96 to 48.
            assertEquals(48, decoder.width());
            assertEquals(32, decoder.height());
            // The source path of each load is remembered for getLastVideoFromPath.
            assertEquals(video, host.call("getLastVideoFromPath").getAsString());
            assertArrayEquals(fileBytes(gif), bytes(host.call("getVideoGifAsByteArray")));
        }
    }

    @Test
    public void g7LoadVideoWithoutGifTrimsAtKeyFramesTranscodesAndWritesThePoster() throws Exception {
        String video = video("sound.mp4", 96, 64, 30, 10, true);
        describe(video);
        // 2 s asked: the cut runs on to the next key frame at 2.5 s; the shorter side 64 becomes 48
        host.call("loadVideo", args(video, false, 0, 0, 0, 48, 200, 2, 10));
        runStartedServices();
        host.awaitEvent("VIDEO_LOADED");
        String out = host.call("getVideoPath").getAsString();
        // The output's length, measured in the file itself, shows the cut ending on a key frame
        // and not at the time asked for.
        assertEquals(2.5, seconds(out), 0.01);
        Track track = MovieCreator.build(out).getTracks().get(0);
        // Going from 64 to 48 is a factor of 0.75, so the width 96 becomes 72.
        assertEquals(72, (int) track.getTrackMetaData().getWidth());
        assertEquals(48, (int) track.getTrackMetaData().getHeight());
        // The poster has the transcoded size, 72x48, and not the source's 96x64.
        byte[] poster = bytes(host.call("getVideoPosterByteArray"));
        Bitmap picture = BitmapFactory.decodeByteArray(poster, 0, poster.length);
        assertEquals(72, picture.getWidth());
        assertEquals(48, picture.getHeight());

        // all of a video that is small enough already: nothing to do
        host.call("loadVideoLegacy", args(video, false, 0, 0, 0, 200, 200, 5, 10));
        runStartedServices();
        // With limits of 200 above the 96x64 source and 5 s above its 3 s length, there is nothing
        // to trim or scale, so this event comes instead of VIDEO_LOADED.
        host.awaitEvent("VIDEO_NO_CONVERT_NEEDED");
    }

    @Test
    public void g7TwoLoadsAtOnceKeepTheirFilesApart() throws Exception {
        String longer = video("six.mp4", 96, 64, 60, 10, true);
        String shorter = video("three.mp4", 96, 64, 30, 10, true);
        describe(longer);
        describe(shorter);
        for (String function : new String[]{"loadVideo", "loadVideoLegacy"}) {
            // both calls at one clock time; 4 s of 6 s runs on to the key frame at 5 s, 1 s of 3 s
            // to 2.5 s, and each trimmed copy is brought down to 48 from a temporary file
            host.call(function, args(longer, false, 0, 0, 0, 48, 200, 4, 10));
            // Each output path is read right after its call and before any service runs, so a
            // load's path is settled before its task starts.
            String first = host.call("getVideoPath").getAsString();
            host.call(function, args(shorter, false, 0, 0, 0, 48, 200, 1, 10));
            String second = host.call("getVideoPath").getAsString();
            // The two paths must differ even though both calls are made at the same clock time.
            assertNotEquals(function, first, second);
            runStartedServices();
            // the clock stays still until both tasks have named their temporary files
            for (int i = 0; i < 30000 && !(new File(first).exists() && new File(second).exists()); i++) {
                Thread.sleep(1);
            }
            host.awaitEvent("VIDEO_LOADED");
            host.awaitEvent("VIDEO_LOADED");
            // Each path holds its own clip's trimmed length, so neither task wrote over the
            // other's file.
            assertEquals(function, 5.0, seconds(first), 0.01);
            assertEquals(function, 2.5, seconds(second), 0.01);
        }
    }

    @Test
    public void g7CancelLoadVideoStopsTheTranscode() throws Exception {
        String video = video("long.mp4", 160, 96, 60, 10, false);
        describe(video);
        // 10 s asked of a 6 s clip, brought from 160x96 down to 48x48, so a transcode has to run.
        host.call("loadVideo", args(video, false, 0, 0, 0, 48, 48, 10, 10));
        String out = host.call("getVideoPath").getAsString();
        runStartedServices();
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s for the output file to appear, so that the cancel lands while the
        // transcode is running rather than before it starts.
        while (!new File(out).exists() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        host.call("cancelLoadVideo");
        // A cancelled load reports a loading error, not success.
        host.awaitEvent("VIDEO_LOADING_ERROR");
    }

    @Test
    public void g8ConvertToGifJoinsAnImageAGifAndAVideo() throws Exception {
        String clip = video("clip.mp4", 96, 64, 30, 10, false);
        describe(clip);
        // The paths go in an FREArray that starts at length 0 and grows with each setObjectAt.
        FREArray paths = FREArray.newArray(0);
        paths.setObjectAt(0, FREObject.newObject(GalleryMedia.image("still.jpg", 96, 64, Bitmap.CompressFormat.JPEG)));
        paths.setObjectAt(1, FREObject.newObject(GalleryMedia.gif("moving.gif", 64, 64, 4)));
        paths.setObjectAt(2, FREObject.newObject(clip));
        // fps 10, 2 (frames: 500 ms each, sampling every 2nd), no cross-fade, shorter side 48
        host.call("convertToGIF", paths, FREObject.newObject(10), FREObject.newObject(2), FREObject.newObject(0),
                FREObject.newObject(48));
        runStartedServices();
        host.awaitEvent("CONVERTED_TO_GIF");
        String gif = host.call("getConvertedGIFPath").getAsString();
        GifDecoder decoder = gifAt(gif);
        // 1 for the still, 9 for the GIF, 9 for the video
        assertEquals(19, decoder.frameNum());
        // Inputs of 96x64, 64x64 and 96x64 together still give a 48x48 output.
        assertEquals(48, decoder.width());
        assertEquals(48, decoder.height());
        // the video's frames span the clip: its last is 2.4 s in, far redder than its first
        assertTrue(Color.red(decoder.frame(18).getPixel(24, 24)) - Color.red(decoder.frame(10).getPixel(24, 24)) > 150);
        // As with the other jobs, the byte getter returns exactly the file at the reported path.
        assertArrayEquals(fileBytes(gif), bytes(host.call("getConvertedGIFAsByteArray")));
    }

    @Test
    public void g9CreateGifWritesTheBitmapDataFrames() throws Exception {
        // Starts an empty 64x48 GIF; frames are then added one at a time, and finishGif writes the
        // file.
        host.call("createGif", args(10, 0, 64, 48));
        for (Byte[] argb : new Byte[][]{{-1, -1, 0, 0}, {-1, 0, -1, 0}, {-1, 0, 0, -1}}) {
            // Each frame is one solid colour, given as a 4-byte pattern: -1, -1, 0, 0 and so on,
            // read as A, R, G, B.
            host.call("addFrameToGif", FREBitmapData.newBitmapData(64, 48, false, argb));
        }
        host.call("finishGif");
        // The event is awaited before the path is read, so the file is complete when it is
        // decoded.
        host.awaitEvent("GENERATE_GIF_SUCCESS");
        GifDecoder decoder = gifAt(host.call("getGeneratedGIFPath").getAsString());
        assertEquals(3, decoder.frameNum());
        assertEquals(64, decoder.width());
        assertEquals(48, decoder.height());
        // Robolectric's bitmaps keep their bytes B, G, R, A (a device's: R, G, B, A), so the red and
        // blue frames come out swapped here; green is the same either way
        assertEquals(Color.GREEN, decoder.frame(1).getPixel(5, 5));

        // a second GIF right after goes to a new file and leaves the first as it was
        String first = host.call("getGeneratedGIFPath").getAsString();
        // A second GIF is started right away and finished with no frames.
        host.call("createGif", args(10, 0, 64, 48));
        host.call("finishGif");
        // A new path proves that each GIF gets its own file.
        assertFalse(first.equals(host.call("getGeneratedGIFPath").getAsString()));
        // The first file still decodes with its three frames.
        assertEquals(3, gifAt(first).frameNum());
    }

    @Test
    public void g10SaveToCameraRollStoresEachKindInTheMediaStore() throws Exception {
        // Each row holds the source file, the MIME type the media store must record, and the
        // extension the stored copy must end with.
        String[][] media = {
                {GalleryMedia.image("a.jpg", 16, 16, Bitmap.CompressFormat.JPEG), "image/jpeg", ".jpg"},
                {GalleryMedia.image("a.png", 16, 16, Bitmap.CompressFormat.PNG), "image/png", ".png"},
                {GalleryMedia.gif("a.gif", 16, 16, 2), "image/gif", ".gif"},
                {video("a.mp4", 16, 16, 2, 10, false), "video/mp4", ".mp4"}};
        for (String[] item : media) {
            // Only the bytes are passed, so the job has to tell the media type from the content
            // itself.
            host.call("saveToCameraRoll", GalleryMedia.byteArray(fileBytes(item[0])));
            host.awaitEvent("SAVED_TO_CAMERA_ROLL");
            // Videos are looked up in the video collection; every image, GIF and PNG included, in
            // the images collection.
            Uri collection = item[1].startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Sorting by _id in descending order puts the entry just added first.
            try (Cursor row = GalleryMedia.app().getContentResolver().query(collection, new String[]{
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA}, null, null, "_id DESC")) {
                row.moveToFirst();
                assertEquals(item[1], row.getString(0));
                assertTrue(row.getString(1), row.getString(1).contains("Pictures/Eventer/")
                        && row.getString(1).endsWith(item[2]));
                // The stored copy must match the source byte for byte.
                assertArrayEquals(fileBytes(item[0]), fileBytes(row.getString(1)));
            }
        }
        host.call("refreshGallery", args(media[0][0]));
        // refreshGallery hands the path to the media scanner, whose saved paths the shadow
        // records.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(media[0][0]));
    }

    @Test
    public void g11ASharedFileWithNoNameToAskIsStoredToo() throws Exception {
        // the app was opened by an intent with no action: nothing is shared
        assertEquals(0, ((FREArray) host.call("getListOfSharedAssets")).getLength());

        File photo = new File(GalleryMedia.image("plain.jpg", 16, 16, Bitmap.CompressFormat.JPEG));
        // an older app shares the file itself, so there is no provider to ask for its name
        Intent share = new Intent(Intent.ACTION_SEND);
        // A file URI with an empty label, so there is no content provider to ask for the file's
        // name.
        share.setClipData(ClipData.newRawUri("", Uri.fromFile(photo)));
        // The intent is replaced after the first call, so the shared list is rebuilt from the
        // activity's current intent on each call.
        host.airActivity.get().setIntent(share);

        FREArray list = (FREArray) host.call("getListOfSharedAssets");
        assertEquals(1, list.getLength());
        // The listed path holds the same bytes as the shared file.
        assertArrayEquals(fileBytes(photo.getPath()), fileBytes(list.getObjectAt(0).getProperty("path").getAsString()));
    }

    @Test
    public void g11SharedFilesAreCopiedListedAndRemoved() throws Exception {
        File photo = new File(GalleryMedia.image("shared.jpg", 16, 16, Bitmap.CompressFormat.JPEG));
        File clip = new File(video("shared.mp4", 16, 16, 2, 10, false));
        // another app shares the two through the media store's content URIs
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Each file is scanned into the media store and shared by the content URI that scanFile
        // returns.
        ClipData clipData = ClipData.newRawUri("", MediaStoreProvider.scanFile(GalleryMedia.app(), photo));
        clipData.addItem(new ClipData.Item(MediaStoreProvider.scanFile(GalleryMedia.app(), clip)));
        share.setClipData(clipData);
        host.airActivity.get().setIntent(share);

        FREArray list = (FREArray) host.call("getListOfSharedAssets");
        assertEquals(2, list.getLength());
        FREObject first = list.getObjectAt(0);
        // The items keep the order of the clip data, each with its media kind as type.
        assertEquals("image", first.getProperty("type").getAsString());
        assertEquals("video", list.getObjectAt(1).getProperty("type").getAsString());
        assertArrayEquals(fileBytes(photo.getPath()), fileBytes(first.getProperty("path").getAsString()));

        // An item is removed by its filename property, not by its path.
        host.call("removeSharedAsset", first.getProperty("filename"));
        list = (FREArray) host.call("getListOfSharedAssets");
        assertEquals(1, list.getLength());
        assertEquals("video", list.getObjectAt(0).getProperty("type").getAsString());
        // Removal also deletes the listed file from disk, leaving the video as the only item.
        assertFalse(new File(first.getProperty("path").getAsString()).exists());
    }
}
