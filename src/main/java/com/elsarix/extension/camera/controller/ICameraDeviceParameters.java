package com.elsarix.extension.camera.controller;

/**
 * Flash modes are "off", "auto", "on", "red-eye" and "torch"; focus, white balance and exposure
 * modes are "focus:mode:*", "white:balance:mode:*" and "exposure:mode:*" with auto, continuous or
 * locked.
 */
public interface ICameraDeviceParameters
{
    boolean isFlashSupported();

    boolean isTorchSupported();

    boolean isFocusSupported( String mode );

    boolean isWhiteBalanceSupported( String mode );

    boolean isExposureSupported( String mode );

    boolean setFlashMode( String mode );

    boolean setFocusMode( String mode );

    boolean setWhiteBalanceMode( String mode );

    boolean setExposureMode( String mode );

    boolean setFocusPoint( double x, double y );

    boolean setExposurePoint( double x, double y );
}
