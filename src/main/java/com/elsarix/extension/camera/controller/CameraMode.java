package com.elsarix.extension.camera.controller;

/**
 * A camera size, either a custom width and height or a named preset that the mode utilities
 * resolve against the sizes a camera supports.
 */
public class CameraMode
{
    public static final String CUSTOM           = "custom";

    public static final String PRESET_PHOTO     = "preset:photo";
    public static final String PRESET_HIGH      = "preset:high";
    public static final String PRESET_MEDIUM    = "preset:medium";
    public static final String PRESET_LOW       = "preset:low";
    public static final String PRESET_352x288   = "preset:352x288";
    public static final String PRESET_640x480   = "preset:640x480";
    public static final String PRESET_1280x720  = "preset:1280x720";
    public static final String PRESET_1920x1080 = "preset:1920x1080";
    public static final String PRESET_3840x2160 = "preset:3840x2160";

    public static final String TYPE_PICTURE     = "picture";

    /**
     * CUSTOM unless a preset name is set, so every mode can be compared by name.
     */
    public String mode   = CUSTOM;
    public int    width  = 0;
    public int    height = 0;
    public String type   = null;

    public CameraMode()
    {
    }

    public CameraMode( int width, int height )
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString()
    {
        return String.format( "[CameraMode mode=%s %dx%d type=%s]", mode, width, height, type );
    }
}
