package com.elsarix.core.utils;

public class ImageConversion
{

    /**
     * Converts an NV21 frame (a full Y plane followed by interleaved V and U samples, one pair for
     * each 2x2 block of pixels) into 4 bytes per pixel in the order B, G, R, A, the same layout as
     * the camera2 frame buffer. outRgba must hold width*height*4 bytes.
     */
    public static void YUV_NV21_TO_RGB( byte[] outRgba, byte[] inNv21, int width, int height )
    {
        int frameSize = width * height;
        int out = 0;
        for (int y = 0; y < height; y++)
        {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++)
            {
                int luma = (inNv21[ y * width + x ] & 255) - 16;
                int uv = uvRow + (x & ~1);
                int v = (inNv21[ uv ] & 255) - 128;
                int u = (inNv21[ uv + 1 ] & 255) - 128;

                // Coefficients scaled by 1024, so the sums are shifted back by 10 bits.
                int yTimes1192 = 1192 * (luma < 0 ? 0 : luma);
                outRgba[ out++ ] = clamp( yTimes1192 + 2066 * u );
                outRgba[ out++ ] = clamp( yTimes1192 - 833 * v - 400 * u );
                outRgba[ out++ ] = clamp( yTimes1192 + 1634 * v );
                outRgba[ out++ ] = (byte) 0xFF;
            }
        }
    }

    private static byte clamp( int value )
    {
        return (byte) ((value < 0 ? 0 : (value > 262143 ? 262143 : value)) >> 10);
    }

}
