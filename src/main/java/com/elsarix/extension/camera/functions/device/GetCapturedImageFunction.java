/*
 * Fetches a device's captured Bitmap by id and converts it with FREImageUtils into an ActionScript
 * BitmapData, returning null whenever there is nothing to convert.
 */
package com.elsarix.extension.camera.functions.device;

import android.graphics.Bitmap;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREImageUtils;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

/**
 * The captured image as a BitmapData, or null when there is no device or no image. Unlike
 * device_captureImageResult, it leaves the image in place.
 */
public class GetCapturedImageFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        // Null covers four cases: _context.v false, unknown id, no captured image, or an exception
        // during lookup or conversion.
        FREObject result = null;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            if (_context.v)
            {
                String deviceId = args[0].getAsString();

                ICameraDevice _device = _context.controller().getDevice( deviceId );
                if (_device != null)
                {
                    Bitmap image = _device.getCapturedImage();
                    // Checked so that a device with no captured image yields null rather than
                    // reaching the conversion call.
                    if (image != null)
                    {
                        result = FREImageUtils.bitmapToFREBitmapData( image );
                    }
                }
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }
}
