/*
 * Returns getCapturedImageOrientation of the device whose id is args[0] as an ActionScript int.
 */
package com.elsarix.extension.camera.functions.device;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

public class GetCapturedImageOrientationFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        // 0 is reported when _context.v is false, the id is unknown, or the lookup throws, so
        // callers cannot tell these apart from a real orientation of 0.
        int result = 0;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            if (_context.v)
            {
                String deviceId = args[0].getAsString();

                ICameraDevice _device = _context.controller().getDevice( deviceId );
                if (_device != null)
                {
                    result = _device.getCapturedImageOrientation();
                }
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        FREObject fo = null;
        try
        {
            // If wrapping fails, fo stays null and null is returned instead of an int.
            fo = FREObject.newObject( result );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return fo;
    }
}
