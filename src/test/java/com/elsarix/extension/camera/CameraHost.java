/*
 * Stands in for the AIR runtime and one back camera so tests can drive the extension end to end.
 * Construction registers the camera and gives the extension an activity. call and is wrap Java
 * values as ActionScript values and invoke a function by name, and await runs the main looper,
 * logging each polled status event in events until the wanted code arrives. The shadows replace
 * parts of Robolectric's camera2 and ImageReader. The session shadow keeps the latest repeating
 * request, callback and handler in static fields for report and idle, and the reader shadow lists
 * each reader whose surface is created; reader and deliver search that list from the newest back,
 * so deliver works only after the extension has built a reader of the image's format.
 */
package com.elsarix.extension.camera;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.adobe.fre.FREObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The host's part in the camera tests: the AIR runtime (an activity, a context from the
 * extension, functions called by name, status events read back) and the camera hardware (one
 * back camera registered with Robolectric's camera manager, plus the few things a real camera
 * does that Robolectric's doesn't: the shadows below).
 */
public class CameraHost
{
    /**
     * Id the camera is registered under in addCamera and the id connect asks the extension for.
     */
    public static final String ID = "0";
    private static final int BLOB = 0x21;

    /**
     * Field initialisers run in order: the activity is built and taken through setup before the
     * context is created and before the constructor body runs.
     */
    public final ActivityController<Activity> activityController = Robolectric.buildActivity( Activity.class ).setup();
    public final Activity activity = activityController.get();
    public final CameraContext context = (CameraContext) new CameraExtension().createContext( "" );
    /**
     * Every status event await has polled, in order, kept across calls so a failure message shows
     * the whole history.
     */
    public final List<String[]> events = new ArrayList<String[]>();

    public CameraHost()
    {
        // The camera is registered before the extension receives the activity, so the activity's
        // camera manager already lists it by then.
        addCamera( activity );
        context.setActivity( activity );
    }

    /** Registers the back camera with the device's camera manager. */
    public static void addCamera( Context device )
    {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract( c );
        // Back-facing sensor mounted at 90 degrees with a flash, one 4 mm lens and a 4.8 by 3.6 mm
        // sensor, at the FULL hardware level.
        s.set( LENS_FACING, LENS_FACING_BACK );
        s.set( SENSOR_ORIENTATION, 90 );
        s.set( FLASH_INFO_AVAILABLE, true );
        s.set( LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{ 4f } );
        s.set( SENSOR_INFO_PHYSICAL_SIZE, new SizeF( 4.8f, 3.6f ) );
        s.set( INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL );
        // The map takes the HAL's formats: JPEG is the HAL's BLOB.
        s.set( SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize( ImageFormat.YUV_420_888, new Size( 320, 240 ) )
                .addOutputSize( ImageFormat.YUV_420_888, new Size( 640, 480 ) )
                .addOutputSize( BLOB, new Size( 640, 480 ) )
                .addOutputSize( BLOB, new Size( 1280, 720 ) )
                .addOutputSize( BLOB, new Size( 2048, 1536 ) ).build() );
        // Each control offers the modes CameraDeviceShadow puts in new request templates, and AE
        // adds two flash modes; AE and AWB can lock, and one AF and one AE region are allowed.
        s.set( CONTROL_AE_AVAILABLE_MODES, new int[]{ CONTROL_AE_MODE_ON, CONTROL_AE_MODE_ON_AUTO_FLASH, CONTROL_AE_MODE_ON_ALWAYS_FLASH } );
        s.set( CONTROL_AF_AVAILABLE_MODES, new int[]{ CONTROL_AF_MODE_AUTO } );
        s.set( CONTROL_AWB_AVAILABLE_MODES, new int[]{ CONTROL_AWB_MODE_AUTO } );
        s.set( CONTROL_AE_LOCK_AVAILABLE, true );
        s.set( CONTROL_AWB_LOCK_AVAILABLE, true );
        s.set( CONTROL_MAX_REGIONS_AF, 1 );
        s.set( CONTROL_MAX_REGIONS_AE, 1 );
        // The camera manager comes from the given context, so a test may register the camera on a
        // context other than this host's activity.
        shadowOf( device.getSystemService( CameraManager.class ) ).addCamera( ID, c );
    }

    /** Calls the function by name as the runtime does; Java values become ActionScript values. */
    public FREObject call( String name, Object... args ) throws Exception
    {
        // Arguments keep their positions; each goes through fre, so an FREObject is passed on
        // unchanged.
        FREObject[] freArgs = new FREObject[ args.length ];
        for (int i = 0; i < args.length; i++)
        {
            freArgs[ i ] = fre( args[ i ] );
        }
        return context.getFunctions().get( name ).call( context, freArgs );
    }

    public boolean is( String name, Object... args ) throws Exception
    {
        // For functions that answer an ActionScript Boolean, such as connect.
        return call( name, args ).getAsBool();
    }

    /** An ActionScript Object from name, value pairs. */
    public static FREObject object( Object... pairs ) throws Exception
    {
        FREObject object = FREObject.newObject( "Object", null );
        // Names sit at even indices and values at the following odd ones; an odd count reads past
        // the array and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2)
        {
            object.setProperty( (String) pairs[ i ], fre( pairs[ i + 1 ] ) );
        }
        return object;
    }

    public static FREObject mode( String mode, int width, int height ) throws Exception
    {
        // For example mode(m, 640, 480) gives { mode: m, width: 640, height: 480 }.
        return object( "mode", mode, "width", width, "height", height );
    }

    private static FREObject fre( Object value ) throws Exception
    {
        // Checked in this order; anything else is cast to String, so a null arrives as a null
        // String and another type, such as a Long, throws ClassCastException.
        if (value instanceof FREObject) return (FREObject) value;
        if (value instanceof Boolean) return FREObject.newObject( (Boolean) value );
        if (value instanceof Integer) return FREObject.newObject( (Integer) value );
        if (value instanceof Double) return FREObject.newObject( (Double) value );
        return FREObject.newObject( (String) value );
    }

    /** Connects the registered camera and waits for camera:ready. */
    public void connect( FREObject previewMode, FREObject cameraMode ) throws Exception
    {
        // The frame buffer is always enabled; a false answer fails the test before any waiting.
        if (!is( "connect", ID, object( "enableFrameBuffer", true, "previewMode", previewMode, "cameraMode", cameraMode ) ))
        {
            fail( "connect" );
        }
        await( "camera:ready" );
    }

    /** Runs the main looper until the extension sends the event; answers its data. */
    public String await( String code ) throws InterruptedException
    {
        // At most 500 rounds, each running the main looper's pending tasks and then sleeping 10
        // ms, so a missing event fails after a little over 5 seconds.
        for (int i = 0; i < 500; i++)
        {
            shadowOf( Looper.getMainLooper() ).idle();
            // Drains the queue until the match; events queued after it stay in the context for the
            // next await.
            for (String[] event; (event = context.pollStatusEvent()) != null; )
            {
                events.add( event );
                if (event[ 0 ].equals( code ))
                {
                    // event[0] is the code and event[1] the data the event carries.
                    return event[ 1 ];
                }
            }
            Thread.sleep( 10 );
        }
        // The message lists every event logged so far, including those from earlier awaits.
        throw new AssertionError( "no " + code + " event, only " + Arrays.deepToString( events.toArray() ) );
    }

    /** The last ImageReader made for the format: the one the connected device reads. */
    public static ImageReader reader( int format )
    {
        // Searches from the end, so the newest reader of the format wins; a reader appears only
        // once its surface was created, and null comes back when none matches.
        for (int i = ImageReaderShadow.readers.size() - 1; i >= 0; i--)
        {
            if (ImageReaderShadow.readers.get( i ).getImageFormat() == format)
            {
                return ImageReaderShadow.readers.get( i );
            }
        }
        return null;
    }

    /** The camera writes an image into the reader of its format, whose listener then takes it. */
    public static void deliver( Image image )
    {
        ImageReader reader = reader( image.getFormat() );
        ImageReaderShadow shadow = Shadow.extract( reader );
        // Stored in the reader's shadow so its next acquire returns this image.
        shadow.next = image;
        Surface surface = reader.getSurface();
        // Posting a canvas to the reader's surface makes the shadow reader report an image
        // available, which triggers the reader's listener.
        surface.unlockCanvasAndPost( surface.lockCanvas( null ) );
    }

    /**
     * An image as a camera hands it over: its planes of bytes, rows of width bytes; a YUV image's
     * chroma planes hold interleaved samples (pixel stride 2).
     */
    public static class TestImage extends Image
    {
        private final int _format, _width, _height;
        private final Plane[] _planes;
        /**
         * Set by close, so a test can check that the code receiving the image released it.
         */
        public boolean closed;

        /**
         * Each plane has a row stride of width. Plane 0 has pixel stride 1 and the others 2, so
         * for a 4x2 YUV image the chroma samples for columns 0-1 and 2-3 sit at indices 0 and 2 of
         * each chroma row.
         */
        public TestImage( int format, final int width, int height, final byte[]... planes )
        {
            _format = format;
            _width = width;
            _height = height;
            _planes = new Plane[ planes.length ];
            for (int i = 0; i < planes.length; i++)
            {
                // A final copy of i for the anonymous Plane to capture.
                final int p = i;
                _planes[ i ] = new Plane()
                {
                    public int getRowStride() { return width; }
                    public int getPixelStride() { return p == 0 ? 1 : 2; }
                    // Wraps the test's array afresh on each call, so every buffer starts at
                    // position 0 and reads the same bytes.
                    public ByteBuffer getBuffer() { return ByteBuffer.wrap( planes[ p ] ); }
                };
            }
        }

        public int getFormat() { return _format; }
        public int getWidth() { return _width; }
        public int getHeight() { return _height; }
        /**
         * Timestamp, transform and scaling mode are fixed at 0.
         */
        public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        public Plane[] getPlanes() { return _planes; }
        public void close() { closed = true; }
    }

    /** Robolectric's camera neither fills request templates nor takes the null handler. */
    @Implements( value = CameraDeviceImpl.class, isInAndroidSdk = false )
    public static class CameraDeviceShadow extends ShadowCameraDeviceImpl
    {
        /**
         * Counts close calls across every device instance, since the field is static.
         */
        public static int closed;

        @Implementation
        protected CaptureRequest.Builder createCaptureRequest( int templateType )
        {
            CaptureRequest.Builder builder = super.createCaptureRequest( templateType );
            // Fills the template with modes addCamera lists as available, with the flash off.
            builder.set( CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );
            builder.set( CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO );
            builder.set( CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO );
            builder.set( CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF );
            return builder;
        }

        /** As on a device, a null handler means the calling thread's looper. */
        @Implementation
        protected void createCaptureSession( List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler )
                throws CameraAccessException
        {
            super.createCaptureSession( outputs, callback, handler != null ? handler : new Handler( Looper.myLooper() ) );
        }

        @Implementation
        protected void close()
        {
            // Counted before the real close runs.
            closed++;
            super.close();
        }
    }

    /**
     * Keeps the repeating request and its callback, completes a single capture (or fails or refuses
     * it, when a test says so) and stops as a camera does.
     */
    @Implements( value = CameraCaptureSessionImpl.class, isInAndroidSdk = false )
    public static class CaptureSessionShadow extends ShadowCameraCaptureSessionImpl
    {
        /**
         * The last request set repeating and the last single capture, static so tests can read
         * them without reaching the session.
         */
        public static volatile CaptureRequest repeating, captured;
        /**
         * One-shot flags: the next capture clears the one it uses, and refuse is checked first and
         * throws before fail is read.
         */
        public static volatile boolean fail, refuse;
        /**
         * Callback and handler of the latest repeating request, which idle and report need; both
         * are null until setRepeatingRequest has run.
         */
        private static volatile CameraCaptureSession.CaptureCallback _callback;
        private static volatile Handler _handler;
        /**
         * The real session, passed to the capture callbacks as their session.
         */
        @RealObject private CameraCaptureSessionImpl _session;

        @Implementation
        protected int setRepeatingRequest( CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler )
                throws CameraAccessException
        {
            // Stored before delegating, so they are kept even if the real call throws.
            repeating = request;
            _callback = callback;
            _handler = handler;
            return super.setRepeatingRequest( request, callback, handler );
        }

        @Implementation
        protected int capture( final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler )
                throws CameraAccessException
        {
            if (refuse)
            {
                refuse = false;
                // Nothing is recorded or posted for a refused capture.
                throw new CameraAccessException( CameraAccessException.CAMERA_ERROR );
            }
            // Read and cleared now, so the posted task uses the flag's value at capture time and
            // later captures succeed.
            final boolean failed = fail;
            fail = false;
            captured = request;
            // The outcome is posted to the given handler, which must not be null here; a completed
            // capture carries an empty TotalCaptureResult.
            handler.post( () -> {
                if (failed) callback.onCaptureFailed( _session, request, null );
                else callback.onCaptureCompleted( _session, request, ShadowTotalCaptureResult.newTotalCaptureResult() );
            } );
            return super.capture( request, callback, handler );
        }

        /** Runs what waits on the camera's thread. */
        public static void idle()
        {
            // Runs the looper of the handler from the latest repeating request; before any
            // repeating request _handler is null and this throws.
            shadowOf( _handler.getLooper() ).idle();
        }

        /** Once the camera's thread is idle, the repeating request reports a (partial) result. */
        public static void report( CaptureResult result )
        {
            idle();
            // Sent with a null session and the latest repeating request, after idling so work
            // already posted on that looper has run.
            _callback.onCaptureProgressed( null, repeating, result );
        }

        /**
         * Both this and stopRepeating do nothing, so the stored repeating request, callback and
         * handler survive them.
         */
        @Implementation
        protected void abortCaptures()
        {
        }

        @Implementation
        protected void stopRepeating()
        {
        }
    }

    /** Lets the camera hand the reader an image, and records the readers made. */
    @Implements( ImageReader.class )
    public static class ImageReaderShadow extends ShadowImageReader
    {
        /**
         * Every reader whose surface was created, oldest first; package-visible for
         * CameraHost.reader.
         */
        static final List<ImageReader> readers = new ArrayList<ImageReader>();
        /**
         * Readers in the order they were closed.
         */
        public static final List<ImageReader> closed = new ArrayList<ImageReader>();
        @RealObject private ImageReader _reader;
        /**
         * A single slot: deliver fills it, an acquire empties it.
         */
        private Image next;

        @Implementation
        protected Surface nativeGetSurface()
        {
            readers.add( _reader );
            return super.nativeGetSurface();
        }

        @Implementation
        protected Image acquireNextImage()
        {
            // Hands the delivered image out once; a second acquire without another deliver returns
            // null.
            Image image = next;
            next = null;
            return image;
        }

        @Implementation
        protected Image acquireLatestImage()
        {
            // With one slot, the latest image is the next one.
            return acquireNextImage();
        }

        @Implementation
        protected void close()
        {
            // Recorded before the real close.
            closed.add( _reader );
            super.close();
        }
    }
}
