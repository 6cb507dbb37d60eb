/*
 * Serves as the native context of an Adobe AIR extension for the camera. It hands the AIR runtime
 * a table of named functions, owns the one camera controller returned by controller(), and sends
 * status events back to ActionScript. The controller is created on the first controller() call,
 * which picks the Camera2-based or the legacy implementation from the Android API level, and it is
 * kept until dispose() releases it. After dispose(), the next controller() call builds a fresh
 * controller, so the same context keeps working.
 */
package com.elsarix.extension.camera;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.ICameraController;
import com.elsarix.extension.camera.controller.camera2.Camera2Controller;
import com.elsarix.extension.camera.controller.legacy.CameraLegacyController;
import com.elsarix.extension.camera.functions.CanOpenDeviceSettingsFunction;
import com.elsarix.extension.camera.functions.ConnectFunction;
import com.elsarix.extension.camera.functions.DisconnectFunction;
import com.elsarix.extension.camera.functions.GetAvailableDevicesFunction;
import com.elsarix.extension.camera.functions.GetAvailableImageFormatsFunction;
import com.elsarix.extension.camera.functions.ImplementationFunction;
import com.elsarix.extension.camera.functions.IsSupportedFunction;
import com.elsarix.extension.camera.functions.OpenDeviceSettingsFunction;
import com.elsarix.extension.camera.functions.VersionFunction;
import com.elsarix.extension.camera.functions.authorisation.AuthorisationStatusFunction;
import com.elsarix.extension.camera.functions.authorisation.HasAuthorisationFunction;
import com.elsarix.extension.camera.functions.authorisation.RequestAuthorisationFunction;
import com.elsarix.extension.camera.functions.device.CaptureImageFunction;
import com.elsarix.extension.camera.functions.device.CaptureImageResultFunction;
import com.elsarix.extension.camera.functions.device.GetCapturedImageFunction;
import com.elsarix.extension.camera.functions.device.GetCapturedImageHeightFunction;
import com.elsarix.extension.camera.functions.device.GetCapturedImageOrientationFunction;
import com.elsarix.extension.camera.functions.device.GetCapturedImageWidthFunction;
import com.elsarix.extension.camera.functions.device.GetFrameBufferFunction;
import com.elsarix.extension.camera.functions.device.modes.GetCameraModesFunction;
import com.elsarix.extension.camera.functions.device.modes.GetPreviewModesFunction;
import com.elsarix.extension.camera.functions.device.modes.IsCameraModeSupportedFunction;
import com.elsarix.extension.camera.functions.device.modes.IsPreviewModeSupportedFunction;
import com.elsarix.extension.camera.functions.device.modes.SetCameraModeFunction;
import com.elsarix.extension.camera.functions.device.modes.SetPreviewModeFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsExposureSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsFlashSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsFocusSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsTorchSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsWhiteBalanceSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetExposureModeFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetExposurePointOfInterestFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetFlashModeFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetFocusModeFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetFocusPointOfInterestFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetWhiteBalanceModeFunction;
import com.elsarix.extension.camera.functions.device.record.IsRecordingVideoFunction;
import com.elsarix.extension.camera.functions.device.record.IsRecordingVideoSupportedFunction;
import com.elsarix.extension.camera.functions.device.record.StartRecordingVideoFunction;
import com.elsarix.extension.camera.functions.device.record.StopRecordingVideoFunction;

import java.util.HashMap;
import java.util.Map;

public class CameraContext
        extends FREContext
        implements IExtensionContext
{
    /**
     * Platform name and extension version string, shared by every instance because they are
     * static.
     */
    public static String IMPLEMENTATION = "Android";
    public static String VERSION        = "4.0";
    public static String TAG            = "CameraContext";

    public boolean v = true;

    /**
     * Created lazily by controller() and cleared by dispose(). Null means either no controller has
     * been built yet or the last one was released.
     */
    private ICameraController _controller           = null;


    /**
     * Disposes itself
     */
    @Override
    public void dispose()
    {
        // The null guard makes dispose() harmless when called twice or before any controller was
        // created.
        if (_controller != null)
        {
            _controller.dispose();
            // Clearing the field lets a later controller() call build a new controller instead of
            // returning the released one.
            _controller = null;
        }
    }


    /**
     * The AIR runtime calls this to learn which names ActionScript may invoke on this context.
     * Each key must match the string used on the ActionScript side exactly, so renaming a key
     * breaks that call. A new map with new function objects is built on every call, and a repeated
     * key would replace the earlier entry without warning.
     */
    @Override
    public Map<String, FREFunction> getFunctions()
    {
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put( "version", new VersionFunction() );
        functionMap.put( "implementation", new ImplementationFunction() );

        functionMap.put( "isSupported", new IsSupportedFunction() );

        //
        // Authorisation
        //

        functionMap.put( "authorisationStatus", new AuthorisationStatusFunction() );
        functionMap.put( "hasAuthorisation", new HasAuthorisationFunction() );
        functionMap.put( "requestAuthorisation", new RequestAuthorisationFunction() );

        functionMap.put( "canOpenDeviceSettings", new CanOpenDeviceSettingsFunction() );
        functionMap.put( "openDeviceSettings", new OpenDeviceSettingsFunction() );

        //
        // Connection
        //

        functionMap.put( "connect", new ConnectFunction() );
        functionMap.put( "disconnect", new DisconnectFunction() );
        functionMap.put( "getAvailableImageFormats", new GetAvailableImageFormatsFunction() );
        functionMap.put( "getAvailableDevices", new GetAvailableDevicesFunction() );

        // Names prefixed with device_ form their own group, separate from the top-level names.
        // They are listed here as mode queries and setters, frame and image capture and retrieval,
        // video recording, capability checks, and parameter setters.
        functionMap.put( "device_isPreviewModeSupported", new IsPreviewModeSupportedFunction() );
        functionMap.put( "device_setPreviewMode", new SetPreviewModeFunction() );
        functionMap.put( "device_getPreviewModes", new GetPreviewModesFunction() );
        functionMap.put( "device_isCameraModeSupported", new IsCameraModeSupportedFunction() );
        functionMap.put( "device_setCameraMode", new SetCameraModeFunction() );
        functionMap.put( "device_getCameraModes", new GetCameraModesFunction() );

        functionMap.put( "device_getFrameBuffer", new GetFrameBufferFunction() );
        functionMap.put( "device_captureImage", new CaptureImageFunction() );
        functionMap.put( "device_captureImageResult", new CaptureImageResultFunction() );
        functionMap.put( "device_getCapturedImage", new GetCapturedImageFunction() );
        functionMap.put( "device_getCapturedImageWidth", new GetCapturedImageWidthFunction() );
        functionMap.put( "device_getCapturedImageHeight", new GetCapturedImageHeightFunction() );
        functionMap.put( "device_getCapturedImageOrientation", new GetCapturedImageOrientationFunction() );

        functionMap.put( "device_isRecordingVideoSupported", new IsRecordingVideoSupportedFunction() );
        functionMap.put( "device_isRecordingVideo", new IsRecordingVideoFunction() );
        functionMap.put( "device_startRecordingVideo", new StartRecordingVideoFunction() );
        functionMap.put( "device_stopRecordingVideo", new StopRecordingVideoFunction() );

        functionMap.put( "device_isFlashSupported", new IsFlashSupportedFunction() );
        functionMap.put( "device_isTorchSupported", new IsTorchSupportedFunction() );
        functionMap.put( "device_isExposureSupported", new IsExposureSupportedFunction() );
        functionMap.put( "device_isFocusSupported", new IsFocusSupportedFunction() );
        functionMap.put( "device_isWhiteBalanceSupported", new IsWhiteBalanceSupportedFunction() );

        functionMap.put( "device_setFlashMode", new SetFlashModeFunction() );
        functionMap.put( "device_setFocusMode", new SetFocusModeFunction() );
        functionMap.put( "device_setFocusPointOfInterest", new SetFocusPointOfInterestFunction() );
        functionMap.put( "device_setWhiteBalanceMode", new SetWhiteBalanceModeFunction() );
        functionMap.put( "device_setExposureMode", new SetExposureModeFunction() );
        functionMap.put( "device_setExposurePointOfInterest", new SetExposurePointOfInterestFunction() );


        return functionMap;
    }


    /**
     * Dispatches an event back to the ActionScript layer
     *
     * @param code The code of the event being dispatched
     * @param data The data associated with the event
     */
    @Override
    public void dispatchEvent( String code, String data )
    {
        // dispatchStatusEventAsync queues the event for the ActionScript side. Any exception it
        // throws is caught and dropped here, so a caller gets no sign that an event was lost.
        try
        {
            this.dispatchStatusEventAsync( code, data );
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Returns the shared controller and creates it on first use. Every later caller gets the same
     * instance until dispose() clears it.
     */
    public ICameraController controller()
    {
        if (_controller == null)
        {
            // API 23 (VERSION_CODES.M) and later get the Camera2 implementation. For example, a
            // device reporting SDK_INT 22 takes the else branch and gets CameraLegacyController.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Both controllers receive this context as their IExtensionContext and use it to
                // reach the activity, for its PackageManager and system services.
                _controller = new Camera2Controller( this );
            }
            else
            {
                _controller = new CameraLegacyController( this );
            }
        }
        // On the non-null path the API level is not checked again, so the implementation chosen at
        // first use stays for the controller's whole lifetime.
        return _controller;
    }
}
