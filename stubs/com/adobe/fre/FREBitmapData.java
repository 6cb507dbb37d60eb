package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the AIR runtime's FREBitmapData (the host program; see README): an ActionScript
 * BitmapData of 32-bit ARGB pixels, stored little-endian (bytes B, G, R, A) with a stride of its
 * width, reachable between acquire and release.
 */
public class FREBitmapData extends FREObject {
    private final int mWidth;
    private final int mHeight;
    private final ByteBuffer mBits;

    private FREBitmapData(int width, int height) {
        super(null, "flash.display.BitmapData");
        mWidth = width;
        mHeight = height;
        mBits = ByteBuffer.allocate(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** fillColor holds the four bytes A, R, G, B of the colour that every pixel starts with. */
    public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor)
            throws FREASErrorException, FREInvalidObjectException, FRETypeMismatchException,
            FREWrongThreadException {
        if (width <= 0 || height <= 0 || fillColor == null || fillColor.length != 4) {
            throw new IllegalArgumentException("bad BitmapData size or fill colour");
        }
        FREBitmapData bitmapData = new FREBitmapData(width, height);
        int argb = (transparent ? fillColor[0] & 0xFF : 0xFF) << 24 | (fillColor[1] & 0xFF) << 16
                | (fillColor[2] & 0xFF) << 8 | fillColor[3] & 0xFF;
        for (int i = 0; i < width * height; i++) {
            bitmapData.mBits.putInt(i * 4, argb);
        }
        return bitmapData;
    }

    public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
    }

    public int getWidth() throws FREInvalidObjectException, FREWrongThreadException {
        return mWidth;
    }

    public int getHeight() throws FREInvalidObjectException, FREWrongThreadException {
        return mHeight;
    }

    public ByteBuffer getBits() throws FREInvalidObjectException, FREWrongThreadException {
        mBits.rewind();
        return mBits;
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException {
    }

    @Override
    public String toString() {
        return "BitmapData(" + mWidth + " x " + mHeight + ")";
    }
}
