/*
 * Turns a legacy camera's supported picture sizes into CameraMode lists and picks sizes for named
 * presets. Both list builders add one custom picture mode per supported size, then append preset
 * modes resolved by getPresetMode, skipping presets that find no size. getPresetMode maps quality
 * presets to a target area within the range of supported areas and resolves it with
 * getNearestModeByArea. Fixed resolution presets need an exact match from getModeBySize.
 * getNearestMode combines the two lookups, trying the exact size first and the nearest area
 * second.
 */
package com.elsarix.extension.camera.controller.legacy.utils;

import android.hardware.Camera;

import com.elsarix.extension.camera.controller.CameraMode;

import java.util.ArrayList;
import java.util.List;

public class CameraLegacyModeUtils
{

    /**
     * Returns the camera modes available for the viewfinder:
     * every supported picture size followed by the matching presets
     *
     * @param camera
     * @return
     */
    public static ArrayList<CameraMode> getPreviewModes( Camera camera )
    {
        ArrayList<CameraMode> camModes = new ArrayList<>();

        // The sizes come from getSupportedPictureSizes, as in getCameraModes; the two lists differ
        // only in that this one never tries the 3840x2160 preset.
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        for (Camera.Size size : sizes)
        {
            CameraMode mode = new CameraMode();
            mode.mode = CameraMode.CUSTOM;
            mode.width = size.width;
            mode.height = size.height;
            mode.type = CameraMode.TYPE_PICTURE;
            camModes.add( mode );
        }

        CameraMode mode;
        // Preset entries follow the custom ones and may repeat a size already listed, differing
        // only in their mode name.
        mode = getPresetMode( CameraMode.PRESET_PHOTO, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_HIGH, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_MEDIUM, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_LOW, sizes );
        if (mode != null) camModes.add( mode );


        mode = getPresetMode( CameraMode.PRESET_352x288, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_640x480, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_1280x720, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_1920x1080, sizes );
        if (mode != null) camModes.add( mode );

        return camModes;
    }

    /**
     * Returns the camera modes available for capture:
     * every supported picture size followed by the matching presets
     *
     * @param camera
     * @return
     */
    public static ArrayList<CameraMode> getCameraModes( Camera camera )
    {
        ArrayList<CameraMode> camModes = new ArrayList<>();

        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        for (Camera.Size size : sizes)
        {
            CameraMode mode = new CameraMode();
            mode.mode = CameraMode.CUSTOM;
            mode.width = size.width;
            mode.height = size.height;
            mode.type = CameraMode.TYPE_PICTURE;

            camModes.add( mode );
        }


        CameraMode mode;
        mode = getPresetMode( CameraMode.PRESET_PHOTO, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_HIGH, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_MEDIUM, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_LOW, sizes );
        if (mode != null) camModes.add( mode );


        mode = getPresetMode( CameraMode.PRESET_352x288, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_640x480, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_1280x720, sizes );
        if (mode != null) camModes.add( mode );

        mode = getPresetMode( CameraMode.PRESET_1920x1080, sizes );
        if (mode != null) camModes.add( mode );

        // The 3840x2160 preset is tried only in this list.
        mode = getPresetMode( CameraMode.PRESET_3840x2160, sizes );
        if (mode != null) camModes.add( mode );

        return camModes;
    }


    /**
     * Returns the best camera mode in the list for this mode preset
     * @param preset
     * @param sizes
     * @return
     */
    public static CameraMode getPresetMode( String preset, List<Camera.Size> sizes )
    {
        CameraMode result = null;

        // With an empty size list every lookup below returns null, so the result is null.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Camera.Size size : sizes)
        {
            int s = size.width * size.height;

            if (s < min)
            {
                min = s;
            }
            if (s > max)
            {
                max = s;
            }
        }

        // The targets sit half and three tenths of the way up the area range. Example: with
        // 640x480 (307200) and 1920x1080 (2073600) the range is 1766400, so hi is 1190400 and med
        // is 837120.
        int hi      = (int) (min + Math.floor( (max-min) * 0.5 ) );
        int med     = (int) (min + Math.floor( (max-min) * 0.3 ) );

        if (CameraMode.PRESET_PHOTO.equals( preset ))
        {
            result = getNearestModeByArea( max, sizes );
        }
        else if (CameraMode.PRESET_HIGH.equals( preset ))
        {
            // In that example hi is 883200 away from both areas, so the tie goes to whichever size
            // the list holds first.
            result = getNearestModeByArea( hi, sizes );
        }
        else if (CameraMode.PRESET_MEDIUM.equals( preset ))
        {
            // In that example med is 529920 from 640x480 and 1236480 from 1920x1080, so medium
            // picks 640x480.
            result = getNearestModeByArea( med, sizes );
        }
        else if (CameraMode.PRESET_LOW.equals( preset ))
        {
            result = getNearestModeByArea( min, sizes );
        }

        else if (CameraMode.PRESET_352x288.equals( preset ))
        {
            result = getModeBySize( 352, 288, sizes );
        }
        else if (CameraMode.PRESET_640x480.equals( preset ))
        {
            result = getModeBySize( 640, 480, sizes );
        }
        else if (CameraMode.PRESET_1280x720.equals( preset ))
        {
            result = getModeBySize( 1280, 720, sizes );
        }
        else if (CameraMode.PRESET_1920x1080.equals( preset ))
        {
            result = getModeBySize( 1920, 1080, sizes );
        }
        else if (CameraMode.PRESET_3840x2160.equals( preset ))
        {
            result = getModeBySize( 3840, 2160, sizes );
        }

        if (result != null)
        {
            // Tags the returned mode with the preset name, replacing whatever mode value it was
            // built with.
            result.mode = preset;
        }

        return result;

    }


    /**
     * Returns the mode matching the width and height of the given mode, or if none
     * matches the nearest by area
     *
     * @param mode
     * @param sizes
     * @return
     */
    public static CameraMode getNearestMode( CameraMode mode, List<Camera.Size> sizes )
    {
        CameraMode result;

        // Example: asking for 1000x1000 among the sizes above finds no exact match. The fallback
        // then uses area 1000000, and 640x480 wins with a difference of 692800 against 1073600.
        result = getModeBySize( mode.width, mode.height, sizes );

        if (result == null)
        {
            result = getNearestModeByArea( mode.width * mode.height, sizes );
        }

        return result;
    }


    public static CameraMode getModeBySize( int width, int height, List<Camera.Size> sizes )
    {
        for (Camera.Size size : sizes)
        {
            // Width and height must match as given, so a request for 480x640 does not match a
            // 640x480 size; the first match in list order is returned.
            if (size.width == width && size.height == height)
            {
                // Returns a new CameraMode built from the matching size.
                return new CameraMode( size.width, size.height );
            }
        }
        return null;
    }



    /**
     * Returns the mode best matching the size in pixels
     * @param area
     * @param sizes
     * @return
     */
    public static CameraMode getNearestModeByArea( int area, List<Camera.Size> sizes )
    {
        CameraMode mode = null;
        // Starting at the largest int lets the first size win its comparison. The strict less-than
        // means a later size replaces the current one only when it is strictly closer, so ties
        // keep the earlier size.
        int delta = Integer.MAX_VALUE;
        for (Camera.Size size : sizes)
        {
            if (Math.abs( (size.width * size.height) - area) < delta)
            {
                delta = Math.abs( (size.width * size.height) - area);
                // Each closer size yields a fresh CameraMode typed as a picture; its mode name is
                // left for callers such as getPresetMode to set.
                mode = new CameraMode();
                mode.width = size.width;
                mode.height = size.height;
                mode.type = CameraMode.TYPE_PICTURE;
            }
        }
        // Null when the list is empty.
        return mode;
    }


}
