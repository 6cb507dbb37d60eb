/*
 * Sets the exposure mode on the controller's current device from a mode string mapped through
 * CameraHelper, and returns the boolean reported by the device parameters as an ActionScript
 * Boolean.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.controller.legacy.CameraHelper;
import com.elsarix.extension.camera.utils.Errors;

public class SetExposureModeFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        boolean result = false;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            if (_context.v)
            {
                String deviceId     = args[0].getAsString();
                // If reading the second argument fails, the error is reported and this empty
                // string is passed on to the mapping instead.
                String mode         = "";
                try
                {
                    mode     = args[1].getAsString();
                }
                catch (Exception e)
                {
                    Errors.handleException(context, e);
                }

                ICameraDevice _device = _context.controller().getCurrentDevice();
                if (_device != null)
                {
                    // A missing device or missing parameters leaves result false without any error
                    // being raised.
                    if (_device.parameters() != null)
                    {
                        result = _device.parameters().setExposureMode(CameraHelper.GetExposureModeFromMode(mode));
                    }
                }

            }

        }
        catch( Exception e )
        {
            Errors.handleException(context, e);
        }

        // Conversion is kept outside the main try, so a false result is still returned after an
        // earlier failure.
        FREObject fo = null;
        try
        {
            fo = FREObject.newObject( result );
        }
        catch (Exception e)
        {
            Errors.handleException(context, e);
        }
        return fo;
    }
}
