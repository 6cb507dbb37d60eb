/*
 * Returns a device's camera modes as an ActionScript Array: the device is looked up by id, its
 * modes() object supplies a list of CameraMode, and each entry is turned into a mode object by
 * CameraFREUtils.freModeFromMode.
 */
package com.elsarix.extension.camera.functions.device.modes;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.CameraFREUtils;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

import java.util.ArrayList;

/**
 * The connected device's camera modes as mode objects; empty when there is no device.
 */
public class GetCameraModesFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREArray result = null;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            // Starts empty so that _context.v false, an unknown id or a device whose modes() is
            // null all produce an empty Array rather than null.
            ArrayList<CameraMode> modes = new ArrayList<CameraMode>();
            if (_context.v)
            {
                String deviceId = args[0].getAsString();

                ICameraDevice _device = _context.controller().getDevice( deviceId );
                if (_device != null && _device.modes() != null)
                {
                    modes = _device.modes().getCameraModes();
                }
            }

            // Sized to the list, then filled in index order; an exception while converting returns
            // the partly filled Array.
            result = FREArray.newArray( modes.size() );
            for (int i = 0; i < modes.size(); i++)
            {
                result.setObjectAt( i, CameraFREUtils.freModeFromMode( modes.get( i ) ) );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }
}
