package com.elsarix.extension.camera.utils;

import android.util.Log;

import com.adobe.fre.FREContext;

public class Errors
{
    private static final String TAG = "CameraExtension";

    public static void handleException( Exception e )
    {
        handleException( null, e );
    }

    /**
     * Logs the exception with its stack trace. The context may be null; the caller's answer to
     * ActionScript (false, null or a default) tells it that the call failed.
     */
    public static void handleException( FREContext context, Exception e )
    {
        Log.e( TAG, String.valueOf( e ), e );
    }

}
