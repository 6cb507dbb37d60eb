package com.elsarix.extension.camera.controller;

import java.util.ArrayList;

/**
 * One camera back-end. At most one device is connected at a time; getDevice and getCurrentDevice
 * both return it, or null.
 */
public interface ICameraController
{
    boolean isSupported();

    String authorisationStatus( String type );

    boolean hasAuthorisation( String type );

    boolean requestAuthorisation( String type );

    boolean canOpenDeviceSettings();

    boolean openDeviceSettings();

    ArrayList<CameraDeviceInfo> getAvailableDevices();

    boolean connect( String id, CameraParameters parameters );

    boolean disconnect();

    ICameraDevice getDevice( String id );

    ICameraDevice getCurrentDevice();

    void dispose();
}
