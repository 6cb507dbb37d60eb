/*
 * Holds one captured image: its encoded bytes with their length, metadata such as file name, size
 * and orientation, and a Bitmap decoded lazily from the bytes and cached. allocateBytes hands
 * callers a fresh buffer to fill. release clears everything except the file name.
 */
package com.elsarix.extension.camera.controller.camera2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CaptureImageResult
{
    private String _filename    = null;
    private int    _width       = 0;
    private int    _height      = 0;
    private int    _orientation = 0;
    private int    _length      = 0;

    private byte[] _bytes  = null;
    private Bitmap _bitmap = null;

    public void release()
    {
        _bytes = null;
        _width = 0;
        _height = 0;
        _orientation = 0;
        _length = 0;
        if (_bitmap != null)
        {
            // recycle frees the bitmap's pixel memory, and the bitmap must not be used afterwards,
            // so the reference is dropped too.
            _bitmap.recycle();
            _bitmap = null;
        }
    }

    public Bitmap getBitmap()
    {
        if (_bitmap == null)
        {
            // Decodes only the first _length bytes, which equals the buffer size after
            // allocateBytes. The result is cached until allocateBytes or release clears it, and
            // decoding yields null for data it cannot parse.
            _bitmap = BitmapFactory.decodeByteArray( _bytes, 0, _length );
        }
        return _bitmap;
    }

    public byte[] getBytes()
    {
        return _bytes;
    }

    public int getBytesLength()
    {
        return _length;
    }

    /**
     * Callers fill the returned array. Its length becomes the byte count used by getBitmap and
     * getBytesLength, and the bitmap decoded from the previous bytes is dropped.
     */
    public byte[] allocateBytes( int length )
    {
        _bitmap = null;
        _length = length;
        _bytes = null;
        _bytes = new byte[ length ];
        return _bytes;
    }

    public void setFilename( String filename )
    {
        _filename = filename;
    }

    public void setWidth( int width )
    {
        _width = width;
    }

    public void setHeight( int height )
    {
        _height = height;
    }

    public void setOrientation( int orientation )
    {
        _orientation = orientation;
    }

    public String getFilename()
    {
        return _filename;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    public int getOrientation()
    {
        return _orientation;
    }
}
