package com.elsarix.core.utils;

import android.graphics.Bitmap;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FREImageUtils
{

    /**
     * Creates an ActionScript BitmapData of the bitmap's size and copies its pixels into it. The
     * BitmapData holds 32-bit ARGB words in little-endian order, which is how getPixels returns
     * them.
     */
    public static FREObject bitmapToFREBitmapData( Bitmap bitmap ) throws Exception
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[ width * height ];
        bitmap.getPixels( pixels, 0, width, 0, 0, width, height );

        FREBitmapData bitmapData = FREBitmapData.newBitmapData( width, height, true, new Byte[]{ 0, 0, 0, 0 } );
        bitmapData.acquire();
        try
        {
            ByteBuffer bits = bitmapData.getBits();
            bits.order( ByteOrder.LITTLE_ENDIAN ).asIntBuffer().put( pixels );
        }
        finally
        {
            bitmapData.release();
        }
        return bitmapData;
    }

}
