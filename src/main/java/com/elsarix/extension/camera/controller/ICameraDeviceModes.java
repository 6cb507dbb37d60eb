/*
 * Lists a device's supported preview and camera modes, checks whether a given mode is supported,
 * and applies one as the active mode.
 */
package com.elsarix.extension.camera.controller;

import java.util.ArrayList;

public interface ICameraDeviceModes
{
    ArrayList<CameraMode> getPreviewModes();

    ArrayList<CameraMode> getCameraModes();

    boolean isPreviewModeSupported( CameraMode mode );

    boolean isCameraModeSupported( CameraMode mode );

    boolean setPreviewMode( CameraMode mode );

    boolean setCameraMode( CameraMode mode );
}
