/*
 * Maps the extension's mode strings to values of the legacy Camera API, and falls back to a
 * default for strings it does not know. CameraDeviceParameters uses these results both for support
 * checks and for setters.
 */
package com.elsarix.extension.camera.controller.legacy;

import android.hardware.Camera;
import android.os.Build;

public class CameraHelper
{

    public static String GetFocusModeFromMode( String mode )
    {
        // Default: any unrecognised string, and also continuous below API 14, becomes continuous
        // video focus.
        String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        if ( mode.equals( "focus:mode:locked" ) )
        {
            focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
        }
        else if ( mode.equals( "focus:mode:auto" ) )
        {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        }
        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            if ( mode.equals( "focus:mode:continuous" ) )
            {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            }
        }
        return focusMode;
    }


    public static String GetWhiteBalanceModeFromMode( String mode )
    {
        String wbMode = "";
        if ( mode.equals( "white:balance:mode:locked" ) )
        {
            // no Android white balance value for locked, the mode is passed through
            wbMode = mode;
        }
        else if ( mode.equals( "white:balance:mode:auto" ) )
        {
            wbMode = Camera.Parameters.WHITE_BALANCE_AUTO;
        }
        else if ( mode.equals( "white:balance:mode:continuous" ) )
        {
            // Continuous has no Android value of its own and maps to auto, as auto does.
            wbMode = Camera.Parameters.WHITE_BALANCE_AUTO;
        }
        return wbMode;
    }


    public static String GetExposureModeFromMode( String mode )
    {
        // No mapping is done, because callers compare the extension strings directly.
        return mode;
    }
}
