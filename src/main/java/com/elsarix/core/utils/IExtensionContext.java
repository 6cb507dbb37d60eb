package com.elsarix.core.utils;

import android.app.Activity;

/**
 * What the controllers and devices need from the extension context: the AIR app's activity and a
 * way to send status events back to ActionScript.
 */
public interface IExtensionContext
{
    Activity getActivity();

    /**
     * Sends a status event to ActionScript; safe to call from any thread.
     */
    void dispatchEvent( String code, String data );
}
