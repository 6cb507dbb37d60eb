package com.bradefen.ane.multipickgallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.util.Matrix;
import com.waynejo.androidndkgif.GifDecoder;
import com.waynejo.androidndkgif.GifEncoder;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * The host's part for media in the tests: it makes small media files, tells Robolectric's
 * MediaMetadataRetriever what a video file holds (read from the file with mp4parser and JCodec, as
 * the platform would), and runs the services that the extension asked Android to start.
 */
public final class GalleryMedia {
    private GalleryMedia() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String file(String name) {
        return new File(app().getCacheDir(), name).getPath();
    }

    /** ActionScript values for a call: String, Boolean, Double (a Number) or Integer (an int). */
    static FREObject[] args(Object... values) throws Exception {
        FREObject[] args = new FREObject[values.length];
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            args[i] = v instanceof String ? FREObject.newObject((String) v)
                    : v instanceof Boolean ? FREObject.newObject((Boolean) v)
                    : v instanceof Double ? FREObject.newObject((Double) v) : FREObject.newObject((Integer) v);
        }
        return args;
    }

    /** A colour that shifts with step: red up, green down. */
    static int colour(int step) {
        return Color.rgb(Math.min(255, step * 8), Math.max(0, 255 - step * 8), 128);
    }

    static Bitmap picture(int width, int height, int step) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour(step));
        return bitmap;
    }

    static String image(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        String path = file(name);
        try (OutputStream out = new FileOutputStream(path)) {
            picture(width, height, 4).compress(format, 90, out);
        }
        return path;
    }

    static String gif(String name, int width, int height, int frames) throws Exception {
        String path = file(name);
        GifEncoder encoder = new GifEncoder();
        encoder.init(width, height, path, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
        for (int i = 0; i < frames; i++) {
            encoder.encodeFrame(picture(width, height, i * 8), 100);
        }
        encoder.close();
        return path;
    }

    /**
     * An H.264 MP4 of frames at fps (a key frame every 25 frames), frame i coloured as picture(i);
     * with sound, the app's one-second silent AAC asset, twice over (2.09 s), is muxed in as a second
     * track (mp4parser writes a file it can't read back when a track is under about a second).
     */
    static String video(String name, int width, int height, int frames, int fps, boolean sound) throws Exception {
        String path = file(name);
        File picture = sound ? new File(path + ".v.mp4") : new File(path);
        encode(picture, width, height, frames, fps);
        if (sound) {
            File aac = new File(file("silence.aac"));
            try (OutputStream out = new FileOutputStream(aac)) {
                for (int i = 0; i < 2; i++) {
                    try (InputStream in = app().getAssets().open("empty.aac")) {
                        out.write(in.readAllBytes());
                    }
                }
            }
            Movie movie = MovieCreator.build(picture.getPath());
            movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aac)));
            Container out = new DefaultMp4Builder().build(movie);
            try (FileOutputStream stream = new FileOutputStream(path)) {
                out.writeContainer(stream.getChannel());
            }
        }
        return path;
    }

    /** Encodes an H.264 MP4 of frames at fps, frame i coloured as picture(i). */
    static void encode(File file, int width, int height, int frames, int fps) throws IOException {
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, fps);
        for (int i = 0; i < frames; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(colour(i)));
            g.fillRect(0, 0, width, height);
            g.dispose();
            encoder.encodeImage(image);
        }
        encoder.finish();
    }

    /**
     * Tells Robolectric's MediaMetadataRetriever what the MP4 at path holds: the movie's duration,
     * the video track's size, rotation and frame count (mp4parser), and its decoded frames (JCodec),
     * each at every millisecond it is shown (in microseconds), the first also as "any frame" (-1)
     * and at 1 us, the time Robolectric looks up for getFrameAtTime().
     */
    public static void describe(String path) throws Exception {
        DataSource source = DataSource.toDataSource(path);
        Movie movie = MovieCreator.build(path);
        Track video = null;
        long durationMs = 0;
        for (Track track : movie.getTracks()) {
            durationMs = Math.max(durationMs, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
            video = "vide".equals(track.getHandler()) ? track : video;
        }
        Matrix matrix = video.getTrackMetaData().getMatrix();
        int rotation = Matrix.ROTATE_90.equals(matrix) ? 90 : Matrix.ROTATE_180.equals(matrix) ? 180
                : Matrix.ROTATE_270.equals(matrix) ? 270 : 0;
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                "" + (int) video.getTrackMetaData().getWidth());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                "" + (int) video.getTrackMetaData().getHeight());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "" + rotation);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT,
                "" + video.getSamples().size());

        long[] durations = video.getSampleDurations();
        long timescale = video.getTrackMetaData().getTimescale();
        try (FileChannelWrapper channel = NIOUtils.readableChannel(new File(path))) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            long start = 0;
            Picture picture;
            for (int i = 0; i < durations.length && (picture = grab.getNativeFrame()) != null; i++) {
                BufferedImage image = AWTUtil.toBufferedImage(picture);
                Bitmap frame = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                frame.setPixels(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()),
                        0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                long end = start + durations[i];
                for (long ms = start * 1000 / timescale; ms < end * 1000 / timescale; ms++) {
                    ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, frame);
                }
                if (i == 0) {
                    ShadowMediaMetadataRetriever.addFrame(source, -1, frame);
                    ShadowMediaMetadataRetriever.addFrame(source, 1, frame);
                }
                start = end;
            }
        }
    }

    /**
     * Runs each service the extension asked Android to start, as Android would: an IntentService's
     * onHandleIntent runs to its end (here, on this thread, so its events are all out on return) and
     * the service is destroyed; another service gets onStartCommand and runs on its own.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            if (service.get() instanceof IntentService) {
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service.get(), intent);
                service.destroy();
            } else {
                service.startCommand(0, 1);
            }
        }
    }

    static byte[] bytes(FREObject byteArray) throws Exception {
        FREByteArray array = (FREByteArray) byteArray;
        array.acquire();
        ByteBuffer buffer = array.getBytes();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        array.release();
        return bytes;
    }

    public static FREByteArray byteArray(byte[] bytes) throws Exception {
        FREByteArray array = FREByteArray.newByteArray();
        array.setProperty("length", FREObject.newObject(bytes.length));
        array.acquire();
        array.getBytes().put(bytes);
        array.release();
        return array;
    }

    static GifDecoder gifAt(String path) {
        GifDecoder decoder = new GifDecoder();
        decoder.load(path);
        return decoder;
    }

    /** Seconds that the longest track of the MP4 at path lasts, read with mp4parser. */
    static double seconds(String path) throws Exception {
        double seconds = 0;
        for (Track track : MovieCreator.build(path).getTracks()) {
            seconds = Math.max(seconds, (double) track.getDuration() / track.getTrackMetaData().getTimescale());
        }
        return seconds;
    }
}
