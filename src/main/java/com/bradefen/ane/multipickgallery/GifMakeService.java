/*
 * Background IntentService that renders a list of AssetDescriptors into an animated GIF file.
 * startMaking packs the arguments into intent extras. onHandleIntent unpacks them on the service's
 * worker thread and hands them to handleTask, which runs generateGIF and then reports completion
 * or failure through static MultiPickGalleryContext dispatchers. generateGIF picks one frame size,
 * gives each asset a frame count from the total estimated duration, and encodes the assets in
 * order. It cross-fades between neighbouring assets and fades back to the first frame at the end.
 */
package com.bradefen.ane.multipickgallery;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Size;

import com.waynejo.androidndkgif.GifEncoder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class GifMakeService extends IntentService {
    public static final String ACTION_MAKE_GIF = "com.bradefen.ane.multipickgallery.gif.action.MAKE_GIF";
    private static final String EXTRA_ASSETS = "com.bradefen.ane.multipickgallery.gif.extra.ASSETS";
    private static final String EXTRA_TO_FILE = "com.bradefen.ane.multipickgallery.gif.extra.TO_FILE";
    private static final String EXTRA_FROM_POSITION = "com.bradefen.ane.multipickgallery.gif.extra.FROM_POSITION";
    private static final String EXTRA_TO_POSITION = "com.bradefen.ane.multipickgallery.gif.extra.TO_POSITION";
    private static final String EXTRA_FRAMES = "com.bradefen.ane.multipickgallery.gif.extra.FPS";
    private static final String EXTRA_MINIMUM = "com.bradefen.ane.multipickgallery.gif.extra.MINIMUM";
    private static final String EXTRA_TRANSITION_FRAMES = "com.bradefen.ane.multipickgallery.gif.extra.EXTRA_TRANSITION_FRAMES";

    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_SUCCESS = "success";

    public GifMakeService() {
        super("GifMakeService");
    }

    /**
     * The from-position is always sent as 0. The list travels as a Serializable extra, so its
     * elements must be serializable.
     */
    public static void startMaking(Context context,
                               ArrayList<AssetDescriptor> assets, String toFile,
                               int toPosition, int frames, int transitionFrames, int minimum) {
        Intent intent = new Intent(context, GifMakeService.class);
        intent.setAction(ACTION_MAKE_GIF);
        intent.putExtra(EXTRA_ASSETS, assets);
        intent.putExtra(EXTRA_TO_FILE, toFile);
        intent.putExtra(EXTRA_FROM_POSITION, 0);
        intent.putExtra(EXTRA_TO_POSITION, toPosition);
        intent.putExtra(EXTRA_FRAMES, frames);
        intent.putExtra(EXTRA_MINIMUM, minimum);
        intent.putExtra(EXTRA_TRANSITION_FRAMES, transitionFrames);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_MAKE_GIF.equals(action)) {
                List<AssetDescriptor> assets = (List<AssetDescriptor>) intent.getSerializableExtra(EXTRA_ASSETS);
                String toFile = intent.getStringExtra(EXTRA_TO_FILE);
                int fromPosition = intent.getIntExtra(EXTRA_FROM_POSITION, 0);
                int toPosition = intent.getIntExtra(EXTRA_TO_POSITION, 0);
                // If extras are missing, the defaults are 24 frames, no transition frames and a
                // minimum of 0.
                int frames = intent.getIntExtra(EXTRA_FRAMES, 24);
                int transitionFrames = intent.getIntExtra(EXTRA_TRANSITION_FRAMES, 0);
                int minimum = intent.getIntExtra(EXTRA_MINIMUM, 0);
                handleTask(assets, toFile, fromPosition, toPosition, frames, transitionFrames, minimum);
            }
        }
    }

    private void handleTask(List<AssetDescriptor> assets,
                               String toFile,
                               int fromPosition, int toPosition, int frames, int transitionFrames, int minimum) {
        // The frame rate is capped at 24, so 30 becomes 24 while 10 stays 10. Each frame's delay
        // is 1000/frames ms, so 24 gives 41 ms.
        frames = Math.min(24, frames);

        try {
            generateGIF(assets, toFile, fromPosition, toPosition, frames, transitionFrames, minimum);
            // Completion is dispatched only if generateGIF returns normally. A
            // FileNotFoundException dispatches failure instead.
            MultiPickGalleryContext.dispatchEventAssetToGifCreationComplete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MultiPickGalleryContext.dispatchEventAssetToGifCreationFailed();
        }
    }

    public void generateGIF(List<AssetDescriptor> assets, String toFile, int fromPosition, int toPosition, int frames,
                               int transitionFrames, int minimum) throws FileNotFoundException {
        GifHelper.loadSize(assets);

        // All frames are encoded at this one size, which is passed to loadFrame below.
        Size size = GifHelper.minSize(assets, minimum);

        for (AssetDescriptor asset : assets) {
            asset.loadSourceSize();
        }

        GifEncoder gifWriter = new GifEncoder();
        gifWriter.init(size.getWidth(), size.getHeight(), toFile, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);

        Bitmap previous = null, tmp;

        // The total is summed over every asset before any per-asset frame count is set, because
        // each asset receives the same total.
        double estimatedDuration = 0.0;
        for (AssetDescriptor asset : assets) {
            estimatedDuration += asset.getDuration(frames);
        }

        for (AssetDescriptor asset : assets) {
            asset.setEstimatedFrames(toPosition, estimatedDuration, frames, transitionFrames);
        }

        Bitmap first = null;

        for (int f = 0; f < assets.size(); f++) {
            AssetDescriptor currentAsset = assets.get(f);
            // The first bitmap is used as the fade target and the last as the next asset's fade
            // source, so the list must hold at least one bitmap.
            List<Bitmap> sources = currentAsset.loadFrame(size);

            // cross-fade from the last frame of the previous asset
            if (previous != null) {
                // This loop is skipped for the first asset because previous is still null. When
                // transitionFrames is 0, the loop body and its division never run. The alpha steps
                // use integer division: with 4 frames, 240/4 = 60 gives alphas 60, 120, 180 and
                // 240, so the fade never reaches 255.
                for (int i = 1; i <= transitionFrames; i++) {
                    tmp = GifHelper.combineImages(previous, sources.get(0), i * (240 / transitionFrames));
                    gifWriter.encodeFrame(tmp, 1000 / frames);
                }
            }

            // An image repeats its single bitmap for its estimated frame count, while any other
            // type encodes each loaded bitmap once.
            if (currentAsset.getType() == AssetDescriptor.IMAGE_TYPE) {
                for (int i = 0; i < currentAsset.getEstimatedFrames(); i++) {
                    gifWriter.encodeFrame(sources.get(0), 1000 / frames);
                }
            } else {
                for (Bitmap b : sources) {
                    gifWriter.encodeFrame(b, 1000 / frames);
                }
            }

            // The first asset's opening frame is kept for the closing fade, which makes the GIF
            // loop back smoothly.
            if (f == 0) first = sources.get(0);
            previous = sources.get(sources.size() - 1);
        }

        // cross-fade back to the first frame so the animation loops smoothly
        for (int i = 1; i <= transitionFrames; i++) {
            tmp = GifHelper.combineImages(previous, first, i * (240 / transitionFrames));
            gifWriter.encodeFrame(tmp, 1000/frames);
        }


        // Closing the encoder finishes the output file, so it must follow the last encodeFrame.
        gifWriter.close();
    }
}
