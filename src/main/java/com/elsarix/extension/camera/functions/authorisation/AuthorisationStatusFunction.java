/*
 * Asks the controller for the authorisation status of the type named by the first argument and
 * returns it to ActionScript as a string.
 */
package com.elsarix.extension.camera.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.utils.Errors;
import com.elsarix.extension.camera.utils.Logger;

public class AuthorisationStatusFunction implements FREFunction
{

    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;
        try
        {
            CameraContext _context = (CameraContext) context;
            // Returned unchanged when v is false, and in that case args is never read.
            String status = "unknown";
            if (_context.v)
            {
                String type = args[0].getAsString();
                status = _context.controller().authorisationStatus(type);
                Logger.d(TAG, "status=%s", status);
            }
            result = FREObject.newObject( status );
        }
        catch (Exception e)
        {
            // On failure result stays null, because newObject was either not reached or threw, so
            // null is returned.
            Errors.handleException(e);
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////
    //      Logging

    private static final String TAG = "AuthorisationStatusFunction";

}
