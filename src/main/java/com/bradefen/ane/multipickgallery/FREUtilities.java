/*
 * Turns Java values into ActionScript values for the extension's functions. The
 * setPropertyToObject overloads each set one typed property on an existing object.
 * byteArrayFromFile copies a whole file into a new ByteArray. None of them catch the FRE
 * exceptions, so each caller decides how a failure is reported.
 */
package com.bradefen.ane.multipickgallery;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Builds ActionScript values: properties of plain objects, and ByteArrays of files.
 */
public class FREUtilities {

    /**
     * The int, double and boolean overloads become an ActionScript int, Number and Boolean; Java
     * overload resolution picks one from the argument's static type.
     */
    public static void setPropertyToObject(FREObject target, String name, int value)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
            FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException {
        target.setProperty(name, FREObject.newObject(value));
    }

    public static void setPropertyToObject(FREObject target, String name, double value)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
            FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException {
        target.setProperty(name, FREObject.newObject(value));
    }

    public static void setPropertyToObject(FREObject target, String name, boolean value)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
            FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException {
        target.setProperty(name, FREObject.newObject(value));
    }

    /**
     * A null value sets the ActionScript null.
     */
    public static void setPropertyToObject(FREObject target, String name, String value)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
            FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException {
        target.setProperty(name, FREObject.newObject(value));
    }

    /**
     * A new ByteArray holding the file's bytes, or null when there is no path or no such file.
     */
    public static FREByteArray byteArrayFromFile(String path) throws Exception {
        // A directory or a missing path also gives null rather than an exception.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        File file = new File(path);
        FREByteArray byteArray = FREByteArray.newByteArray();
        // The length is set before acquire so that the ByteArray's storage is already the file's
        // size when the stream writes into it.
        byteArray.setProperty("length", FREObject.newObject((int) file.length()));
        // Acquire pins the bytes for direct writing; the outer finally releases them even when
        // reading the file throws.
        byteArray.acquire();
        try {
            ByteArrayOutputStream2 out = new ByteArrayOutputStream2(byteArray);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at end of file, so the loop ends there.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The inner finally closes the file even if a write fails.
                in.close();
            }
        } finally {
            byteArray.release();
        }
        return byteArray;
    }
}
