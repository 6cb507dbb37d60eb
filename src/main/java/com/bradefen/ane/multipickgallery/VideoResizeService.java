/*
 * Background service that shortens or remuxes a video, writes a JPEG poster frame, and transcodes
 * the video down when its shorter side is larger than a requested minimum. startMaking packs the
 * arguments into an intent, and onStartCommand unpacks them and runs handleTask on its own thread.
 * handleTask either writes the cut straight into the target file, or writes it to a temporary file
 * and hands that to MediaTranscoder. Its finishing paths dispatch a MultiPickGalleryContext event,
 * unregister the stop receiver and call stopSelf. A PERFORM_STOP local broadcast reaches
 * stopService, which cancels the pending transcode and interrupts the worker thread.
 */
package com.bradefen.ane.multipickgallery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.tam.media.FrameGrabber;
import com.transcoder.MediaTranscoder;
import com.transcoder.format.MediaFormatStrategyPresets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

public class VideoResizeService extends Service {
    private static final String TAG = "VideoResizeService";
    public static final String ACTION_CONVERT_VIDEO = "com.bradefen.ane.multipickgallery.gif.action.MAKE_VIDEO";
    /**
     * Name of the silent AAC asset that getEmptyAudioPath copies into the cache directory.
     */
    private static final String EMPTY_AUDIO_TRACK = "empty.aac";
    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_FILE = "file";

    /**
     * Intent extra keys shared by startMaking and onStartCommand; both sides must use the same
     * constants or the values fall back to their defaults.
     */
    private static final String EXTRA_FROM_FILE = "com.bradefen.ane.multipickgallery.gif.extra.FROM_FILE";
    private static final String EXTRA_TO_FILE = "com.bradefen.ane.multipickgallery.gif.extra.TO_FILE";
    private static final String EXTRA_FROM_POSITION = "com.bradefen.ane.multipickgallery.gif.extra.FROM_POSITION";
    private static final String EXTRA_TO_POSITION = "com.bradefen.ane.multipickgallery.gif.extra.TO_POSITION";
    private static final String EXTRA_FRAMES = "com.bradefen.ane.multipickgallery.gif.extra.FPS";
    private static final String EXTRA_MINIMUM = "com.bradefen.ane.multipickgallery.gif.extra.MINIMUM";
    private static final String EXTRA_POSTER_TO_FILE = "com.bradefen.ane.multipickgallery.video.poster.TO_FILE";
    private static final String EXTRA_NO_RESIZE = "com.bradefen.ane.multipickgallery.gif.extra.NO_RESIZE";
    private static final String EXTRA_BITRATE = "com.bradefen.ane.multipickgallery.gif.extra.BITRATE";

    /**
     * Local broadcast action that makes the receiver below call stopService.
     */
    public static final String PERFORM_STOP = "VideoResizeService#Stop";

    private Intent intent;

    /**
     * Handle of the running transcode; it stays null until handleTask reaches the MediaTranscoder
     * step, and stopService cancels it when set.
     */
    private Future<Void> mFuture;


    public Boolean cancelCalled = false;
    /**
     * Registered for PERFORM_STOP in onStartCommand and unregistered on each finishing path of
     * handleTask.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopService();
        }
    };
    /**
     * Worker thread started per request, kept so stopService can interrupt it.
     */
    private Thread asyncThread;


    /**
     * Starts the service with every argument stored as an extra; bitrate is in megabits per
     * second, since handleTask multiplies it by 1000 * 1000.
     */
    public static void startMaking(Context context, String fromFile, String toFile, int fromPosition, int toPosition, int frames, int minimum, String posterPath, int bitrate) {
        Intent intent = new Intent(context, VideoResizeService.class);
        intent.setAction(ACTION_CONVERT_VIDEO);
        intent.putExtra(EXTRA_FROM_FILE, fromFile);
        intent.putExtra(EXTRA_TO_FILE, toFile);
        intent.putExtra(EXTRA_FROM_POSITION, fromPosition);
        intent.putExtra(EXTRA_TO_POSITION, toPosition);
        intent.putExtra(EXTRA_FRAMES, frames);
        intent.putExtra(EXTRA_BITRATE, bitrate);
        intent.putExtra(EXTRA_MINIMUM, minimum);
        intent.putExtra(EXTRA_POSTER_TO_FILE, posterPath);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system won't restart the service after a kill, but a null
        // intent is still guarded against.
        if (intent != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PERFORM_STOP);
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
            final String action = intent.getAction();
            if (ACTION_CONVERT_VIDEO.equals(action)) {
                final String fromFile = intent.getStringExtra(EXTRA_FROM_FILE);
                final String toFile = intent.getStringExtra(EXTRA_TO_FILE);
                final int fromPosition = intent.getIntExtra(EXTRA_FROM_POSITION, 0);
                final int toPosition = intent.getIntExtra(EXTRA_TO_POSITION, 0);
                // Defaults apply when an extra is missing: 24 frames, bitrate 8 (8 Mbps), and a
                // minimum of 0, which disables scaling.
                final int frames = intent.getIntExtra(EXTRA_FRAMES, 24);
                final int minimum = intent.getIntExtra(EXTRA_MINIMUM, 0);
                final String posterFile = intent.getStringExtra(EXTRA_POSTER_TO_FILE);
                // No resizing happens when this flag is set: handleTask returns after the cut
                // instead of transcoding.
                final boolean noResize = intent.getBooleanExtra(EXTRA_NO_RESIZE, false);
                final int bitrate = intent.getIntExtra(EXTRA_BITRATE, 8);
                // The work runs off the main thread because retrieving frames, remuxing and
                // transcoding block for a long time.
                asyncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG ,"Params[0]:" + fromFile);
                        Log.e(TAG ,"Params[1]:" + toFile);
                        Log.e(TAG ,"Params[2]:0");
                        Log.e(TAG ,"Params[3]:" + fromPosition * 1000);
                        Log.e(TAG ,"Params[4]:" + toPosition);
                        Log.e(TAG ,"Params[5]:" + frames);
                        Log.e(TAG ,"Params[6]:" + minimum);
                        Log.e(TAG ,"Params[7]:" + posterFile);
                        Log.e(TAG ,"Params[8]:" + bitrate);

                        handleTask(fromFile, toFile, fromPosition, toPosition, bitrate, minimum, posterFile, noResize);
                    }
                });
                asyncThread.start();

            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions leave this method without a throws clause.
     */
    @SneakyThrows
    private void handleTask(String fromFile, String toFile, int fromPosition, int toPosition, int bitrate, int minimum, String posterFile, boolean noResize) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable source releases the retriever, reports failure and stops the service
            // before anything is written.
            retriever.setDataSource(fromFile);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            retriever.release();
            dispatchAndStop();
            return;
        }

        int outWidth = 0;
        int outHeight = 0;

        cancelCalled = false;

        double ratio = 0;

        // MediaMetadataRetriever treats a negative time as a request for any representative frame;
        // this frame gives the size and the poster.
        Bitmap original = retriever.getFrameAtTime(-1);
        if (original == null) {
            retriever.release();
            dispatchAndStop();
            return;
        }

        outWidth = original.getWidth();
        outHeight = original.getHeight();

        if (minimum > 0) {
            if (minimum < outWidth || minimum < outHeight) {
                // The cast on the width branch makes the whole conditional a double, so the
                // division is floating point. Example: 1920x1080 with minimum 720 gives ratio 1080
                // / 720 = 1.5, and the output becomes 1280x720.
                ratio = ((original.getWidth() < original.getHeight()) ? (double) original.getWidth() : original.getHeight()) / minimum;

                // ratio stays 0 when no minimum is given or the frame already fits, and those
                // cases keep the original size.
                if (ratio > 1.0) {
                    outWidth = (int) (outWidth / ratio);
                    outHeight = (int) (outHeight / ratio);
                }
            }
        }
        Log.e(TAG ,"generate");
        // The poster is scaled to the same output size the transcode will target.
        Bitmap bitmap = BitmapDataUtils.resizeBitmap(original, new Size(outWidth, outHeight));
        File posterFileS = new File(posterFile);
        // A poster write failure is only logged; processing of the video continues.
        try (FileOutputStream fos = new FileOutputStream(posterFileS)) {
            Log.e(TAG ,"poster");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
        } catch (Exception ex) {
            Log.e(TAG ,ex.getMessage());
        }
        bitmap.recycle();


        // A temporary cut is needed only when a transcode follows; it goes to a unique file in the
        // storage that ANEUtils picks.
        String result = ANEUtils.getValidStorage(getApplicationContext()) + File.separator + UUID.randomUUID() + ".mp4";
        Boolean removeTempFile = true;
        // Without downscaling no transcode runs, so the cut is written straight to the caller's
        // target file.
        if (ratio <= 1.0) {
            removeTempFile = false;
            Log.w(TAG ,"if (ratio <= 1.f) {");
            result = toFile;
        }


        Boolean noOperationPerformed = false;
        String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();
        if (durationText == null) {
            dispatchAndStop();
            return;
        }
        // METADATA_KEY_DURATION is in milliseconds, so toPosition is compared in milliseconds
        // here.
        int duration = Integer.parseInt(durationText);

        // An end past the clip is clamped to its length, which the next check then treats as "no
        // cut needed".
        if(duration < toPosition) toPosition = duration;

        // Only an end before the end of the clip leads to cutting; otherwise the source is left as
        // is and noOperationPerformed records that.
        if (toPosition >= duration) {
            Log.w(TAG ,"toPosition");
            noOperationPerformed = true;
        }else{
            Log.w(TAG ,"toPosition else");
            try {

                Movie m = MovieCreator.build(fromFile);
                // A movie with exactly one track gets a silent AAC track added and is remuxed into
                // result, instead of going through Mp4Cutter2.
                if (1 == m.getTracks().size()) {
                    String emptyAudio = getEmptyAudioPath();
                    m.addTrack(new AACTrackImpl(new FileDataSourceImpl(emptyAudio)));
                    Container outMovie = new DefaultMp4Builder().build(m);
                    FileOutputStream fos = new FileOutputStream(new File(result));
                    FileChannel fc = fos.getChannel();
                    try {
                        outMovie.writeContainer(fc);
                    } finally {
                        fc.close();
                    }
                } else {
                    Mp4Cutter2.startTrim(fromFile, result, fromPosition, toPosition);
                }
            } catch (Exception e) {
                e.printStackTrace();
                dispatchAndStop();
                return;
            }
        }

        Log.w(TAG ,"before ratio <= 1.f");
        // With no transcode to run, the outcome depends only on whether a file was produced:
        // nothing written sends the "no convert needed" event, and a finished cut sends "resize
        // complete".
        if (ratio <= 1.0 || noResize) {
            Log.w(TAG ,"ratio <= 1.f");
            if(noOperationPerformed) {
                Log.w(TAG ,"noOperationPerformed");
                MultiPickGalleryContext.dispatchEventVideoNoConvertNeeded();
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                stopSelf();
                return;
            }
            Log.w(TAG ,"noOperationPerformed after");
            MultiPickGalleryContext.dispatchEventVideoResizeComplete();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            stopSelf();
            return;
        }
        // The anonymous listener can only capture effectively final locals, hence these copies.
        Boolean finalRemoveTempFile = removeTempFile;
        String finalResult2 = result;
        MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
            @Override
            public void onTranscodeProgress(double progress) {
                Log.e("transcoder", "progress" + progress);
            }

            @Override
            public void onTranscodeCompleted() {
                Log.e("transcoder", "completed");
                // The cut in the temporary file is only the transcoder's input, so it is deleted
                // once the output exists.
                if(finalRemoveTempFile){
                    //remove temp cropped
                    (new File(finalResult2)).delete();
                }
                MultiPickGalleryContext.dispatchEventVideoResizeComplete();
                LocalBroadcastManager.getInstance(VideoResizeService.this).unregisterReceiver(receiver);
                stopSelf();
            }

            @Override
            public void onTranscodeCanceled() {
                Log.v(TAG, "canceled");
                dispatchAndStop();
            }

            @Override
            public void onTranscodeFailed(Exception exception) {
                Log.e(TAG, "failed");
                dispatchAndStop();
            }
        };
        try {
            String finalResult = result;
            // When nothing was cut the transcoder reads the source directly. The strategy gets
            // bitrate in bits per second (8 gives 8,000,000) and the output's shorter side as its
            // size limit.
            mFuture = MediaTranscoder.getInstance().transcodeVideo(noOperationPerformed ? fromFile : finalResult, toFile,
                    MediaFormatStrategyPresets.createAndroidDynamicStrategy(bitrate * 1000 * 1000, -1, -1, (outWidth >= outHeight) ? outHeight : outWidth), listener);
            Log.w(TAG ,"mFutureFinish");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w(TAG ,"mFutureFinisherxt");
            dispatchAndStop();
        } catch (IOException e) {
            Log.w(TAG ,"mFutureFinisherxt22resizeVideo");

            e.printStackTrace();
            dispatchAndStop();
        }

    }

    /**
     * Picks a poster frame: up to four frames are taken at times 100, 500100, 1000100 and 1500100.
     * The first one whose dominant color isn't near black or white is returned; otherwise the last
     * one tried is returned, which may be null.
     */
    public Bitmap generateBitmap(String filename, int outWidth, int outHeight) {
        FrameGrabber frameGrabber = new FrameGrabber();
        frameGrabber.setDataSource(filename);
        frameGrabber.setTargetSize(outWidth, outHeight);
        frameGrabber.init();
        SystemClock.sleep(1500);
        Bitmap bitmap = null;
        for (int i = 0; i < 4; i++) {
            int progress = 100;
            progress = progress + (500 * 1000) * i;
            bitmap = frameGrabber.getFrameAtTime(progress);
            if (isDominantColorNotBlackOrWhite(bitmap)) {
                break;
            }
        }
        frameGrabber.release();
        return bitmap;
    }

    /**
     * Copies the bundled silent AAC asset into the cache directory on first use and returns its
     * path.
     */
    public String getEmptyAudioPath() {
        File tempFile = new File(getCacheDir() + "/" + EMPTY_AUDIO_TRACK);
        if (!tempFile.exists()) {
            try {
                AssetManager am = getAssets();
                InputStream is = am.open(EMPTY_AUDIO_TRACK);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                FileOutputStream fos = new FileOutputStream(tempFile);
                fos.write(buffer);
                fos.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // A failed copy deletes any partial file, but the path is still returned, so the
                // caller's AACTrackImpl fails and handleTask reports failure.
                tempFile.delete();
            }
        }
        return tempFile.getPath();
    }

    /**
     * Finds the most frequent value in each of the red, green and blue channels. Returns false for
     * a null bitmap, and also when all three of those values are below 38 (near black) or all are
     * above 216 (near white).
     */
    public static boolean isDominantColorNotBlackOrWhite(Bitmap bitmap) {

        if (bitmap == null) return false;
        int pixel;
        int R, G, B;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int nP = width * height;
        int[] pix = new int[nP];

        // getPixels needs a pixel array of width * height, so the bitmap is read through a copy.
        Bitmap bmCopy = bitmap.copy(Bitmap.Config.ARGB_4444, false);
        bmCopy.getPixels(pix, 0, width, 0, 0, width, height);

        List<HashMap<Integer, Integer>> d = new ArrayList<>();  // 3 HashMap for 3 different color channel.
        d.add(new HashMap<Integer, Integer>());  // r
        d.add(new HashMap<Integer, Integer>());  // g
        d.add(new HashMap<Integer, Integer>());  // b

        //----------------------------------------------------------------
        // Get the occurrences of each color values for each color channel.
        //----------------------------------------------------------------
        for(int i = 0; i < nP; i++){

            pixel = pix[i];
            R = Color.red(pixel);
            G = Color.green(pixel);
            B = Color.blue(pixel);

            // Assign value occurrence to corresponding color channel
            Integer cVal = d.get(0).get(R);     //r
            if(cVal == null) cVal = 0;
            d.get(0).put(R, ++cVal);

            cVal = d.get(1).get(G);             //g
            if(cVal == null) cVal = 0;
            d.get(1).put(G, ++cVal);

            cVal = d.get(2).get(B);             //b
            if(cVal == null) cVal = 0;
            d.get(2).put(B, ++cVal);

        }

        int[] domV = new int[3];
        //------------------------
        // Get max for every color channel.
        //------------------------
        for(int c = 0; c < 3; c++){
            int index = 0;
            int max = 0;
            Iterator it = d.get(c).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> entry = (Map.Entry<Integer, Integer>) it.next();
                // The strict comparison keeps the first key reached among equal counts, so ties
                // follow HashMap iteration order.
                if(entry.getValue() > max){
                    index = entry.getKey();
                    max = entry.getValue();
                }
            }

            domV[c] = index;
        }

        int thdL = 38; // consider it as black
        int thdH = 216; // consider it as white

        // Example: dominant values (20, 30, 10) are all under 38, so the result is false; (200,
        // 220, 230) are not all above 216, so the result is true.
        return (((domV[0] < thdL && domV[1] < thdL && domV[2] < thdL) || (domV[0] > thdH && domV[1] > thdH && domV[2] > thdH)) ? false : true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Common failure exit: the failure event is sent, the stop receiver is unregistered and the
     * service stops.
     */
    public void dispatchAndStop(){
        MultiPickGalleryContext.dispatchEventVideoResizeCreationFailed();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopSelf();
    }

    /**
     * Stops work without calling stopSelf. The pending transcode is cancelled with interruption,
     * the worker thread is interrupted, and the shared MediaTranscoder executor is shut down and
     * cleared.
     */
    public void stopService() {

        if (mFuture != null) {
            mFuture.cancel(true);
        } else {
            Log.v(TAG, "mFuture is null");
        }

        if (asyncThread != null) {
            asyncThread.interrupt();

        } else {
            Log.v(TAG, "asyncThread is null");
        }

        MediaTranscoder.getInstance().shutdownNow();
        MediaTranscoder.getInstance().clear();
    }

    /**
     * Cleanup runs again on destroy, so an in-flight transcode does not outlive the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopService();
    }
}
