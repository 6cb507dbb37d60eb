/*
 * Entry point AIR uses to create the camera context. The newest context is stored in a public
 * static field, and dispose() disposes that context.
 */
package com.elsarix.extension.camera;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class CameraExtension
        implements FREExtension
{
	public static String                ID          = "com.elsarix.Camera";

    public static CameraContext context = null;
	
	@Override
	public void initialize()
	{
	}

	@Override
	public void dispose()
	{
        context.dispose();
	}

	@Override
	public FREContext createContext( String contextType )
	{
		return context = new CameraContext();
	}

}
