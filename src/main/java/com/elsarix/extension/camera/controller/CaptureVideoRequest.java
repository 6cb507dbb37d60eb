/*
 * Holds the video recording options. Unless they are set, path stays null and width and height
 * stay 0. toString prints all four fields.
 */
package com.elsarix.extension.camera.controller;

public class CaptureVideoRequest
{
    public String  path             = null;
    public boolean saveToCameraRoll = false;
    public int     width            = 0;
    public int     height           = 0;

    @Override
    public String toString()
    {
        return String.format( "[CaptureVideoRequest path=%s saveToCameraRoll=%b %dx%d]",
                              path, saveToCameraRoll, width, height );
    }
}
