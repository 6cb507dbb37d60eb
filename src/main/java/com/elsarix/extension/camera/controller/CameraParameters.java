package com.elsarix.extension.camera.controller;

/**
 * The options of a connect call. The devices replace the two modes with the supported modes they
 * resolve to.
 */
public class CameraParameters
{
    public boolean    enableFrameBuffer = false;
    public int        frameBufferWidth  = 0;
    public int        frameBufferHeight = 0;
    public CameraMode previewMode       = null;
    public CameraMode cameraMode        = null;
    public boolean    prepareForCapture = false;
}
