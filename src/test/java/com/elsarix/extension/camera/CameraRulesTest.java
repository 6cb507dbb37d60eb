package com.elsarix.extension.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.camera2.preview.imagereader.FrameBuffer;
import com.elsarix.extension.camera.controller.camera2.preview.imagereader.PreviewFrameHandler_Java;
import com.elsarix.extension.camera.controller.camera2.utils.Camera2ModeUtils;
import com.elsarix.extension.camera.utils.Exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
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
        assertEquals( "640x480", size( Camera2ModeUtils.getValidPreviewMode( preset( CameraMode.PRESET_MEDIUM ), c ) ) );
        assertEquals( "320x240", size( Camera2ModeUtils.getValidPreviewMode( preset( CameraMode.PRESET_LOW ), c ) ) );
        assertEquals( "4000x3000", size( Camera2ModeUtils.getValidCameraMode( preset( CameraMode.PRESET_PHOTO ), c ) ) );
        assertNull( Camera2ModeUtils.getValidPreviewMode( preset( CameraMode.PRESET_1280x720 ), c ) );
        assertEquals( CameraMode.PRESET_HIGH, Camera2ModeUtils.getValidPreviewMode( preset( CameraMode.PRESET_HIGH ), c ).mode );

        // A custom size connects at the nearest area, but is supported only when it exists.
        assertEquals( "640x480", size( Camera2ModeUtils.getValidPreviewMode( new CameraMode( 700, 500 ), c ) ) );
        assertNull( Camera2ModeUtils.getPreviewMode( new CameraMode( 700, 500 ), c ) );
        assertEquals( "1920x1080", size( Camera2ModeUtils.getPreviewMode( new CameraMode( 1920, 1080 ), c ) ) );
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
        FrameBuffer buffer = new FrameBuffer();
        CameraContext context = new CameraContext();
        new PreviewFrameHandler_Java( frame, 7, buffer, context ).run();

        ByteBuffer bytes = ByteBuffer.allocate( buffer.getFrameBufferLength() );
        assertTrue( buffer.getFrameBytes( bytes ) );
        byte[] white = { (byte) 254, (byte) 254, (byte) 254, -1 }, black = { 0, 0, 0, -1 }, red = { 0, 0, (byte) 254, -1 };
        ByteBuffer expected = ByteBuffer.allocate( 32 );
        for (int y = 0; y < 2; y++)
        {
            expected.put( white ).put( black ).put( red ).put( red );
        }
        assertArrayEquals( expected.array(), bytes.array() );
        assertEquals( "{\"width\":4,\"height\":2,\"frameIndex\":7}", context.pollStatusEvent()[ 1 ] );
        assertTrue( frame.closed );
    }

    @Test
    public void exifOrientation()
    {
        assertEquals( 6, Exif.getOrientation( jpegWithOrientation( ByteOrder.LITTLE_ENDIAN, 6 ) ) );
        assertEquals( 3, Exif.getOrientation( jpegWithOrientation( ByteOrder.BIG_ENDIAN, 3 ) ) );
        assertEquals( 0, Exif.getOrientation( new byte[]{ (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 } ) );
    }

    private static CameraMode preset( String name )
    {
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
        ByteBuffer jpeg = ByteBuffer.allocate( 40 );
        jpeg.put( new byte[]{ (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0 } );
        jpeg.put( order == ByteOrder.LITTLE_ENDIAN ? new byte[]{ 'I', 'I' } : new byte[]{ 'M', 'M' } ).order( order );
        jpeg.putShort( (short) 42 ).putInt( 8 ).putShort( (short) 1 );
        jpeg.putShort( (short) 0x0112 ).putShort( (short) 3 ).putInt( 1 ).putShort( (short) orientation ).putShort( (short) 0 );
        jpeg.putInt( 0 ).put( (byte) 0xFF ).put( (byte) 0xD9 );
        return jpeg.array();
    }
}
