/*
 * Turns a camera's supported output sizes into CameraMode lists and resolves a requested mode
 * against them, using YUV_420_888 sizes for preview and JPEG sizes for still capture. Named
 * presets are resolved by getPresetMode, either to an exact size or to the size whose area is
 * nearest a target derived from the smallest and largest supported areas. CUSTOM requests go by
 * nearest area in the getValid methods and need an exact size match in the getPreviewMode and
 * getCameraMode methods. Unresolved requests give null.
 */
package com.elsarix.extension.camera.controller.camera2.utils;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.utils.Logger;

import java.util.ArrayList;

public class Camera2ModeUtils
{
    public static final String TAG = "Camera2ModeUtils";


    /**
     * Lists every supported preview size, then appends each preset that resolves. A size may
     * therefore appear twice, the second copy carrying the preset name in its mode field.
     */
    public static ArrayList<CameraMode> getPreviewModes( CameraCharacteristics characteristics )
    {
        Logger.d( TAG, "getPreviewModes()" );
        ArrayList<CameraMode> modes = new ArrayList<CameraMode>();
        StreamConfigurationMap configs = characteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
        Size[] sizes = configs.getOutputSizes( ImageFormat.YUV_420_888 );
        if (sizes != null)
        {
            for (Size size : sizes) {
                modes.add(new CameraMode(size.getWidth(), size.getHeight()));
            }

            CameraMode presetCameraMode;
            presetCameraMode = getPresetMode( CameraMode.PRESET_HIGH, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_MEDIUM, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_LOW, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_352x288, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_640x480, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_1280x720, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_1920x1080, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );
        }

        return modes;
    }


    /**
     * Same as getPreviewModes but over JPEG sizes, and it also tries PRESET_PHOTO (the largest
     * area) and PRESET_3840x2160.
     */
    public static ArrayList<CameraMode> getCameraModes( CameraCharacteristics characteristics )
    {
        Logger.d( TAG, "getCameraModes()" );
        ArrayList<CameraMode> modes = new ArrayList<CameraMode>();
        StreamConfigurationMap configs = characteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
        Size[] sizes = configs.getOutputSizes( ImageFormat.JPEG );
        if (sizes != null)
        {
            for (Size size : sizes) {
                modes.add(new CameraMode(size.getWidth(), size.getHeight()));
            }

            CameraMode presetCameraMode;
            presetCameraMode = getPresetMode( CameraMode.PRESET_PHOTO, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_HIGH, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_MEDIUM, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_LOW, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_352x288, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_640x480, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_1280x720, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_1920x1080, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );

            presetCameraMode = getPresetMode( CameraMode.PRESET_3840x2160, sizes );
            if (presetCameraMode != null) modes.add( presetCameraMode );
        }
        return modes;
    }


    /**
     * A CUSTOM request never fails here when at least one size exists, because it falls back to
     * the nearest area; e.g. 1000x1000 against 640x480 and 1920x1080 picks 640x480, whose area
     * differs by 692800 against 1073600.
     */
    public static CameraMode getValidPreviewMode( CameraMode mode, CameraCharacteristics characteristics )
    {
        CameraMode validMode = null;
        StreamConfigurationMap configs = characteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
        Size[] sizes = configs.getOutputSizes( ImageFormat.YUV_420_888 );
        if (sizes != null)
        {
            if ( mode.mode.equals( CameraMode.CUSTOM ) )
            {
                validMode = getNearestMode( mode, sizes );
            }
            else
            {
                validMode = getPresetMode( mode.mode, sizes );
            }
        }
        return validMode;
    }


    public static CameraMode getValidCameraMode( CameraMode mode, CameraCharacteristics characteristics )
    {
        CameraMode validMode = null;
        StreamConfigurationMap configs = characteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
        Size[] sizes = configs.getOutputSizes( ImageFormat.JPEG );
        if (sizes != null)
        {
            if ( mode.mode.equals( CameraMode.CUSTOM ) )
            {
                validMode = getNearestMode( mode, sizes );
            }
            else
            {
                validMode = getPresetMode( mode.mode, sizes );
            }
        }
        return validMode;
    }


    /**
     * Unlike getValidPreviewMode, a CUSTOM request succeeds only on an exact width and height
     * match and otherwise returns null.
     */
    public static CameraMode getPreviewMode( CameraMode mode, CameraCharacteristics characteristics )
    {
        CameraMode nearestCameraMode = null;
        StreamConfigurationMap configs = characteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
        Size[] sizes = configs.getOutputSizes( ImageFormat.YUV_420_888 );
        if (sizes != null)
        {
            if (mode.mode.equals(CameraMode.CUSTOM)) {
                nearestCameraMode = getModeBySize( mode.width, mode.height, sizes );
            }
            else
            {
                nearestCameraMode = getPresetMode( mode.mode, sizes );
            }
        }

        return nearestCameraMode;
    }


    public static CameraMode getCameraMode( CameraMode mode, CameraCharacteristics characteristics )
    {
        CameraMode nearestCameraMode = null;
        StreamConfigurationMap configs = characteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
        Size[] sizes = configs.getOutputSizes( ImageFormat.JPEG );
        if (sizes != null)
        {
            if (mode.mode.equals(CameraMode.CUSTOM)) {
                nearestCameraMode = getModeBySize( mode.width, mode.height, sizes );
            }
            else
            {
                nearestCameraMode = getPresetMode( mode.mode, sizes );
            }
        }

        return nearestCameraMode;
    }


    /**
     * Targets are offsets into the span between the smallest and largest areas. With sizes 640x480
     * (307200) and 1920x1080 (2073600) the range is 1766400, so HIGH targets 1190400 and MEDIUM
     * targets 837120. MEDIUM then picks 640x480, and HIGH ties at 883200 from both sizes, so the
     * earlier size in the array wins. With an empty array every branch yields null.
     */
    private static CameraMode getPresetMode( String pMode, Size[] sizes )
    {
        int highestArea = Integer.MIN_VALUE;
        int lowestArea = Integer.MAX_VALUE;
        for (Size size : sizes)
        {
            int area = size.getWidth() * size.getHeight();
            if ( area < lowestArea )    lowestArea = area;
            if ( area > highestArea )   highestArea = area;
        }

        int range = highestArea - lowestArea;
        // The MEDIUM target sits 30% of the way up the range and the HIGH target 50%, both rounded
        // down before the lowest area is added.
        int highArea   = (int) Math.floor(range * 0.5)          + lowestArea;   //  one half
        int mediumArea = (int) Math.floor(range * 0.3)          + lowestArea;

        CameraMode presetCameraMode = null;
        if ( CameraMode.PRESET_PHOTO.equals( pMode ) )
        {
            presetCameraMode = getNearestModeByArea( highestArea, sizes );
        }
        else if ( CameraMode.PRESET_HIGH.equals( pMode ) )
        {
            presetCameraMode = getNearestModeByArea( highArea, sizes );
        }
        else if ( CameraMode.PRESET_MEDIUM.equals( pMode ) )
        {
            presetCameraMode = getNearestModeByArea( mediumArea, sizes );
        }
        else if ( CameraMode.PRESET_LOW.equals( pMode ) )
        {
            presetCameraMode = getNearestModeByArea( lowestArea, sizes );
        }
        else if ( CameraMode.PRESET_352x288.equals( pMode ) )
        {
            presetCameraMode = getModeBySize( 352, 288, sizes );
        }
        else if ( CameraMode.PRESET_640x480.equals( pMode ) )
        {
            presetCameraMode = getModeBySize( 640, 480, sizes );
        }
        else if ( CameraMode.PRESET_1280x720.equals( pMode ) )
        {
            presetCameraMode = getModeBySize( 1280, 720, sizes );
        }
        else if ( CameraMode.PRESET_1920x1080.equals( pMode ) )
        {
            presetCameraMode = getModeBySize( 1920, 1080, sizes );
        }
        else if ( CameraMode.PRESET_3840x2160.equals( pMode ) )
        {
            presetCameraMode = getModeBySize( 3840, 2160, sizes );
        }

        // Stamping the preset name lets callers tell a preset result from a plain size; an
        // unrecognised name matches no branch and returns null.
        if (presetCameraMode != null) presetCameraMode.mode = pMode;
        return presetCameraMode;
    }


    /**
     * Returns the nearest mode based on calculated area
     */
    public static CameraMode getNearestMode( CameraMode mode, Size[] sizes )
    {
        // Width times height of the request, so any size with the same area, whatever its shape,
        // counts as an exact match.
        int area = mode.width * mode.height;
        return getNearestModeByArea( area, sizes );
    }




    /**
     * Returns the first size matching both dimensions exactly; no rounding or orientation swap is
     * tried, so 480x640 does not match 640x480.
     */
    private static CameraMode getModeBySize( int width, int height, Size[] sizes )
    {
        for (Size size : sizes) {
            if (size.getWidth() == width && size.getHeight() == height) {
                return new CameraMode(size.getWidth(), size.getHeight());
            }
        }
        return null;
    }


    /**
     * Linear scan keeping the size with the smallest absolute area difference; returns null only
     * when the array is empty.
     */
    private static CameraMode getNearestModeByArea( int area, Size[] sizes )
    {
        CameraMode nearestCameraMode = null;
        int nearest = Integer.MAX_VALUE;

        for (Size size : sizes)
        {
            // The strict comparison keeps the earliest size on ties, so the order of the supplied
            // array decides equal-distance cases.
            if ( Math.abs( (size.getWidth() * size.getHeight()) - area ) < nearest )
            {
                nearest = Math.abs( (size.getWidth() * size.getHeight()) - area );
                nearestCameraMode = new CameraMode( size.getWidth(), size.getHeight() );
            }
        }

        return nearestCameraMode;
    }
}
