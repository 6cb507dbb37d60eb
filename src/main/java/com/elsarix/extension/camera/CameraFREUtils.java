/*
 * Builds the controller's data objects from ActionScript objects by reading each property through
 * the getBool, getInt and getString helpers, which fall back to the field's current value.
 * freModeFromMode goes the other way and turns a CameraMode into a plain Object. Nothing here
 * catches exceptions, so any conversion failure goes to the calling function.
 */
package com.elsarix.extension.camera;

import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.CameraParameters;
import com.elsarix.extension.camera.controller.CaptureImageRequest;
import com.elsarix.extension.camera.controller.CaptureVideoRequest;

/**
 * Converts between ActionScript objects and the controller's data classes. The argument layout:
 * the functions take the device id as args[0], then one object whose property names are the Java
 * field names (CameraParameters for connect, CaptureImageRequest for device_captureImage,
 * CaptureVideoRequest for device_startRecordingVideo). A mode is an object with mode, width,
 * height and type. A property that the object lacks keeps the field's default.
 */
public class CameraFREUtils
{

    public static FREObject freModeFromMode( CameraMode mode ) throws Exception
    {
        // Writes the same four names that modeFromFREMode reads, so a mode survives the round
        // trip.
        FREObject object = FREObject.newObject( "Object", null );
        object.setProperty( "mode", FREObject.newObject( mode.mode ) );
        object.setProperty( "width", FREObject.newObject( mode.width ) );
        object.setProperty( "height", FREObject.newObject( mode.height ) );
        object.setProperty( "type", FREObject.newObject( mode.type ) );
        return object;
    }

    public static CameraMode modeFromFREMode( FREObject object ) throws Exception
    {
        // Starts from the CameraMode defaults, so an object with only width and height reads back
        // as mode "custom" with a null type.
        CameraMode mode = new CameraMode();
        mode.mode = getString( object, "mode", mode.mode );
        mode.width = getInt( object, "width", mode.width );
        mode.height = getInt( object, "height", mode.height );
        mode.type = getString( object, "type", mode.type );
        return mode;
    }

    public static CameraParameters parametersFromFREObject( FREObject object ) throws Exception
    {
        CameraParameters parameters = new CameraParameters();
        // Each field is read with its own default as the fallback, so properties the object leaves
        // out keep the values set in CameraParameters.
        parameters.enableFrameBuffer = getBool( object, "enableFrameBuffer", parameters.enableFrameBuffer );
        parameters.frameBufferWidth = getInt( object, "frameBufferWidth", parameters.frameBufferWidth );
        parameters.frameBufferHeight = getInt( object, "frameBufferHeight", parameters.frameBufferHeight );
        parameters.prepareForCapture = getBool( object, "prepareForCapture", parameters.prepareForCapture );
        FREObject previewMode = object.getProperty( "previewMode" );
        // Both modes stay null unless given. A given mode object that has no mode property becomes
        // a custom mode through modeFromFREMode.
        if (previewMode != null)
        {
            parameters.previewMode = modeFromFREMode( previewMode );
        }
        FREObject cameraMode = object.getProperty( "cameraMode" );
        if (cameraMode != null)
        {
            parameters.cameraMode = modeFromFREMode( cameraMode );
        }
        return parameters;
    }

    public static CaptureImageRequest captureImageRequestFromFREObject( FREObject object ) throws Exception
    {
        CaptureImageRequest request = new CaptureImageRequest();
        request.saveToCameraRoll = getBool( object, "saveToCameraRoll", request.saveToCameraRoll );
        request.waitForAdjustments = getBool( object, "waitForAdjustments", request.waitForAdjustments );
        return request;
    }

    public static CaptureVideoRequest captureVideoRequestFromFREObject( FREObject object ) throws Exception
    {
        CaptureVideoRequest request = new CaptureVideoRequest();
        // With an empty object, path stays null, saveToCameraRoll stays false, and width and
        // height stay 0.
        request.path = getString( object, "path", request.path );
        request.saveToCameraRoll = getBool( object, "saveToCameraRoll", request.saveToCameraRoll );
        request.width = getInt( object, "width", request.width );
        request.height = getInt( object, "height", request.height );
        return request;
    }

    private static boolean getBool( FREObject object, String name, boolean defaultValue ) throws Exception
    {
        FREObject value = object.getProperty( name );
        // A null property keeps the default. Any other value is converted, and a value that cannot
        // be read as a boolean throws to the caller.
        return value == null ? defaultValue : value.getAsBool();
    }

    private static int getInt( FREObject object, String name, int defaultValue ) throws Exception
    {
        FREObject value = object.getProperty( name );
        // Same rule as getBool. The value is converted with getAsInt, so a value that cannot be
        // read as an int throws.
        return value == null ? defaultValue : value.getAsInt();
    }

    private static String getString( FREObject object, String name, String defaultValue ) throws Exception
    {
        FREObject value = object.getProperty( name );
        // Same rule for strings. A null result keeps defaultValue, which may itself be null, as
        // for path or type.
        return value == null ? defaultValue : value.getAsString();
    }

}
