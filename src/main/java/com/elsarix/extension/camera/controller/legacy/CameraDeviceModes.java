/*
 * Every method works on the Camera in _camera and falls back safely when it is null or a camera
 * call throws. The list getters then return a new empty list, and the checks and setters return
 * false. The is…Supported and set… methods all resolve the mode through findMode before anything
 * is applied. setCameraMode also copies the resolved size into the public picture fields.
 */
package com.elsarix.extension.camera.controller.legacy;

import android.content.Context;
import android.hardware.Camera;

import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.ICameraDeviceModes;
import com.elsarix.extension.camera.controller.legacy.utils.CameraLegacyModeUtils;
import com.elsarix.extension.camera.utils.Errors;
import com.elsarix.extension.camera.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists, checks and applies the preview and picture sizes of the camera given to setCamera.
 * pictureWidth and pictureHeight hold the picture size in use; CameraDevice sets them when it
 * connects.
 */
public class CameraDeviceModes
        implements ICameraDeviceModes
{
    public static final String TAG = "CameraDeviceModes";

    /**
     * Apart from connect, only a successful setCameraMode updates these. A failed call keeps the
     * previous size.
     */
    public int pictureWidth  = 0;
    public int pictureHeight = 0;

    private Context _context;
    private Camera  _camera;

    public CameraDeviceModes( Context context )
    {
        _context = context;
    }

    /**
     * The constructor leaves _camera null, so until this is called, and after setCamera(null), the
     * lists are empty and every check and setter fails.
     */
    public void setCamera( Camera camera )
    {
        _camera = camera;
    }

    @Override
    public ArrayList<CameraMode> getPreviewModes()
    {
        Logger.d( TAG, "getPreviewModes()" );
        try
        {
            if (_camera != null)
            {
                return CameraLegacyModeUtils.getPreviewModes( _camera );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        // Reached when there is no camera or the utilities threw. The caller gets a new empty list
        // rather than null.
        return new ArrayList<CameraMode>();
    }

    @Override
    public ArrayList<CameraMode> getCameraModes()
    {
        Logger.d( TAG, "getCameraModes()" );
        try
        {
            if (_camera != null)
            {
                return CameraLegacyModeUtils.getCameraModes( _camera );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return new ArrayList<CameraMode>();
    }

    @Override
    public boolean isPreviewModeSupported( CameraMode mode )
    {
        // mode must not be null, because it is formatted for the log before findMode runs.
        Logger.d( TAG, "isPreviewModeSupported( %s )", mode.toString() );
        return findMode( mode, true ) != null;
    }

    @Override
    public boolean isCameraModeSupported( CameraMode mode )
    {
        Logger.d( TAG, "isCameraModeSupported( %s )", mode.toString() );
        return findMode( mode, false ) != null;
    }

    /**
     * Applies the preview size and restarts the preview with it. The frame buffer that
     * CameraDevice sized at connect keeps its size.
     */
    @Override
    public boolean setPreviewMode( CameraMode mode )
    {
        Logger.d( TAG, "setPreviewMode( %s )", mode.toString() );
        // Resolving first means an unsupported mode returns false before the camera's parameters
        // or preview are touched.
        CameraMode size = findMode( mode, true );
        if (size == null)
        {
            return false;
        }
        try
        {
            Camera.Parameters params = _camera.getParameters();
            params.setPreviewSize( size.width, size.height );
            // The preview is stopped before the new size is applied and restarted afterwards. If
            // setParameters throws, startPreview is skipped and the method returns false.
            _camera.stopPreview();
            _camera.setParameters( params );
            _camera.startPreview();
            return true;
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return false;
    }

    @Override
    public boolean setCameraMode( CameraMode mode )
    {
        Logger.d( TAG, "setCameraMode( %s )", mode.toString() );
        CameraMode size = findMode( mode, false );
        if (size == null)
        {
            return false;
        }
        try
        {
            Camera.Parameters params = _camera.getParameters();
            // Unlike the preview size, the picture size is applied without stopping the preview.
            params.setPictureSize( size.width, size.height );
            _camera.setParameters( params );
            // These are set only after setParameters succeeds, so a rejected size leaves the old
            // values.
            pictureWidth = size.width;
            pictureHeight = size.height;
            return true;
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return false;
    }

    /**
     * The supported size for a mode: a custom mode must match a size exactly, a preset resolves as
     * at connect. Null when there is no camera or no such size.
     */
    private CameraMode findMode( CameraMode mode, boolean preview )
    {
        try
        {
            if (_camera != null)
            {
                Camera.Parameters params = _camera.getParameters();
                // preview picks the list to match against: preview sizes for the preview methods,
                // picture sizes for the camera-mode methods.
                List<Camera.Size> sizes = preview ? params.getSupportedPreviewSizes() : params.getSupportedPictureSizes();
                // Any name other than "custom" goes to getPresetMode. For example, custom 640x480
                // needs a matching supported entry, while "preset:high" is resolved by the
                // utilities. A null mode name throws here, is caught, and yields null.
                if (mode.mode.equals( CameraMode.CUSTOM ))
                {
                    return CameraLegacyModeUtils.getModeBySize( mode.width, mode.height, sizes );
                }
                return CameraLegacyModeUtils.getPresetMode( mode.mode, sizes );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return null;
    }

}
