package com.elsarix.extension.camera.functions.device;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

/**
 * args[0] is the device id, args[1] a ByteArray. The ByteArray is sized to the device's frame
 * buffer and filled with the last preview frame, 4 bytes per pixel. False until a frame has
 * arrived (camera:video:frame).
 */
public class GetFrameBufferFunction implements FREFunction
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
                    // The length is fixed while the ByteArray is acquired, so it is set first.
                    FREByteArray bytes = (FREByteArray) args[1];
                    bytes.setProperty( "length", FREObject.newObject( _device.getFrameBufferLength() ) );
                    bytes.acquire();
                    try
                    {
                        result = _device.getFrameBytes( bytes.getBytes() );
                    }
                    finally
                    {
                        bytes.release();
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
