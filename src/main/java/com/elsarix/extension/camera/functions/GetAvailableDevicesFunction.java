/*
 * Lists the camera devices reported by the context's controller as an ActionScript array, with one
 * plain Object per device. Each Object holds the device's id, name, position, orientation, torch
 * and flash flags and view angles, plus two nested arrays of modes converted through
 * CameraFREUtils. When the context's v flag is false the list stays empty, so the caller gets an
 * empty array rather than null.
 */
package com.elsarix.extension.camera.functions;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.CameraFREUtils;
import com.elsarix.extension.camera.controller.CameraDeviceInfo;
import com.elsarix.extension.camera.utils.Errors;

import java.util.ArrayList;

public class GetAvailableDevicesFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        // Stays null if an FRE call throws before the array is created; a failure after that
        // returns the array holding only the entries set so far.
        FREArray result = null;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            // Default empty list, so that with v false the array built below has length zero.
            ArrayList<CameraDeviceInfo>   _availableDevices = new ArrayList<CameraDeviceInfo>();
            if (_context.v)
            {
                _availableDevices = _context.controller().getAvailableDevices();
            }

            // Sized up front to the device count, and each index i is then filled with the Object
            // for device i; three devices give indices 0, 1 and 2.
            result = FREArray.newArray( _availableDevices.size() );
            for (int i = 0; i < _availableDevices.size(); i++)
            {
                CameraDeviceInfo device = _availableDevices.get(i);

                FREObject ai = FREObject.newObject( "Object", null );

                ai.setProperty( "id",    FREObject.newObject( device.id ) );
                ai.setProperty( "name",  FREObject.newObject( device.name ) );
                ai.setProperty( "position",  FREObject.newObject( device.position ) );
                ai.setProperty( "orientation",  FREObject.newObject( device.orientation ) );
                ai.setProperty( "hasTorch", FREObject.newObject( device.hasTorch ) );
                ai.setProperty( "hasFlash", FREObject.newObject( device.hasFlash ) );
                ai.setProperty( "horizontalViewAngle", FREObject.newObject( device.horizontalViewAngle ) );
                ai.setProperty( "verticalViewAngle", FREObject.newObject( device.verticalViewAngle ) );
                // The preview and camera mode arrays are copied in list order, so element j of
                // each ActionScript array matches element j of the device's list.
                FREArray previewModes = FREArray.newArray( device.previewModes.size() );
                for (int j = 0; j < device.previewModes.size(); j++)
                {
                    previewModes.setObjectAt( j, CameraFREUtils.freModeFromMode( device.previewModes.get(j) ) );
                }
                ai.setProperty( "previewModes", previewModes );
                FREArray cameraModes = FREArray.newArray( device.cameraModes.size() );
                for (int j = 0; j < device.cameraModes.size(); j++)
                {
                    cameraModes.setObjectAt( j, CameraFREUtils.freModeFromMode( device.cameraModes.get(j) ) );
                }
                ai.setProperty( "cameraModes", cameraModes );

                result.setObjectAt( i, ai );
            }

        }
        catch( Exception e )
        {
            // The context is passed along with the exception, and result is returned as it stood
            // when the failure happened.
            Errors.handleException( context, e );
        }
        return result;
    }


}
