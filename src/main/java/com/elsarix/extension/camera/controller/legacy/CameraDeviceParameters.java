/*
 * Answers capability queries and applies flash, focus, white balance, exposure and area settings
 * on a legacy android.hardware.Camera. Setters act only on the camera given to setCamera, and each
 * returns false while none is held. Queries with id -1 read the held camera. For some queries,
 * when no camera is held or an explicit id is given, a camera is opened through
 * CameraDevice.openCamera, its parameters are read, and it is released at once. Focus and white
 * balance strings go through CameraHelper before they are checked or applied. Each setter reads
 * Camera.Parameters, changes it and writes it back with setParameters, and any exception ends as
 * false.
 */
package com.elsarix.extension.camera.controller.legacy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;

import com.elsarix.extension.camera.CameraExtension;
import com.elsarix.extension.camera.controller.ICameraDeviceParameters;

import java.util.ArrayList;
import java.util.List;

public class CameraDeviceParameters
        implements ICameraDeviceParameters
{
    public static final String TAG = "CameraDeviceParameters";

    //
    // Variables
    //

    private Context _context;

    /**
     * Camera that setters act on and that -1 queries read; null until setCamera is called.
     */
    private Camera _camera;

    //
    //  Constructor
    //

    public CameraDeviceParameters( Context context )
    {
        _context = context;
    }

    //
    //  Instance
    //

    public void setCamera( Camera camera )
    {
        _camera = camera;
    }

    @Override
    public boolean isFlashSupported()
    {
        // Id -1 means the held camera; with none held, the result rests on the system flash
        // feature alone.
        return isFlashSupported( -1 );
    }

    public Boolean isFlashSupported( int cameraId )
    {
        // The package-level flash feature gates the rest: if it is absent the result is false and
        // no camera is touched.
        Boolean result = _context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_FLASH );
        if ( result )
        {
            if ( cameraId == -1 )
            {
                if ( _camera != null )
                {
                    // For the held camera, any non-null flash mode list counts. An explicit id
                    // below also needs FLASH_MODE_ON in the list.
                    result = _camera.getParameters().getSupportedFlashModes() != null;
                }
            }
            else
            {
                // A camera opened only for this check is released right after its parameters are
                // read.
                Camera camera = CameraDevice.openCamera( cameraId );
                if ( camera != null )
                {
                    List<String> supportedFlash = camera.getParameters().getSupportedFlashModes();
                    camera.release();
                    result = supportedFlash != null && supportedFlash.contains( Camera.Parameters.FLASH_MODE_ON );
                }
                else
                {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isTorchSupported()
    {
        return isTorchSupported( -1 );
    }

    public Boolean isTorchSupported( int cameraId )
    {
        Boolean result = _context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_FLASH );
        if ( result )
        {
            List<String> supportedFlash = null;
            // Unlike isFlashSupported, id -1 with no held camera opens a camera through
            // openCamera( -1 ) and does not fall back to the feature flag.
            if ( cameraId == -1 )
            {
                if ( _camera != null )
                {
                    supportedFlash = _camera.getParameters().getSupportedFlashModes();
                }
                else
                {
                    Camera camera = CameraDevice.openCamera( -1 );
                    if ( camera != null )
                    {
                        supportedFlash = camera.getParameters().getSupportedFlashModes();
                        camera.release();
                    }
                }
            }
            else
            {
                Camera camera = CameraDevice.openCamera( cameraId );
                if ( camera != null )
                {
                    supportedFlash = camera.getParameters().getSupportedFlashModes();
                    camera.release();
                }
            }

            // Torch counts only when FLASH_MODE_TORCH is listed; a null list, from a failed open
            // or a camera without flash modes, gives false.
            result = supportedFlash != null && supportedFlash.contains( Camera.Parameters.FLASH_MODE_TORCH );
        }
        return result;
    }

    @Override
    public boolean isFocusSupported( String mode )
    {
        // The extension string is mapped first, so focus:mode:auto is checked as FOCUS_MODE_AUTO
        // and an unrecognised string as FOCUS_MODE_CONTINUOUS_VIDEO.
        return isFocusSupported( CameraHelper.GetFocusModeFromMode( mode ), -1 );
    }

    public Boolean isFocusSupported( String mode, int cameraId )
    {
        List<String> supportedFocus = null;
        if ( cameraId == -1 )
        {
            if ( _camera != null )
            {
                supportedFocus = _camera.getParameters().getSupportedFocusModes();
            }
            else
            {
                Camera camera = CameraDevice.openCamera();
                if ( camera != null )
                {
                    supportedFocus = camera.getParameters().getSupportedFocusModes();
                    camera.release();
                }
            }
        }
        else
        {
            Camera camera = CameraDevice.openCamera( cameraId );
            if ( camera != null )
            {
                supportedFocus = camera.getParameters().getSupportedFocusModes();
                camera.release();
            }
        }

        // When no camera could be read, the mode is reported unsupported.
        if ( supportedFocus != null )
        {
            return supportedFocus.contains( mode );
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isWhiteBalanceSupported( String mode )
    {
        // Locked maps to the extension string itself, so it counts as supported only if the
        // camera's own white balance list contains that exact string.
        return isWhiteBalanceSupported( CameraHelper.GetWhiteBalanceModeFromMode( mode ), -1 );
    }

    public Boolean isWhiteBalanceSupported( String mode, int cameraId )
    {
        List<String> supportedWhiteBalance = null;
        if ( cameraId == -1 )
        {
            if ( _camera != null )
            {
                supportedWhiteBalance = _camera.getParameters().getSupportedWhiteBalance();
            }
            else
            {
                Camera camera = CameraDevice.openCamera();
                if ( camera != null )
                {
                    supportedWhiteBalance = camera.getParameters().getSupportedWhiteBalance();
                    camera.release();
                }
            }
        }
        else
        {
            Camera camera = CameraDevice.openCamera( cameraId );
            if ( camera != null )
            {
                supportedWhiteBalance = camera.getParameters().getSupportedWhiteBalance();
                camera.release();
            }
        }

        if ( supportedWhiteBalance != null )
        {
            return supportedWhiteBalance.contains( mode );
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isExposureSupported( String mode )
    {
        // Exposure strings pass through unchanged, so the extension strings are compared directly
        // below.
        return isExposureSupported( CameraHelper.GetExposureModeFromMode( mode ), -1 );
    }

    public Boolean isExposureSupported( String mode, int cameraId )
    {
        Boolean supportedExposure = false;
        // Only locked needs a camera, since it depends on auto exposure lock support. Auto is
        // always true; continuous and any other string give false.
        if ( "exposure:mode:locked".equals( mode ) )
        {
            if ( cameraId == -1 )
            {
                if ( _camera != null )
                {
                    supportedExposure = _camera.getParameters().isAutoExposureLockSupported();
                }
                else
                {
                    Camera camera = CameraDevice.openCamera();
                    if ( camera != null )
                    {
                        supportedExposure = camera.getParameters().isAutoExposureLockSupported();
                        camera.release();
                    }
                }
            }
            else
            {
                Camera camera = CameraDevice.openCamera( cameraId );
                if ( camera != null )
                {
                    supportedExposure = camera.getParameters().isAutoExposureLockSupported();
                    camera.release();
                }
            }
        }
        else if ( "exposure:mode:auto".equals( mode ) )
        {
            supportedExposure = true;
        }
        else if ( "exposure:mode:continuous".equals( mode ) )
        {
            supportedExposure = false;
        }
        return supportedExposure;
    }

    @Override
    public boolean setFlashMode( String mode )
    {
        try
        {
            if ( _camera != null )
            {
                // The flash mode is written as given, without mapping and without a check against
                // the supported list. A rejected value surfaces as an exception, and the result is
                // false.
                Camera.Parameters p = _camera.getParameters();
                p.setFlashMode( mode );
                _camera.setParameters( p );

                // On this one model, changing the flash mode is followed by a preview restart and
                // an autofocus. The controller's current device is cast to this package's
                // CameraDevice and passed as the callback.
                if ( Build.MODEL.equals( "GT-P1000" ) )
                {
                    _camera.startPreview();
                    _camera.autoFocus( (CameraDevice)CameraExtension.context.controller().getCurrentDevice() );
                }

                return true;
            }
        } catch (Exception e)
        {
            // do nothing
        }
        return false;
    }

    /**
     * The mapped mode is applied only if the camera lists it. An autofocus is then started on the
     * extension controller's current device, and any exception there is caught and reported as
     * false.
     */
    @Override
    public boolean setFocusMode( String mode )
    {
        String focusMode = CameraHelper.GetFocusModeFromMode( mode );
        try
        {
            if ( _camera != null )
            {
                Camera.Parameters p = _camera.getParameters();
                if ( p.getSupportedFocusModes().contains( focusMode ) )
                {
                    p.setFocusMode( focusMode );
                    _camera.setParameters( p );
                    CameraDevice c = (CameraDevice) CameraExtension.context.controller().getCurrentDevice();
                    c.autoFocus();
                    return true;
                }
            }
        } catch (Exception e)
        {
            // do nothing
        }
        return false;
    }

    @Override
    public boolean setWhiteBalanceMode( String mode )
    {
        String wbMode = CameraHelper.GetWhiteBalanceModeFromMode( mode );
        try
        {
            if ( _camera != null )
            {
                Camera.Parameters p = _camera.getParameters();
                // Locked turns on auto white balance lock where supported and leaves the white
                // balance value untouched. Any other mode clears the lock where supported, then
                // sets the mapped value.
                if ( "white:balance:mode:locked".equals( wbMode ) )
                {
                    if ( p.isAutoWhiteBalanceLockSupported() )
                    {
                        p.setAutoWhiteBalanceLock( true );
                    }
                }
                else
                {
                    if ( p.isAutoWhiteBalanceLockSupported() )
                    {
                        p.setAutoWhiteBalanceLock( false );
                    }
                    p.setWhiteBalance( wbMode );
                }

                // Parameters are written even when lock is unsupported, so true only means nothing
                // threw.
                _camera.setParameters( p );
                return true;
            }
        } catch (Exception e)
        {
            // do nothing
        }
        return false;
    }

    @Override
    public boolean setExposureMode( String mode )
    {
        String expMode = CameraHelper.GetExposureModeFromMode( mode );
        try
        {
            if ( _camera != null )
            {
                Camera.Parameters p = _camera.getParameters();

                // Only the lock flag changes: locked sets it and any other mode clears it. Where
                // auto exposure lock is unsupported nothing changes, yet the result is still true.
                if ( "exposure:mode:locked".equals( expMode ) )
                {
                    if ( p.isAutoExposureLockSupported() )
                    {
                        p.setAutoExposureLock( true );
                    }
                }
                else if ( p.isAutoExposureLockSupported() )
                {
                    p.setAutoExposureLock( false );
                }

                _camera.setParameters( p );
                return true;
            }
        } catch (Exception e)
        {
            // do nothing
        }
        return false;
    }

    /**
     * Needs API 14 and a camera reporting at least one focus area, otherwise false with nothing
     * changed. x and y are in Camera.Area's space, -1000 to 1000 across the sensor, and are
     * truncated to int. The area is 100 by 100, centred on the point but kept inside that space,
     * and has weight 1.
     */
    @Override
    public boolean setFocusPoint( double x, double y )
    {
        try
        {
            if ( _camera != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            {
                Camera.Parameters p = _camera.getParameters();
                if ( p.getMaxNumFocusAreas() > 0 )
                {
                    List<Camera.Area> cameraAreas = new ArrayList<Camera.Area>();
                    Rect rect = centredArea( x, y );
                    cameraAreas.add( new Camera.Area( rect, 1 ) );
                    p.setFocusAreas( cameraAreas );
                    _camera.setParameters( p );
                    return true;
                }
            }
        } catch (Exception e)
        {
            // do nothing;
        }

        return false;
    }

    /**
     * The area is placed as in setFocusPoint. Unlike setFocusPoint, no maximum metering area count
     * is checked. Any exception from writing the areas is caught and reported as false.
     */
    @Override
    public boolean setExposurePoint( double x, double y )
    {
        try
        {
            if ( _camera != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            {
                Camera.Parameters p = _camera.getParameters();

                List<Camera.Area> cameraAreas = new ArrayList<Camera.Area>();
                Rect rect = centredArea( x, y );
                cameraAreas.add( new Camera.Area( rect, 1 ) );

                p.setMeteringAreas( cameraAreas );
                _camera.setParameters( p );
                return true;
            }
        } catch (Exception e)
        {
            // do nothing;
        }

        return false;
    }


    /**
     * A 100 by 100 rectangle centred on the point, kept inside Camera.Area's space of -1000 to
     * 1000.
     */
    private static Rect centredArea( double x, double y )
    {
        // Example: the point (980, -20) gives left min(900, 930) = 900 and top -70, so the area
        // spans 900..1000 by -70..30. The cap of 900 keeps the right edge at 1000, and the floor
        // of -1000 handles x near -1000.
        int left = Math.max( -1000, Math.min( 900, (int)x - 50 ) );
        int top = Math.max( -1000, Math.min( 900, (int)y - 50 ) );
        return new Rect( left, top, left + 100, top + 100 );
    }

}
