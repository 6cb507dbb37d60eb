/*
 * Lists a camera's output image formats by querying the camera2 CameraManager directly, without
 * going through the controller, and returns them as an ActionScript Array of ints.
 */
package com.elsarix.extension.camera.functions;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.utils.Errors;

/**
 * args[0] is a device id from getAvailableDevices. Returns the image formats (android.graphics
 * ImageFormat values, such as JPEG 256 and YUV_420_888 35) that the camera can output, read from
 * its stream configuration.
 */
public class GetAvailableImageFormatsFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREArray result = null;
        try
        {
            CameraContext   _context        = (CameraContext) context;

            // Empty default, so an empty Array is returned when _context.v is false.
            int[] formats = new int[ 0 ];
            if (_context.v)
            {
                String deviceId = args[0].getAsString();

                // The camera service is looked up through the hosting Activity on every call;
                // nothing is cached.
                CameraManager manager = (CameraManager) _context.getActivity().getSystemService( Context.CAMERA_SERVICE );
                // An unknown device id makes getCameraCharacteristics throw, which skips the array
                // build and returns null.
                StreamConfigurationMap configs = manager.getCameraCharacteristics( deviceId )
                        .get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
                formats = configs.getOutputFormats();
            }

            // Sized to the format count; each int is wrapped as its own FREObject, so an exception
            // partway through returns the partly filled Array.
            result = FREArray.newArray( formats.length );
            for (int i = 0; i < formats.length; i++)
            {
                result.setObjectAt( i, FREObject.newObject( formats[ i ] ) );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }
}
