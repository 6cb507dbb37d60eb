/*
 * Sets the focus point of one camera device. The device is found by args[0] and its parameters
 * object is checked; then x and y are read from args[1] and args[2] as Numbers and passed to
 * setFocusPoint, whose boolean is returned as an ActionScript Boolean.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

/**
 * args[1] and args[2] are the point's x and y, in the device's own coordinates.
 */
public class SetFocusPointOfInterestFunction implements FREFunction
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
                String deviceId = args[0].getAsString();

                ICameraDevice _device = _context.controller().getDevice( deviceId );
                if (_device != null)
                {
                    // With no parameters object, the point is never read and the answer is false.
                    if (_device.parameters() != null)
                    {
                        double x = args[1].getAsDouble();
                        double y = args[2].getAsDouble();
                        // A device that returns true here makes the call answer true; an exception
                        // thrown by it leaves result false.
                        result = _device.parameters().setFocusPoint( x, y );
                    }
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
            fo = FREObject.newObject( result );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return fo;
    }
}
