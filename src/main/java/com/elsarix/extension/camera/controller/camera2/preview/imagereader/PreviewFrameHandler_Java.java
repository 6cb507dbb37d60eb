package com.elsarix.extension.camera.controller.camera2.preview.imagereader;

import android.media.Image;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.events.CameraEvent;
import com.elsarix.extension.camera.utils.Logger;

import java.nio.ByteBuffer;

public class PreviewFrameHandler_Java
		implements Runnable 
{
	public static final String TAG = PreviewFrameHandler_Java.class.getSimpleName();
	
	
	private Image _frame;
	private int _frameIndex;
	private IExtensionContext _extContext;
	private FrameBuffer _buffer;

	public PreviewFrameHandler_Java( Image frame, int index, FrameBuffer buffer, IExtensionContext extContext )
	{
		_frameIndex = index;
		_frame = frame;
		_buffer = buffer;
		_extContext = extContext;
	}
	
	
	
	/**
	 * Converts one Image into the shared FrameBuffer. The finally block always dispatches the
	 * event and closes the image, even if conversion failed.
	 */
	public void run()
	{
		try
		{
			int width = _frame.getWidth();
			int height = _frame.getHeight();

			// Four bytes per pixel. For example, 640x480 gives 1228800 bytes.
			byte[] data = new byte[ width*height*4 ];
			getRGBIntFromPlanes( _frame.getPlanes(), width, height, data );
			_buffer.put( data );
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		} 
		finally
		{
			_extContext.dispatchEvent
			(
					"camera:video:frame",
					CameraEvent.formatVideoFrameEvent(_frame.getWidth(), _frame.getHeight(), _frameIndex)
			);
			// Must close the Image now so we can continue to acquire new buffers
			_frame.close();
		}
	}
	

	
	private void getRGBIntFromPlanes( Image.Plane[] planes, int width, int height , byte[] data)
	{
		ByteBuffer yPlane = planes[0].getBuffer();
		ByteBuffer uPlane = planes[1].getBuffer();
		ByteBuffer vPlane = planes[2].getBuffer();
		
		int bufferIndex = 0;
		final int total = yPlane.capacity();
		final int uvCapacity = uPlane.capacity();
		// Rows are walked over the full stride. Only pixels with hPos < width are written, which
		// skips row padding.
		final int rowStride = planes[0].getRowStride();//get the per row stride this is not 
												   //guaranteed to be width of frame
		
		int yPos = 0;
		
		//Handle each pixel, one at a time
		Logger.d(TAG, "getRGBIntFromPlanes(): %dx%d", width, height );
		for ( int vPos = 0; vPos < height ; vPos++)
		{
			// Two rows share one chroma row.
			int uvPos = (vPos >> 1) * (rowStride);// Top left corner of the quad, position used for U and V
			yPos = vPos * (rowStride );
			// Stops before reading past any plane. Pixels that are never reached stay 0 in data.
			for( int hPos = 0; 
					hPos < rowStride && 
					uvPos < uvCapacity -1 && 
					yPos < total ; 
					hPos++, yPos++)
			{
				final int y1 = ( yPlane.get( yPos ) & 255 ) - 16; // video range luma starts at 16
				final int u = ( uPlane.get( uvPos ) & 255 ) - 128; // U and V are the difference from 128
				final int v = ( vPlane.get( uvPos ) & 255 ) - 128;
				
				// Chroma moves 2 bytes every second pixel, so each U/V sample covers a pair of
				// pixels.
				if( ( hPos & 1 ) == 1)
				{ 
					uvPos += 2;
				} 

				// Fixed-point coefficients scaled by 1024 and shifted back below. For example,
				// luma 116 (y1=100) with u=v=0 gives 119200 >> 10 = 116 for each channel.
				int yTimes1192 = 1192 * y1;
				int r = yTimes1192 + (1634 * v);
				int g = yTimes1192 - (833 * v) - (400 * u);
				int b = yTimes1192 + (2066 * u);
				r = ( r < 0 ) ? 0 : ( ( r > 262143 ) ? 262143 : r );
				g = ( g < 0 ) ? 0 : ( ( g > 262143 ) ? 262143 : g );
				b = ( b < 0 ) ? 0 : ( ( b > 262143 ) ? 262143 : b );

				b = b >> 10;
				g = g >> 10;
				r = r >> 10;
				
				if( hPos < width ) 
				{
					// Byte order per pixel is B, G, R, then opaque alpha.
					data[ bufferIndex++ ] = (byte)b;
					data[ bufferIndex++ ] = (byte)g;
					data[ bufferIndex++ ] = (byte)r;
					data[ bufferIndex++ ] = (byte)0xFF;
				}
			}
		}
	}

	
}
