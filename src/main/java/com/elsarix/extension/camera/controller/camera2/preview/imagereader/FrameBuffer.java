/*
 * Holds one copy of the latest frame bytes under a lock on the instance: put copies bytes in,
 * reallocating only when the size changes, and getFrameBytes copies them out, returning false
 * until the first put.
 */
package com.elsarix.extension.camera.controller.camera2.preview.imagereader;

import java.nio.ByteBuffer;

public class FrameBuffer 
{

	private byte[] _frameData;
	private int _frameDataSize = 0;

	public FrameBuffer()
	{
		
	}
	
	public int getFrameBufferLength()
	{
		return _frameDataSize;
	}
	
	public boolean getFrameBytes( ByteBuffer buffer )
	{
		synchronized( this ) {
			if (_frameData != null) {
				buffer.put( _frameData, 0, _frameDataSize);
				return true;
			}
		}
		return false;
	}
	
	public void put( byte[] data )
	{
		synchronized( this )  {
			if (_frameDataSize != data.length) {
				_frameDataSize = data.length;
				_frameData = new byte[_frameDataSize];
			}
			System.arraycopy( data, 0, _frameData, 0, _frameDataSize );
		}
	}

}
