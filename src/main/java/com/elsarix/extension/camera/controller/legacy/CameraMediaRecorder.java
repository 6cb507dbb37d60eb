/*
 * Records video from an open legacy Camera through MediaRecorder. Codecs and rates come from the
 * high-quality camcorder profile; size and output path come from the request. startRecordingVideo
 * unlocks the camera and hands it to a new recorder. stopRecordingVideo stops and releases the
 * recorder and reconnects the camera. A non-null recorder field is what marks a recording in
 * progress. When the request asks for the camera roll, the finished file is passed to
 * SaveVideoTask after the stop.
 */
package com.elsarix.extension.camera.controller.legacy;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;

import com.elsarix.core.utils.OrientationUtils;
import com.elsarix.extension.camera.CameraExtension;
import com.elsarix.extension.camera.controller.CaptureVideoRequest;
import com.elsarix.extension.camera.controller.legacy.tasks.SaveVideoTask;
import com.elsarix.extension.camera.events.VideoRecordEvent;
import com.elsarix.extension.camera.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraMediaRecorder
        implements ICameraRecorder
{
    public static final String TAG = "CameraMediaRecorder";

    //
    // Variables
    //

    private Camera _camera;
    /**
     * Looked up once from the id; when it is null, the orientation hint starts from 0.
     */
    private Camera.CameraInfo _cameraInfo;

    private MediaRecorder _recorder = null;
    private boolean _recorderSaveToCameraRoll = false;
    /**
     * Path and camera-roll flag are stored at start because they are used at stop.
     */
    private String _recorderPath = "";


    //
    // Constructor
    //

    public CameraMediaRecorder( Camera camera, int cameraId )
    {
        _camera = camera;
        _cameraInfo = CameraDevice.getCameraInfo( cameraId );
    }


    //
    //  Instance
    //

    @Override
    public boolean isRecordingVideo()
    {
        return _recorder != null;
    }

    @Override
    public boolean isRecordingVideoSupported()
    {
        return true;
    }

    @Override
    public void onPreviewFrame( byte[] data, Camera camera )
    {
        // noop
    }


    @Override
    public boolean startRecordingVideo( CaptureVideoRequest request, Surface preview ) throws Exception
    {
        Logger.d( TAG, String.format( "startRecordingVideo( %s )", request.toString() ) );
        if ( !isRecordingVideo() && _camera != null )
        {
            _recorderPath = request.path;
            _recorderSaveToCameraRoll = request.saveToCameraRoll;

            // The preview callback is cleared and the camera unlocked before setCamera so that
            // MediaRecorder can use it; reconnect later returns the camera to this process.
            _camera.setPreviewCallback( null );
            _recorder = new MediaRecorder();

            _camera.unlock();

            CamcorderProfile profile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH );

            _recorder.setCamera( _camera );

            // MediaRecorder expects sources first, then the output format, then sizes, rates and
            // encoders. The request's width and height take the place of the profile's frame size.
            _recorder.setAudioSource( MediaRecorder.AudioSource.MIC );
            _recorder.setVideoSource( MediaRecorder.VideoSource.CAMERA );
            _recorder.setOutputFormat( profile.fileFormat );
            _recorder.setVideoFrameRate( profile.videoFrameRate );
            _recorder.setVideoSize( request.width, request.height );
            _recorder.setVideoEncodingBitRate( profile.videoBitRate );
            _recorder.setVideoEncoder( profile.videoCodec );
            _recorder.setAudioEncodingBitRate( profile.audioBitRate );
            _recorder.setAudioChannels( profile.audioChannels );
            _recorder.setAudioSamplingRate( profile.audioSampleRate );
            _recorder.setAudioEncoder( profile.audioCodec );

            // Hint is the sensor orientation minus the screen rotation, wrapped into 0..359. For
            // example, sensor 90 with rotation 270 gives -180, then 180. If the rotation cannot be
            // read, the sensor orientation is used as is.
            int orientation = 0;
            if ( _cameraInfo != null )
            {
                orientation = _cameraInfo.orientation;
            }
            try
            {
                orientation -= OrientationUtils.getScreenRotation( CameraExtension.context.getActivity() );
            } catch (Throwable e)
            {
            }
            while (orientation < 0)
            {
                orientation += 360;
            }
            _recorder.setOrientationHint( orientation );

            _recorder.setOnErrorListener( new MediaRecorder.OnErrorListener()
            {
                @Override
                public void onError( MediaRecorder mr, int what, int extra )
                {
                    // Recorder errors are sent asynchronously as a video:error status event
                    // carrying the what code, with the extra value in the message.
                    CameraExtension.context.dispatchStatusEventAsync( "video:error", VideoRecordEvent.formatErrorForEvent( what, String.format( "Recording error [%d]", extra ) ) );
                }
            } );


            _recorder.setOutputFile( request.path );
            if ( preview != null )
            {
                _recorder.setPreviewDisplay( preview );
            }

            try
            {
                _recorder.prepare();
                _recorder.start();
            } catch (Exception e)
            {
                // A recorder that fails to start is released and the camera taken back, so a
                // later start is not refused.
                _recorder.release();
                _recorder = null;
                _camera.reconnect();
                throw e;
            }

            return true;
        }
        return false;
    }


    @Override
    public boolean stopRecordingVideo() throws Exception
    {
        boolean stopped = false;
        if ( isRecordingVideo() )
        {
            try
            {
                _recorder.stop();
            } catch (RuntimeException e)
            {
                // Thrown when stop follows start too soon and nothing valid was recorded. The
                // recorder is still released and the camera taken back before the error goes on.
                _recorder.release();
                _camera.reconnect();
                _recorder = null;
                throw e;
            }
            _recorder.release();

            // The name passed to SaveVideoTask is built from the stop time in yyyy-MM-dd
            // HH-mm-ss-SSS form with .mp4 appended. The task gets the recorded path as its source.
            if ( _recorderSaveToCameraRoll )
            {
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH-mm-ss-SSS", Locale.UK );
                String videoIdentifier = sdf.format( now ) + ".mp4";
                (new SaveVideoTask( videoIdentifier )).execute( _recorderPath );
            }

            stopped = true;
        }

        // Reconnect and clearing run even when nothing was recording; false is returned then.
        _camera.reconnect();
        _recorder = null;

        return stopped;
    }

}
