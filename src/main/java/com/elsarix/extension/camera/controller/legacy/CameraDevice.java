/*
 * Drives one legacy android.hardware.Camera for the extension, from opening and configuring a
 * device through preview, frame export, still capture and release. initialise picks a camera,
 * matches preview and picture sizes to the requested modes, sizes the buffers and calls start,
 * which begins preview and optionally a worker thread. With the frame buffer enabled,
 * onPreviewFrame copies each preview frame into _frameData and wakes run, which converts it into
 * _frameBuffer for getFrameBytes. captureImage either takes the picture at once or waits for
 * autofocus; the JPEG callback decodes the result, restarts preview and dispatches status events.
 */
package com.elsarix.extension.camera.controller.legacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.OrientationEventListener;

import com.elsarix.core.utils.ImageConversion;
import com.elsarix.extension.camera.CameraExtension;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.CaptureImageRequest;
import com.elsarix.extension.camera.controller.CaptureVideoRequest;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.controller.ICameraDeviceModes;
import com.elsarix.extension.camera.controller.ICameraDeviceParameters;
import com.elsarix.extension.camera.controller.legacy.tasks.SavePhotoTask;
import com.elsarix.extension.camera.controller.legacy.utils.CameraLegacyModeUtils;
import com.elsarix.extension.camera.events.CameraCaptureEvent;
import com.elsarix.extension.camera.events.CameraEvent;
import com.elsarix.extension.camera.events.VideoRecordEvent;
import com.elsarix.extension.camera.utils.Errors;
import com.elsarix.extension.camera.utils.Exif;
import com.elsarix.extension.camera.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * It is its own orientation listener, preview callback, focus callback and worker-thread body, so
 * super.enable and super.disable switch orientation updates, and the monitor of this instance is
 * shared by the frame hand-off and by initialise and release.
 */
public class CameraDevice
        extends OrientationEventListener
        implements ICameraDevice, SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback, Runnable, Camera.AutoFocusCallback
{
    public static final String TAG = "CameraDevice";

    @Override
    public ICameraDeviceParameters parameters()
    {
        return parameters;
    }
    private CameraDeviceParameters  parameters;

    @Override
    public ICameraDeviceModes modes()
    {
        return modes;
    }
    private CameraDeviceModes  modes;

    public Camera getCamera()
    {
        return _camera;
    }

    /**
     * -1 asks for the default camera; processDeviceId turns it into the first back-facing index,
     * or leaves it at -1 when there is none, and openCamera then uses Camera.open().
     */
    private int                     _deviceId = -1;
    private Camera                  _camera = null;
    private CameraMode              _previewMode;
    private CameraMode              _cameraMode;
    /**
     * Read nowhere else in this class: it is kept only so getParameters can call initialise again
     * with the same arguments.
     */
    private Boolean                 _prepareForCapture;
    private int                     _frameCount;
    /**
     * The defaults are overwritten in initialise from the device's CameraInfo and are used by
     * onOrientationChanged to turn device orientation into picture rotation.
     */
    private int                     _cameraInfoOrientation = 90;
    private int                     _cameraInfoFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * The camera writes preview data into _callbackBuffer; onPreviewFrame copies it into
     * _frameData so the worker converts a stable copy while the next frame arrives.
     */
    private byte[]                  _callbackBuffer;
    private byte[]                  _frameData;
    private int                     _frameWidth;
    private int                     _frameHeight;
    /**
     * Bytes per converted frame, width * height * 4; for a 640x480 preview that is 1228800.
     * release sets it to 0.
     */
    private int                     _frameBufferLength;
    /**
     * Bytes per raw preview frame; for a 640x480 preview in a 12-bit-per-pixel format,
     * 640*480*12/8 = 460800.
     */
    private int                     _rawFrameDataSize;
    private Bitmap                  _picture;
    private Boolean					_enableFrameBuffer          = false;
    private byte[]                  _frameBuffer                = null;
    private int                     _pictureOrientation         = 0;

    /**
     * True while the worker started by start() should keep converting; run sets it, and
     * takePicture and release clear it.
     */
    private boolean					_processFrameThreadRun      = false;
    private SurfaceTexture          _previewTexture             = null;
	public Integer                  previewFormat;
    public Integer                  pictureFormat;
	
	/**
	 * Set from each capture request and read when that capture's JPEG arrives.
	 */
	private Boolean		            _saveToCameraRoll                   = false;

    /**
     * True only while a capture waits for focus; cleared by takePicture and release, so a focus
     * result or retry arriving later takes no second picture.
     */
    private Boolean                 _captureOnAdjustComplete    = false;
    /**
     * Handler() binds to the looper of the thread that constructs this object, so the timeout runs
     * on that thread.
     */
    private Handler                 _waitForAdjustmentsHandler  = new Handler();
    /**
     * Posted by captureImage when it waits for focus; if focus has not finished 5000 ms later, the
     * picture is taken anyway.
     */
    private Runnable                _waitForAdjustmentsTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            Logger.d( TAG, "waitForAdjustmentsTimeout" );
            takePicture();
        }
    };
	        /** Called when a picture is taken */
    private Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback()
    {
        // Each step runs under the instance monitor, so it does not interleave with initialise or
        // release.
        public void onPictureTaken(byte[] data, Camera camera)
        {
            Logger.d( TAG, "onPictureTaken() jpeg" );

            synchronized( CameraDevice.this )
            {
                // The EXIF orientation is read from the JPEG bytes, because the decoded Bitmap
                // keeps no EXIF data.
                _pictureOrientation = Exif.getOrientation( data );

                try
                {
                    // The previous Bitmap is recycled first, so only one captured image is held at
                    // a time.
                    releaseCapturedImage();
					_picture = BitmapFactory.decodeByteArray( data, 0, data.length );

                    // Preview stops once the camera takes a picture, so it is started again here,
                    // which also restarts frame processing and orientation updates.
                    start();

                    if (CameraExtension.context != null)
                    {
                        CameraExtension.context.dispatchStatusEventAsync( "image:capture:complete",
                                                                          CameraCaptureEvent.formatForEvent() );
                    }
                }
                catch (Exception e)
                {
                    Errors.handleException( e );

                    if (CameraExtension.context != null)
                    {
                        CameraExtension.context.dispatchStatusEventAsync( "image:capture:error",
                                                                          CameraCaptureEvent.formatForErrorEvent( e.getLocalizedMessage() ) );
                    }
                }
            }
			
			// This runs after the try block, so the raw JPEG bytes are still saved when decoding
			// or restarting preview failed; the file name is the capture time to the millisecond
			// with ".jpg" added.
			if (_saveToCameraRoll)
			{
				Date date = new Date();
				SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH-mm-ss-SSS", Locale.UK );
				String filename = df.format(date) + ".jpg";
                new SavePhotoTask(filename).execute(data);
			} 
        }
    };

    private ICameraRecorder _recorder = null;


    /**
     * Only the helper objects are made here; they get a camera, and this object starts working,
     * when initialise succeeds.
     */
    public CameraDevice( Context context )
    {
        super( context );

       parameters = new CameraDeviceParameters( context );
	   modes = new CameraDeviceModes( context );
    }


    public Boolean enableFrameBuffer()
    {
        return _enableFrameBuffer;
    }


    /**
     * Releases the camera
     */
    public void dispose()
    {
        release();
    }


    /**
     * Returns true only when a camera was opened and configured. Any camera already open is
     * released first, and a failure during configuration releases the new one again.
     */
    public boolean initialise( int deviceId, boolean enableFrameBuffer, CameraMode previewMode, CameraMode captureMode, boolean prepareForCapture )
    {
        //
        //	Store the variables
        //
        if (_camera != null)
        {
            release();
        }

        _enableFrameBuffer      = enableFrameBuffer;
        _previewMode            = previewMode;
        _cameraMode             = captureMode;
        _prepareForCapture      = prepareForCapture;

        Logger.d( TAG, "initialise( %d, %b, %d, %d )", deviceId, enableFrameBuffer, previewMode.width, previewMode.height );

        //
        //	Initialise the camera
        //
        _frameCount = 0;

        _processFrameThreadRun = false;

        // Opening and reading info happen under the instance monitor so they do not interleave
        // with a JPEG callback or a release on another thread.
        synchronized (this)
        {
            _deviceId = processDeviceId( deviceId );
            _camera = openCamera( _deviceId );

            // With no camera for the id, getCameraInfo sends camera:device:error instead of
            // throwing, and initialise returns false below.
            Camera.CameraInfo info = getCameraInfo( _deviceId );
            _cameraInfoOrientation = info.orientation;
            _cameraInfoFacing = info.facing;

            parameters.setCamera( _camera );
			modes.setCamera( _camera );
        }

        if (_camera != null)
        {
            try
            {
                _frameWidth = previewMode.width;
                _frameHeight = previewMode.height;

                Camera.Parameters cameraParams = getParameters();
                // start() later replaces this with a continuous mode when one is supported.
                if (cameraParams.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_AUTO ))
                {
                    cameraParams.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                }

                // Preview Modes					
                List<Camera.Size> previewModes = cameraParams.getSupportedPreviewSizes();
                // The nearest supported size is the one with the smallest sum of width and height
                // differences; because the test is strict, the first of equal sizes wins. For a
                // 640x480 request, 720x480 (sum 80) beats 640x360 (sum 120).
                int minDiff = Integer.MAX_VALUE;
                Logger.d( TAG, "============== PREVIEW MODES BEGIN ================" );
                Logger.d( TAG, "PREVIEW MODE: %s", previewMode.toString() );
                for (Camera.Size cs : previewModes)
                {
                    Logger.d( TAG, "Preview Mode: %dx%d", cs.width, cs.height );
                    if (Math.abs( cs.height - previewMode.height ) + Math.abs( cs.width - previewMode.width ) < minDiff)
                    {
                        _frameWidth = cs.width;
                        _frameHeight = cs.height;
                        minDiff = Math.abs( cs.height - previewMode.height ) + Math.abs( cs.width - previewMode.width );
                    }
                }
                Logger.d( TAG, "============== PREVIEW MODES END ================" );

                // Camera Modes
                Logger.d( TAG, "============== CAMERA MODES BEGIN ================" );
                Logger.d( TAG, "CAMERA MODE: %s", captureMode.toString() );
                List<Camera.Size> pictureModes = cameraParams.getSupportedPictureSizes();
                for (Camera.Size cs : pictureModes)
                {
                    Logger.d( TAG, "Picture Mode: %dx%d", cs.width, cs.height );
                }
                Logger.d( TAG, "============== CAMERA MODES END ================" );

                CameraMode pictureMode = null;
                // CUSTOM asks for the supported size nearest its own width and height; any other
                // mode name is resolved as a preset. When neither finds a size, modes keeps the
                // picture size it had.
                if (captureMode.mode.equals( CameraMode.CUSTOM ))
                {
                    pictureMode = CameraLegacyModeUtils.getNearestMode( captureMode, cameraParams.getSupportedPictureSizes() );
                }
                else
                {
                    pictureMode = CameraLegacyModeUtils.getPresetMode( captureMode.mode, cameraParams.getSupportedPictureSizes() );
                }
                if (pictureMode != null)
                {
                    modes.pictureWidth = pictureMode.width;
                    modes.pictureHeight = pictureMode.height;
                }

                Logger.d( TAG, String.format( "preview size: %dx%d", _frameWidth, _frameHeight ) );
                Logger.d( TAG, String.format( "picture size: %dx%d", modes.pictureWidth, modes.pictureHeight ) );

                cameraParams.setPreviewSize( _frameWidth, _frameHeight );
                cameraParams.setPictureSize( modes.pictureWidth, modes.pictureHeight );
                previewFormat = cameraParams.getPreviewFormat();
                pictureFormat = cameraParams.getPictureFormat();

                // Applied before the buffers are sized, so the sizes computed next match the
                // preview the camera was just set to.
                _camera.setParameters( cameraParams );

                // The buffers are allocated once per initialise and reused for every frame.
                _rawFrameDataSize = (_frameWidth * _frameHeight) * ImageFormat.getBitsPerPixel( previewFormat ) / 8;
                _frameBufferLength = _frameWidth * _frameHeight * 4;
                _callbackBuffer = new byte[_rawFrameDataSize];
                _frameData = new byte[_rawFrameDataSize];
                _frameBuffer = new byte[_frameBufferLength];

                // Called inside the try, so a failing preview start makes initialise release the
                // camera and return false.
                start();

                // Parameters are read back only to log what the camera accepted, which may differ
                // from what was requested.
                cameraParams = getParameters();
                Logger.d( TAG, "DEBUG::params: picture: [%d] %dx%d", cameraParams.getPictureFormat(), cameraParams.getPictureSize().width, cameraParams.getPictureSize().height );
                Logger.d( TAG, "DEBUG::params: preview: [%d] %dx%d", cameraParams.getPreviewFormat(), cameraParams.getPreviewSize().width, cameraParams.getPreviewSize().height );
            }
            catch (Exception e)
            {
                Errors.handleException( null, e );

                release();
                return false;
            }
        }

        // False here means openCamera failed and has already sent camera:device:error.
        return _camera != null;
    }


    /**
     * Called by initialise and again after every JPEG capture. When the frame buffer is enabled,
     * each call starts a new worker thread, after takePicture has ended the old one.
     */
    private void start() throws IOException
    {
        //
        //	Start frame buffer
        //
        try
        {
            if (_enableFrameBuffer)
            {
                Logger.d( TAG, "starting preview" );

                // The texture only gives the preview somewhere to render; frame data reaches this
                // class through onPreviewFrame. It is kept across captures until release.
                if (_previewTexture == null)
                {
                    _previewTexture = new SurfaceTexture( 10 );
                    _previewTexture.setOnFrameAvailableListener( this );
                }

                // With buffered callbacks the camera delivers a frame only while a buffer is
                // queued, so one is queued before the callback is set, and onPreviewFrame queues
                // it again.
                _camera.addCallbackBuffer( _callbackBuffer );
                _camera.setPreviewCallbackWithBuffer( this );
                _camera.setPreviewTexture( _previewTexture );

                // The thread runs run(), which sets _processFrameThreadRun itself.
                new Thread( this ).start();
            }


            //
            //	Start normal preview
            //
            _camera.startPreview();

            //
            //	Set the most appropriate focus mode
            //
            Camera.Parameters params = getParameters();
            // getParameters returns null when the camera cannot be read, after it has already
            // tried to reinitialise the device.
            if (params != null)
            {
                List<String> focusModes = params.getSupportedFocusModes();
                // The first supported of three modes wins: continuous picture (API 14 and above),
                // then continuous video, then auto. Only auto leaves autoFocus able to start a
                // focus pass for a capture.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                    focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ))
                {
                    params.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                }
                else if (focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO ))
                {
                    params.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO );
                }
                else if (focusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO ))
                {
                    params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                }
                _camera.setParameters( params );
            }

            // Orientation updates start only after preview is running and are stopped again by
            // takePicture and release.
            super.enable();
        }
        catch (Exception e)
        {
            // Passed on, so initialise returns false and a capture sends image:capture:error.
            Errors.handleException( null, e );
            throw e;
        }
    }


    /**
     * Safe to call repeatedly: the buffer and flag steps run whether or not a camera is open, and
     * the camera steps only when one is.
     */
    public void release()
    {
        Logger.d( TAG, "release" );

        super.disable();

        // A capture still waiting for focus is dropped, so neither its timeout nor a focus retry
        // takes a picture on the released camera.
        _waitForAdjustmentsHandler.removeCallbacks( _waitForAdjustmentsTimeout );
        _captureOnAdjustComplete = false;

        _processFrameThreadRun  = false;
        synchronized (this)
        {
            // Wakes the conversion thread so that it sees the cleared flag and ends.
            notifyAll();
        }

        // With these at zero, getFrameBufferLength reports 0 and getFrameBytes returns false until
        // the next initialise.
        _frameBufferLength = 0;
        _frameWidth = 0;
        _frameHeight = 0;

        _callbackBuffer = null;
        _frameData = null;
        _frameBuffer = null;

        releaseCapturedImage();

        // Clearing this makes any later onPreviewFrame ignore its data, since the buffers are
        // gone.
        _enableFrameBuffer = false;

        if (_camera != null)
        {
            synchronized (this)
            {
                try
                {
                    // Focus and preview are stopped and callbacks cleared before the camera is
                    // released, so no callback reaches the dropped buffers.
                    _camera.cancelAutoFocus();
                    _camera.stopPreview();

                    _camera.setPreviewCallback( null );
                    _camera.setPreviewDisplay( null );

                    _camera.release();
                    _camera = null;
                    if (_previewTexture != null)
                    {
                        _previewTexture.release();
                        _previewTexture = null;
                    }

                    parameters.setCamera( null );
					modes.setCamera( null );
                }
                catch (Exception e)
                {
                    Errors.handleException( null, e );
                }
            }
        }
    }


    /**
     * Returns 0 until a JPEG has been decoded, and again after releaseCapturedImage.
     */
    @Override
    public int getCapturedImageWidth()
    {
        if (_picture != null)
        {
            return _picture.getWidth();
        }

        return 0;
    }


    @Override
    public int getCapturedImageHeight()
    {
        if (_picture != null)
        {
            return _picture.getHeight();
        }

        return 0;
    }


    /**
     * Taken from the EXIF data of the last JPEG; release does not reset it.
     */
    @Override
    public int getCapturedImageOrientation()
    {
        return _pictureOrientation;
    }


    /**
     * Returns the held Bitmap itself; it is recycled by releaseCapturedImage and by the next
     * capture, so callers must finish with it before either.
     */
    @Override
    public Bitmap getCapturedImage()
    {
        Logger.d( TAG, "getCapturedImage()" );

        return _picture;
    }


    @Override
    public void releaseCapturedImage()
    {
        Logger.d( TAG, "releaseCapturedImage()" );
        if (_picture != null)
        {
            _picture.recycle();
            _picture = null;
        }
    }


    @Override
    public int getFrameBufferLength()
    {
        return _frameBufferLength;
    }


    /**
     * Locks the same monitor as processFrame, so the bytes copied are one complete converted
     * frame; returns false once release has dropped the buffer.
     */
    @Override
    public boolean getFrameBytes( ByteBuffer data )
    {
        if (_frameBuffer != null)
        {
            synchronized (_frameBuffer)
            {
                // The target buffer must have at least _frameBufferLength bytes remaining, otherwise
                // ByteBuffer.put throws.
                data.put( _frameBuffer, 0, _frameBufferLength );
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true when the picture was taken or deferred to focus; the image itself, or an error,
     * arrives later through the image:capture events.
     */
    @Override
    public boolean captureImage( CaptureImageRequest request )
    {
        Logger.d( TAG, "captureImage( %s )", request.toString() );

        // Set before the camera check, so it holds even when no picture follows.
        _saveToCameraRoll = request.saveToCameraRoll;

        boolean success = (_camera != null);
        if (_camera != null)
        {
            try
            {
                Logger.d( TAG, "captureImage():: mode = %s", getParameters().getFocusMode() );

                // Waiting happens only when autoFocus actually started a focus pass, that is in
                // auto or macro focus mode; in continuous modes the picture is taken at once.
                if (request.waitForAdjustments && autoFocus())
                {
                    _captureOnAdjustComplete = true;
                    _waitForAdjustmentsHandler.postDelayed( _waitForAdjustmentsTimeout, 5000 );
                }
                else
                {
                    takePicture();
                }

            }
            catch (Exception e)
            {
                Errors.handleException( e );
                success = false;
            }
        }
        return success;
    }


    /**
     * Shared by the direct capture, the focus timeout, a successful focus and the retry fallback;
     * removing the timeout first stops it from taking a second picture.
     */
    private void takePicture()
    {
        Logger.d( TAG, "takePicture()" );

        //
        // Cancel timeout (if required)
        //
        _waitForAdjustmentsHandler.removeCallbacks( _waitForAdjustmentsTimeout );

        //
        //	Stop orientation updates and frame processing
        //
        super.disable();
        _captureOnAdjustComplete = false;
        _processFrameThreadRun = false;
        synchronized (this)
        {
            // Wakes the conversion thread so that it ends; start() makes a new one.
            notifyAll();
        }
        // Clearing the preview callback stops frame copying during capture; start restores it
        // after the JPEG arrives.
        _camera.setPreviewCallback( null );

        // Only the JPEG callback is given, so no shutter or raw data is delivered.
        _camera.takePicture( null, null, jpegPictureCallback );
    }


    /**
     * Start auto focus
     */
    public Boolean autoFocus()
    {
        Logger.d( TAG, "autoFocus()" );
        if (_camera != null)
        {
            if (isAutoFocusCalledManualMode())
            {
                _camera.autoFocus( this );
                if (CameraExtension.context != null)
                {
                    CameraExtension.context.dispatchStatusEventAsync( "camera:focus:start", "" );
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Auto and macro are the modes that focus only on an explicit autoFocus call; any other mode,
     * no camera, or failing to read parameters gives false.
     */
    private Boolean isAutoFocusCalledManualMode()
    {
        if (_camera != null)
        {
            try
            {
                String focusMode = getParameters().getFocusMode();
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals( focusMode ) ||
                    Camera.Parameters.FOCUS_MODE_MACRO.equals( focusMode ))
                {
                    return true;
                }
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onAutoFocus( boolean success, Camera camera )
    {
        Logger.d( TAG, "onAutoFocus( %b, ... )", success );

        if (success)
        {
            if (CameraExtension.context != null)
            {
                CameraExtension.context.dispatchStatusEventAsync( "camera:focus:complete", "" );
            }
        }

        if (_captureOnAdjustComplete)
        {
            if (success)
            {
                takePicture();
            }
            else if (isAutoFocusCalledManualMode())
            {
                //
                // We may be able to recover in this situation by scheduling a reset and retry
                //
                Handler focusRetryHandler = new Handler();
                focusRetryHandler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Nothing is done once the capture stopped waiting, for example because the
                        // timeout took the picture. If focus can no longer be started, for example
                        // because the mode changed, the picture is taken without it.
                        if (_captureOnAdjustComplete && autoFocus() == false)
                        {
                            takePicture();
                        }
                    }
                }, 500 );
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onPreviewFrame( byte[] data, Camera camera )
    {
        if (_enableFrameBuffer)
        {
            synchronized (_frameData)
            {
                System.arraycopy( data, 0, _frameData, 0, data.length );
            }
			synchronized (this)
            {
				// notify reaches the worker only if it is already waiting; a frame whose notify
				// finds it busy is not converted unless a later frame wakes it.
				notify();
			}

            // The recorder gets the raw callback data, not the converted copy.
            if (_recorder != null)
            {
                _recorder.onPreviewFrame( data, camera );
            }
            
            // Requeueing the buffer is what lets the camera deliver the next frame; without it the
            // callbacks stop.
            camera.addCallbackBuffer( _callbackBuffer );
        }
    }


    /**
     * Runs the frame buffer thread
     */
    @Override
    public void run()
    {
        // The loop checks this flag after each wake-up; release and takePicture clear it and wake
        // the thread, which then ends.
        _processFrameThreadRun = true;
		while (_processFrameThreadRun)
        {
			synchronized (this)
            {
				try
                {
					// Woken by onPreviewFrame for each frame, and by takePicture or release to end
					// the thread.
					wait();
				}
                catch (InterruptedException e)
                {
					Errors.handleException( null, e );
				}
				if (!_processFrameThreadRun)
				{
					break;
				}
			}
			// The _frameData lock is taken only after leaving the instance monitor, so
			// onPreviewFrame's notify is not blocked by a conversion.
			synchronized (_frameData)
            {
                processFrame( _frameData, _frameWidth, _frameHeight );
			}
		}
    }


    /**
     * Converts the NV21 frame into _frameBuffer at four bytes per pixel and announces it with
     * camera:video:frame, carrying the size and a count that only initialise resets.
     */
    private void processFrame( byte[] data, int width, int height )
    {
        // Holding _frameBuffer stops getFrameBytes from reading a half-converted frame.
        synchronized (_frameBuffer)
        {
            try
            {
                ImageConversion.YUV_NV21_TO_RGB( _frameBuffer, data, width, height );
                _frameCount++;
                CameraExtension.context.dispatchStatusEventAsync( "camera:video:frame", CameraEvent.formatVideoFrameEvent( _frameWidth,
                                                                                                                              _frameHeight,
                                                                                                                              _frameCount ) );
            }
            catch (Exception e)
            {
                Errors.handleException( null, e );
            }
        }
    }


    /**
     * Frames are read through onPreviewFrame, so this callback only logs.
     */
    @Override
	public void onFrameAvailable( SurfaceTexture surfaceTexture )
	{
        Logger.d( TAG, "onFrameAvailable" );
	}


    /**
     * Returns true if the device is currently recording video, otherwise false.
     */
    @Override
    public boolean isRecordingVideo()
    {
        if (_recorder != null)
        {
            return _recorder.isRecordingVideo();
        }

        return false;
    }


    /**
     * Returns false, which gates both recording methods below.
     */
    @Override
    public boolean isRecordingVideoSupported()
    {
        return false;
    }


    /**
     * Starts recording video with the given request.
     * <p>
     * The device needs to be initialised before calling with a preview. (frame buffer)
     * <p>
     * This should only be called when the device is not already recording video.
     * </p>
     *
     * @param request
     *
     * @return True if the recording was successfully started.
     */
    @Override
    public boolean startRecordingVideo( CaptureVideoRequest request )
    {
        Logger.d( TAG, String.format( "startRecordingVideo( %s )", request.toString() ) );
        boolean success = false;

        if (isRecordingVideoSupported() && !isRecordingVideo())
        {
            if (_camera != null)
            {
                try
                {
                    _recorder = new CameraMediaRecorder( _camera, _deviceId );
                    success = _recorder.startRecordingVideo( request, null );

                    if (success)
                    {
                        CameraExtension.context.dispatchStatusEventAsync( "video:record:started", "" );
                    }
                }
                catch (Exception e)
                {
                    Errors.handleException( null, e );
                    // stopRecordingVideo is called so a half-started recorder is stopped and
                    // preview restored; the error event uses code 0.
                    stopRecordingVideo();
                    CameraExtension.context.dispatchStatusEventAsync( "video:error",
                                                                      VideoRecordEvent.formatErrorForEvent( 0, e.getMessage() ) );
                }
            }
        }

        return success;
    }


    /**
     * Stops the current video recording session.
     * <p>
     * In certain circumstances the video may not have been successfully recorded.
     * If there is a problem (indicated by this method returning false) the resulting
     * file should become discarded.
     * </p>
     *
     * @return True if the video was successfully recorded and save otherwise false.
     */
    @Override
    public boolean stopRecordingVideo()
    {
        boolean success = false;
        if (isRecordingVideoSupported() && isRecordingVideo())
        {
            try
            {
                success = _recorder.stopRecordingVideo();
                _recorder = null;
            }
            catch (Exception e)
            {
                Errors.handleException( null, e );
                CameraExtension.context.dispatchStatusEventAsync( "video:error",
                                                                  VideoRecordEvent.formatErrorForEvent( 0, e.getMessage() ) );
            }
        }

        if (_enableFrameBuffer)
        {
            _camera.setPreviewCallbackWithBuffer( this );
            _camera.addCallbackBuffer( _callbackBuffer );
            _camera.startPreview();
        }

        return success;
    }


    /**
     * Safely returns the current camera parameters
     */
    private Camera.Parameters getParameters()
    {
        Camera.Parameters param = null;
        try
        {
            if (_camera != null)
            {
                param = _camera.getParameters();
            }
        }
        catch (Exception e)
        {

        }

        if (param == null)
        {
            //
            //	The device is in an invalid state, destroy & recreate
            //
            CameraExtension.context.dispatchStatusEventAsync( "camera:device:error", CameraEvent.formatErrorForEvent( "Device is in an invalid state" ) );
            // release resets _enableFrameBuffer to false, so its value is copied first to reopen
            // the device the same way.
            Boolean enableFrameBuffer = _enableFrameBuffer;
            release();
            initialise( _deviceId, enableFrameBuffer, _previewMode, _cameraMode, _prepareForCapture );
        }

        return param;
    }

    
    /**
     * Process the device id, using the first back facing camera for -1
     *
     * @param deviceId
     */
    public static int processDeviceId( int deviceId )
    {
        //
        //	Default deviceId
        //
        if (deviceId == -1)
        {
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int cameraId = 0; cameraId < numberOfCameras; cameraId++)
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo( cameraId, info );

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    return cameraId;
                }
            }
        }

        return deviceId;
    }

    
    /**
     * Opens the camera safely
     */
    public static Camera openCamera()
    {
        return openCamera( -1 );
    }


    /**
     * Opens the camera safely, using the default camera when deviceId is -1
     *
     * @param deviceId
     */
    public static Camera openCamera( int deviceId )
    {
        Camera camera = null;
        try
        {
            if( deviceId == -1 )
            {
                camera = Camera.open();
            }
            else
            {
                camera = Camera.open( deviceId );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( null, e );
            CameraExtension.context.dispatchStatusEventAsync( "camera:device:error", CameraEvent.formatErrorForEvent( e.getMessage() ) );
        }

        return camera;
    }


    /**
     * Gets the camera info for a given device id
     *
     * @param deviceId
     */
    public static Camera.CameraInfo getCameraInfo( int deviceId )
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try
        {
            Camera.getCameraInfo( deviceId, info );

        }
        catch (Exception e)
        {
            Errors.handleException( null, e );
            CameraExtension.context.dispatchStatusEventAsync( "camera:device:error", CameraEvent.formatErrorForEvent( e.getMessage() ) );
        }

        return info;
    }

	
	/**
	 * Sets the rotation the camera records for the next picture from how the device is held,
	 * relative to the sensor's mounting.
	 */
	@Override
	public void onOrientationChanged( int deviceOrientation )
	{
		
		if (deviceOrientation == ORIENTATION_UNKNOWN)
		{
			return;
		}

		try
        {				
			// Rounds to the nearest multiple of 90: 100 gives 90 and 359 gives 360, which the
			// modulo below folds back to 0.
			deviceOrientation = ((deviceOrientation + 45) / 90 * 90);

            int rotation;
			// The front camera is mirrored, so device orientation is subtracted. With sensor
			// orientation 270 and device 90, front gives (270-90+360)%360 = 180; a back sensor at
			// 90 with device 90 gives 180.
			if (_cameraInfoFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
                rotation = ( _cameraInfoOrientation - deviceOrientation + 360 ) % 360;
            } 
			else
			{
				rotation = ( _cameraInfoOrientation + deviceOrientation ) % 360;
			}
			if( _camera != null )
			{
				// Parameters are read and written again for every orientation event.
				final Camera.Parameters params = getParameters();
                params.setRotation( rotation );
				_camera.setParameters( params );
			}
        }
		catch (Exception e)
        {
            Errors.handleException( e );
        }
	}

}
