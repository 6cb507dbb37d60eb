package com.elsarix.extension.camera.controller;

import java.util.ArrayList;

/**
 * What getAvailableDevices reports about one camera. The mode lists start empty, so a camera
 * that could not be opened has empty lists rather than null.
 */
public class CameraDeviceInfo
{
    public String  id;
    public String  name;
    public String  position;
    public int     orientation         = 0;
    public boolean hasFlash            = false;
    public boolean hasTorch            = false;
    public float   horizontalViewAngle = 0;
    public float   verticalViewAngle   = 0;

    public ArrayList<CameraMode> previewModes = new ArrayList<CameraMode>();
    public ArrayList<CameraMode> cameraModes  = new ArrayList<CameraMode>();
}
