/*
 * Drives one Android camera through camera2, showing a preview and taking JPEG stills. initialise
 * stores options, starts a background HandlerThread, builds the PreviewSurface and a JPEG
 * ImageReader, then opens the device; onOpened creates a session over both surfaces, and
 * onConfigured starts the repeating preview and dispatches "camera:ready". captureImage either
 * shoots at once or sends AF and AE triggers, after which the capture callback waits, through
 * _state, for focus, exposure and white balance to settle or for a timeout. The JPEG reaches
 * _imageAvailableListener, which posts a ProcessImageCaptureTask that fills the shared
 * _captureImageResult. Parameter setters edit the shared _previewRequestBuilder and resubmit it.
 */
package com.elsarix.extension.camera.controller.camera2;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ExifInterface;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Surface;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.CameraParameters;
import com.elsarix.extension.camera.controller.CaptureImageRequest;
import com.elsarix.extension.camera.controller.CaptureVideoRequest;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.controller.ICameraDeviceModes;
import com.elsarix.extension.camera.controller.ICameraDeviceParameters;
import com.elsarix.extension.camera.controller.camera2.preview.imagereader.PreviewSurface;
import com.elsarix.extension.camera.controller.camera2.tasks.ProcessImageCaptureTask;
import com.elsarix.extension.camera.controller.camera2.utils.Camera2ModeUtils;
import com.elsarix.extension.camera.controller.camera2.utils.Camera2Utils;
import com.elsarix.extension.camera.events.CameraEvent;
import com.elsarix.extension.camera.utils.Errors;
import com.elsarix.extension.camera.utils.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One object serves as device, modes and parameters: modes() and parameters() both return this.
 * Camera2 callbacks, the image listener and delayed flash retries run on the background handler
 * thread, while the public methods run on whatever thread the caller uses.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Device implements ICameraDevice, ICameraDeviceModes, ICameraDeviceParameters
{
    public static final String TAG = "Camera2Device" ;

    /**
     * Format of the still ImageReader built in initialise and setCameraMode; the still request
     * targets only that reader, so stills arrive as JPEG Images.
     */
    public static final int IMAGE_FORMAT    = ImageFormat.JPEG ;
    public static final int PREVIEW_FORMAT  = ImageFormat.YUV_420_888 ;


    //region Private variables

    private IExtensionContext     _extContext ;

    //endregion


    //region PRIVATE VARIABLES

    private CameraManager               _manager ;

    /**
     * Camera id from initialise, used for the characteristics lookup and for openCamera.
     */
    private String                      _deviceId ;

    /**
     * Handler on _thread's looper; camera-device, capture and image-reader callbacks, posted image
     * tasks and the delayed flash retry all run on it. Created in initialise and cleared by
     * release.
     */
    private Handler                     _handler                        = null ;
    private HandlerThread               _thread                         = null ;

    /**
     * Set only by onOpened and cleared by release; initialise refuses to run while it is non-null,
     * and onConfigured drops a session that arrives after it was cleared.
     */
    private CameraDevice                _camera                         = null ;
    /**
     * Set in onConfigured and cleared by closeCameraCaptureSession; captureImage returns false
     * while it is null, for example before "camera:ready" or after the device disconnects.
     */
    private CameraCaptureSession        _captureSession                 = null;
    private CaptureRequest              _previewRequest ;
    /**
     * State of the still-capture sequence. It starts at STATE_PREVIEW; lockAdjustments sets
     * STATE_WAITING_ADJUSTMENTS, captureStillPicture sets STATE_PICTURE_TAKEN and
     * unlockAdjustments returns it to STATE_PREVIEW. Result processing acts only in the first two
     * of these states.
     */
    private int                         _state                          = STATE_PREVIEW;
    /**
     * The caller's own CameraParameters object; initialise and the mode setters write the
     * corrected modes back into it, so the caller sees the sizes actually in use.
     */
    private CameraParameters            _options ;
    /**
     * Receives JPEG stills at the camera mode's size; it holds at most one Image, and its listener
     * runs on _handler.
     */
    private ImageReader                 _imageReader                    = null ;
    /**
     * Read once in initialise and consulted by every support query; before initialise it is null,
     * and isFlashSupported and isTorchSupported return false in that case.
     */
    private CameraCharacteristics       _characteristics ;

    /**
     * Shared builder for the repeating preview request, targeting only the preview surface.
     * Setters change it and resubmit, trigger-sending methods set a trigger, capture once and
     * reset it to IDLE, and the still request copies modes and regions from it.
     * createCameraCaptureSession replaces it with a fresh TEMPLATE_PREVIEW builder, so settings
     * made earlier do not carry over into a new session.
     */
    private CaptureRequest.Builder      _previewRequestBuilder          = null ;
    /**
     * Supplies the preview Surface and the frame bytes returned by getFrameBufferLength and
     * getFrameBytes; replaced by setPreviewMode.
     */
    private PreviewSurface              _preview                        = null ;
    /**
     * Sensor mounting angle in degrees from SENSOR_ORIENTATION, combined with the display rotation
     * for each still's JPEG_ORIENTATION.
     */
    private int                         _sensorOrientation ;

    //endregion


    public Camera2Device( IExtensionContext extContext )
    {
        _extContext         = extContext ;
        // The CameraManager comes from the activity held by the extension context, so an activity
        // must be available at construction.
        _manager = (CameraManager) _extContext.getActivity().getSystemService( Context.CAMERA_SERVICE );
    }


    /**
     * Starts the asynchronous open: a true result only means openCamera was requested. The device
     * is usable once "camera:ready" is dispatched from onConfigured, and failures after this point
     * arrive as "camera:device:error" events. Returns false after release (the manager is gone),
     * while a device is already open, or when any step here throws.
     */
    public boolean initialise( String deviceId, CameraParameters options )
    {
        Logger.d( TAG, "initialise( %s, [] )", deviceId );
        try
        {
            if (_manager == null || _camera != null)
            {
                return false;
            }

            _deviceId = deviceId ;
            _options = options;
            _characteristics = _manager.getCameraCharacteristics(_deviceId);
            // SENSOR_ORIENTATION is an Integer unboxed here; camera2 reports it as 0, 90, 180 or
            // 270.
            _sensorOrientation = _characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // Fix options values
            //
            _options.previewMode = Camera2ModeUtils.getValidPreviewMode( options.previewMode, _characteristics ) ;
            // Both requested modes are replaced by the ones Camera2ModeUtils accepts for this
            // device, so the PreviewSurface and ImageReader below are built with validated sizes
            // rather than the raw request.
            _options.cameraMode = Camera2ModeUtils.getValidCameraMode( options.cameraMode, _characteristics ) ;

            Logger.d( TAG, "previewMode=%s", _options.previewMode.toString() ) ;
            Logger.d( TAG, "cameraMode=%s", _options.cameraMode.toString() ) ;

            // One result object per initialise, shared with every ProcessImageCaptureTask and read
            // by the getCapturedImage family.
            _captureImageResult = new CaptureImageResult();


            // The thread and handler must exist before the preview, the reader listener and
            // openCamera below, all of which are given _handler.
            _thread = new HandlerThread("dt_camera_background");
            _thread.start();
            _handler = new Handler( _thread.getLooper() );


            // Configure preview
            //
            _preview = new PreviewSurface( _options.previewMode, _extContext, _handler );


            // Configure image input
            //
            _imageReader = ImageReader.newInstance(_options.cameraMode.width, _options.cameraMode.height,
                                                   IMAGE_FORMAT, /*maxImages*/1);
            // The listener runs on _handler, the same thread that runs the capture callbacks.
            _imageReader.setOnImageAvailableListener(_imageAvailableListener, _handler);


            // open the camera
            // which asynchronously calls the
            // onOpened callback to finish the initialisation
            //
            _manager.openCamera(deviceId, _cameraStateCallback, _handler );

            // onOpened continues the setup once the device opens.
            return true ;
        }
        catch (SecurityException e)
        {
            // openCamera throws SecurityException when the app lacks camera permission; it is
            // handled like every other failure and initialise returns false.
            Errors.handleException( e );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return false ;
    }

    /**
     * Tears down in dependency order: the session first, so no request still targets the surfaces
     * closed afterwards, then the device, the preview and the reader, and finally the background
     * thread. Nulling _manager makes a later initialise on this instance return false.
     */
    public void release()
    {
        Logger.d( TAG, "release()" );

        closeCameraCaptureSession() ;

        if ( _camera != null )
        {
            try
            {
                _camera.close();
                _camera = null;
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }

        if (_preview != null)
        {
            try
            {
                _preview.close();
                _preview = null;
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }

        if (_imageReader != null)
        {
            try
            {
                // Detaching the listener before close stops a late image from posting work to the
                // handler that is about to quit.
                _imageReader.setOnImageAvailableListener(null, null);
                _imageReader.close();
                _imageReader = null ;
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }

        try
        {
            // quitSafely lets messages already due, such as a posted image task, run before the
            // looper stops, and join waits for that; delayed messages due later, such as a pending
            // flash retry, are dropped.
            _thread.quitSafely();
            _thread.join();
            _thread = null;
            _handler = null;
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        _manager    = null ;
    }


    //region CameraDevice State Callbacks

    private final CameraDevice.StateCallback _cameraStateCallback   = new CameraDevice.StateCallback()
    {
        // Runs on _handler. initialise created the preview and reader before openCamera, so
        // createCameraCaptureSession can use both surfaces here.
        @Override
        public void onOpened( CameraDevice cameraDevice )
        {
            Logger.d( TAG, "CameraDevice.StateCallback::onOpened()" );

            _camera = cameraDevice;

            // now we create the session for the camera
            //
            createCameraCaptureSession();
        }

        // Only the session is closed; _camera stays set, so release is still needed to close the
        // device, and initialise refuses to reopen until then.
        @Override
        public void onDisconnected( CameraDevice cameraDevice )
        {
            Logger.d( TAG, "CameraDevice.StateCallback::onDisconnected()" );

            closeCameraCaptureSession();

            _extContext.dispatchEvent( "camera:device:error", CameraEvent.formatErrorForEvent("Camera disconnected") );
        }

        // errorCode is the CameraDevice.StateCallback ERROR_ value, forwarded unchanged in the
        // event payload.
        @Override
        public void onError( CameraDevice cameraDevice, int errorCode )
        {
            Logger.d( TAG, "CameraDevice.StateCallback::onError(): %d", errorCode );

            closeCameraCaptureSession();

            _extContext.dispatchEvent( "camera:device:error", CameraEvent.formatErrorForEvent("Error", errorCode) );
        }
    };

    //endregion



    //region Camera Capture Session State Callbacks

    private final CameraCaptureSession.StateCallback _captureSessionStateCallback   = new CameraCaptureSession.StateCallback()
    {
        // createCameraCaptureSession passes a null handler, so camera2 delivers this on the looper
        // of the thread that created the session: _handler's thread when reached from onOpened,
        // the caller's thread when reached from setPreviewMode or setCameraMode.
        @Override
        public void onConfigured( CameraCaptureSession session )
        {
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onConfigured()" );

            // _camera is null when release ran while the session was being configured; the new
            // session is not kept.
            if ( null == _camera )
            {
                return;
            }

            // when the session is ready, we start displaying the preview
            //
            _captureSession = session ;
            try
            {
                // Finally, we start displaying the camera preview.
                //
                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(),
                                                     _captureCallback,
                                                     _handler );
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }

            // Dispatched after every successful configuration, so listeners also receive it after
            // each setPreviewMode or setCameraMode.
            _extContext.dispatchEvent( "camera:ready", "" );
        }

        // Only logged: _captureSession stays null, no "camera:ready" follows, and captureImage
        // returns false until a session is configured.
        @Override
        public void onConfigureFailed( CameraCaptureSession session )
        {
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onConfigureFailed()" );
        }

        @Override
        public void onActive( CameraCaptureSession session )
        {
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onActive()" );
        }

        @Override
        public void onClosed( CameraCaptureSession session )
        {
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onClosed()" );
        }

        @Override
        public void onReady( CameraCaptureSession session )
        {
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onReady()" );
        }
    };


    //endregion



    //region Camera Session Capture Callbacks

    private static final int STATE_PREVIEW = 0;
    /**
     * Set by lockAdjustments after it sends the AF and AE triggers; process then waits for all
     * three 3A states to settle.
     */
    private static final int STATE_WAITING_ADJUSTMENTS = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    /**
     * Set while the still request is in flight; process ignores results in this state, and
     * captureImage rejects new requests until unlockAdjustments restores STATE_PREVIEW.
     */
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Attached to the repeating preview request and to the one-shot trigger and cancel requests,
     * so results keep flowing to process at the preview frame rate. Partial and total results both
     * go to process.
     */
    private final CameraCaptureSession.CaptureCallback _captureCallback = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureFailed( CameraCaptureSession session, CaptureRequest request, CaptureFailure failure )
        {
            Logger.d( TAG, "CameraCaptureSession.CaptureCallback::onCaptureFailed()" );
        }

        @Override
        public void onCaptureProgressed( CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult )
        {
            // Partial results can lack some keys, which is why process tolerates null values.
            process( partialResult );
        }

        @Override
        public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result )
        {
            process( result );
        }


        // Runs on _handler for each result and dispatches on _state; any state other than preview
        // and waiting-adjustments matches no case and does nothing.
        private void process( CaptureResult result )
        {
            switch ( _state )
            {
                case STATE_PREVIEW:
                {
                    // In "exposure:mode:auto" exposure is locked once it converges, while
                    // "exposure:mode:continuous" leaves it running; white balance below follows
                    // the same rule. Example: mode auto and AE state CONVERGED sets
                    // CONTROL_AE_LOCK to true and resubmits the preview.
                    boolean needLock = false ;
                    Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                    if ( _currentExposureMode.equals( "exposure:mode:auto" ) &&
                            ae != null && ae == CaptureResult.CONTROL_AE_STATE_CONVERGED )
                    {
                        Logger.d( TAG, "auto exposure lock" );
                        _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_LOCK, true );
                        needLock = true ;
                    }

                    Integer awb = result.get(CaptureResult.CONTROL_AWB_STATE);
                    if ( _currentWhiteBalanceMode.equals( "white:balance:mode:auto" ) &&
                            awb != null && awb == CaptureResult.CONTROL_AWB_STATE_CONVERGED )
                    {
                        Logger.d( TAG, "white balance lock" );
                        _previewRequestBuilder.set( CaptureRequest.CONTROL_AWB_LOCK, true );
                        needLock = true ;
                    }

                    // deliberately don't check af state ...

                    if ( needLock )
                    {
                        try
                        {
                            // Resubmitted only when a lock was set from this result. Once the AE
                            // or AWB lock is on, camera2 reports the LOCKED state instead of
                            // CONVERGED, so later results no longer match and this does not repeat
                            // on every frame.
                            _captureSession.setRepeatingRequest(	_previewRequestBuilder.build(),
                                                                    _captureCallback,
                                                                    _handler);
                        }
                        catch (Exception e)
                        {
                            Errors.handleException( e );
                        }
                    }

                    break;
                }
                // Entered after lockAdjustments; each result is checked until all three settle or
                // the timeout passes.
                case STATE_WAITING_ADJUSTMENTS:
                {
                    Integer afMode = result.get(CaptureResult.CONTROL_AF_MODE);
                    Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                    Integer awb = result.get(CaptureResult.CONTROL_AWB_STATE);

                    // wait until everything converged ...
                    // most important is auto focus

                    if ( afMode == null || af == null || ae == null || awb == null )
                    {
                        // A result lacking the focus mode or one of the three states, which is common
                        // for partial results, cannot decide readiness. Wait for the next one.
                        break ;
                    }

                    // With AF off there is nothing to wait for. NOT_FOCUSED_LOCKED counts as ready
                    // too, so a failed focus scan still leads to a capture instead of waiting for
                    // the timeout.
                    boolean focusReady = ( 	afMode == CaptureRequest.CONTROL_AF_MODE_OFF ||
                            af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                            af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED 	);

                    // FLASH_REQUIRED counts as ready; whether the flash fires is left to the AE
                    // mode that transferPreviewSettingsToBuilder copies into the still request.
                    boolean aeReady	= ( 	ae == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                            ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            ae == CaptureResult.CONTROL_AE_STATE_LOCKED 	);

                    // Either a converged or a locked white balance is accepted.
                    boolean awbReady = ( 	awb == CaptureResult.CONTROL_AWB_STATE_CONVERGED ||
                            awb == CaptureResult.CONTROL_AWB_STATE_LOCKED 	);

                    Logger.d( TAG, "STATE_WAITING_ADJUSTMENTS: af:%d ae:%d awb:%d",
                              ( af == null ? -1 : af ),
                              ( ae == null ? -1 : ae ),
                              ( awb == null ? -1 : awb ) );

                    // The timeout is checked only when a result arrives, which the repeating
                    // preview request provides on every frame. Example: triggers sent at elapsed
                    // time 10000 ms with AF still scanning; a result at 15000 ms keeps waiting,
                    // one at 15001 ms captures anyway.
                    if ( !focusReady || !aeReady || !awbReady )
                    {
                        // we aren't ready for a capture, check for timeout
                        //
                        if ( hitTimeoutLocked() )
                        {
                            captureStillPicture();
                        }
                    }
                    else
                    {
                        // Either path calls captureStillPicture, which sets STATE_PICTURE_TAKEN
                        // before building the request, so the results that follow do not start a
                        // second still.
                        captureStillPicture();
                    }

                    break;
                }
            }
        }
    };

    //endregion



    //region Image Reader Callback

    private final ImageReader.OnImageAvailableListener _imageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        // With maxImages 1 the reader holds a single Image, and acquireNextImage cannot hand out
        // another until that one is closed. The task is posted rather than run inline, so it runs
        // on the same thread after this callback returns, receiving the request stored by the
        // latest captureImage together with the shared result object.
        @Override
        public void onImageAvailable( ImageReader imageReader )
        {
            Logger.d( TAG, "imageAvailableListener::onImageAvailable" );
            _handler.post( new ProcessImageCaptureTask( imageReader.acquireNextImage(),
                                                        _captureImageRequest,
                                                        _captureImageResult,
                                                        _extContext ) );
        }
    };

    //endregion





    //region Interface Implementation :: ICameraDevice
    //

    @Override
    public ICameraDeviceModes modes()
    {
        // The same object implements both interfaces.
        return this ;
    }

    @Override
    public ICameraDeviceParameters parameters()
    {
        return this ;
    }


    /**
     * Video recording is not implemented on this path: each video method returns false.
     */
    @Override
    public boolean startRecordingVideo( CaptureVideoRequest request )
    {
        return false;
    }

    @Override
    public boolean stopRecordingVideo()
    {
        return false;
    }

    @Override
    public boolean isRecordingVideo()
    {
        return false;
    }

    @Override
    public boolean isRecordingVideoSupported()
    {
        return false;
    }


    /**
     * Returns true when a capture sequence was started, false when one is already running or no
     * session exists yet. The JPEG itself arrives later through the image listener.
     */
    @Override
    public boolean captureImage( CaptureImageRequest request )
    {
        Logger.d( TAG, "captureImage( %s )", request.toString() );

        // Rejects overlapping captures. The state only returns to STATE_PREVIEW after the still
        // capture completes or fails.
        if ( _state != STATE_PREVIEW )
        {
            Logger.d( TAG, "captureImage: capture already in process" );
            return false ;
        }

        // Stored before the capture starts because the image listener reads this field when the
        // JPEG arrives. It is stored even when the method then returns false for lack of a
        // session.
        _captureImageRequest = request ;

        if ( _captureSession != null )
        {
            if ( request.waitForAdjustments )
            {
                // The timer starts before the triggers go out, so the 5000 ms limit counts from
                // the trigger request.
                startTimerLocked();
                lockAdjustments();
            }
            else
            {
                // Without waiting, the still uses whatever focus and exposure state the preview
                // has at that moment.
                captureStillPicture();
            }

            return true;
        }

        return false ;
    }

    /**
     * Last request accepted by captureImage; read by the image listener and by getCapturedImage
     * for saveToCameraRoll.
     */
    private CaptureImageRequest _captureImageRequest ;
    private CaptureImageResult _captureImageResult ;

    /**
     * Reads the result filled by ProcessImageCaptureTask, so it is meant for after that task has
     * run. With saveToCameraRoll set, each call inserts a MediaStore entry pointing at the
     * result's file name as image/jpeg; a failed insert is reported but the bitmap is still
     * returned.
     */
    @Override
    public Bitmap getCapturedImage()
    {
        if (_captureImageRequest.saveToCameraRoll)
        {
            try
            {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, _captureImageResult.getFilename() );
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                _extContext.getActivity().getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }

        return _captureImageResult.getBitmap() ;
    }

    @Override
    public void releaseCapturedImage()
    {
        _captureImageResult.release();
    }

    @Override
    public int getCapturedImageWidth()
    {
        Logger.d( TAG, "getCapturedImageWidth()=%d", _captureImageResult.getWidth() );
        return _captureImageResult.getBitmap().getWidth() ;
    }

    @Override
    public int getCapturedImageHeight()
    {
        Logger.d( TAG, "getCapturedImageHeight()=%d", _captureImageResult.getHeight() );
        return _captureImageResult.getBitmap().getHeight();
    }

    @Override
    public int getCapturedImageOrientation()
    {
        Logger.d( TAG, "getCapturedImageOrientation()=%d", _captureImageResult.getOrientation() );
        // captureStillPicture sets this to ExifInterface.ORIENTATION_NORMAL before each capture,
        // since the rotation is requested from the camera through JPEG_ORIENTATION.
        return _captureImageResult.getOrientation();
    }


    /**
     * Any exception from the lookup yields the empty list created above.
     */
    @Override
    public ArrayList<CameraMode> getPreviewModes()
    {
        Logger.d( TAG, "getPreviewModes()" );

        ArrayList<CameraMode> modes = new ArrayList<>();
        try
        {
            modes = Camera2ModeUtils.getPreviewModes( _characteristics );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return modes ;
    }

    /**
     * Same pattern as getPreviewModes, for the still-capture sizes.
     */
    @Override
    public ArrayList<CameraMode> getCameraModes()
    {
        Logger.d( TAG, "getPreviewModes()" );

        ArrayList<CameraMode> modes = new ArrayList<>();
        try
        {
            modes = Camera2ModeUtils.getCameraModes( _characteristics );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return modes ;
    }


    /**
     * A mode counts as supported when Camera2ModeUtils.getPreviewMode finds a match for it; an
     * exception counts as unsupported.
     */
    @Override
    public boolean isPreviewModeSupported( CameraMode mode )
    {
        Logger.d( TAG, "isPreviewModeSupported( %s )", mode.toString() );

        CameraMode m = null ;
        try
        {
            m = Camera2ModeUtils.getPreviewMode( mode, _characteristics );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return ( m != null );
    }

    /**
     * Same as isPreviewModeSupported, checked against the still-capture modes.
     */
    @Override
    public boolean isCameraModeSupported( CameraMode mode )
    {
        Logger.d( TAG, "isCameraModeSupported( %s )", mode.toString() );

        CameraMode m = null ;
        try
        {
            m = Camera2ModeUtils.getCameraMode( mode, _characteristics );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return ( m != null );
    }


    /**
     * Rebuilds the preview path. The session is closed before the old PreviewSurface so no running
     * request targets a closed surface, then a new preview and a new session are created with a
     * fresh preview request builder. The stored mode is the one getValidPreviewMode returns, which
     * can differ from the argument. True means the new session was requested; "camera:ready"
     * follows when it is configured.
     */
    @Override
    public boolean setPreviewMode( CameraMode mode )
    {
        Logger.d( TAG, "setPreviewMode( %s )", mode.toString() );

        if ( !isPreviewModeSupported( mode ) )  { return false; }

        try
        {
            _options.previewMode = Camera2ModeUtils.getValidPreviewMode( mode, _characteristics );

            // unfortunately we need to reset the capture session
            // and recreate a preview with the updated mode
            closeCameraCaptureSession();

            if (_preview != null)
            {
                _preview.close();
            }
            _preview = new PreviewSurface(_options.previewMode, _extContext, _handler );

            createCameraCaptureSession();

            return true;
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return false;
    }

    /**
     * Same sequence as setPreviewMode for the still path: close the session, replace the
     * ImageReader at the new size with the listener reattached, and create a new session. The
     * fresh preview builder means earlier flash, focus, exposure and white-balance settings are
     * absent from the new session's requests.
     */
    @Override
    public boolean setCameraMode( CameraMode mode )
    {
        Logger.d( TAG, "setCameraMode( %s )", mode.toString() );

        if ( !isCameraModeSupported( mode ) )  { return false; }

        try
        {
            _options.cameraMode = Camera2ModeUtils.getValidCameraMode( mode, _characteristics );

            // unfortunately we need to reset the capture session
            // and recreate the image reader with the updated mode
            closeCameraCaptureSession();

            if (_imageReader != null)
            {
                _imageReader.close();
            }
            _imageReader = ImageReader.newInstance(_options.cameraMode.width,
                                                   _options.cameraMode.height, IMAGE_FORMAT,
                                                   /*maxImages*/1);
            _imageReader.setOnImageAvailableListener(_imageAvailableListener, _handler);


            createCameraCaptureSession();

            return true;
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return false;
    }


    /**
     * Delegated to the current PreviewSurface.
     */
    @Override
    public int getFrameBufferLength()
    {
        return _preview.getFrameBufferLength();
    }

    @Override
    public boolean getFrameBytes(ByteBuffer dst)
    {
        return _preview.getFrameBytes( dst );
    }

    //
    // End :: Interface Implementation :: ICameraDevice
    //endregion





    //region Interface Implementation :: ICameraDeviceParameters
    //


    //region FLASH/TORCH

    private String _currentFlashMode = "auto";

    /**
     * Reads FLASH_INFO_AVAILABLE; false until initialise has loaded the characteristics.
     * isTorchSupported uses the same key.
     */
    @Override
    public boolean isFlashSupported()
    {
        if (_characteristics != null )
        {
            return _characteristics.get( CameraCharacteristics.FLASH_INFO_AVAILABLE );
        }
        return false;
    }

    /**
     * Applies a flash mode to the preview request. When the torch is lit it is switched off first
     * and the same call is retried 100 ms later on _handler; that first call returns false even
     * though the retry applies the mode. Example: torch on, mode "on": the first call sets
     * FLASH_MODE_OFF and returns false; the retry sees FLASH_MODE_OFF, selects ON_ALWAYS_FLASH and
     * returns true, a result nobody reads.
     */
    @Override
    public boolean setFlashMode( final String mode )
    {
        Logger.d( TAG, "setFlashMode( %s )", mode );

        _currentFlashMode = mode ;

        if ( _previewRequestBuilder.get( CaptureRequest.FLASH_MODE ) == CaptureRequest.FLASH_MODE_TORCH )
        {
            // if the current torch is on, we also need to turn it off and
            // then give it a moment to settle before enabling the flash
            //

            Logger.d( TAG, "disabling torch mode" );
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );
            _previewRequestBuilder.set( CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF );

            try
            {
                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(),
                                                     _captureCallback,
                                                     _handler );
                // The retry re-enters the public setFlashMode, so it checks the torch again and
                // then takes the normal path below.
                _handler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setFlashMode( mode );
                    }
                }, 100);
            }
            catch ( Exception e )
            {
                Errors.handleException( e );
            }
        }
        else if ( setFlashMode( mode, _previewRequestBuilder ) )
        {
            try
            {
                // Once they are set we need to set the request
                //
                _captureSession.setRepeatingRequest(_previewRequestBuilder.build(),
                                                    _captureCallback,
                                                    _handler);
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }

            return true;
        }

        return false;
    }

    /**
     * Maps the flash strings onto camera2 settings. "auto", "on" and "red-eye" pick the matching
     * AE flash mode if the device lists it, "off" selects plain AE on, and "torch" keeps AE on
     * with FLASH_MODE_TORCH. Returns false without touching the builder when flash is unavailable,
     * the AE mode is not listed, or the string is unknown.
     */
    private boolean setFlashMode( final String mode, final CaptureRequest.Builder requestBuilder )
    {
        if ( isFlashSupported() )
        {
            if (mode.equals( "auto" ))
            {
                if (contains( _characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES),
                              CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH))
                {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                       CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    // In the AE flash modes the auto-exposure routine decides when the flash
                    // fires, so FLASH_MODE is left OFF.
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    return true;
                }
            }
            else if (mode.equals( "on" ))
            {
                // CameraCharacteristics and CaptureRequest both inherit these constants from
                // CameraMetadata, so either spelling compares the same value.
                if (contains( _characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES),
                              CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
                {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                       CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    return true;
                }
            }
            else if (mode.equals( "off" ))
            {
                // "off" and "torch" set AE on without consulting CONTROL_AE_AVAILABLE_MODES.
                requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );
                requestBuilder.set( CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF );
                return true;
            }
            else if (mode.equals( "red-eye" ))
            {
                if (contains( _characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES),
                              CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE))
                {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                       CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    return true;
                }
            }
            else if (mode.equals( "torch" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );
                requestBuilder.set( CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH );
                return true;
            }
        }

        return false ;
    }

    @Override
    public boolean isTorchSupported()
    {
        if (_characteristics != null )
        {
            return _characteristics.get( CameraCharacteristics.FLASH_INFO_AVAILABLE );
        }
        return false;
    }

    //endregion


    //region FOCUS

    private String _currentFocusMode    = "focus:mode:continuous";

    /**
     * "auto" needs CONTROL_AF_MODE_AUTO and "continuous" needs CONTINUOUS_PICTURE in the device's
     * AF mode list; "locked" is always reported supported; any other string is unsupported.
     */
    @Override
    public boolean isFocusSupported( String mode )
    {
        Logger.d( TAG, "isFocusSupported( %s )", mode );

        if (mode.equals( "focus:mode:auto" ))
        {
            return contains( _characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                             CameraCharacteristics.CONTROL_AF_MODE_AUTO );
        }
        else if (mode.equals( "focus:mode:continuous" ))
        {
            return contains( _characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                             CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE );
        }
        else if (mode.equals( "focus:mode:locked" ))
        {
            return true;
        }

        return false;
    }

    /**
     * After the helper has set the mode and a trigger, the request goes out once with that trigger
     * and the repeating preview continues with IDLE. Without a session only the builder changes,
     * and the mode still counts as set. Returns false when the mode is unsupported or no builder
     * exists yet.
     */
    @Override
    public boolean setFocusMode( String mode )
    {
        Logger.d( TAG, "setFocusMode( %s )", mode );

        if (setFocusMode( mode, _previewRequestBuilder ))
        {
            _currentFocusMode = mode;

            try
            {
                if (_captureSession != null)
                {
                    Logger.d( TAG, "setFocusMode: reset request" );
                    // The trigger goes out once, then the repeating request carries the mode without it.
                    _captureSession.capture( _previewRequestBuilder.build(), _captureCallback, _handler );
                    _previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE );
                    _captureSession.setRepeatingRequest( _previewRequestBuilder.build(),
                                                         _captureCallback,
                                                         _handler );
                }
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }

            return true;
        }

        return false;
    }

    /**
     * Example: "focus:mode:continuous" yields CONTINUOUS_PICTURE with the CANCEL trigger,
     * "focus:mode:locked" yields AF_MODE_OFF with CANCEL, and "focus:mode:auto" yields
     * AF_MODE_AUTO with START.
     */
    private boolean setFocusMode( String mode, final CaptureRequest.Builder requestBuilder )
    {
        if ( !isFocusSupported( mode ) )  { return false; }

        // The builder is null until the first session is created, so focus cannot be set before
        // then.
        if ( requestBuilder != null )
        {
            // Cancel any AF scan or lock, for example from lockAdjustments, before switching modes.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

            if ( mode.equals( "focus:mode:auto" ) )
            {
                requestBuilder.set( CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO );
                // In AUTO mode focus only scans when triggered. setFocusMode sends START once, and
                // the scan then holds the focus.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            }
            else if ( mode.equals( "focus:mode:continuous" ) )
            {
                requestBuilder.set( CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE );
            }
            else if ( mode.equals( "focus:mode:locked" ) )
            {
                requestBuilder.set( CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF );
            }

            return true;
        }

        return false;
    }


    /**
     * Sets a 10-pixel-square AF region with the given point as its top-left corner and resubmits
     * the preview. Returns false when the device supports no AF regions.
     */
    @Override
    public boolean setFocusPoint( double x, double y )
    {
        Logger.d( TAG, "setFocusPoint( %f, %f )", x, y );

        if (setFocusPoint( x, y, _previewRequestBuilder ))
        {
            try
            {
                // Once they are set we need to set the request
                //
                _captureSession.setRepeatingRequest(_previewRequestBuilder.build(),
                                                    _captureCallback,
                                                    _handler);
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }

            return true;
        }

        return false;
    }

    /**
     * x and y are used as given; camera2 reads metering rectangles in active-array pixel
     * coordinates. Example: (100.7, 50.2) gives Rect(100, 50, 110, 60) at maximum weight,
     * replacing any earlier AF regions.
     */
    private boolean setFocusPoint( double x, double y, final CaptureRequest.Builder requestBuilder )
    {
        // Ensure that we have AF-regions available, bail if no AF-regions available.
        if ( _characteristics.get( CameraCharacteristics.CONTROL_MAX_REGIONS_AF ) > 0 )
        {

            int dim = 10 ;

            // Apply Auto focus regions
            requestBuilder.set( CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(
                    new Rect(	(int) Math.floor(x),
                                (int) Math.floor(y),
                                (int) Math.floor(x) + dim,
                                (int) Math.floor(y) + dim ),
                    MeteringRectangle.METERING_WEIGHT_MAX ) });

            return true;
        }
        return false;
    }


    //endregion


    //region WHITE BALANCE

    private String _currentWhiteBalanceMode = "white:balance:mode:continuous";

    /**
     * "auto" and "continuous" both need CONTROL_AWB_MODE_AUTO. Whether white balance can be locked
     * is queryable only from API 23 through CONTROL_AWB_LOCK_AVAILABLE; on older versions locking
     * is assumed available.
     */
    @Override
    public boolean isWhiteBalanceSupported( String mode )
    {
        Logger.d( TAG, "isWhiteBalanceSupported( %s )", mode );

        if ( mode.equals( "white:balance:mode:auto" ))
        {
            return contains( _characteristics.get( CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES ),
                             CameraCharacteristics.CONTROL_AWB_MODE_AUTO );
        }

        else if ( mode.equals( "white:balance:mode:continuous" ))
        {
            return contains( _characteristics.get( CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES ),
                             CameraCharacteristics.CONTROL_AWB_MODE_AUTO );
        }

        else if ( mode.equals( "white:balance:mode:locked" ))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return _characteristics.get( CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE );
            }

            return true ;
        }

        return false;
    }

    /**
     * _currentWhiteBalanceMode feeds the preview branch of process, which locks white balance once
     * it converges when this is "white:balance:mode:auto".
     */
    @Override
    public boolean setWhiteBalanceMode( String mode )
    {
        Logger.d( TAG, "setWhiteBalanceMode( %s )", mode );

        if ( setWhiteBalanceMode( mode, _previewRequestBuilder ) )
        {
            _currentWhiteBalanceMode = mode ;

            try
            {
                // Once they are set we need to set the request
                //
                _captureSession.setRepeatingRequest(_previewRequestBuilder.build(),
                                                    _captureCallback,
                                                    _handler);
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }

            return true;
        }

        return false;
     }

    /**
     * "auto" and "continuous" put identical values in the request; they differ only in the
     * automatic lock that process applies for "auto". "locked" sets the lock and leaves the AWB
     * mode as it was.
     */
    private boolean setWhiteBalanceMode( String mode, final CaptureRequest.Builder requestBuilder )
    {
        if ( !isWhiteBalanceSupported( mode ) )
        {
            return false;
        }

        if ( mode.equals( "white:balance:mode:auto" ))
        {
            requestBuilder.set( CaptureRequest.CONTROL_AWB_LOCK, false );
            requestBuilder.set( CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO );
            return true;
        }

        else if ( mode.equals( "white:balance:mode:continuous" ))
        {
            requestBuilder.set( CaptureRequest.CONTROL_AWB_LOCK, false );
            requestBuilder.set( CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO );
            return true;
        }

        else if ( mode.equals( "white:balance:mode:locked" ))
        {
            requestBuilder.set( CaptureRequest.CONTROL_AWB_LOCK, true );
            return true;
        }

        return false;
    }

    //endregion



    //region EXPOSURE

    private String _currentExposureMode = "exposure:mode:continuous";

    /**
     * Same pattern as isWhiteBalanceSupported: auto and continuous need CONTROL_AE_MODE_ON, and
     * locked checks CONTROL_AE_LOCK_AVAILABLE from API 23.
     */
    @Override
    public boolean isExposureSupported( String mode )
    {
        Logger.d( TAG, "isExposureSupported( %s )", mode );

        if (mode.equals( "exposure:mode:auto" ))
        {
            return contains( _characteristics.get( CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES ),
                             CameraCharacteristics.CONTROL_AE_MODE_ON );
        }

        else if (mode.equals( "exposure:mode:continuous" ))
        {
            return contains( _characteristics.get( CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES ),
                             CameraCharacteristics.CONTROL_AE_MODE_ON );
        }

        else if (mode.equals( "exposure:mode:locked" ))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return _characteristics.get( CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE );
            }

            return true ;
        }

        return false;
    }

    /**
     * _currentExposureMode drives the automatic AE lock in process; setting "exposure:mode:auto"
     * clears any lock so exposure can converge and lock again.
     */
    @Override
    public boolean setExposureMode( String mode )
    {
        Logger.d( TAG, "setExposureMode( %s )", mode );

        if ( setExposureMode( mode, _previewRequestBuilder ) )
        {
            _currentExposureMode = mode ;

            try
            {
                // Once they are set we need to set the request
                //
                _captureSession.setRepeatingRequest(_previewRequestBuilder.build(),
                                                    _captureCallback,
                                                    _handler);
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }

            return true;
        }

        return false;
    }

    /**
     * Unlocking also resets CONTROL_AE_MODE to ON, replacing any AE flash mode chosen by
     * setFlashMode; "locked" keeps the current AE mode.
     */
    private boolean setExposureMode( String mode, final CaptureRequest.Builder requestBuilder  )
    {
        if ( !isExposureSupported( mode ) )
        {
            return false;
        }

        if ( mode.equals( "exposure:mode:auto" ))
        {
            requestBuilder.set( CaptureRequest.CONTROL_AE_LOCK, false );
            requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );
            return true;
        }

        else if ( mode.equals( "exposure:mode:continuous" ))
        {
            requestBuilder.set( CaptureRequest.CONTROL_AE_LOCK, false );
            requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );
            return true;
        }

        else if ( mode.equals( "exposure:mode:locked" ))
        {
            requestBuilder.set( CaptureRequest.CONTROL_AE_LOCK, true );
            return true;
        }

        return false;
    }


    /**
     * Same as setFocusPoint but for AE regions, gated by CONTROL_MAX_REGIONS_AE.
     */
    @Override
    public boolean setExposurePoint( double x, double y )
    {
        Logger.d( TAG, "setExposurePoint( %f, %f )", x, y );

        if (setExposurePoint( x, y, _previewRequestBuilder ))
        {
            try
            {
                // Once they are set we need to set the request
                //
                _captureSession.setRepeatingRequest(_previewRequestBuilder.build(),
                                                    _captureCallback,
                                                    _handler);
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }

            return true;
        }

        return false;
    }

    /**
     * Example: (20.0, 30.9) gives Rect(20, 30, 30, 40) at maximum weight.
     */
    private boolean setExposurePoint( double x, double y, final CaptureRequest.Builder requestBuilder )
    {
        // Ensure that we have exposure-regions available, bail if no exposure-regions available.
        if ( _characteristics.get( CameraCharacteristics.CONTROL_MAX_REGIONS_AE ) > 0 )
        {

            int dim = 10 ;

            // Apply exposure regions
            requestBuilder.set( CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(
                    new Rect(	(int) Math.floor(x),
                                (int) Math.floor(y),
                                (int) Math.floor(x) + dim,
                                (int) Math.floor(y) + dim ),
                    MeteringRectangle.METERING_WEIGHT_MAX ) });

            return true;
        }
        return false;
    }


    //endregion


    //
    // End :: Interface Implementation :: ICameraDeviceParameters
    //endregion



    //region Utility methods

    private static boolean contains( int[] arr, int value )
    {
        // An absent characteristics array counts as the value not being listed.
        if ( arr == null )
        {
            return false;
        }

        for ( int v : arr )
        {
            if ( v == value )
            {
                return true;
            }
        }

        return false;
    }

    //endregion


    //region Camera session

    private void closeCameraCaptureSession()
    {
        // abortCaptures drops queued and in-flight requests, including a pending still,
        // stopRepeating ends the preview stream, and close releases the session.
        Logger.d( TAG, "closeCameraCaptureSession()" );

        if ( _captureSession != null )
        {
            try
            {
                _captureSession.abortCaptures();
                _captureSession.stopRepeating();
                _captureSession.close();
                _captureSession = null;
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }
    }


    /**
     * Needs _camera, _preview and _imageReader to exist. The session is configured with both
     * surfaces because any request submitted to it may only target surfaces given here; the
     * preview request targets only the preview surface and the still request only the reader.
     * Configuration completes asynchronously in onConfigured.
     */
    private void createCameraCaptureSession()
    {
        Logger.d( TAG, "createCameraCaptureSession()" );

        try
        {
            // Set up the preview request builder so that it can be
            // attached to the session
            //
            _previewRequestBuilder = _camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            _previewRequestBuilder.addTarget( _preview.getSurface() );

            if ( _preview == null )
            {
                Logger.d(TAG, "ERROR::PREVIEW IS NULL");
            }
            if ( _preview.getSurface() == null )
            {
                Logger.d(TAG, "ERROR::PREVIEW SURFACE IS NULL");
            }
            if ( _imageReader.getSurface() == null )
            {
                Logger.d(TAG, "ERROR::IMAGE READER SURFACE IS NULL");
            }
            List<Surface> surfaces = Arrays.asList(_preview.getSurface(), _imageReader.getSurface());
            _camera.createCaptureSession( surfaces, _captureSessionStateCallback, /*handler*/null );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }


    /**
     * Upper bound on waiting for 3A after the triggers; once exceeded, the next result captures
     * regardless.
     */
    private static final long PRECAPTURE_TIMEOUT_MS = 5000 ;
    /**
     * elapsedRealtime value in milliseconds when the triggers were sent.
     */
    private long _captureStartTime ;


    /**
     * Sends AF start and AE precapture start in one request and enters STATE_WAITING_ADJUSTMENTS,
     * leaving process to decide when to shoot. Only CameraAccessException is caught here; any
     * other exception reaches captureImage's caller.
     */
    private void lockAdjustments()
    {
        Logger.d( TAG, "lockAdjustments()" );

        // first we need to trigger Auto-Focus and Auto-Exposure.
        try
        {
            // setting Auto-Focus trigger
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START );
            // Both triggers go out once, in a single request. They are set back to IDLE after it, so
            // the repeating preview request never carries them.
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START );


            // The state is set before submission because results of the trigger request arrive on
            // _handler and must already be judged in the waiting state.
            _state = STATE_WAITING_ADJUSTMENTS;

            _captureSession.capture(	_previewRequestBuilder.build(),
                                        _captureCallback,
                                        _handler);
            // build() has already copied the builder into an immutable request, so resetting to
            // IDLE here does not affect the trigger request just submitted.
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE );
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE );
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Called when the still completes or fails, or when building it throws. Sends AF and
     * precapture CANCEL once, returns _state to STATE_PREVIEW so captureImage accepts new
     * requests, and leaves in place any AE or AWB lock set by the preview branch of process.
     */
    private void unlockAdjustments()
    {
        Logger.d( TAG, "unlockAdjustments()" );

        // cancel the Auto-Focus and Auto-Exposure triggers.
        try
        {
            // cancelling Auto-Focus trigger
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL );
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL );

            _state = STATE_PREVIEW;

            // The cancel goes out once, like the triggers in lockAdjustments. The repeating preview
            // request keeps running.
            _captureSession.capture(	_previewRequestBuilder.build(),
                                        _captureCallback,
                                        _handler);
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE );
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
            // Failure to submit to the session leaves no usable session, so it is closed and
            // reported as a device error.
            closeCameraCaptureSession();
            _extContext.dispatchEvent( "camera:device:error",
                                       CameraEvent.formatErrorForEvent(e.getMessage()) );
        }
    }

    /**
     * Builds and sends a single still request to the ImageReader. It returns without changing
     * _state when the device or activity is gone; otherwise completion, failure or an exception
     * while building all lead to unlockAdjustments.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void captureStillPicture()
    {
        Logger.d( TAG, "captureStillPicture()" );

        try
        {
            if ( _camera == null || _extContext.getActivity() == null )
            {
                return;
            }
            _state = STATE_PICTURE_TAKEN;

            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder = _camera.createCaptureRequest( CameraDevice.TEMPLATE_STILL_CAPTURE );
            // Only the reader is targeted, so the still frame does not also appear on the preview
            // surface.
            captureBuilder.addTarget( _imageReader.getSurface() );

            // take some settings from the preview builder
            transferPreviewSettingsToBuilder( captureBuilder );

            // Orientation
            //
            int rotation = _extContext.getActivity().getWindowManager().getDefaultDisplay().getRotation();
            // JPEG_ORIENTATION receives what Camera2Utils.getOrientation computes from the display
            // rotation, a Surface.ROTATION_ constant, and the sensor orientation.
            captureBuilder.set( CaptureRequest.JPEG_ORIENTATION, Camera2Utils.getOrientation( rotation, _sensorOrientation ) );
            _captureImageResult.setOrientation(ExifInterface.ORIENTATION_NORMAL);


            // The image data does not come through here; it arrives separately at
            // _imageAvailableListener.
            CameraCaptureSession.CaptureCallback stillCaptureCallback = new CameraCaptureSession.CaptureCallback()
            {
                @Override
                public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result )
                {
                    // unlock focus etc to return to the preview
                    unlockAdjustments();
                }

                @Override
                public void onCaptureFailed( CameraCaptureSession session, CaptureRequest request, CaptureFailure failure )
                {
                    unlockAdjustments();
                }
            };

            // A single capture, not repeating. Its completion or failure restores preview through
            // unlockAdjustments.
            _captureSession.capture( captureBuilder.build(), stillCaptureCallback, _handler );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
            unlockAdjustments();
        }
    }

    /**
     * Copies the AF, AE and AWB modes and the three region arrays from the preview builder, so the
     * flash choice and metering points carry into the still. The AE and AWB lock flags and
     * FLASH_MODE are not copied and stay at the still template's values.
     */
    private void transferPreviewSettingsToBuilder( 	final CaptureRequest.Builder builder )
    {
        builder.set(CaptureRequest.CONTROL_AF_MODE, _previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        builder.set(CaptureRequest.CONTROL_AE_MODE, _previewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
        builder.set(CaptureRequest.CONTROL_AWB_MODE, _previewRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE));

        builder.set(CaptureRequest.CONTROL_AF_REGIONS, _previewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS));
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, _previewRequestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS));
        builder.set(CaptureRequest.CONTROL_AWB_REGIONS, _previewRequestBuilder.get(CaptureRequest.CONTROL_AWB_REGIONS));
    }


    /**
     * elapsedRealtime is monotonic and counts time in deep sleep, so wall-clock changes do not
     * affect the timeout.
     */
    private void startTimerLocked()
    {
        _captureStartTime = SystemClock.elapsedRealtime();
    }


    /**
     * Strictly greater than: start 10000 and now 15000 gives 5000, still within the limit; now
     * 15001 gives 5001 and times out.
     */
    private boolean hitTimeoutLocked()
    {
        return (SystemClock.elapsedRealtime() - _captureStartTime) > PRECAPTURE_TIMEOUT_MS;
    }


    //endregion

}
