package com.elsarix.extension.camera.controller;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A connected camera: still capture, the preview frame buffer and video recording, with its
 * parameters and modes behind parameters() and modes().
 */
public interface ICameraDevice
{
    ICameraDeviceParameters parameters();

    ICameraDeviceModes modes();

    boolean captureImage( CaptureImageRequest request );

    Bitmap getCapturedImage();

    void releaseCapturedImage();

    int getCapturedImageWidth();

    int getCapturedImageHeight();

    int getCapturedImageOrientation();

    /**
     * The number of bytes getFrameBytes writes.
     */
    int getFrameBufferLength();

    boolean getFrameBytes( ByteBuffer dst );

    boolean isRecordingVideoSupported();

    boolean isRecordingVideo();

    boolean startRecordingVideo( CaptureVideoRequest request );

    boolean stopRecordingVideo();
}
