/*
 * Answers whether a camera device supports an exposure mode. The device is looked up by args[0],
 * and the mode string goes to its parameters object; the boolean that comes back is returned as an
 * ActionScript Boolean.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

/**
 * args[1] is the mode, passed to the device unmapped:
 * "exposure:mode:auto", "exposure:mode:continuous" or "exposure:mode:locked".
 */
public class IsExposureSupportedFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        boolean result = false;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            // When v is false, no device is touched and the call answers false.
            if (_context.v)
            {
                String deviceId = args[0].getAsString();

                ICameraDevice _device = _context.controller().getDevice( deviceId );
                if (_device != null)
                {
                    // A device without a parameters object answers false, so args[1] is read only
                    // once both the device and its parameters exist.
                    if (_device.parameters() != null)
                    {
                        String mode = args[1].getAsString();
                        result = _device.parameters().isExposureSupported( mode );
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and the answer stays false, including one from a missing
            // argument or from a context that is not a CameraContext.
            Errors.handleException( context, e );
        }

        FREObject fo = null;
        try
        {
            fo = FREObject.newObject( result );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return fo;
    }
}
