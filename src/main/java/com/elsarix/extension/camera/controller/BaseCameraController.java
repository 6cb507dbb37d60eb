/*
 * Answers camera-support and permission questions for camera controllers. It maps the type strings
 * "camera", "audio" and "photos" to fixed Android permission sets and passes checks and requests
 * to an Authorisation helper built from the extension context. Subclasses add device handling on
 * top; dispose() does nothing here, so each subclass releases its own resources.
 */
package com.elsarix.extension.camera.controller;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elsarix.core.auth.Authorisation;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.utils.Logger;

public class BaseCameraController
{
    private static final String TAG = BaseCameraController.class.getSimpleName();

    /**
     * Filled in the constructor with CAMERA plus WRITE_EXTERNAL_STORAGE, so camera checks and
     * requests also cover storage.
     */
    private String[] _cameraPermissions;
    private String[] _audioPermissions  = {
            Manifest.permission.RECORD_AUDIO
    };
    private String[] _photosPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
 
    protected IExtensionContext _extContext;
    private   Authorisation     _auth;
 
    /**
     * The context must be non-null, because isSupported and the subclasses dereference it.
     */
    public BaseCameraController( IExtensionContext context )
    {
        _extContext = context;
        _auth = new Authorisation( this._extContext );
        _cameraPermissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }
 
    public boolean isSupported()
    {
        PackageManager packageManager = _extContext.getActivity().getPackageManager();
        // On API 17 and later, FEATURE_CAMERA_ANY counts any camera, whether front, back or
        // external. Earlier levels only have FEATURE_CAMERA, which describes a back-facing camera,
        // so a device with only a front camera reports false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return packageManager.hasSystemFeature( PackageManager.FEATURE_CAMERA_ANY );
        }
        else
        {
            return packageManager.hasSystemFeature( PackageManager.FEATURE_CAMERA );
        }
    }

    /**
     * Get the authorisation status of a given type of authorisation
     */
    public String authorisationStatus( String type )
    {
        // Returns "authorised" when the permissions are granted and "should_explain" when the
        // helper says a rationale is due. It returns "not_determined" otherwise, including for any
        // unrecognised type. Type must not be null, because equals is called on it.
        Logger.d( TAG, "authorisationStatus( %s )", type );
        if (type.equals( "camera" ))
        {
            if (_auth.hasPermissions( _cameraPermissions ))
            {
                return "authorised";
            }
            else if (_auth.shouldExplainPermissions( this._cameraPermissions ))
            {
                return "should_explain";
            }
        }
        else if (type.equals( "audio" ))
        {
            if (_auth.hasPermissions( _audioPermissions ))
            {
                return "authorised";
            }
            else if (_auth.shouldExplainPermissions( this._audioPermissions ))
            {
                return "should_explain";
            }
        }
        else if (type.equals( "photos" ))
        {
            if (_auth.hasPermissions( _photosPermissions ))
            {
                return "authorised";
            }
            else if (_auth.shouldExplainPermissions( this._photosPermissions ))
            {
                return "should_explain";
            }
        }
        return "not_determined";
    }

    /**
     * Returns true if granted
     */
    public boolean hasAuthorisation( String type )
    {
        // An unrecognised type returns false rather than throwing.
        Logger.d( TAG, "hasAuthorisation( %s )", type );
        if (type.equals( "camera" ))
        {
            return _auth.hasPermissions( _cameraPermissions );
        }
        else if (type.equals( "audio" ))
        {
            return _auth.hasPermissions( _audioPermissions );
        }
        else if (type.equals( "photos" ))
        {
            return _auth.hasPermissions( _photosPermissions );
        }
        return false;
    }

    public boolean requestAuthorisation( String type )
    {
        // Each type passes its own name to requestPermissions along with its permission set. An
        // unknown type requests nothing and returns false.
        Logger.d( TAG, "requestAuthorisation( %s )", type );
        if (type.equals( "camera" ))
        {
            return _auth.requestPermissions( _cameraPermissions, type );
        }
        else if (type.equals( "audio" ))
        {
            return _auth.requestPermissions( _audioPermissions, type );
        }
        else if (type.equals( "photos" ))
        {
            return _auth.requestPermissions( _photosPermissions, type );
        }
        return false;
    }

    public boolean canOpenDeviceSettings()
    {
        // Always false in this class; the settings pair has no behaviour here.
        Logger.d( TAG, "canOpenDeviceSettings()" );
        return false;
    }

    public boolean openDeviceSettings()
    {
        Logger.d( TAG, "openDeviceSettings()" );
        return false;
    }
 
    public void dispose()
    {
    }

}
