/*
 * Holds the two still-capture options. Both flags default to false, and toString prints both of
 * them.
 */
package com.elsarix.extension.camera.controller;

public class CaptureImageRequest
{
    public boolean saveToCameraRoll   = false;
    public boolean waitForAdjustments = false;

    @Override
    public String toString()
    {
        return String.format( "[CaptureImageRequest saveToCameraRoll=%b waitForAdjustments=%b]",
                              saveToCameraRoll, waitForAdjustments );
    }
}
