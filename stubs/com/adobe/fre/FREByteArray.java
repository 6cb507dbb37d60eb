/*
 * No member checks the thread, unlike the AIR runtime, which throws FREWrongThreadException for
 * calls made off the thread that called the extension.
 */
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the AIR runtime's FREByteArray (the host program; see README): an ActionScript
 * ByteArray whose "length" property resizes it and whose bytes are reachable between acquire and
 * release.
 */
public class FREByteArray extends FREObject {
    private byte[] mBytes = new byte[0];
    private boolean mAcquired;

    private FREByteArray() {
        super(null, "flash.utils.ByteArray");
    }

    public static FREByteArray newByteArray() throws FREASErrorException, FREWrongThreadException {
        return new FREByteArray();
    }

    public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
        mAcquired = true;
    }

    /** The bytes, writable in place; only between acquire and release. */
    public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException {
        if (!mAcquired) {
            throw new IllegalStateException("the ByteArray is not acquired");
        }
        return ByteBuffer.wrap(mBytes);
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return mBytes.length;
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException {
        mAcquired = false;
    }

    @Override
    public FREObject getProperty(String name) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
        return "length".equals(name) ? newObject(mBytes.length) : super.getProperty(name);
    }

    @Override
    public void setProperty(String name, FREObject value) throws FRETypeMismatchException,
            FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREReadOnlyException,
            FREWrongThreadException {
        if (!"length".equals(name)) {
            super.setProperty(name, value);
        } else if (mAcquired) {
            throw new FREInvalidObjectException("the length of an acquired ByteArray is fixed");
        } else {
            mBytes = Arrays.copyOf(mBytes, value.getAsInt());
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("ByteArray(" + mBytes.length + " bytes");
        for (int i = 0; i < Math.min(mBytes.length, 16); i++) {
            text.append(i == 0 ? ": " : " ").append(String.format("%02x", mBytes[i]));
        }
        return text.append(mBytes.length > 16 ? " ...)" : ")").toString();
    }
}
