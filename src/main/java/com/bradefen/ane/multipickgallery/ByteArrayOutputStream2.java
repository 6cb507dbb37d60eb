/*
 * Adapts an OutputStream onto the byte buffer of an AIR ByteArray and counts the bytes written, so
 * the caller can read back how many were stored.
 */
package com.bradefen.ane.multipickgallery;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREWrongThreadException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class ByteArrayOutputStream2 extends OutputStream {

    private ByteBuffer m_byteBuffer;
    private int m_length;

    public ByteArrayOutputStream2(FREByteArray freByteArray) throws IllegalStateException, FREInvalidObjectException, FREWrongThreadException {
        m_byteBuffer = freByteArray.getBytes();
        m_length = 0;
    }

    public int getLength() {
        return m_length;
    }

    public void write(byte[] b, int off, int len) {
        // ByteBuffer.put throws BufferOverflowException when the buffer lacks room, and the length
        // is then not advanced.
        m_byteBuffer.put(b, off, len);
        m_length += len;
    }

    public void write(int b) throws IOException {
        m_byteBuffer.put((byte)b);
        m_length++;
    }
}
