/*
 * Declares the video recording contract for an open legacy android.hardware.Camera: support and
 * state queries, a per-preview-frame callback, and start and stop calls that may throw.
 */
package com.elsarix.extension.camera.controller.legacy;

import android.hardware.Camera;
import android.view.Surface;

import com.elsarix.extension.camera.controller.CaptureVideoRequest;

/**
 * Records video from an open legacy camera.
 */
public interface ICameraRecorder
{
    boolean isRecordingVideo();

    boolean isRecordingVideoSupported();

    void onPreviewFrame( byte[] data, Camera camera );

    boolean startRecordingVideo( CaptureVideoRequest request, Surface preview ) throws Exception;

    boolean stopRecordingVideo() throws Exception;
}
