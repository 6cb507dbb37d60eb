/*
 * Passes the authorisation type string from args[0] to the controller's requestAuthorisation and
 * returns its immediate Boolean; the user's decision arrives later as an event.
 */
package com.elsarix.extension.camera.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.utils.Errors;

/**
 * args[0] is the type: "camera", "audio" or "photos". The answer follows as an
 * authorisation:changed event.
 */
public class RequestAuthorisationFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        // False when _context.v is false, reading args[0] fails, or the controller throws.
        boolean result = false;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            if (_context.v)
            {
                String type = args[0].getAsString();
                result = _context.controller().requestAuthorisation( type );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        FREObject fo = null;
        try
        {
            // A failure creating the Boolean leaves fo null, so ActionScript receives null.
            fo = FREObject.newObject( result );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return fo;
    }
}
