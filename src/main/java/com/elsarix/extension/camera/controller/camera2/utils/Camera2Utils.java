package com.elsarix.extension.camera.controller.camera2.utils;

import android.view.Surface;

public class Camera2Utils
{

    /**
     * The JPEG orientation in degrees for a display rotation (a Surface.ROTATION_* value) and the
     * sensor's mounting angle. For example, sensor 90 with ROTATION_90 gives 0, with ROTATION_270
     * gives 180.
     */
    public static int getOrientation( int displayRotation, int sensorOrientation )
    {
        int degrees = 0;
        switch (displayRotation)
        {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

}
