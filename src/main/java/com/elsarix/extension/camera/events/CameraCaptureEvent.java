package com.elsarix.extension.camera.events;

import org.json.JSONObject;

/**
 * Data of the image:capture:* and image:save:* events, as small JSON objects.
 */
public class CameraCaptureEvent
{

    public static String formatForEvent()
    {
        return "{}";
    }

    /**
     * image:save:complete with the path of the saved file
     */
    public static String formatForEvent( String path )
    {
        return "{\"path\":" + JSONObject.quote( path ) + "}";
    }

    public static String formatForErrorEvent( String message )
    {
        return "{\"message\":" + JSONObject.quote( message ) + "}";
    }

}
