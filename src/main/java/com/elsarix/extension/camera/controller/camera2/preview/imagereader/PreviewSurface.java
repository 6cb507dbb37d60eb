/*
 * Collects camera preview frames through an ImageReader of YUV_420_888 images at the mode size,
 * whose Surface, from getSurface, the camera writes into. On the handler's thread, each new image
 * is acquired, numbered and posted back onto that handler as a PreviewFrameHandler_Java, which
 * fills the shared FrameBuffer. getFrameBufferLength and getFrameBytes read from that buffer.
 */
package com.elsarix.extension.camera.controller.camera2.preview.imagereader;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.utils.Errors;
import com.elsarix.extension.camera.utils.Logger;

import java.nio.ByteBuffer;

public class PreviewSurface 
{
    public static final String TAG = PreviewSurface.class.getSimpleName();

    private IExtensionContext _extContext;
    private ImageReader _previewReader = null;
    private FrameBuffer _frameBuffer = new FrameBuffer();
    private Handler _handler;

    public PreviewSurface( CameraMode mode,
                           IExtensionContext context,
                           Handler handler )
    {
        _extContext = context;
        _handler = handler;

        // With maxImages of 1, a new Image can be acquired only after its frame handler closes the
        // previous one.
        _previewReader = ImageReader.newInstance( mode.width, mode.height, ImageFormat.YUV_420_888, 1 );
        _previewReader.setOnImageAvailableListener( _previewAvailableListener, _handler );
    }

    public void close(){
        // Closed on the camera thread, after any frame PreviewFrameHandler_Java is converting there,
        // since closing the reader frees the buffers of the Images it handed out.
        _handler.post( new Runnable() {
            @Override
            public void run() {
                _previewReader.close();
            }
        } );
    }

    public int getFrameBufferLength(){
        return _frameBuffer.getFrameBufferLength();
    }

    public boolean getFrameBytes(ByteBuffer buffer){
        return _frameBuffer.getFrameBytes(buffer);
    }

    public Surface getSurface(){
        return _previewReader.getSurface();
    }



    private int _frameIndex = 0;



    private ImageReader.OnImageAvailableListener _previewAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Logger.d(TAG, "onImageAvailable::preview");

            try
            {
                // Takes the newest pending image and drops older ones; the result is null when
                // none is ready.
                Image frame = reader.acquireLatestImage();
                if( frame != null ) {
                    // Incremented before posting, so the first frame is numbered 1.
                    _frameIndex++;
                    _handler.post( new PreviewFrameHandler_Java( frame, _frameIndex, _frameBuffer, _extContext ) );
                }
            }
            catch( Exception e )
            {
                // Errors are handed on here rather than thrown back into the ImageReader callback.
                Errors.handleException( e );
            }
        }
    };

}
