package com.elsarix.core.utils;

import android.app.Activity;
import android.view.Surface;

public class OrientationUtils
{

    /**
     * The rotation of the activity's display in degrees: 0, 90, 180 or 270.
     */
    public static int getScreenRotation( Activity activity )
    {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

}
