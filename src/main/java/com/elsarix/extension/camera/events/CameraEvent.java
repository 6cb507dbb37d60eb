package com.elsarix.extension.camera.events;

import org.json.JSONObject;

/**
 * Data of the camera events, as small JSON objects.
 */
public class CameraEvent
{

    /**
     * camera:device:error
     */
    public static String formatErrorForEvent( String message )
    {
        return "{\"message\":" + JSONObject.quote( message ) + "}";
    }

    /**
     * camera:device:error with the camera's error code
     */
    public static String formatErrorForEvent( String message, int code )
    {
        return "{\"message\":" + JSONObject.quote( message ) + ",\"code\":" + code + "}";
    }

    /**
     * camera:video:frame, sent when a new frame can be read with device_getFrameBuffer
     */
    public static String formatVideoFrameEvent( int width, int height, int frameIndex )
    {
        return "{\"width\":" + width + ",\"height\":" + height + ",\"frameIndex\":" + frameIndex + "}";
    }

}
