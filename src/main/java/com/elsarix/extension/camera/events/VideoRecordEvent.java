package com.elsarix.extension.camera.events;

import org.json.JSONObject;

/**
 * Data of the video:error and video:savetocameraroll:error events, as small JSON objects.
 */
public class VideoRecordEvent
{

    public static String formatErrorForEvent( int code, String message )
    {
        return "{\"code\":" + code + ",\"message\":" + JSONObject.quote( message ) + "}";
    }

}
