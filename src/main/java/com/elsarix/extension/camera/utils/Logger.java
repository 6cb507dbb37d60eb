package com.elsarix.extension.camera.utils;

import android.util.Log;

public class Logger
{

    /**
     * Logs at debug level. With arguments the message is a String.format pattern; without, it is
     * logged as it is.
     */
    public static void d( String tag, String message, Object... args )
    {
        Log.d( tag, args.length == 0 ? message : String.format( message, args ) );
    }

}
