/*
 * Identifies a file's format from its first bytes. getSignatureIdFromHeader reads eight bytes from
 * a stream and compares them with the int arrays in SIGNATURES. getSignatureIdFromHeader2 turns a
 * byte array into hex and compares it with the hex constants. The remaining helpers convert
 * between hex text and ints.
 */
package com.bradefen.ane.multipickgallery;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

class FileType {
    /**
     * Hex forms compared by getSignatureIdFromHeader2; the int arrays below are parsed from them
     * once at class load.
     */
    private static final String SIGNATURE_PNG_HEX = "89504E470D0A1A0A";
    private static final String SIGNATURE_JPEG_HEX = "FFD8FF";
    private static final String SIGNATURE_GIF_HEX = "474946";
    private static final String SIGNATURE_MP4_HEX = "66747970";

    private static final int[] SIGNATURE_PNG = hexStringToIntArray(SIGNATURE_PNG_HEX);
    private static final int[] SIGNATURE_JPEG = hexStringToIntArray(SIGNATURE_JPEG_HEX);
    private static final int[] SIGNATURE_GIF = hexStringToIntArray(SIGNATURE_GIF_HEX);
    private static final int[] SIGNATURE_MP4 = hexStringToIntArray("0000001C66747970");

    public static final int SIGNATURE_ID_JPEG = 0;
    public static final int SIGNATURE_ID_PNG = 1;
    public static final int SIGNATURE_ID_GIF = 2;
    public static final int SIGNATURE_ID_MP4 = 3;
    /**
     * Number of bytes read from the stream, equal to the longest signature in SIGNATURES.
     */
    public static final int MAX_SIGNATURE_LENGTH = 8;

    /**
     * Indexed by the SIGNATURE_ID constants and holds only the JPEG, PNG and GIF entries, so the
     * stream method can only return those ids or -1.
     */
    private static final int[][] SIGNATURES = new int[3][];
    static {
        SIGNATURES[SIGNATURE_ID_JPEG] = SIGNATURE_JPEG;
        SIGNATURES[SIGNATURE_ID_PNG] = SIGNATURE_PNG;
        SIGNATURES[SIGNATURE_ID_GIF] = SIGNATURE_GIF;
    }

    /**
     * Writes each int as eight hex digits, most significant nibble first. Example: {255, 16} gives
     * "000000FF00000010".
     */
    public static String convertToString(int[] data)
    {
        char[] encoded = new char[data.length * 4 * 2];
        for (int i = 0; i < data.length; i++) {
            int value = data[i];
            int posOffset = i * 4 * 2;
            for (int encPos = 0; encPos < 8; encPos++) {
                encoded[posOffset + encPos] = encoding[(value >>> (7 - encPos) * 4) & 0xF];
            }
        }
        return new String(encoded);
    }


    /**
     * Hex digit for each nibble value 0 to 15.
     */
    protected static final char[] encoding = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase hex digits per byte; masking with 0xFF makes negative bytes come out right.
     * Example: {10, -1} gives "0AFF".
     */
    public static String bytesToHex(byte[] data)
    {
        char[] encoded = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int posOffset = i * 2;
            int value = (int) data[i] & 0xFF;
            encoded[posOffset] = encoding[value>>> 4];
            encoded[posOffset + 1] = encoding[value & 0x0F];
        }
        return new String(encoded);
    }

    /**
     * Consumes eight bytes from the stream. At end of stream read returns -1, which never equals a
     * signature byte.
     */
    public static int getSignatureIdFromHeader(InputStream inputStream) throws IOException {
        int[] header = new int[MAX_SIGNATURE_LENGTH];
        int length = SIGNATURES.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < header.length; i++) {
            header[i] = inputStream.read();
            sb.append(Integer.toHexString(header[i]));
        }

        int foundSignature = -1;
        int signaturesMatched;
        // Compares byte i of the header with byte i of every signature. No match rejects the
        // header, one match is verified to the end, and more than one match moves on to the next
        // byte. The three signatures have different first bytes, so the first byte always decides
        // the case.
        for(int i = 0; i < header.length; i++) {
            signaturesMatched = 0;
            int currentByte = header[i];
            for(int sid = 0; sid < length; sid++) {
                if (currentByte  == SIGNATURES[sid][i]) {
                    foundSignature = sid;
                    signaturesMatched++;
                }
            }

            if (signaturesMatched == 0) {
                return -1;
            }
            else if (signaturesMatched == 1) {
                int[] sig = SIGNATURES[foundSignature];
                boolean result = true;
                // Checks the rest of the matched signature, stopping at the shorter of the header
                // and signature lengths.
                for (int inx = i; inx < header.length && inx < sig.length; inx++) {
                    if (header[inx] != sig[inx]) {
                        result = false;
                        break;
                    }
                }
                if (result) {
                    return foundSignature;
                } else return -1;
            }
        }

        return -1;
    }

    /**
     * Needs at least eight bytes, because substring takes the first 16 hex digits. Prefixes are
     * tested in the order JPEG, GIF, PNG, while MP4 may appear anywhere in those digits; any other
     * header falls back to the JPEG id.
     */
    public static int getSignatureIdFromHeader2(byte[] data) throws IOException
    {
        String strHeader = bytesToHex(data).substring(0, 16);

        Log.e("Multipick Gallery", "HDR HEX: " + strHeader);

        if (strHeader.startsWith(SIGNATURE_JPEG_HEX)) {
            return SIGNATURE_ID_JPEG;
        }

        if (strHeader.startsWith(SIGNATURE_GIF_HEX)) {
            return SIGNATURE_ID_GIF;
        }

        if (strHeader.startsWith(SIGNATURE_PNG_HEX)) {
            return SIGNATURE_ID_PNG;
        }

        if (strHeader.contains(SIGNATURE_MP4_HEX)) {
            return SIGNATURE_ID_MP4;
        }

        return SIGNATURE_ID_JPEG;
    }

    /**
     * Parses hex digits in pairs. Example: "1A2B" gives {26, 43}, and an odd-length string throws
     * IllegalArgumentException.
     */
    private static int[] hexStringToIntArray(String s) {
        if (s.length() % 2 > 0) {
            throw new IllegalArgumentException(String.format("length not multiple of 2, string: '%s'", s));
        }
        int[] array = new int[s.length()/2];
        for (int i=0; i < s.length()-1; i+=2) {
            int first = Character.digit(s.charAt(i), 16);
            int second = Character.digit(s.charAt(i+1), 16);
            array[i/2] = (first << 4) + second;
        }
        return array;
    }
}
