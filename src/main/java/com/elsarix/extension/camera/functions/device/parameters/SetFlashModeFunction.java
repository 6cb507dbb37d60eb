/*
 * Sets the flash mode of the controller's current device to the mode string passed as the second
 * argument, without conversion, and returns the boolean outcome to ActionScript.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

public class SetFlashModeFunction implements FREFunction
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
                // Reading the mode in its own try means a bad second argument is reported while
                // this empty string still reaches setFlashMode.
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
                    // With v false, no current device, or null parameters, result stays false.
                    if (_device.parameters() != null)
                    {
                        result = _device.parameters().setFlashMode( mode );
                    }
                }

            }

        }
        catch( Exception e )
        {
            // Reported, and the result stays false
            Errors.handleException(context, e);
        }

        // Built in a separate try so the outcome is still returned when the main block failed; fo
        // is null only if this conversion itself throws.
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
