/*
 * Turns an ActionScript call into a preview mode change on one camera device. It finds the device
 * by the id in args[0], converts args[1] to a CameraMode with CameraFREUtils, and hands that mode
 * to the device's modes object. The boolean it gets back is returned as an ActionScript Boolean.
 */
package com.elsarix.extension.camera.functions.device.modes;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.CameraFREUtils;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

/**
 * args[0] is the device id, args[1] a mode object (mode, width, height, type).
 * On camera2 the session restarts with the new preview size, and camera:ready
 * follows again.
 */
public class SetPreviewModeFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        // Stays false unless setPreviewMode runs and returns true; every early exit and every
        // caught exception leaves this value.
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
                    // A device whose modes() is null answers false, and args[1] is never read or
                    // converted.
                    if (_device.modes() != null)
                    {
                        CameraMode mode = CameraFREUtils.modeFromFREMode( args[1] );
                        result = _device.modes().setPreviewMode( mode );
                    }
                }
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        // Kept apart from the first try so that a failed lookup still returns a Boolean false;
        // null is returned only if building that Boolean fails.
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
