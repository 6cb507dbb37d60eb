/*
 * Lists the cameras reported by Android's CameraManager and manages at most one connected
 * Camera2Device at a time. getAvailableDevices builds one CameraDeviceInfo per camera id from that
 * camera's characteristics. connect creates and initialises the device, and disconnect or dispose
 * releases it. getDevice and getCurrentDevice both return that single device, or null when none is
 * connected.
 */
package com.elsarix.extension.camera.controller.camera2;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.BaseCameraController;
import com.elsarix.extension.camera.controller.CameraDeviceInfo;
import com.elsarix.extension.camera.controller.CameraParameters;
import com.elsarix.extension.camera.controller.ICameraController;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.controller.camera2.utils.Camera2ModeUtils;
import com.elsarix.extension.camera.utils.Errors;
import com.elsarix.extension.camera.utils.Logger;

import java.util.ArrayList;

public class Camera2Controller extends BaseCameraController implements ICameraController
{
    public static final String TAG = Camera2Controller.class.getSimpleName();

    private Camera2Device _device = null;

    public Camera2Controller( IExtensionContext context )
    {
        super( context );
    }

    @Override
    public ArrayList<CameraDeviceInfo> getAvailableDevices()
    {
        Logger.d( TAG, "getAvailableDevices()" );
        ArrayList<CameraDeviceInfo> devices = new ArrayList<CameraDeviceInfo>();
        try
        {
            // Any exception here or inside the loop jumps to the catch, such as a camera access
            // error or a null characteristic being unboxed. Cameras after the failing one are then
            // skipped, while those already added are still returned.
            CameraManager m = (CameraManager) _extContext.getActivity().getSystemService( Context.CAMERA_SERVICE );
            String[] cameraList = m.getCameraIdList();

            Logger.d( TAG, "getAvailableDevices(): %d", cameraList.length );

            for (int i = 0; i < cameraList.length; ++i)
            {
                CameraDeviceInfo cdi = new CameraDeviceInfo();
                cdi.id = cameraList[ i ];
                // The id doubles as the display name, since no name is read from the
                // characteristics.
                cdi.name = cdi.id;

                CameraCharacteristics c = m.getCameraCharacteristics( cdi.id );

                // LENS_FACING is unboxed for the switch. Any value other than the three known
                // constants maps to "unknown".
                switch (c.get( CameraCharacteristics.LENS_FACING ))
                {
                    case CameraCharacteristics.LENS_FACING_BACK:
                        cdi.position = "back";
                        break;

                    case CameraCharacteristics.LENS_FACING_FRONT:
                        cdi.position = "front";
                        break;

                    case CameraCharacteristics.LENS_FACING_EXTERNAL:
                        cdi.position = "external";
                        break;

                    default:
                        cdi.position = "unknown";
                        break;
                }

                cdi.orientation = c.get( CameraCharacteristics.SENSOR_ORIENTATION );

                cdi.hasFlash = c.get( CameraCharacteristics.FLASH_INFO_AVAILABLE );
                // Both flags are read from the same flash-availability key.
                cdi.hasTorch = c.get( CameraCharacteristics.FLASH_INFO_AVAILABLE );

                cdi.previewModes = Camera2ModeUtils.getPreviewModes( c );
                cdi.cameraModes = Camera2ModeUtils.getCameraModes( c );

                //
                // Calculate the view angles
                //

                float[] focalLengths = c
                        .get( CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS );
                SizeF size = c.get( CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE );
                float w = size.getWidth();
                float h = size.getHeight();
                // Uses angle = 2·atan(size / (2·focal)) with the first listed focal length, giving
                // the result in radians. For example, a 6.4 mm wide sensor at a 4.0 mm focal
                // length gives 2·atan(0.8) ≈ 1.349 rad, about 77 degrees.
                cdi.horizontalViewAngle = (float) (2.0 * Math.atan( w / (focalLengths[ 0 ] * 2) ));
                cdi.verticalViewAngle = (float) (2.0 * Math.atan( h / (focalLengths[ 0 ] * 2) ));

                //
                // Test for camera level
                //
                int level = c.get( CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL );
                // The hardware level is only logged; it changes neither the device info nor which
                // cameras are listed.
                if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                {
                    Logger.d( TAG, "Camera " + cdi.id + " has LEGACY Camera2 support" );
                }
                else if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                {
                    Logger.d( TAG, "Camera " + cdi.id + " has LIMITED Camera2 support" );
                }
                else if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                {
                    Logger.d( TAG, "Camera " + cdi.id + " has FULL Camera2 support" );
                }
                else
                {
                    Logger.d( TAG, "Camera " + cdi.id + " has unknown Camera2 support?!" );
                }

                devices.add( cdi );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }


        return devices;
    }

    @Override
    public boolean connect( String id, CameraParameters parameters )
    {
        Logger.d( TAG, "connect( %s, [] )", id );
        // Only one device may be connected at a time. A second connect fails until disconnect is
        // called, even for the same id.
        if (_device != null)
            return false;

        _device = new Camera2Device( _extContext );
        if (!_device.initialise( id, parameters ))
        {
            // A device that fails to initialise is dropped, so the controller stays disconnected
            // and a later connect can retry.
            _device = null;
            return false;
        }

        return true;
    }

    @Override
    public boolean disconnect()
    {
        Logger.d( TAG, "disconnect()" );
        if (_device != null)
        {
            // release() runs before the field is cleared. The method returns false when nothing
            // was connected.
            _device.release();
            _device = null;

            return true;
        }
        return false;
    }

    @Override
    public void dispose()
    {
        disconnect();
    }

    @Override
    public ICameraDevice getDevice( String id )
    {
        // The id is not consulted; this returns the one connected device, or null.
        return _device;
    }

    @Override
    public ICameraDevice getCurrentDevice()
    {
        return _device;
    }


}
