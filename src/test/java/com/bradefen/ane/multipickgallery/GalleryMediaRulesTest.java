/*
 * Checks, under Robolectric, the smaller rules that the gallery's media jobs depend on: header
 * sniffing in FileType, output sizing in GifHelper, pixel channel conversions, key-frame trimming
 * in Mp4Cutter2, and the error events that broken, missing or duration-less inputs must end in.
 * Every input is generated at test time through the GalleryMedia helpers. The video tests keep one
 * order: start the job with host.call, then runStartedServices, then awaitEvent. The error tests
 * then scan the host's recorded events to prove that no success event was sent beside the error.
 */
package com.bradefen.ane.multipickgallery;

import static com.bradefen.ane.multipickgallery.GalleryMedia.args;
import static com.bradefen.ane.multipickgallery.GalleryMedia.describe;
import static com.bradefen.ane.multipickgallery.GalleryMedia.file;
import static com.bradefen.ane.multipickgallery.GalleryMedia.gifAt;
import static com.bradefen.ane.multipickgallery.GalleryMedia.runStartedServices;
import static com.bradefen.ane.multipickgallery.GalleryMedia.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.util.Size;

import com.adobe.fre.FREBitmapData;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The rules the media jobs rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class GalleryMediaRulesTest {

    /**
     * Reads the whole file but passes only its first ten bytes to the header check, so the test
     * sees just what FileType sees from the start of a file.
     */
    private static int signatureOf(String path) throws Exception {
        return FileType.getSignatureIdFromHeader2(Arrays.copyOf(Files.readAllBytes(Paths.get(path)), 10));
    }

    @Test
    public void fileTypeTellsTheFourKindsApartAndTakesAnUnknownHeaderForJpeg() throws Exception {
        assertEquals(FileType.SIGNATURE_ID_JPEG, signatureOf(GalleryMedia.image("a.jpg", 8, 8, Bitmap.CompressFormat.JPEG)));
        assertEquals(FileType.SIGNATURE_ID_PNG, signatureOf(GalleryMedia.image("a.png", 8, 8, Bitmap.CompressFormat.PNG)));
        assertEquals(FileType.SIGNATURE_ID_GIF, signatureOf(GalleryMedia.gif("a.gif", 8, 8, 1)));
        assertEquals(FileType.SIGNATURE_ID_MP4, signatureOf(video("a.mp4", 16, 16, 1, 10, false)));
        // Text that matches no known header still comes back as the JPEG id, so JPEG is the
        // fallback rather than an error value.
        assertEquals(FileType.SIGNATURE_ID_JPEG, FileType.getSignatureIdFromHeader2("not media".getBytes("US-ASCII")));
    }

    /**
     * Builds one AssetDescriptor per width and height pair in sides, so sides must have an even
     * length; with no pairs the helper gets an empty list.
     */
    private static Size minSize(int minimum, int... sides) {
        java.util.ArrayList<AssetDescriptor> assets = new java.util.ArrayList<AssetDescriptor>();
        for (int i = 0; i < sides.length; i += 2) {
            AssetDescriptor asset = new AssetDescriptor(i, "a.jpg");
            asset.setSize(new Size(sides[i], sides[i + 1]));
            assets.add(asset);
        }
        return GifHelper.minSize(assets, minimum);
    }

    @Test
    public void gifHelperSetsTheShorterSideToTheMinimum() {
        // With no assets at all the result is a square of the minimum, 240 by 240.
        assertEquals(new Size(240, 240), minSize(240));
        // Scaling 1920x1080 so that its height is 240 gives a width of 1920 * 240 / 1080 = 426.67,
        // and the expected 426 shows that the fraction is dropped.
        assertEquals(new Size(426, 240), minSize(240, 1920, 1080));
        assertEquals(new Size(240, 426), minSize(240, 1080, 1920));
        // landscape then portrait: each fixes a different side, leaving a square
        assertEquals(new Size(240, 240), minSize(240, 1920, 1080, 1080, 1920));
    }

    @Test
    public void colourConversionsKeepTheAlphaTheyAreGiven() throws Exception {
        // an opaque pixel: its low byte 0x80 becomes the alpha, its alpha 0xFF the red
        Bitmap opaque = Bitmap.createBitmap(new int[]{0xFF102080}, 1, 1, Bitmap.Config.ARGB_8888);
        int argb = CreateGifFromImages.RGBA2ARGB(opaque).getPixel(0, 0);
        assertEquals(0x80, Color.alpha(argb));
        assertEquals(0xFF, Color.red(argb));
        // a half-transparent green BitmapData keeps its alpha when red and blue are swapped
        Bitmap frame = BitmapDataUtils.getBitmap(FREBitmapData.newBitmapData(4, 4, true, new Byte[]{-128, 0, -128, 0}));
        assertEquals(Color.argb(128, 0, 255, 0), frame.getPixel(1, 1));
    }

    @Test
    public void noFramePathsReadAsNull() {
        // A fresh context that has collected no frames answers with null rather than an empty
        // list, so callers must check for null.
        assertNull(((MultiPickGalleryContext) new GalleryHost().context).listOfFramesPaths());
    }

    @Test
    public void mp4Cutter2WidensTheCutToKeyFrames() throws Exception {
        // 6 s at 10 fps, key frames at 0, 2.5 and 5 s
        String in = video("six.mp4", 64, 48, 60, 10, false);
        String out = file("cut.mp4");
        // A cut asked for from 3 s to 4 s moves back to the key frame at 2.5 s and forward to the
        // one at 5 s, which leaves 2.5 s at 10 fps, or 25 samples.
        Mp4Cutter2.startTrim(in, out, 3000, 4000);
        Track track = MovieCreator.build(out).getTracks().get(0);
        assertEquals(25, track.getSamples().size());
        // Sync sample numbers in an MP4 are 1-based, so 1 means that the cut opens on a key frame.
        assertEquals(1, track.getSyncSamples()[0]);
        // The duration in timescale units, divided by the timescale, gives seconds; multiplied by
        // 10 fps it must come to 25 frames, within 0.01.
        assertEquals(25, track.getDuration() / (double) track.getTrackMetaData().getTimescale() * 10, 0.01);
        // an end past the last key frame runs on to the end: 2.5 to 6 s
        Mp4Cutter2.startTrim(in, out, 3000, 5500);
        // 35 samples are 3.5 s at 10 fps, from the key frame at 2.5 s to the end at 6 s.
        assertEquals(35, MovieCreator.build(out).getTracks().get(0).getSamples().size());
    }

    @Test
    public void videoToGifEndsAtTheLastPictureWhenTheSoundRunsOn() throws Exception {
        // 1.2 s of picture, 2.09 s of sound: frames past 1.2 s are missing
        String clip = video("short.mp4", 64, 48, 12, 10, true);
        describe(clip);
        GalleryHost host = new GalleryHost();
        // Both load functions must stop at the first missing frame and still report VIDEO_LOADED.
        for (String function : new String[]{"loadVideo", "loadVideoLegacy"}) {
            host.call(function, args(clip, true, 0, 0, 0, 64, 48, 5, 5));
            runStartedServices();
            // The event is awaited before getVideoPath is read, so the GIF is complete when it is
            // decoded.
            host.awaitEvent("VIDEO_LOADED");
            // 8 frames 223 ms apart are asked for; the 6th, at 1338 ms, is missing and ends the GIF
            assertEquals(function, 5, gifAt(host.call("getVideoPath").getAsString()).frameNum());
        }
    }

    @Test
    public void loadingAVideosFramesLeavesNoFileOpen() throws Exception {
        String clip = video("frames.mp4", 64, 48, 20, 10, false);
        describe(clip);
        AssetDescriptor asset = new AssetDescriptor(0, clip);
        asset.loadSourceSize();
        // 1.7 s of the 2 s clip counts as 1 whole second: 2 frames at 2 fps
        asset.setEstimatedFrames(2, 1, 1, 0);
        // A first load runs before the descriptor count is taken, so anything opened once and kept
        // for the whole process is not counted as a leak.
        asset.loadFrame(new Size(32, 32));
        // Counts the process's descriptors through the JVM's Unix bean, so this test needs a
        // Unix-like host.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 5; i++) {
            assertEquals(2, asset.loadFrame(new Size(32, 32)).size());
        }
        // After five more loads the count must match exactly; a retriever or stream left open on
        // each load would raise it.
        assertEquals(open, os.getOpenFileDescriptorCount());
    }

    @Test
    public void anImageThatCannotBeDecodedEndsInAnErrorEvent() throws Exception {
        GalleryHost host = new GalleryHost();
        String broken = file("broken.jpg");
        Files.write(Paths.get(broken), "not an image".getBytes("US-ASCII"));
        ((MultiPickGalleryContext) host.context).resizeImage(broken, 100, 1);
        // The image is resized on the context directly rather than through a named function, and
        // the failure still arrives as an event.
        host.awaitEvent("IMAGE_LOADING_ERROR");
        // Once the error has been taken, no other event may remain queued.
        assertEquals(0, host.events.size());
    }

    @Test
    public void aVideoThatCannotBeTrimmedEndsInAnErrorEventAlone() throws Exception {
        GalleryHost host = new GalleryHost();
        // a file that breaks off halfway, after the header that the platform reads
        String cut = video("broken.mp4", 64, 48, 30, 10, true);
        describe(cut);
        byte[] whole = Files.readAllBytes(Paths.get(cut));
        // The clip has been described before its bytes are cut, so what the platform reports stays
        // whole while the sample data runs short.
        Files.write(Paths.get(cut), Arrays.copyOf(whole, whole.length / 2));
        // a file whose duration the platform does not know
        String timeless = video("timeless.mp4", 64, 48, 30, 10, true);
        describe(timeless);
        // Setting the duration to null makes the retriever report no duration for this path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(timeless),
                MediaMetadataRetriever.METADATA_KEY_DURATION, null);
        for (String clip : new String[]{cut, timeless}) {
            host.call("loadVideo", args(clip, false, 0, 0, 0, 200, 200, 1, 10));
            runStartedServices();
            host.awaitEvent("VIDEO_LOADING_ERROR");
        }
        // The host keeps every event, so this loop proves that neither failing clip also sent
        // VIDEO_LOADED.
        for (String[] event : host.events) {
            assertFalse(event[0], event[0].equals("VIDEO_LOADED"));
        }
    }

    @Test
    public void aMissingFileEndsInAnErrorEventAlone() throws Exception {
        GalleryHost host = new GalleryHost();
        String missing = file("missing.jpg");
        // Loading an image from a path that does not exist must end in the image error event.
        host.call("loadImage", args(missing, 100, 1));
        host.awaitEvent("IMAGE_LOADING_ERROR");
        // Each video function is tried on the missing clip and awaited on its own, so each must
        // send its own error.
        for (String function : new String[]{"loadVideo", "loadVideoLegacy"}) {
            host.call(function, args(file("missing.mp4"), true, 0, 0, 0, 64, 48, 5, 10));
            runStartedServices();
            host.awaitEvent("VIDEO_LOADING_ERROR");
        }
        for (String[] event : host.events) {
            assertFalse(event[0], event[0].equals("VIDEO_LOADED"));
        }
    }
}
