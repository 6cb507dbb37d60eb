package com.elsarix.extension.camera.utils;

import android.media.ExifInterface;
import android.util.Log;

/**
 * A simple TIFF/EXIF header parsing utility
 */
public class Exif
{
    private static final String TAG = "com.elsarix.extensions.camera.util.CameraExif";

    /*
     *   Gets the orientation of a JPEG image from EXIF metadata.
     *
     *   @param jpeg the image data
     *
     *   @return the image orientation
     */
    public static int getOrientation(byte[] jpeg)
    {
        if (jpeg == null)
        {
            return 0;
        }

        // Points at the current marker's length field while the loop runs.
        int offset = 0;
        int length = 0;

        // Scan the JPEG markers for the APP1 (EXIF) segment.
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF)
        {
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF)
            {
                // offset still points at this 0xFF, so the next pass takes it as the prefix.
                continue;
            }
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01)
            {
                // These markers have no length field.
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA)
            {
                break;
            }

            // Get the length and check if it is reasonable.
            length = pack(jpeg, offset, 2, false);
            if (length < 2 || offset + length > jpeg.length)
            {
                Log.e(TAG, "Invalid length");
                return 0;
            }

            // Check if the marker is APP1.
            if (marker == 0xE1 && length >= 8 && pack(jpeg, offset + 2, 4, false) == 0x45786966 && pack(jpeg, offset + 6, 2, false) == 0)
            {
                // Skips the 2-byte length and the 6-byte signature, so offset lands on the TIFF
                // header. For example, a length of 100 leaves 92 TIFF bytes.
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            // Reset so that leaving the loop without finding APP1 skips the parsing below.
            length = 0;
        }

        // Parse the TIFF header and the first IFD.
        if (length > 8)
        {
            // Identify the byte order.
            int tag = pack(jpeg, offset, 4, false);
            if (tag != 0x49492A00 && tag != 0x4D4D002A)
            {
                Log.e(TAG, "Invalid byte order");
                return 0;
            }
            boolean littleEndian = (tag == 0x49492A00);

            // Get the offset and check if it is reasonable.
            int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
            if (count < 10 || count > length)
            {
                Log.e(TAG, "Invalid offset");
                return 0;
            }
            offset += count;
            length -= count;

            // Get the count and go through all the elements.
            count = pack(jpeg, offset - 2, 2, littleEndian);
            // Each IFD entry is 12 bytes. The scan stops early if fewer remain.
            while (count-- > 0 && length >= 12)
            {
                // Get the tag and check if it is orientation.
                tag = pack(jpeg, offset, 2, littleEndian);
                if (tag == 0x0112)
                {
                    // We do not really care about type and count, do we?
                    int orientation = pack(jpeg, offset + 8, 2, littleEndian);
                    return orientation;
                }
                offset += 12;
                length -= 12;
            }
        }
        Log.i(TAG, "Orientation not found");
        return 0;
    }

    /**
     * Reads length bytes (at most 4) into an int. For example, bytes 12 34 give 0x1234 big-endian
     * and 0x3412 little-endian.
     */
    private static int pack(byte[] src, int offset, int length, boolean littleEndian)
    {
        int step = 1;
        if (littleEndian)
        {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0)
        {
            value = (value << 8) | (src[offset] & 0xFF);
            offset += step;
        }
        return value;
    }

    /**
     * Any rotation other than 90, 180 or 270 (for example 45 or -90) maps to normal.
     */
    public static int getOrientation(int rotation)
    {
        switch (rotation)
        {
            case 90:
            {
                return ExifInterface.ORIENTATION_ROTATE_90;
            }
            case 180:
            {
                return ExifInterface.ORIENTATION_ROTATE_180;
            }
            case 270:
            {
                return ExifInterface.ORIENTATION_ROTATE_270;
            }
            case 0:
            default:
            {
                return ExifInterface.ORIENTATION_NORMAL;
            }
        }
    }

    /**
     * Flipped orientations, and images with no orientation found, give 0.
     */
    public static int getRotation(byte[] src)
    {
        int ori = getOrientation(src);
        switch (ori)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
            {
                return 90;
            }
            case ExifInterface.ORIENTATION_ROTATE_180:
            {
                return 180;
            }
            case ExifInterface.ORIENTATION_ROTATE_270:
            {
                return 270;
            }
            case ExifInterface.ORIENTATION_NORMAL:
            default:
            {
                return 0;
            }
        }
    }
}
