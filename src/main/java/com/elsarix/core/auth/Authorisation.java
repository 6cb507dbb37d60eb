package com.elsarix.core.auth;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.elsarix.core.utils.IExtensionContext;

import org.json.JSONObject;

/**
 * Runtime permission checks and requests against the AIR app's activity. Below API 23 every
 * permission in the manifest is granted at install, so the checks pass and nothing is requested.
 */
public class Authorisation
{
    /**
     * Sent with {"type":…, "status":…} once a request has been answered. The status is
     * "authorised", "should_explain" (denied, the app may explain and ask again) or "denied".
     */
    public static final String AUTHORISATION_CHANGED = "authorisation:changed";

    private static final int REQUEST_CODE = 0x0CA3;

    private IExtensionContext _extContext;

    public Authorisation( IExtensionContext context )
    {
        _extContext = context;
    }

    /**
     * True when every one of the permissions is granted.
     */
    public boolean hasPermissions( String[] permissions )
    {
        Activity activity = _extContext.getActivity();
        for (String permission : permissions)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the system advises explaining any of the permissions before asking again, that is
     * after the user has denied it once without choosing not to be asked again.
     */
    public boolean shouldExplainPermissions( String[] permissions )
    {
        Activity activity = _extContext.getActivity();
        for (String permission : permissions)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.shouldShowRequestPermissionRationale( permission ))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the user for the permissions and returns whether the request was made. The answer goes
     * to the AIR activity's own onRequestPermissionsResult, which the extension cannot override.
     * The system's permission dialog pauses that activity, so the answer is read from the granted
     * permissions when the activity resumes, and sent as AUTHORISATION_CHANGED tagged with type.
     * Permissions that are already granted are answered at once.
     */
    public boolean requestPermissions( final String[] permissions, final String type )
    {
        final Activity activity = _extContext.getActivity();
        if (activity == null)
        {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermissions( permissions ))
        {
            dispatchResult( permissions, type );
            return true;
        }

        activity.getApplication().registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityResumed( Activity resumed )
            {
                if (resumed == activity)
                {
                    activity.getApplication().unregisterActivityLifecycleCallbacks( this );
                    dispatchResult( permissions, type );
                }
            }

            @Override
            public void onActivityCreated( Activity a, Bundle savedInstanceState ) {}

            @Override
            public void onActivityStarted( Activity a ) {}

            @Override
            public void onActivityPaused( Activity a ) {}

            @Override
            public void onActivityStopped( Activity a ) {}

            @Override
            public void onActivitySaveInstanceState( Activity a, Bundle outState ) {}

            @Override
            public void onActivityDestroyed( Activity a ) {}
        } );
        activity.requestPermissions( permissions, REQUEST_CODE );
        return true;
    }

    private void dispatchResult( String[] permissions, String type )
    {
        String status = "denied";
        if (hasPermissions( permissions ))
        {
            status = "authorised";
        }
        else if (shouldExplainPermissions( permissions ))
        {
            status = "should_explain";
        }
        _extContext.dispatchEvent( AUTHORISATION_CHANGED,
                                   "{\"type\":" + JSONObject.quote( type ) + ",\"status\":\"" + status + "\"}" );
    }

}
