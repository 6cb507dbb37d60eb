/*
 * Bridges an ActionScript connect call to the camera controller: it reads the device id string and
 * a parameters object from the arguments, converts the object with CameraFREUtils, and returns the
 * controller's connect result as a Boolean.
 */
package com.elsarix.extension.camera.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.CameraFREUtils;
import com.elsarix.extension.camera.controller.CameraParameters;
import com.elsarix.extension.camera.utils.Errors;

/**
 * args[0] is the device id, args[1] an object with the fields of CameraParameters. On camera2,
 * camera:ready follows once the camera is open.
 */
public class ConnectFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        // Returned as false when _context.v is false or when reading the arguments or connecting
        // throws.
        boolean result = false;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            if (_context.v)
            {
                String deviceId = args[0].getAsString();
                // Parsed before connect, so a malformed parameters object ends the call without
                // reaching the controller.
                CameraParameters parameters = CameraFREUtils.parametersFromFREObject( args[1] );
                result = _context.controller().connect( deviceId, parameters );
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
