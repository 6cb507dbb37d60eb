/*
 * Starts video recording on one camera device. The device is found by args[0], args[1] is turned
 * into a CaptureVideoRequest by CameraFREUtils, and the request goes to startRecordingVideo; its
 * boolean is returned to ActionScript.
 */
package com.elsarix.extension.camera.functions.device.record;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.CameraFREUtils;
import com.elsarix.extension.camera.controller.CaptureVideoRequest;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

/**
 * args[0] is the device id, args[1] an object with the fields of CaptureVideoRequest.
 */
public class StartRecordingVideoFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        // Stays false unless startRecordingVideo returns true.
        boolean result = false;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            if (_context.v)
            {
                String deviceId = args[0].getAsString();

                ICameraDevice _device = _context.controller().getDevice( deviceId );
                // args[1] is converted only once a device exists, so for a null device the request
                // object is never read.
                if (_device != null)
                {
                    // If converting the request throws, startRecordingVideo is not called and the
                    // answer is false.
                    CaptureVideoRequest request = CameraFREUtils.captureVideoRequestFromFREObject( args[1] );
                    result = _device.startRecordingVideo( request );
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
