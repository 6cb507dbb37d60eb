/*
 * Calls each camera function by name through a CameraHost, the way the AIR runtime would, against
 * one camera that Robolectric's camera manager offers with ID. CameraHost's shadows stand in for
 * the device, capture session and image readers: the tests hand frames and stills in with deliver,
 * report capture results with CaptureSessionShadow.report, and read the last repeating and single
 * requests back through repeating and captured. Events the extension dispatches are read with
 * host.await, which returns their JSON text. Most tests first call host.connect with a preview
 * mode and a camera mode, and tearDown disposes the context after every test so no device or
 * reader stays open into the next.
 */
package com.elsarix.extension.camera;

import static com.elsarix.extension.camera.CameraHost.ID;
import static com.elsarix.extension.camera.CameraHost.mode;
import static com.elsarix.extension.camera.CameraHost.object;
import static com.elsarix.extension.camera.CameraHost.reader;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.ImageReader;
import android.os.Environment;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each job of the camera extension, called by name through CameraContext.getFunctions() as the
 * AIR runtime calls it, against a camera registered with Robolectric's camera manager.
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = { CameraHost.CameraDeviceShadow.class, CameraHost.CaptureSessionShadow.class, CameraHost.ImageReaderShadow.class } )
public class CameraContextTest
{
    // JUnit builds a new test instance per test method, so each test gets a fresh host, activity
    // and context.
    private final CameraHost host = new CameraHost();

    @After
    public void tearDown()
    {
        // Runs even when the test fails, so the camera and its readers are released before the
        // next test.
        host.context.dispose();
    }

    @Test
    public void c1_extensionInfo() throws Exception
    {
        assertEquals( "4.0", host.call( "version" ).getAsString() );
        assertEquals( "Android", host.call( "implementation" ).getAsString() );
        // isSupported follows PackageManager.FEATURE_CAMERA_ANY: false without the feature, true
        // once it is set.
        shadowOf( host.activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_CAMERA_ANY, false );
        assertFalse( host.is( "isSupported" ) );
        shadowOf( host.activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_CAMERA_ANY, true );
        assertTrue( host.is( "isSupported" ) );
    }

    @Test
    public void c2_authorisation() throws Exception
    {
        // Nothing has been asked or granted yet, so the status is not_determined.
        assertEquals( "not_determined", host.call( "authorisationStatus", "camera" ).getAsString() );
        assertFalse( host.is( "hasAuthorisation", "camera" ) );
        // true means a request went out, not that it was granted; the answer only arrives later as
        // an event.
        assertTrue( host.is( "requestAuthorisation", "camera" ) );
        // The camera request asks for storage write access in the same dialog.
        assertArrayEquals( new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                           shadowOf( host.activity ).getLastRequestedPermission().requestedPermissions );

        // The user grants it in the system's dialog, which pauses the activity.
        shadowOf( host.activity ).grantPermissions( Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        // The answer is picked up when the activity resumes after the dialog, and only then is
        // authorisation:changed dispatched.
        host.activityController.pause().resume();
        assertEquals( "{\"type\":\"camera\",\"status\":\"authorised\"}", host.await( "authorisation:changed" ) );
        assertEquals( "authorised", host.call( "authorisationStatus", "camera" ).getAsString() );
        assertTrue( host.is( "hasAuthorisation", "camera" ) );

        // The system's rationale flag for audio makes the status should_explain without any answer
        // from the user.
        shadowOf( host.activity.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.RECORD_AUDIO, true );
        assertEquals( "should_explain", host.call( "authorisationStatus", "audio" ).getAsString() );
        assertTrue( host.is( "requestAuthorisation", "audio" ) );
        // No grant is given for audio here, so after resuming the event still carries
        // should_explain.
        host.activityController.pause().resume();
        assertEquals( "{\"type\":\"audio\",\"status\":\"should_explain\"}", host.await( "authorisation:changed" ) );
    }

    @Test
    public void c2_unknownAuthorisationType() throws Exception
    {
        shadowOf( host.activity ).grantPermissions( Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        // Camera access is granted, yet "video" is no known type: it reports not_determined and
        // false.
        assertEquals( "not_determined", host.call( "authorisationStatus", "video" ).getAsString() );
        assertFalse( host.is( "hasAuthorisation", "video" ) );
        assertFalse( host.is( "requestAuthorisation", "video" ) );
        // An unknown type must not reach the system's permission dialog at all.
        assertNull( shadowOf( host.activity ).getLastRequestedPermission() );
    }

    @Test
    public void c3_deviceSettings() throws Exception
    {
        // Device settings can't be opened on this platform: both calls answer false.
        assertFalse( host.is( "canOpenDeviceSettings" ) );
        assertFalse( host.is( "openDeviceSettings" ) );
    }

    @Test
    public void c4_discovery() throws Exception
    {
        // Only the one camera registered by CameraHost is found.
        FREArray devices = (FREArray) host.call( "getAvailableDevices" );
        assertEquals( 1, devices.getLength() );
        FREObject device = devices.getObjectAt( 0 );
        // Only the start of toString is fixed, so fields after hasFlash can change without
        // breaking the test; the message shows the whole text on failure.
        assertTrue( device.toString(), device.toString().startsWith(
                "{id: \"0\", name: \"0\", position: \"back\", orientation: 90, hasTorch: true, hasFlash: true, " ) );
        assertEquals( 2 * Math.atan( 0.6 ), device.getProperty( "horizontalViewAngle" ).getAsDouble(), 1e-6 );
        assertEquals( 2 * Math.atan( 0.45 ), device.getProperty( "verticalViewAngle" ).getAsDouble(), 1e-6 );
        // The two YUV sizes, then the presets that resolve: high, medium, low and 640x480.
        FREArray previewModes = (FREArray) device.getProperty( "previewModes" );
        // Six entries: the two YUV output sizes first, then the four presets listed in the comment
        // above.
        assertEquals( 2 + 4, previewModes.getLength() );
        // Index 1 is the second YUV size, 640x480, reported as a custom mode.
        assertEquals( "{mode: \"custom\", width: 640, height: 480, type: null}", previewModes.getObjectAt( 1 ).toString() );
        assertEquals( 3 + 6, ((FREArray) device.getProperty( "cameraModes" )).getLength() );

        FREArray formats = (FREArray) host.call( "getAvailableImageFormats", ID );
        // The numbers are the values of ImageFormat.JPEG, PRIVATE and YUV_420_888.
        assertEquals( "[256, 34, 35]", formats.toString() );
    }

    @Test
    public void c5_connectAndDisconnect() throws Exception
    {
        // Connecting sizes the preview reader to the custom 640x480 and the still reader to the
        // size the photo preset resolves to.
        host.connect( mode( "custom", 640, 480 ), mode( "preset:photo", 0, 0 ) );
        assertEquals( 640, reader( ImageFormat.YUV_420_888 ).getWidth() );
        assertEquals( 2048, reader( ImageFormat.JPEG ).getWidth() );
        // A second connect to an already connected ID is refused, even with different modes.
        assertFalse( host.is( "connect", ID, object( "previewMode", mode( "custom", 320, 240 ), "cameraMode", mode( "custom", 640, 480 ) ) ) );
        assertTrue( host.is( "disconnect", ID ) );
        // After disconnecting there is no device left, so a second disconnect answers false.
        assertFalse( host.is( "disconnect", ID ) );
    }

    @Test
    public void c6_modes() throws Exception
    {
        // Connected with both readers at 640x480; the mode lists are the same ones
        // getAvailableDevices reported: 6 and 9.
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        assertEquals( 6, ((FREArray) host.call( "device_getPreviewModes", ID )).getLength() );
        assertEquals( 9, ((FREArray) host.call( "device_getCameraModes", ID )).getLength() );
        // 320x240 is among the supported preview sizes, 1280x720 is not.
        assertTrue( host.is( "device_isPreviewModeSupported", ID, mode( "custom", 320, 240 ) ) );
        assertFalse( host.is( "device_isPreviewModeSupported", ID, mode( "custom", 1280, 720 ) ) );
        assertTrue( host.is( "device_isCameraModeSupported", ID, mode( "preset:1280x720", 0, 0 ) ) );
        assertFalse( host.is( "device_isCameraModeSupported", ID, mode( "preset:3840x2160", 0, 0 ) ) );

        // Changing the camera mode resizes the JPEG reader: its height becomes 720.
        assertTrue( host.is( "device_setCameraMode", ID, mode( "preset:1280x720", 0, 0 ) ) );
        assertEquals( 720, reader( ImageFormat.JPEG ).getHeight() );
        assertTrue( host.is( "device_setPreviewMode", ID, mode( "preset:low", 0, 0 ) ) );
        // A new preview mode rebuilds the preview, so the YUV reader is read only after
        // camera:ready.
        host.await( "camera:ready" );
        assertEquals( 240, reader( ImageFormat.YUV_420_888 ).getHeight() );
        // 100x100 is not a supported size, so the setter refuses it and the preview from the
        // previous call stays.
        assertFalse( host.is( "device_setPreviewMode", ID, mode( "custom", 100, 100 ) ) );
    }

    @Test
    public void c7_frameBuffer() throws Exception
    {
        host.connect( mode( "custom", 320, 240 ), mode( "custom", 640, 480 ) );
        FREByteArray bytes = FREByteArray.newByteArray();
        // No frame has arrived yet, so there is nothing to copy and the call answers false.
        assertFalse( host.is( "device_getFrameBuffer", ID, bytes ) );

        // A 2x2 grey frame: luma 126 with neutral chroma gives (126 - 16) * 1192 >> 10 = 128 in each colour.
        CameraHost.deliver( new CameraHost.TestImage( ImageFormat.YUV_420_888, 2, 2,
                                                      new byte[]{ 126, 126, 126, 126 }, new byte[]{ -128, -128 }, new byte[]{ -128, -128 } ) );
        // The first delivered frame is numbered 1.
        assertEquals( "{\"width\":2,\"height\":2,\"frameIndex\":1}", host.await( "camera:video:frame" ) );
        assertTrue( host.is( "device_getFrameBuffer", ID, bytes ) );
        // 2 x 2 pixels at 4 bytes each give 16 bytes; each pixel reads 0x80, 0x80, 0x80 (128 per
        // colour) followed by 0xff for full opacity.
        assertEquals( "ByteArray(16 bytes: 80 80 80 ff 80 80 80 ff 80 80 80 ff 80 80 80 ff)", bytes.toString() );
    }

    @Test
    public void c8_stillCapture() throws Exception
    {
        // Saving to the camera roll needs mounted external storage and an existing Pictures
        // folder, both set up here.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        File pictures = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
        pictures.mkdirs();
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        // waitForAdjustments false takes the still right away, without waiting for focus or
        // exposure to settle.
        assertTrue( host.is( "device_captureImage", ID, object( "saveToCameraRoll", true, "waitForAdjustments", false ) ) );
        CameraHost.deliver( jpeg( 64, 48, Color.RED ) );
        // The save event comes first and carries the file path; capture:complete follows with an
        // empty object.
        String saved = host.await( "image:save:complete" );
        assertEquals( "{}", host.await( "image:capture:complete" ) );
        File[] files = pictures.listFiles();
        // The folder was empty before, so the single file in it is the one the save event named.
        assertEquals( files[ 0 ].getPath(), new JSONObject( saved ).getString( "path" ) );
        // More than 100 bytes shows encoded image data was written, not an empty file.
        assertTrue( files[ 0 ].getName().endsWith( ".jpg" ) && files[ 0 ].length() > 100 );

        assertEquals( 64, host.call( "device_getCapturedImageWidth", ID ).getAsInt() );
        assertEquals( 48, host.call( "device_getCapturedImageHeight", ID ).getAsInt() );
        // The expected orientation is 1 for this camera and a still that arrives upright.
        assertEquals( 1, host.call( "device_getCapturedImageOrientation", ID ).getAsInt() );
        FREBitmapData image = (FREBitmapData) host.call( "device_getCapturedImage", ID );
        assertEquals( 48, image.getHeight() );
        // getInt(0) reads the first pixel as an int laid out as ARGB, so bits 16 to 23 are red and
        // 8 to 15 green.
        int argb = image.getBits().getInt( 0 );
        // JPEG is lossy, so the red is checked by range, above 200 red and below 60 green, rather
        // than by exact value.
        assertTrue( Integer.toHexString( argb ), (argb >>> 16 & 0xFF) > 200 && (argb >>> 8 & 0xFF) < 60 );

        FREObject result = host.call( "device_captureImageResult", ID );
        // The result bundles orientation, size and the bitmap into one object.
        assertEquals( "{orientation: 1, width: 64, height: 48, data: BitmapData(64 x 48)}", result.toString() );
    }

    @Test
    public void c8_laterCaptureReplacesTheEarlierImage() throws Exception
    {
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        for (int width : new int[]{ 64, 32 })
        {
            // The loop takes two stills, 64 then 32 pixels wide; each time the reported width is
            // the latest one's.
            assertTrue( host.is( "device_captureImage", ID, object( "waitForAdjustments", false ) ) );
            CameraHost.deliver( jpeg( width, 16, Color.BLUE ) );
            host.await( "image:capture:complete" );
            assertEquals( width, host.call( "device_getCapturedImageWidth", ID ).getAsInt() );
        }
    }

    @Test
    public void c8_failedCaptureReturnsToPreview() throws Exception
    {
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        // The camera fails the first still and refuses the second when it is submitted; each time
        // the device goes back to preview and takes the next request.
        CameraHost.CaptureSessionShadow.fail = true;
        // Accepted although the capture will fail; the failure shows up only in the session.
        assertTrue( host.is( "device_captureImage", ID, object( "waitForAdjustments", false ) ) );
        // Lets the failed still be reported so the device can return to preview before the next
        // request.
        CameraHost.CaptureSessionShadow.idle();
        CameraHost.CaptureSessionShadow.refuse = true;
        assertTrue( host.is( "device_captureImage", ID, object( "waitForAdjustments", false ) ) );
        // The earlier submission was refused, yet this call is still accepted; only this still is
        // delivered and completes.
        assertTrue( host.is( "device_captureImage", ID, object( "waitForAdjustments", false ) ) );
        CameraHost.deliver( jpeg( 32, 16, Color.BLUE ) );
        host.await( "image:capture:complete" );
    }

    @Test
    public void c8_adjustmentTriggersGoOutOnce() throws Exception
    {
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        // The focus and precapture triggers go out in one request, never in the repeating one.
        assertTrue( host.is( "device_captureImage", ID, object( "waitForAdjustments", true ) ) );
        // The repeating request goes out with every frame, so it must hold no start trigger or the
        // scan would restart endlessly.
        assertNotEquals( CaptureRequest.CONTROL_AF_TRIGGER_START, (Object) repeating( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertNotEquals( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, (Object) repeating( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER ) );
        // The single request carries both start triggers.
        assertEquals( CaptureRequest.CONTROL_AF_TRIGGER_START, (int) captured( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertEquals( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, (int) captured( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER ) );

        // Once all three have settled the still is taken, and the cancel after it goes out once too.
        CameraHost.CaptureSessionShadow.report( result( CaptureResult.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE_AUTO,
                                                        CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                                                        CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED,
                                                        CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED ) );
        // The settled report lets the still be taken; afterwards the last single request is the
        // focus cancel.
        CameraHost.CaptureSessionShadow.idle();
        assertEquals( CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, (int) captured( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertNotEquals( CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, (Object) repeating( CaptureRequest.CONTROL_AF_TRIGGER ) );

        // Auto focus scans once when it is set.
        assertTrue( host.is( "device_setFocusMode", ID, "focus:mode:auto" ) );
        // Choosing auto focus sends one start trigger, while the repeating request keeps
        // AF_MODE_AUTO with no trigger.
        assertEquals( CaptureRequest.CONTROL_AF_TRIGGER_START, (int) captured( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertNotEquals( CaptureRequest.CONTROL_AF_TRIGGER_START, (Object) repeating( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertEquals( CaptureRequest.CONTROL_AF_MODE_AUTO, (int) repeating( CaptureRequest.CONTROL_AF_MODE ) );
    }

    @Test
    public void c9_recording() throws Exception
    {
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        assertFalse( host.is( "device_isRecordingVideoSupported", ID ) );
        // Recording is not supported, so the start call is refused and the video state stays off.
        assertFalse( host.is( "device_startRecordingVideo", ID, object( "path", "video.mp4", "width", 640, "height", 480 ) ) );
        assertFalse( host.is( "device_isRecordingVideo", ID ) );
        assertFalse( host.is( "device_stopRecordingVideo", ID ) );
    }

    @Test
    public void c10_capabilities() throws Exception
    {
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        assertTrue( host.is( "device_isFlashSupported", ID ) );
        assertTrue( host.is( "device_isTorchSupported", ID ) );
        assertTrue( host.is( "device_isExposureSupported", ID, "exposure:mode:locked" ) );
        assertTrue( host.is( "device_isFocusSupported", ID, "focus:mode:auto" ) );
        // Auto focus is supported but continuous is not, so each focus mode is checked on its own.
        assertFalse( host.is( "device_isFocusSupported", ID, "focus:mode:continuous" ) );
        assertTrue( host.is( "device_isWhiteBalanceSupported", ID, "white:balance:mode:continuous" ) );
    }

    @Test
    public void c11_setters() throws Exception
    {
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        assertTrue( host.is( "device_setFocusMode", ID, "focus:mode:locked" ) );
        // Locked focus switches auto focus off in the repeating request.
        assertEquals( CaptureRequest.CONTROL_AF_MODE_OFF, (int) repeating( CaptureRequest.CONTROL_AF_MODE ) );
        assertTrue( host.is( "device_setFocusPointOfInterest", ID, 100.0, 50.0 ) );
        // The region is 10 by 10 pixels with the given point as its top-left corner: (100, 50)
        // gives right 110 and bottom 60.
        assertEquals( new Rect( 100, 50, 110, 60 ), repeating( CaptureRequest.CONTROL_AF_REGIONS )[ 0 ].getRect() );
        assertTrue( host.is( "device_setWhiteBalanceMode", ID, "white:balance:mode:locked" ) );
        assertTrue( repeating( CaptureRequest.CONTROL_AWB_LOCK ) );
        assertTrue( host.is( "device_setExposureMode", ID, "exposure:mode:locked" ) );
        assertTrue( repeating( CaptureRequest.CONTROL_AE_LOCK ) );
        assertTrue( host.is( "device_setExposurePointOfInterest", ID, 10.0, 20.0 ) );
        // The same rule as the focus region: (10, 20) becomes (10, 20, 20, 30).
        assertEquals( new Rect( 10, 20, 20, 30 ), repeating( CaptureRequest.CONTROL_AE_REGIONS )[ 0 ].getRect() );
        // "red-eye" is not a mode the setter accepts, so it answers false.
        assertFalse( host.is( "device_setFlashMode", ID, "red-eye" ) );
        assertTrue( host.is( "device_setFlashMode", ID, "on" ) );
        // "on" is set through the exposure mode, which fires the flash for every still.
        assertEquals( CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) repeating( CaptureRequest.CONTROL_AE_MODE ) );
        assertTrue( host.is( "device_setFlashMode", ID, "torch" ) );
        // "torch" uses the flash mode itself, keeping the light on.
        assertEquals( CaptureRequest.FLASH_MODE_TORCH, (int) repeating( CaptureRequest.FLASH_MODE ) );
    }

    @Test
    public void c11_autoExposureLocksOnceConverged() throws Exception
    {
        // Exposure is locked only after a result reports it converged, not when the mode is set.
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        assertTrue( host.is( "device_setExposureMode", ID, "exposure:mode:auto" ) );
        // A partial result may lack the exposure state, or the focus mode; each waits for the next.
        CameraHost.CaptureSessionShadow.report( result( CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_SEARCHING ) );
        // This result lacks the exposure state, so the lock is not set yet.
        assertFalse( repeating( CaptureRequest.CONTROL_AE_LOCK ) );
        CameraHost.CaptureSessionShadow.report( result( CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED ) );
        // The converged exposure state sets the lock in the repeating request.
        assertTrue( repeating( CaptureRequest.CONTROL_AE_LOCK ) );
        assertTrue( host.is( "device_captureImage", ID, object( "waitForAdjustments", true ) ) );
        // Exposure is already LOCKED in this result; the test asserts nothing more, so it passes
        // when the report is handled without an exception.
        CameraHost.CaptureSessionShadow.report( result( CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                                                        CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_LOCKED,
                                                        CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED ) );
    }

    @Test
    public void c12_disposeReleasesTheCamera() throws Exception
    {
        host.connect( mode( "custom", 640, 480 ), mode( "custom", 640, 480 ) );
        // The count is read before dispose so that only the closes caused by dispose are counted.
        int closed = CameraHost.CameraDeviceShadow.closed;
        ImageReader preview = reader( ImageFormat.YUV_420_888 ), still = reader( ImageFormat.JPEG );
        host.context.dispose();
        // Exactly one more device close, so dispose closes the connected camera once.
        assertEquals( closed + 1, CameraHost.CameraDeviceShadow.closed );
        // Both readers created by connect are among the closed ones.
        assertTrue( CameraHost.ImageReaderShadow.closed.containsAll( Arrays.asList( preview, still ) ) );
    }

    @Test
    public void noDeviceConnected() throws Exception
    {
        // With nothing connected, calls for ID answer false, zero, an empty list or null rather
        // than throwing.
        assertFalse( host.is( "disconnect", ID ) );
        assertFalse( host.is( "device_setFlashMode", ID, "auto" ) );
        assertFalse( host.is( "device_isFocusSupported", ID, "focus:mode:auto" ) );
        assertFalse( host.is( "device_captureImage", ID, object() ) );
        assertFalse( host.is( "device_getFrameBuffer", ID, FREByteArray.newByteArray() ) );
        assertEquals( 0, ((FREArray) host.call( "device_getPreviewModes", ID )).getLength() );
        assertEquals( 0, host.call( "device_getCapturedImageWidth", ID ).getAsInt() );
        assertNull( host.call( "device_getCapturedImage", ID ) );
        assertNull( host.call( "device_captureImageResult", ID ) );
    }

    private static <T> T repeating( CaptureRequest.Key<T> key )
    {
        // The value the last repeating request set for key, or null if no repeating request set
        // it.
        return CameraHost.CaptureSessionShadow.repeating.get( key );
    }

    private static <T> T captured( CaptureRequest.Key<T> key )
    {
        // The value for key in the last single capture request, or null if none set it.
        return CameraHost.CaptureSessionShadow.captured.get( key );
    }

    /** A capture result with the given keys and their values. */
    @SuppressWarnings( "unchecked" )
    private static CaptureResult result( Object... pairs )
    {
        CaptureResult result = ShadowCaptureResult.newCaptureResult();
        // Pairs are read two at a time, a key then its value; an odd count runs past the end and
        // throws.
        for (int i = 0; i < pairs.length; i += 2)
        {
            ((ShadowCaptureResult) Shadow.extract( result )).set( (CaptureResult.Key<Integer>) pairs[ i ], (Integer) pairs[ i + 1 ] );
        }
        return result;
    }

    /** A JPEG of one colour as the camera hands it over: one plane of encoded bytes. */
    private static CameraHost.TestImage jpeg( int width, int height, Color color ) throws Exception
    {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor( color );
        graphics.fillRect( 0, 0, width, height );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write( image, "jpg", bytes );
        // One plane holds the whole encoded JPEG, as a still reader delivers it, with the size it
        // was drawn at.
        return new CameraHost.TestImage( ImageFormat.JPEG, width, height, bytes.toByteArray() );
    }
}
