/*
 * Converts the context's media list into an ActionScript array with one plain object per
 * MediaModel, carrying thumbPath, path, type, duration and creationDate. If an FRE call fails
 * partway, the error is logged and the array is returned holding only the entries set so far. If
 * the array was never created, null is returned.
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

import java.util.ArrayList;

public class GetListOfMediasFunction implements FREFunction {
    private String TAG = "MultiPickGalleryANE";

    public GetListOfMediasFunction() {
    }

    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext) context;
        FREArray result = null;

        try {
            // The array is sized from this list, so every slot from 0 to size-1 is filled when the
            // loop completes.
            ArrayList<MediaModel> medias = extContext.listOfMedias();
            result = FREArray.newArray(medias.size());

            int i = 0;
            for (MediaModel m : medias) {
                FREObject info = FREObject.newObject("Object", null);

                // Only the exact type "video" uses the separate thumbnail path. Any other type,
                // such as an image, uses its own file path as its thumbnail.
                if (m.getType().equals("video")) {
                    FREUtilities.setPropertyToObject(info, "thumbPath", m.getThumbPath());
                } else {
                    FREUtilities.setPropertyToObject(info, "thumbPath", m.getPath());
                }

                FREUtilities.setPropertyToObject(info, "path", m.getPath());
                FREUtilities.setPropertyToObject(info, "type", m.getType());

                // The duration is sent to ActionScript as a float taken from getLength().
                FREUtilities.setPropertyToObject(info, "duration", m.getLength().floatValue());
                FREUtilities.setPropertyToObject(info, "creationDate", m.getDate());

                // The index follows the iteration order, so array position matches list position.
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
