/*
 * Resolves a destination path in the public Movies directory for the file name given to the
 * constructor, taking a source path as the first argument to execute. It records an error text
 * while the result is false. onPostExecute then either broadcasts a media scan for the destination
 * and dispatches a video save event, or it dispatches a save error event built from code -20 and
 * the recorded text. Fields written in doInBackground are read in onPostExecute.
 */
package com.elsarix.extension.camera.controller.legacy.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.elsarix.extension.camera.CameraExtension;
import com.elsarix.extension.camera.events.VideoRecordEvent;
import com.elsarix.extension.camera.utils.Errors;
import com.elsarix.extension.camera.utils.Logger;

import java.io.File;

public class SaveVideoTask extends AsyncTask<String, Void, Boolean>
{
    public static final String      TAG         = "SaveVideoTask";
    private String                  _filename   = "";
    private String                  _destinationPath  = "";
    private String                  _sourcePath = "";
    private String                  _error      = "";

    public SaveVideoTask( String filename )
    {
        Logger.d(TAG, "created");
        this._filename = filename;
    }


    @Override
    protected Boolean doInBackground(String... params)
    {
        // The source path is only logged here.
        _sourcePath = params[0];
        Logger.d(TAG, String.format("doInBackground( %s ) -> %s", _sourcePath, this._filename ));
        boolean success = false;
        try
        {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                File destination = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES ),
                                             this._filename );
                // Stays empty when storage is not mounted.
                _destinationPath = destination.getPath();
            }
            if (!success)
            {
                _error = "Cannot write to storage";
            }
        }
        catch (Exception e)
        {
            Errors.handleException(e);
            _error = e.getMessage();
        }

        return success;
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
        if (result)
        {
            // Notify the gallery application
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile( new File( _destinationPath ) );
            mediaScanIntent.setData(contentUri);
            CameraExtension.context.getActivity().sendBroadcast(mediaScanIntent);

            // Exceptions from dispatching are swallowed, so a failed notification does not escape
            // onPostExecute.
            try
            {
                if (CameraExtension.context != null)
                {
                    CameraExtension.context.dispatchStatusEventAsync("video:savetocameraroll", "");
                }
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            try
            {
                if (CameraExtension.context != null)
                {
                    // VideoRecordEvent formats the code -20 and the recorded text into the event
                    // payload.
                    CameraExtension.context.dispatchStatusEventAsync("video:savetocameraroll:error", VideoRecordEvent.formatErrorForEvent(-20, _error));
                }
            }
            catch (Exception e)
            {
            }
        }
    }



}
