/*
 * Implements the camera controller on the legacy android.hardware.Camera API. It lists each camera
 * with its capabilities and holds one CameraDevice at most. connect creates that device lazily and
 * initialises it for a camera id, and disconnect releases and disposes it. getDevice and
 * getCurrentDevice both return the held device, whatever id is asked for. A failed connect clears
 * the reference, so the next connect builds a new device.
 */
package com.elsarix.extension.camera.controller.legacy;

import android.hardware.Camera;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.BaseCameraController;
import com.elsarix.extension.camera.controller.CameraDeviceInfo;
import com.elsarix.extension.camera.controller.CameraParameters;
import com.elsarix.extension.camera.controller.ICameraController;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.controller.legacy.utils.CameraLegacyModeUtils;
import com.elsarix.extension.camera.utils.Logger;

import java.util.ArrayList;

public class CameraLegacyController
        extends BaseCameraController
        implements ICameraController
{
    public static final String TAG = "CameraLegacyController";

    //
    // Variables
    //

    private CameraDevice _cameraDevice = null;


    //////////////////////////////////////////////////////////
    //  Constructor
    //

    public CameraLegacyController( IExtensionContext context )
    {
        super( context );
    }


    //////////////////////////////////////////////////////////
    //  Instance
    //

    @Override
    public void dispose()
    {
        // Unlike disconnect, dispose does not call release on the device first.
        if ( _cameraDevice != null )
        {
            _cameraDevice.dispose();
            _cameraDevice = null;
        }
    }


    @Override
    public ArrayList<CameraDeviceInfo> getAvailableDevices()
    {
        Logger.d( TAG, "getAvailableDevices()" );

        ArrayList<CameraDeviceInfo> devices = new ArrayList<CameraDeviceInfo>();

        // Each camera is opened briefly to read flash, torch, modes and view angles. If opening or
        // reading throws, the entry is still added with the fields set up to that point.
        int cameras = Camera.getNumberOfCameras();
        for ( int i = 0; i < cameras; i++ )
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( i, info );

            CameraDeviceInfo device = new CameraDeviceInfo();
            device.id = Integer.toString( i );
            device.name = "unknown";
            // Any facing other than front is reported as back.
            device.position = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
            device.orientation = info.orientation;
            Camera camera = null;
            try
            {
                camera = Camera.open( i );
                Camera.Parameters p = camera.getParameters();
                device.hasFlash = (p.getSupportedFlashModes() != null);
                if ( device.hasFlash )
                {
                    // Torch is looked at only when a flash mode list exists.
                    device.hasTorch = camera.getParameters().getSupportedFlashModes().contains( Camera.Parameters.FLASH_MODE_TORCH );
                }
                device.previewModes = CameraLegacyModeUtils.getPreviewModes( camera );
                device.cameraModes = CameraLegacyModeUtils.getCameraModes( camera );

                device.horizontalViewAngle = camera.getParameters().getHorizontalViewAngle();
                device.verticalViewAngle = camera.getParameters().getVerticalViewAngle();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            finally
            {
                // Released before the next camera is opened, also when reading it threw, so a
                // later connect can open it again.
                if ( camera != null )
                {
                    camera.release();
                }
            }
            devices.add( device );
        }

        return devices;
    }


    @Override
    public boolean connect( String deviceId, CameraParameters params )
    {
        Logger.d( TAG, "connect( %s, [enableFrameBuffer=%b;width=%d;height=%d] )",
                  deviceId, params.enableFrameBuffer, params.frameBufferWidth, params.frameBufferHeight );

        // An empty id leaves -1, which goes to initialise as is. Any other id must parse as a
        // decimal integer, or parseInt throws NumberFormatException.
        int cameraId = -1;
        if ( !deviceId.equals( "" ) )
        {
            cameraId = Integer.parseInt( deviceId );
        }

        // An existing device is reused, so a second connect initialises the same handler again and
        // does not create another one.
        if ( _cameraDevice == null )
        {
            Logger.d( TAG, "connect(): Creating the camera device handler" );
            _cameraDevice = new CameraDevice( _extContext.getActivity() );
        }

        if ( _cameraDevice.initialise( cameraId, params.enableFrameBuffer, params.previewMode, params.cameraMode, params.prepareForCapture ) )
        {
            return true;
        }
        // On failure the reference is cleared, so the next connect creates a fresh handler.
        _cameraDevice = null;
        return false;
    }


    @Override
    public boolean disconnect()
    {
        if ( _cameraDevice != null )
        {
            _cameraDevice.release();
            _cameraDevice.dispose();
            _cameraDevice = null;
            return true;
        }
        // False only when nothing was connected.
        return false;
    }


    @Override
    public ICameraDevice getDevice( String id )
    {
        // The id is ignored, since only the one held device exists.
        return _cameraDevice;
    }


    @Override
    public ICameraDevice getCurrentDevice()
    {
        return _cameraDevice;
    }

}
