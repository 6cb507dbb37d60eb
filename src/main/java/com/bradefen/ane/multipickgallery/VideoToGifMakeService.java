/*
 * Turns a span of a video into an animated GIF, handling one request at a time on the
 * IntentService worker thread. startMaking packs the arguments into an intent, and onHandleIntent
 * unpacks them. handleTask caps the frame rate at 24, and generateGIF samples evenly spaced frames
 * with FrameGrabber, scaled so the shorter side fits the requested minimum, and feeds them to
 * GifEncoder. Results are reported as MultiPickGalleryContext events rather than returned.
 */
package com.bradefen.ane.multipickgallery;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;

import com.tam.media.FrameGrabber;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.IOException;

public class VideoToGifMakeService extends IntentService {
  public static final String ACTION_MAKE_GIF = "com.bradefen.ane.multipickgallery.gif.action.MAKE_GIF";
  public static final String EXTRA_SUCCESS = "success";
  public static final String EXTRA_FILE = "file";

  private static final String EXTRA_FROM_FILE = "com.bradefen.ane.multipickgallery.gif.extra.FROM_FILE";
  private static final String EXTRA_TO_FILE = "com.bradefen.ane.multipickgallery.gif.extra.TO_FILE";
  private static final String EXTRA_FROM_POSITION = "com.bradefen.ane.multipickgallery.gif.extra.FROM_POSITION";
  private static final String EXTRA_TO_POSITION = "com.bradefen.ane.multipickgallery.gif.extra.TO_POSITION";
  private static final String EXTRA_FRAMES = "com.bradefen.ane.multipickgallery.gif.extra.FPS";
  private static final String EXTRA_MINIMUM = "com.bradefen.ane.multipickgallery.gif.extra.MINIMUM";

  /**
   * The extra keys must match the constants read back in onHandleIntent.
   */
  public static void startMaking(Context context, String fromFile, String toFile, int fromPosition, int toPosition, int frames, int minimum) {
    Intent intent = new Intent(context, VideoToGifMakeService.class);
    intent.setAction(ACTION_MAKE_GIF);
    intent.putExtra(EXTRA_FROM_FILE, fromFile);
    intent.putExtra(EXTRA_TO_FILE, toFile);
    intent.putExtra(EXTRA_FROM_POSITION, fromPosition);
    intent.putExtra(EXTRA_TO_POSITION, toPosition);
    intent.putExtra(EXTRA_FRAMES, frames);
    intent.putExtra(EXTRA_MINIMUM, minimum);
    context.startService(intent);
  }

  public VideoToGifMakeService() {
    super("GifMakeService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_MAKE_GIF.equals(action)) {
        final String fromFile = intent.getStringExtra(EXTRA_FROM_FILE);
        final String toFile = intent.getStringExtra(EXTRA_TO_FILE);
        final int fromPosition = intent.getIntExtra(EXTRA_FROM_POSITION, 0);
        final int toPosition = intent.getIntExtra(EXTRA_TO_POSITION, 0);
        final int frames = intent.getIntExtra(EXTRA_FRAMES, 24);
        final int minimum = intent.getIntExtra(EXTRA_MINIMUM, 0);
        handleTask(fromFile, toFile, fromPosition, toPosition, frames, minimum);
      }
    }
  }

  private void handleTask(String fromFile, String toFile, int fromPosition, int toPosition, int frames, int minimum) {
    // Frame rates above 24 are capped; for example, 30 becomes 24.
    frames = Math.min(24, frames);
    try {
        generateGIF(fromFile, toFile, fromPosition, toPosition, frames, minimum);
    } catch (IOException e) {
        e.printStackTrace();
        MultiPickGalleryContext.dispatchEventGifCreationFailed();
    }
  }

  public void generateGIF(String filename, String output, int fromPosition, int toPosition, int frames, int minimum) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    FrameGrabber frameGrabber = new FrameGrabber();
    frameGrabber.setDataSource(filename);

    retriever.setDataSource(filename);
    // The representative frame at a negative time gives the source size; the scaling rule matches
    // VideoResizeService, so 1920x1080 with minimum 720 becomes 1280x720.
    Bitmap original = retriever.getFrameAtTime(-1);
    if (original == null) {
      retriever.release();
      frameGrabber.release();
      MultiPickGalleryContext.dispatchEventGifCreationFailed();
      stopSelf();
      return;
    }
    int outWidth = original.getWidth();
    int outHeight = original.getHeight();

    if (minimum > 0) {
      if (minimum < outWidth || minimum < outHeight) {
        double ratio = ((original.getWidth() < original.getHeight()) ? (double) original.getWidth() : original.getHeight()) / minimum;

        if (ratio > 1.0) {
          outWidth = (int) (outWidth / ratio);
          outHeight = (int) (outHeight / ratio);
        }
      }
    }

    // The target size must be set before init, which prepares the grabber for that size.
    frameGrabber.setTargetSize(outWidth, outHeight);
    frameGrabber.init();

    String sDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    retriever.release();
    // Without a duration no frames can be spaced, so the grabber is released and the "unable to
    // load" event is sent.
    if (sDuration == null) {
      frameGrabber.release();
      MultiPickGalleryContext.dispatchEventGifUnableToLoad();
      return;
    }
    int fDuration = Integer.parseInt(sDuration);

    // leave out the last 300 ms
    fDuration -= 300;

    int iDuration;
    int tDuration;

    // toPosition 0 means the whole clip: the start is reset to 0 and the length is the duration
    // minus 300 ms.
    if (toPosition == 0) {
      tDuration = iDuration = fDuration;
      fromPosition = 0;
    } else {
      if (toPosition > fDuration) {
        iDuration = fDuration;
        tDuration = fDuration;
      } else {
        iDuration = fDuration;
        // With an in-range end, the span length is toPosition minus fromPosition scaled by 1000,
        // while the spacing base stays the full trimmed duration.
        tDuration = toPosition - fromPosition * 1000;
      }
    }

    // frameCount must be positive, because step divides by it. Example: 10300 ms gives fDuration
    // 10000; with toPosition 0 at 24 frames, that is 240 frames with step 10000 / 240 = 41.
    int frameCount = tDuration * frames / 1000;
    int step = iDuration / frameCount;

    GifEncoder gifEncoder = new GifEncoder();
    gifEncoder.init(outWidth, outHeight, output, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);

    SystemClock.sleep(1500);
    // Sampling stops at the first frame the grabber can't return, and the GIF keeps the frames
    // gathered so far.
    for (int i = 1; i <= frameCount; i ++) {
      int progress = step * i;
      Bitmap bitmap = frameGrabber.getFrameAtTime(progress * 1000 + fromPosition);
      if (bitmap == null) {
        break;
      }
      // The per-frame delay uses integer division, so 24 frames gives 41.
      int delay = 1000 / frames;
      gifEncoder.encodeFrame(bitmap, delay);
    }
    frameGrabber.release();
    gifEncoder.close();
    // Completion is reported whenever the loop ends, including an early stop on a missing frame.
    MultiPickGalleryContext.dispatchEventGifCreationComplete();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // let IntentService queue the intent for onHandleIntent
    super.onStartCommand(intent, flags, startId);
    return START_NOT_STICKY;
  }
}
