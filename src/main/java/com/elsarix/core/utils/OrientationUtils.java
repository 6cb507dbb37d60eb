package com.elsarix.core.utils;

import android.app.Activity;

public class OrientationUtils
{

    /**
     * The rotation of the activity's display in degrees: 0, 90, 180 or 270.
     */
    public static int getScreenRotation( Activity activity )
    {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3 quarter turns.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

}
