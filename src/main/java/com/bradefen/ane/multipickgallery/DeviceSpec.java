/*
 * Measures the navigation bar from the gap between the display's real height and the height
 * available to the app, and keeps the display objects it used in fields. getNavigationBarSize
 * reads the resources field, which only a getNavigationBarHeight call that found a gap sets, so
 * that call must come first.
 */
package com.bradefen.ane.multipickgallery;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public class DeviceSpec {


    private int resourceID = -1;
    private Display display = null;
    private DisplayMetrics displayMetrics = null ;
    private  DisplayMetrics realDisplayMetrics = null;
    private Resources resources = null;
    private WindowManager windowManager = null;

    /**
     * Example: a real height of 2340 px and a usable height of 2210 px give 130. Equal heights
     * give 0, and any exception is logged and gives 0.
     */
    public int getNavigationBarHeight(Context context) {
        try {

            int  returnInt = 0;


            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            display = windowManager.getDefaultDisplay();

            displayMetrics = new DisplayMetrics();


                Log.v("DeviceSpec", "Case one");

                realDisplayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                display.getRealMetrics(realDisplayMetrics);

                if (displayMetrics.heightPixels != realDisplayMetrics.heightPixels){


                    resources =  context.getResources();
                    returnInt = realDisplayMetrics.heightPixels - displayMetrics.heightPixels;
                }


            return returnInt;
        }//try
        catch (Exception e)
        {

            Log.e("DeviceSpec",e.toString());
        }


        return 0;


    }//NavigationBarHeight




    // A method to find height of the navigation bar
    private  int getNavigationBarSize(Context context) {


        Log.v("DeviceSpec", "do the math");

        // Requires resources to have been set by getNavigationBarHeight.
        resourceID = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceID > 0) {


            // Gives the system navigation_bar_height dimension only when the device reports a
            // permanent menu key; otherwise 0.
            if (ViewConfiguration.get(context).hasPermanentMenuKey())
            {

            return resources.getDimensionPixelSize(resourceID);
            }

        }
        return 0;

    }//NavigationBarSize

}
