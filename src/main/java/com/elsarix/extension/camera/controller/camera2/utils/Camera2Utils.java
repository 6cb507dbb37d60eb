package com.elsarix.extension.camera.controller.camera2.utils;

public class Camera2Utils
{

    /**
     * The JPEG orientation in degrees for a display rotation (a Surface.ROTATION_* value) and the
     * sensor's mounting angle. For example, sensor 90 with ROTATION_90 gives 0, with ROTATION_270
     * gives 180.
     */
    public static int getOrientation( int displayRotation, int sensorOrientation )
    {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3 quarter turns.
        return (sensorOrientation - displayRotation * 90 + 360) % 360;
    }

}
