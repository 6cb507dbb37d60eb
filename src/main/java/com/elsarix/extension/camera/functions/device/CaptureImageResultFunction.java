/*
 * Packages the image last captured by the device with the given id into an ActionScript Object
 * holding its orientation, width, height and bitmap data, then asks the device to release the
 * captured image.
 */
package com.elsarix.extension.camera.functions.device;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREImageUtils;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

public class CaptureImageResultFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            if (_context.v)
            {
                String deviceId     = args[0].getAsString();

                ICameraDevice _device = _context.controller().getDevice(deviceId);
                // An unknown id, or v being false, leaves result null, so the caller gets null
                // instead of an empty Object.
                if (_device != null)
                {
                    result  = FREObject.newObject( "Object", null );
                    result.setProperty( "orientation", FREObject.newObject( _device.getCapturedImageOrientation() ) );
                    result.setProperty( "width", FREObject.newObject( _device.getCapturedImageWidth() ) );
                    result.setProperty( "height", FREObject.newObject( _device.getCapturedImageHeight() ) );
                    result.setProperty( "data", FREImageUtils.bitmapToFREBitmapData( _device.getCapturedImage() ) );

                    // Runs only after the bitmap has been converted for the data property; if any
                    // step above throws, this call is skipped and the image is not released here.
                    _device.releaseCapturedImage();
                }
            }

        }
        catch( Exception e )
        {
            Errors.handleException(e);
        }
        return result;
    }
}
