/*
 * Builds a GIF from frames pushed one at a time from AIR, with one function instance per stage.
 * CREATE opens an encoder on a new file, ADD_FRAMES converts and encodes each BitmapData, and
 * FINISH closes the file and sends a success event. The encoder and frame rate are static, so all
 * instances share them and the stages must run in that order. A second CREATE replaces any encoder
 * still open, and ADD_FRAMES or FINISH without a prior CREATE hit a null encoder, which call only
 * logs.
 */
package com.bradefen.ane.multipickgallery;

import android.graphics.Bitmap;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

public class CreateGifFromImages implements FREFunction {

    public enum GifState {CREATE, ADD_FRAMES, FINISH};

    /**
     * Capped at 24, shared by every instance and read when each frame is encoded.
     */
    private static int finalFps;
    private final GifState mState;

    public CreateGifFromImages(GifState initState) {
        mState = initState;
    }

    private String TAG = "MultiPickGalleryANE";
    private static GifEncoder encoder;

    /**
     * Moves the low byte of each pixel to the top, turning RRGGBBAA into AARRGGBB, so 0x11223344
     * becomes 0x44112233. The input bitmap is recycled, so callers must use only the returned one.
     */
    public static Bitmap RGBA2ARGB(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixels[] = new int[width * height];
        int cpixels[] = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int cnt = pixels.length;
        int id = 0;
        while(cnt > 0) {
            int px = pixels[id];
            cpixels[id] = ((px & 0xFF) << 24) |
                    ((px & 0xFF000000) >>> 24 << 16) |
                    ((px & 0x00FF0000) >> 16 << 8) |
                    ((px & 0x0000FF00) >> 8);
            cnt--;
            id++;
        }

        Bitmap converted = Bitmap.createBitmap(cpixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        bitmap.recycle();
        return converted;
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext)context;
        try {
            switch (mState) {
                case CREATE: {
                    String path = ANEUtils.getValidFolder(context.getActivity(), MultiPickGalleryContext.EVENTER_FOLDER) + File.separator + "Gif";
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    path += File.separator + String.valueOf(UUID.randomUUID());
                    path += ".gif";
                    extContext.setGeneratedGifPath(path);

                    // args[1] is not read, and args[4] is optional with a default encoding type of
                    // 0.
                    int fps = args[0].getAsInt();
                    int width = args[2].getAsInt();
                    int height = args[3].getAsInt();
                    int encodingType = 0;

                    if (args.length > 4) {
                        encodingType = args[4].getAsInt();
                    }

                    int maxSize = 0;
                    // The frame rate is capped at 24: 30 becomes 24 and 12 stays 12. An fps of 0
                    // makes the frame delay in addFrameToGif divide by zero, and that exception is
                    // only logged.
                    finalFps = 24;
                    if (fps <= finalFps) {
                        finalFps = fps;
                    }
                    // A maxSize of 0 skips the downscaling in initGif, so the GIF uses the given
                    // width and height.
                    initGif(width, height, maxSize, path, encodingType);
                    break;
                }
                case ADD_FRAMES: {
                    addFrameToGif((FREBitmapData) args[0]);
                    break;
                }
                case FINISH: {
                    finishGifCreation(extContext);
                    break;
                }
                default: {
                    clean();
                    break;
                }
            }
        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.toString());
        } catch (FREInvalidObjectException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, "What? ?? -> " + mState);
            Log.e(TAG, e.toString());
        }
        return null;
    }


    private void addFrameToGif(FREBitmapData frame) {
        Bitmap bitmap = null;
        try {
            // The conversion swaps red and blue for the encoder. On failure an error event is sent
            // and the frame is dropped.
            bitmap = BitmapDataUtils.getBitmap(frame);
        } catch (FREInvalidObjectException | FREWrongThreadException e) {
            e.printStackTrace();
            MultiPickGalleryContext.dispatchEventCreateGifError();
        }
        if (bitmap == null) {
            return;
        }
        // The delay is in whole milliseconds per frame: 24 fps gives 41 and 12 gives 83.
        encoder.encodeFrame(bitmap, 1000/finalFps);
        bitmap.recycle();
    }

    private void initGif(int width, int height, int maxSize, String path, int encodingType) {
        encoder = new GifEncoder();
        // Scales so the shorter side equals maxSize: 1280x720 with maxSize 480 gives scale 1.5 and
        // 853x480.
        if (maxSize > 0 && (maxSize < width || maxSize < height)) {
            double scale = (double) (width < height ? width : height) / maxSize;
            if (scale > 1) {
                width = (int) (width / scale);
                height = (int) (height / scale);
            }
        }
        try {
            // Values 1, 2 and 3 pick the named encoding types, and any other value keeps
            // SIMPLE_FAST.
            GifEncoder.EncodingType type = GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST;
            if (encodingType == 1) {
                type = GifEncoder.EncodingType.ENCODING_TYPE_FAST;
            } else if (encodingType == 2) {
                type = GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY;
            } else if (encodingType == 3) {
                type = GifEncoder.EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY;
            }

            encoder.init(width, height, path, type);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MultiPickGalleryContext.dispatchEventCreateGifError();
        }
    }

    private void finishGifCreation(MultiPickGalleryContext context) {
        // Nulling the encoder means a later ADD_FRAMES needs a new CREATE.
        encoder.close();
        encoder = null;
        context.dispatchStatusEventAsync("GENERATE_GIF_SUCCESS", "GENERATE_GIF_SUCCESS_LEVEL");
        clean();
    }

    private void clean() {

    }
}
