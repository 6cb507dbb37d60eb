/*
 * Handles any pending share intent, then lists the shared asset file names and returns an
 * ActionScript array of objects describing each one. Each file name is resolved against the
 * shared-assets directory. Each object is marked shared and reuses the file as its own thumbnail.
 * The creation date is read from the file name and rewritten in a colon-separated form. On an FRE
 * failure, the error is logged and the partly built array, or null, is returned.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GetListOfSharedAssetsFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";
    /**
     * The output format for creationDate is kept as a field and reused across calls. It uses the
     * default locale, while parsing below uses Locale.US.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    public GetListOfSharedAssetsFunction() {
    }

    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        FREArray result = null;

        try {
            // This runs before the list and directory are read below, in that order.
            extContext.processShareIntent();

            List<String> sharedAssets = extContext.getListOfSharedAssets();
            File cacheDir = extContext.getSharedAssetsDir();
            result = FREArray.newArray(sharedAssets.size());

            int i = 0;
            for (String m : sharedAssets) {
                FREObject info = FREObject.newObject("Object", null);
                // parse(String) reads the pattern from the start of the name and ignores trailing
                // text such as a file extension. It throws only if the start does not match.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss_SSS", Locale.US);

                // The current time is the fallback, and it is kept when the name does not parse.
                Date date = new Date();
                try {
                    date = simpleDateFormat.parse(m);
                } catch (ParseException e) {
                    Log.e(TAG, e.toString());
                }

                // The entry is resolved relative to cacheDir, so path and thumbPath are absolute
                // paths inside that directory.
                File mediaFile = new File(cacheDir, m);

                FREUtilities.setPropertyToObject(info, "path", mediaFile.getAbsolutePath());
                FREUtilities.setPropertyToObject(info, "filename", m);

                FREUtilities.setPropertyToObject(info, "thumbPath", mediaFile.getAbsolutePath());

                // The type comes only from the name's extension, not from the file's contents.
                FREUtilities.setPropertyToObject(info, "type", extContext.getAssetTypeBasedOnExtension(m));
                FREUtilities.setPropertyToObject(info, "shared", true);
                FREUtilities.setPropertyToObject(info, "creationDate", formatter.format(date));

                result.setObjectAt(i++, info);
            }
        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.toString());
        } catch (FREInvalidObjectException e) {
            Log.e(TAG, e.toString());
        } catch (FRETypeMismatchException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        } catch (FREASErrorException e) {
            Log.e(TAG, e.toString());
        } catch (FREReadOnlyException e) {
            e.printStackTrace();
        } catch (FRENoSuchNameException e) {
            e.printStackTrace();
        }

        return result;
    }
}
