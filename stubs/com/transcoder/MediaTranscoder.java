package com.transcoder;

import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.transcoder.format.MediaFormatStrategy;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.AWTUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the MediaTranscoder of an android-transcoder fork (MediaCodec based, served by no
 * registry here). It hands on to JCodec: a single worker thread decodes the input MP4's H.264
 * video, scales each frame as the strategy says and encodes it again as H.264 in MP4 at the source
 * frame rate. Unlike the original, the output has no audio track (input audio is dropped), the
 * video track's rotation is not kept, and the strategy's bitrate is not applied: JCodec's encoder
 * picks its own (its one bit-budget rate control barely changes the output and can overflow its
 * buffer). The listener is called on the main thread; once the future is cancelled, only
 * onTranscodeCanceled is called. A failed or cancelled transcode deletes its unfinished output.
 */
public class MediaTranscoder {
    private static MediaTranscoder sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    public static synchronized MediaTranscoder getInstance() {
        if (sInstance == null) {
            sInstance = new MediaTranscoder();
        }
        return sInstance;
    }

    /**
     * Starts transcoding inPath to outPath. Throws FileNotFoundException at once when inPath can't
     * be opened; any later failure reaches the listener.
     */
    public Future<Void> transcodeVideo(final String inPath, final String outPath,
            final MediaFormatStrategy strategy, final Listener listener) throws IOException {
        new FileInputStream(inPath).close();
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicReference<Future<Void>> self = new AtomicReference<Future<Void>>();
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    transcode(inPath, outPath, strategy, listener, handler, self.get());
                } catch (final Exception e) {
                    post(handler, self.get(), new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                    throw e;
                }
                post(handler, self.get(), new Runnable() {
                    @Override
                    public void run() {
                        listener.onTranscodeCompleted();
                    }
                });
                return null;
            }
        }) {
            @Override
            protected void done() {
                if (isCancelled()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCanceled();
                        }
                    });
                }
            }
        };
        self.set(task);
        mExecutor.execute(task);
        return task;
    }

    /** Stops the worker thread; this instance takes no more work. */
    public void shutdownNow() {
        mExecutor.shutdownNow();
    }

    /** Forgets the shared instance, so the next getInstance() makes a new one. */
    public void clear() {
        synchronized (MediaTranscoder.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /** Runs the callback on the main thread unless the task has been cancelled by then. */
    private static void post(Handler handler, final Future<Void> task, final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!task.isCancelled()) {
                    callback.run();
                }
            }
        });
    }

    private static void transcode(String inPath, String outPath, MediaFormatStrategy strategy,
            final Listener listener, Handler handler, Future<Void> task) throws Exception {
        FileChannelWrapper input = NIOUtils.readableChannel(new File(inPath));
        FileChannelWrapper output = null;
        try {
            FrameGrab grab = FrameGrab.createFrameGrab(input);
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            int total = meta.getTotalFrames();
            Rational fps = Rational.reduce((int) Math.round(total * 1000 / meta.getTotalDuration()),
                    1000);
            AWTSequenceEncoder encoder = null;
            Size size = null;
            Picture picture;
            int frameNo = 0;
            while ((picture = grab.getNativeFrame()) != null) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("transcode cancelled");
                }
                BufferedImage image = AWTUtil.toBufferedImage(picture);
                if (encoder == null) {
                    size = strategy.getOutputSize(image.getWidth(), image.getHeight());
                    output = NIOUtils.writableChannel(new File(outPath));
                    encoder = new AWTSequenceEncoder(output, fps);
                }
                BufferedImage scaled = new BufferedImage(size.getWidth(), size.getHeight(),
                        BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D graphics = scaled.createGraphics();
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(image, 0, 0, size.getWidth(), size.getHeight(), null);
                graphics.dispose();
                encoder.encodeImage(scaled);
                frameNo++;
                final double progress = Math.min(1.0, (double) frameNo / total);
                post(handler, task, new Runnable() {
                    @Override
                    public void run() {
                        listener.onTranscodeProgress(progress);
                    }
                });
            }
            if (encoder == null) {
                throw new IOException("no video frame in " + inPath);
            }
            encoder.finish();
            output = null;
        } finally {
            NIOUtils.closeQuietly(input);
            if (output != null) {
                // An unfinished MP4 (no moov, mdat of size 0) sends JCodec's format probe into an
                // endless loop, so it is not left behind.
                NIOUtils.closeQuietly(output);
                new File(outPath).delete();
            }
        }
    }
}
