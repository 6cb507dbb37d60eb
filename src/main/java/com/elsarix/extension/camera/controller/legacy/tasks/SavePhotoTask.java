/*
 * Writes the bytes passed to execute to a file in the public Pictures directory, under the name
 * given to the constructor, when external storage is mounted. The background step records the
 * file, its path and any error text in fields. onPostExecute then reads those fields on the UI
 * thread. It either broadcasts a media scan of the file and dispatches a save complete event with
 * the path, or it dispatches a save error event with the recorded text.
 */
package com.elsarix.extension.camera.controller.legacy.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.elsarix.extension.camera.CameraExtension;
import com.elsarix.extension.camera.events.CameraCaptureEvent;
import com.elsarix.extension.camera.utils.Errors;
import com.elsarix.extension.camera.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class SavePhotoTask extends AsyncTask<byte[], String, Boolean>
{
    public static final String      TAG         = "SavePhotoTask";
    /**
     * Read by onPostExecute; set only once storage has been found mounted.
     */
    private String                  _path       = "";
    private String                  _error      = "";
    private File                    _file;
    private String                  _filename;



    public SavePhotoTask( String filename )
    {
        Logger.d(TAG, "created");
        this._filename = filename;
    }


    @Override
    protected Boolean doInBackground(byte[]... params)
    {
        Logger.d(TAG, "doInBackground");
        boolean success = false;

        FileOutputStream fos = null;

        try
        {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                _file = new File(dir, _filename);
                _path = _file.getPath();

                // Opening the stream replaces any existing file with the same name.
                fos = new FileOutputStream( _path );
                fos.write( params[0] );
                fos.close();

                success = true;
            }
            else
            {
                // No exception is thrown here, so the unmounted case reports this fixed text.
                _error = "Cannot write to storage";
            }
        }
        catch (Exception e)
        {
            Errors.handleException(null, e);
            _error = e.getMessage();

            // A failed write still closes the file.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Exception closeError)
                {
                }
            }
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
            // _file is set whenever the result is true, because success is only set after the
            // write.
            Uri contentUri = Uri.fromFile( _file );
            mediaScanIntent.setData(contentUri);

            if (CameraExtension.context != null)
            {
                // The scan broadcast goes out before the complete event, and both are skipped when
                // no extension context exists.
                CameraExtension.context.getActivity().sendBroadcast(mediaScanIntent);
                CameraExtension.context.dispatchStatusEventAsync("image:save:complete",
                        CameraCaptureEvent.formatForEvent( _path ));
            }

        }
        else
        {
            if (CameraExtension.context != null)
            {
                CameraExtension.context.dispatchStatusEventAsync("image:save:error",
                        CameraCaptureEvent.formatForErrorEvent( _error ));
            }
        }
    }

}
