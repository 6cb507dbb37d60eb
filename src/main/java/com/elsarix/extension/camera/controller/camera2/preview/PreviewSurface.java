/*
 * Converts camera preview frames to RGB with RenderScript: the camera writes YUV_420_888 into the
 * Surface of the input allocation returned by getSurface, and each arriving buffer calls
 * onBufferAvailable. At most one buffer per 20ms is run through the yuv2rgbFramesOrig kernel.
 * After that, the U32 allocation bound to the script as gIntFrame is copied into an int array and
 * a frame event is dispatched. getFrameBufferLength and getFrameBytes hand that array to the
 * reader, and close releases the script, surfaces and allocations before the RenderScript context
 * they came from.
 */
package com.elsarix.extension.camera.controller.camera2.preview;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.view.Surface;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.events.CameraEvent;
import com.elsarix.extension.camera.rs.ScriptC_yuv2rgb;
import com.elsarix.extension.camera.utils.Logger;

import java.nio.ByteBuffer;

public class PreviewSurface implements Allocation.OnBufferAvailableListener
{
    public static final String TAG = PreviewSurface.class.getSimpleName();

    private IExtensionContext _extContext;

    private CameraMode _mode;

    private int _frameIndex = 0;

    private Surface _outputSurface;

    private SurfaceTexture _surfaceTexture;

    public PreviewSurface( CameraMode mode,
                           IExtensionContext context,
                           Handler handler )
    {
        _extContext = context;
        _mode = mode;
        
        final int mWidth = _mode.width;
        final int mHeight = _mode.height;

        // Every allocation and the script below are created from this context, which is why close
        // destroys it last.
        _renderScript = RenderScript.create(_extContext.getActivity().getApplicationContext());
        
        // One int per pixel, matching the U32 allocation that copyTo fills; for 640x480 that is
        // 307200 ints.
        mOutBufferInt = new int[ mWidth * mHeight ];
        
        //CREATE A YUV TYPE MATCHING THE ONE FROM CAMERA2

        final Type.Builder yuvTypeBuilder = new Type.Builder(_renderScript, Element.YUV(_renderScript));
        // The input type must match the camera output size and the YUV_420_888 format so that the
        // camera can produce into its Surface.
        yuvTypeBuilder.setX(mWidth);
        yuvTypeBuilder.setY(mHeight);
        yuvTypeBuilder.setYuvFormat(android.graphics.ImageFormat.YUV_420_888);
        

        //GET A INPUT ALLOCATION TO THE RENDERSCRPT OBJECT
        mInputAllocation = Allocation.createTyped(_renderScript, yuvTypeBuilder.create(), Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        //SETTING NOTIFICATION FOR NEW DATA
        
        mInputAllocation.setOnBufferAvailableListener(this);
        final Type.Builder rgbTypeBuilder = new Type.Builder(_renderScript, Element.RGBA_8888(_renderScript));
        rgbTypeBuilder.setX(mWidth);
        rgbTypeBuilder.setY(mHeight);

        //GET THE SCRIPT ALLOCATION 
        mScriptAllocation = Allocation.createTyped(_renderScript, rgbTypeBuilder.create(),Allocation.USAGE_SCRIPT);

          //GET THE OUTPUT ALLOCATION
        mOutputAllocation = Allocation.createTyped(_renderScript, rgbTypeBuilder.create(),Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT );

         //SET THE SURFACE TO THE OUTPUT ALLOCATION
        _surfaceTexture = new SurfaceTexture(12);
        _outputSurface = new android.view.Surface( _surfaceTexture );
        // Output that the kernel writes into this allocation is pushed to a Surface over its own
        // SurfaceTexture.
        mOutputAllocation.setSurface(_outputSurface);
        
        
        final Type.Builder mOutputAllocationType = new Type.Builder(_renderScript, Element.U32(_renderScript));
        mOutputAllocationType.setX(mWidth);
        mOutputAllocationType.setY(mHeight);
        mOutputAllocationInt = Allocation.createTyped(_renderScript, mOutputAllocationType.create(), Allocation.USAGE_SCRIPT);

        _scriptC = new ScriptC_yuv2rgb( _renderScript);
        // The script receives the YUV input and the int allocation as globals rather than as
        // kernel arguments.
        _scriptC.set_gCurrentFrame(mInputAllocation);

        _scriptC.set_gIntFrame(mOutputAllocationInt);
    }

    public void close(){
        try{
            _scriptC.destroy();
        }finally{
            _scriptC = null;
        }
        try{
           _outputSurface.release();
           _surfaceTexture.release();
        }catch(Exception e){
            
        }
        try{
            mInputAllocation.destroy();
            mOutputAllocation.destroy();
            mScriptAllocation.destroy();
            mOutputAllocationInt.destroy();
        }finally{
            mInputAllocation = null;
            mOutputAllocation = null;
            mScriptAllocation = null;
            mOutBufferInt = null;
            mOutputAllocationInt = null;
        }
        try{
           _renderScript.destroy(); 
        }finally{
            _renderScript =null;
        }
    }

    public int getFrameBufferLength(){
        // Counts bytes, not ints: 307200 ints for 640x480 make 1228800 bytes.
        return mOutBufferInt.length *4;
    }

    public boolean getFrameBytes(ByteBuffer buffer){
        // Writes through an int view starting at the buffer's position and in its byte order; the
        // buffer's own position is not moved, and it needs getFrameBufferLength bytes remaining.
        buffer.asIntBuffer().put( mOutBufferInt );
        return true;
    }

    public Surface getSurface(){
        Logger.d(TAG,"getSurface()");
        Surface s = mInputAllocation.getSurface();
        if(s==null){
            Logger.d(TAG,"getSurface():ERROR::SURFACE IS NULL");
        }
        return s;
    }

    private RenderScript _renderScript;
    private Allocation mOutputAllocationInt; 
    private Allocation mScriptAllocation;
    private Allocation mInputAllocation;
    private Allocation mOutputAllocation;

     private int mOutBufferInt[];  

    @Override
    public void onBufferAvailable(Allocation a) {

        try{
            // Latched before the time check so that each arriving buffer is taken in, even one
            // that is not converted.
            mInputAllocation.ioReceive(); 

            // process at most one frame every 20ms
            long currTime = System.currentTimeMillis();
            // mLastProcessed starts at 0, so the first frame passes; with buffers at 0, 16 and
            // 33ms, the one at 16ms is skipped because 16 is under 20.
            if( currTime - mLastProcessed >= 20){

                _scriptC.forEach_yuv2rgbFramesOrig(mScriptAllocation,mOutputAllocation,null);

                // Without a context, no copy or event happens and _frameIndex stays the same.
                if( _extContext != null ){    
                    mOutputAllocationInt.copyTo( mOutBufferInt );

                    _extContext.dispatchEvent
                    (
                            "camera:video:frame",
                            CameraEvent.formatVideoFrameEvent(_mode.width, _mode.height, _frameIndex++)
                    );   
                    
                }

                // Stamped only after a processed frame, so skipped frames do not push the next
                // conversion back.
                mLastProcessed = currTime;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private long mLastProcessed;

    

    private ScriptC_yuv2rgb _scriptC;

    

}
