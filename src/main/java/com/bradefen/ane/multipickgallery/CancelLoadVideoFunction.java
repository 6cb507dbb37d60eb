/*
 * Stops the GIF-making and video-resize services, broadcasts a stop request inside the app, and
 * returns to AIR whether either service had been running.
 */
package com.bradefen.ane.multipickgallery;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class CancelLoadVideoFunction implements FREFunction {

    private String TAG = "MultiPickGalleryANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        MultiPickGalleryContext extContext = (MultiPickGalleryContext)context;

        FREObject retObj = null;

        Intent gifIntent = new Intent(context.getActivity(), VideoToGifMakeService.class);
        boolean gifStopped = context.getActivity().stopService(gifIntent);

        Intent videoIntent = new Intent(context.getActivity(), VideoResizeService.class);
        // Both services are stopped; the result is true when either was running.
        boolean anyStopped = gifStopped | context.getActivity().stopService(videoIntent);

        // The local broadcast goes out whether or not a service was stopped, and it reaches only
        // receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(context.getActivity()).sendBroadcast(new Intent(VideoResizeService.PERFORM_STOP));

        try {
            retObj = FREObject.newObject(anyStopped);
        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.toString());
        }
        // Null is returned when the Boolean result cannot be created on this thread.
        return retObj;
    }
}
