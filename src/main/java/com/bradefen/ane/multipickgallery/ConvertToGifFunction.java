/*
 * Takes from AIR a list of asset paths plus fps, width, height and encoding type. It prepares a
 * Gif folder hidden from media scanning and hands the assets to the context to build one GIF at a
 * fresh path. Any failure while reading the arguments or preparing the files is logged and
 * reported through the creation-failed event. The call always returns null.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

class ConvertToGifFunction implements FREFunction {

    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext)context;
        try {
            FREArray array = (FREArray) args[0];
            ArrayList<String> paths = new ArrayList<String>();
            // A null array gives an empty path list rather than an error.
            if (array != null) {
                for (long i = 0 ; i < array.getLength() ; i++) {
                    paths.add(array.getObjectAt(i).getAsString());
                }
            }
            int fps = args[1].getAsInt();
            int width = args[2].getAsInt();
            int height = args[3].getAsInt();
            int encodingType = args[4].getAsInt();
            String path = ANEUtils.getValidFolder(context.getActivity(), MultiPickGalleryContext.EVENTER_FOLDER) + File.separator + "Gif";
            // The file name is a random UUID, so no two calls share one.
            String tempFile = path + File.separator + UUID.randomUUID() + ".gif";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A .nomedia file keeps the Android media scanner from listing the GIFs in this
            // folder.
            File nomedia =  new File(path + File.separator + ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
            // The path is stored before makeGifFromAssets is called, so an exception there still
            // leaves it set on the context.
            extContext.setConvertedGifPath(tempFile);
            extContext.makeGifFromAssets(GifHelper.getDescriptors(paths), tempFile, fps, width, height, encodingType);

        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.toString());
            MultiPickGalleryContext.dispatchEventAssetToGifCreationFailed();
        } catch (FREInvalidObjectException e) {
            Log.e(TAG, e.toString());
            MultiPickGalleryContext.dispatchEventAssetToGifCreationFailed();
        } catch (FRETypeMismatchException e) {
            Log.e(TAG, e.toString());
            MultiPickGalleryContext.dispatchEventAssetToGifCreationFailed();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
            MultiPickGalleryContext.dispatchEventAssetToGifCreationFailed();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            MultiPickGalleryContext.dispatchEventAssetToGifCreationFailed();
        }
        return null;
    }
}
