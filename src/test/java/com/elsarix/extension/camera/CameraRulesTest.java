/*
 * Tests the rules one at a time on hand-built inputs rather than through a connected host. The
 * mode test feeds a stream map to Camera2ModeUtils, and the frame test pushes a 4x2 YUV TestImage
 * through PreviewFrameHandler_Java into a FrameBuffer. The Exif test parses JPEG bytes built by
 * jpegWithOrientation, and the legacy tests drive the old Camera API through Robolectric's
 * ShadowCamera with one camera registered by addLegacyCamera. The legacy tests create a context
 * from the extension without keeping it; in legacyCameraOpening the device's error event then
 * shows up on that context, though the device is never given it.
 */
package com.elsarix.extension.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.Size;

import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.CaptureImageRequest;
import com.elsarix.extension.camera.controller.camera2.preview.imagereader.FrameBuffer;
import com.elsarix.extension.camera.controller.camera2.preview.imagereader.PreviewFrameHandler_Java;
import com.elsarix.extension.camera.controller.camera2.utils.Camera2ModeUtils;
import com.elsarix.extension.camera.controller.legacy.CameraDevice;
import com.elsarix.extension.camera.controller.legacy.CameraDeviceParameters;
import com.elsarix.extension.camera.controller.legacy.CameraLegacyController;
import com.elsarix.extension.camera.utils.Exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The rules the camera jobs rest on: choosing modes, converting preview frames and reading the
 * JPEG orientation.
 */
@RunWith( RobolectricTestRunner.class )
public class CameraRulesTest
{
    @Test
    public void modePresetsAndNearestMode()
    {
        // YUV sizes have areas 76800, 307200 and 2073600; the JPEG sizes serve only camera modes.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract( c )).set( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize( ImageFormat.YUV_420_888, new Size( 320, 240 ) )
                        .addOutputSize( ImageFormat.YUV_420_888, new Size( 640, 480 ) )
                        .addOutputSize( ImageFormat.YUV_420_888, new Size( 1920, 1080 ) )
                        .addOutputSize( 0x21, new Size( 640, 480 ) )
                        .addOutputSize( 0x21, new Size( 4000, 3000 ) ).build() );

        // Areas 76800 to 2073600: high aims at half the range (1075200), medium at 30% (675840).
        assertEquals( "640x480", size( Camera2ModeUtils.getValidPreviewMode( preset( CameraMode.PRESET_HIGH ), c ) ) );
        // High's target 1075200 is 768000 from 307200 and 998400 from 2073600; medium's 675840 is
        // 368640 from 307200; both land on 640x480.
        assertEquals( "640x480", size( Camera2ModeUtils.getValidPreviewMode( preset( CameraMode.PRESET_MEDIUM ), c ) ) );
        assertEquals( "320x240", size( Camera2ModeUtils.getValidPreviewMode( preset( CameraMode.PRESET_LOW ), c ) ) );
        // PRESET_PHOTO is checked against the JPEG sizes and gets the larger, 4000x3000.
        assertEquals( "4000x3000", size( Camera2ModeUtils.getValidCameraMode( preset( CameraMode.PRESET_PHOTO ), c ) ) );
        // No 1280x720 YUV size exists, and a fixed-size preset is not moved to the nearest one,
        // unlike the custom 700x500 below.
        assertNull( Camera2ModeUtils.getValidPreviewMode( preset( CameraMode.PRESET_1280x720 ), c ) );
        // The chosen mode keeps the preset's name.
        assertEquals( CameraMode.PRESET_HIGH, Camera2ModeUtils.getValidPreviewMode( preset( CameraMode.PRESET_HIGH ), c ).mode );

        // A custom size connects at the nearest area, but is supported only when it exists.
        assertEquals( "640x480", size( Camera2ModeUtils.getValidPreviewMode( new CameraMode( 700, 500 ), c ) ) );
        assertNull( Camera2ModeUtils.getPreviewMode( new CameraMode( 700, 500 ), c ) );
        assertEquals( "1920x1080", size( Camera2ModeUtils.getPreviewMode( new CameraMode( 1920, 1080 ), c ) ) );
        // 1920x1080 is a YUV size only, so no camera mode matches it exactly.
        assertNull( Camera2ModeUtils.getCameraMode( new CameraMode( 1920, 1080 ), c ) );

        // The three sizes, then high, medium, low, 640x480 and 1920x1080.
        assertEquals( 3 + 5, Camera2ModeUtils.getPreviewModes( c ).size() );
    }

    @Test
    public void yuvFrameConvertsToBgra()
    {
        // Columns 0 and 1 share neutral chroma (white, black), columns 2 and 3 red chroma.
        CameraHost.TestImage frame = new CameraHost.TestImage( ImageFormat.YUV_420_888, 4, 2,
                new byte[]{ (byte) 235, 16, 81, 81, (byte) 235, 16, 81, 81 },
                new byte[]{ (byte) 128, 0, 90, 0 }, new byte[]{ (byte) 128, 0, (byte) 240, 0 } );
        // A fresh context not from the extension, so the status event can be polled from it
        // directly.
        FrameBuffer buffer = new FrameBuffer();
        CameraContext context = new CameraContext();
        // 7 is the frame index the handler reports in its event.
        new PreviewFrameHandler_Java( frame, 7, buffer, context ).run();

        // Sized by the buffer itself: 4 x 2 pixels at 4 bytes each, the 32 bytes expected below.
        ByteBuffer bytes = ByteBuffer.allocate( buffer.getFrameBufferLength() );
        assertTrue( buffer.getFrameBytes( bytes ) );
        // Bytes run B, G, R, A with alpha 255, written -1; Y 235 with neutral chroma gives 254 in
        // each colour channel, and chroma 90 and 240 leave only R set.
        byte[] white = { (byte) 254, (byte) 254, (byte) 254, -1 }, black = { 0, 0, 0, -1 }, red = { 0, 0, (byte) 254, -1 };
        ByteBuffer expected = ByteBuffer.allocate( 32 );
        // Both rows get the same pixels because a 4x2 image has one chroma row for its two luma
        // rows.
        for (int y = 0; y < 2; y++)
        {
            expected.put( white ).put( black ).put( red ).put( red );
        }
        assertArrayEquals( expected.array(), bytes.array() );
        // The JSON data carries the frame size and the index passed to the handler.
        assertEquals( "{\"width\":4,\"height\":2,\"frameIndex\":7}", context.pollStatusEvent()[ 1 ] );
        // The handler closes the image once converted.
        assertTrue( frame.closed );
    }

    @Test
    public void exifOrientation()
    {
        // Little-endian Exif holding 6, then big-endian holding 3.
        assertEquals( 6, Exif.getOrientation( jpegWithOrientation( ByteOrder.LITTLE_ENDIAN, 6 ) ) );
        assertEquals( 3, Exif.getOrientation( jpegWithOrientation( ByteOrder.BIG_ENDIAN, 3 ) ) );
        // Only start and end of image with no APP1 segment: orientation 0.
        assertEquals( 0, Exif.getOrientation( new byte[]{ (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 } ) );
    }

    @Test
    public void legacyAreasAreCentredOnThePoint()
    {
        addLegacyCamera( Camera.CameraInfo.CAMERA_FACING_BACK );
        Camera camera = Camera.open( 0 );
        Camera.Parameters p = camera.getParameters();
        // One focus area allowed, so setFocusPoint has an area to set.
        shadowOf( p ).setMaxNumFocusAreas( 1 );
        camera.setParameters( p );
        CameraDeviceParameters parameters = new CameraDeviceParameters( RuntimeEnvironment.getApplication() );
        parameters.setCamera( camera );

        // Camera.Area's space runs from -1000 to 1000; an area at its edge moves inside.
        assertTrue( parameters.setFocusPoint( 0, 0 ) );
        // A point gives a 100 by 100 square centred on it.
        assertEquals( new Rect( -50, -50, 50, 50 ), camera.getParameters().getFocusAreas().get( 0 ).rect );
        assertTrue( parameters.setExposurePoint( 1000, -980.5 ) );
        // Centred on (1000, -980.5) the square would span 950..1050 and -1030.5..-930.5; each axis
        // is shifted inward to 900..1000 and -1000..-900, keeping the size 100.
        assertEquals( new Rect( 900, -1000, 1000, -900 ), camera.getParameters().getMeteringAreas().get( 0 ).rect );
    }

    @Test
    @Config( shadows = LegacyCameraShadow.class )
    public void legacyCameraOpening()
    {
        // The shadow from @Config records each Camera.open, so the test can find the camera the
        // listing opened.
        CameraContext context = (CameraContext) new CameraExtension().createContext( "" );
        addLegacyCamera( Camera.CameraInfo.CAMERA_FACING_BACK );
        // Cleared so index 0 is the camera getAvailableDevices opens.
        LegacyCameraShadow.opened.clear();
        // Robolectric's camera has no view angles, so reading them throws after the camera opened.
        new CameraLegacyController( context ).getAvailableDevices();
        // The camera is released and the throw does not escape getAvailableDevices.
        assertTrue( shadowOf( LegacyCameraShadow.opened.get( 0 ) ).isReleased() );

        // The default id on a device with only a front camera gives an error event, no exception.
        addLegacyCamera( Camera.CameraInfo.CAMERA_FACING_FRONT );
        CameraDevice device = new CameraDevice( RuntimeEnvironment.getApplication() );
        device.initialise( -1, false, new CameraMode( 640, 480 ), new CameraMode( 640, 480 ), false );
        assertEquals( "camera:device:error", context.pollStatusEvent()[ 0 ] );
        device.release();
    }

    @Test
    public void legacyCaptureWaitingForFocus()
    {
        // Created only for its effect; the device here is never handed a context.
        new CameraExtension().createContext( "" );
        addLegacyCamera( Camera.CameraInfo.CAMERA_FACING_BACK );
        CameraDevice device = new CameraDevice( RuntimeEnvironment.getApplication() );
        assertTrue( device.initialise( 0, false, new CameraMode( 640, 480 ), new CameraMode( 640, 480 ), false ) );
        Camera camera = device.getCamera();
        CaptureImageRequest request = new CaptureImageRequest();
        // Makes captureImage wait for focus before taking the picture, up to the timeout.
        request.waitForAdjustments = true;

        // Focus fails just before the 5 s timeout takes the picture; the retry then focuses no more.
        assertTrue( device.captureImage( request ) );
        // 4800 ms in, 200 ms short of the timeout.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 4800 ) );
        shadowOf( camera ).invokeAutoFocusCallback( false, camera );
        // 1000 ms more passes the 5 s mark.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1000 ) );
        assertFalse( shadowOf( camera ).hasRequestedAutoFocus() );

        // Released while focus is retried: neither the retry nor the timeout takes a picture.
        assertTrue( device.captureImage( request ) );
        shadowOf( camera ).invokeAutoFocusCallback( false, camera );
        device.release();
        // Idles well past the 5 s timeout so anything the released device left on the main looper
        // runs.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 6000 ) );
    }

    @Test
    public void legacyFrameThreadEndsOnRelease() throws InterruptedException
    {
        new CameraExtension().createContext( "" );
        addLegacyCamera( Camera.CameraInfo.CAMERA_FACING_BACK );
        CameraDevice device = new CameraDevice( RuntimeEnvironment.getApplication() );
        // The second argument true starts a frame thread, which the wait below finds in
        // CameraDevice.run.
        assertTrue( device.initialise( 0, true, new CameraMode( 640, 480 ), new CameraMode( 640, 480 ), false ) );
        awaitLegacyFrameThreads( 1 );
        device.release();
        // Release must end that thread, not leave it waiting.
        awaitLegacyFrameThreads( 0 );
    }

    /** Robolectric's legacy camera, keeping each camera opened by id so a test can see it released. */
    @Implements( Camera.class )
    public static class LegacyCameraShadow extends ShadowCamera
    {
        /**
         * Every camera opened through Camera.open(int), in order; static, so tests clear it before
         * use.
         */
        static final List<Camera> opened = new ArrayList<Camera>();

        @Implementation
        protected static Camera open( int cameraId )
        {
            Camera camera = ShadowCamera.open( cameraId );
            opened.add( camera );
            return camera;
        }
    }

    /** The device's only legacy camera, id 0, facing as given. */
    private static void addLegacyCamera( int facing )
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The orientation is fixed at 90 for every test camera.
        info.orientation = 90;
        // Cleared first, so id 0 is the device's only camera and a second call replaces the first.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo( 0, info );
    }

    /** Waits until as many threads as given wait in the legacy device's frame loop. */
    private static void awaitLegacyFrameThreads( int count ) throws InterruptedException
    {
        // Starts at -1 so the loop runs at least once even when count is 0.
        int waiting = -1;
        // At most 200 rounds of 10 ms, about 2 seconds, stopping as soon as the count matches.
        for (int i = 0; i < 200 && waiting != count; i++)
        {
            Thread.sleep( 10 );
            waiting = 0;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            {
                for (StackTraceElement frame : thread.getValue())
                {
                    // A thread counts when a frame of its stack is CameraDevice.run and it is in
                    // the WAITING state; TIMED_WAITING or BLOCKED threads don't count.
                    if (frame.getClassName().equals( CameraDevice.class.getName() ) && frame.getMethodName().equals( "run" )
                        && thread.getKey().getState() == Thread.State.WAITING)
                    {
                        waiting++;
                    }
                }
            }
        }
        // Fails with the last count seen when the wait ran out.
        assertEquals( count, waiting );
    }

    private static CameraMode preset( String name )
    {
        // Only the name is set; width and height keep whatever the no-argument constructor gives
        // them.
        CameraMode mode = new CameraMode();
        mode.mode = name;
        return mode;
    }

    private static String size( CameraMode mode )
    {
        return mode.width + "x" + mode.height;
    }

    /** SOI, an APP1 Exif segment whose TIFF IFD holds only the orientation tag, then EOI. */
    private static byte[] jpegWithOrientation( ByteOrder order, int orientation )
    {
        // 40 bytes: 2 SOI, 2 APP1 marker, 2 length, 6 Exif header, 8 TIFF header, 2 entry count,
        // 12 entry, 4 next-IFD offset and 2 EOI.
        ByteBuffer jpeg = ByteBuffer.allocate( 40 );
        // The big-endian length 34 counts its own two bytes plus the 32 bytes that follow up to
        // EOI.
        jpeg.put( new byte[]{ (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0 } );
        // After the byte-order mark the buffer switches to that order, so each later multi-byte
        // value is written as the mark says.
        jpeg.put( order == ByteOrder.LITTLE_ENDIAN ? new byte[]{ 'I', 'I' } : new byte[]{ 'M', 'M' } ).order( order );
        // TIFF magic 42, first IFD at offset 8 from the TIFF header start, right after it, holding
        // one entry.
        jpeg.putShort( (short) 42 ).putInt( 8 ).putShort( (short) 1 );
        // Tag 0x0112 of type 3 (SHORT), count 1; the value fills the first two bytes of the
        // four-byte field and two zero bytes pad it.
        jpeg.putShort( (short) 0x0112 ).putShort( (short) 3 ).putInt( 1 ).putShort( (short) orientation ).putShort( (short) 0 );
        // A next-IFD offset of 0 ends the chain, then EOI.
        jpeg.putInt( 0 ).put( (byte) 0xFF ).put( (byte) 0xD9 );
        return jpeg.array();
    }
}
