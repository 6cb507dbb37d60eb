/*
 * Copies the first plane of a captured Image into the result, records the image size, optionally
 * writes those bytes to a timestamped file in the public Pictures directory, then closes the
 * image. Outcomes are reported through the extension context: a save-complete or save-error event
 * when saving is requested, then capture-complete. With a null context the work still happens but
 * no events are dispatched.
 */
package com.elsarix.extension.camera.controller.camera2.tasks;

import android.media.Image;
import android.os.Environment;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.CaptureImageRequest;
import com.elsarix.extension.camera.controller.camera2.CaptureImageResult;
import com.elsarix.extension.camera.events.CameraCaptureEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProcessImageCaptureTask implements Runnable
{
    public static final String TAG = "ProcessImageCaptureTask";


    private final CaptureImageRequest   _request;
    private final CaptureImageResult    _result;
    private final IExtensionContext     _extContext;

    private final Image   _image;
    private final String  _filename;

    private String  _path = "";
    private File    _file;


    public ProcessImageCaptureTask( Image image, CaptureImageRequest request, CaptureImageResult result, IExtensionContext extContext )
    {
        _image = image;
        _request = request;
        _result = result;
        _extContext = extContext;


        // The name is fixed when the task is built, not when it runs, and the fixed locale keeps
        // its digits and layout independent of the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.UK);
        Date now = new Date();
        _filename = formatter.format(now) + ".jpg";
    }


    @Override
    public void run()
    {
        // The bytes must be copied out here, before the image is closed at the end of run, because
        // an Image's plane buffers cannot be used after close.
        ByteBuffer buffer = _image.getPlanes()[ 0 ].getBuffer();
        // The array is sized from the bytes remaining in the plane buffer, so the following get
        // copies the plane from its current position to its limit.
        byte[] bytes = _result.allocateBytes( buffer.remaining() );
        buffer.get(bytes);

        _result.setWidth( _image.getWidth() );
        _result.setHeight( _image.getHeight() );


        //
        //  Save if required
        //
        if ( _request.saveToCameraRoll )
        {
            FileOutputStream output = null;
            boolean saved = false;
            try {
                // When external storage is not mounted nothing is written and saved stays false,
                // so the error event is sent instead of an exception being thrown.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    _file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), _filename);

                    _path = _file.getPath();
                    // The path is recorded in the result before the write, so it stays set even if
                    // opening or writing the file then throws.
                    _result.setFilename( _path );
                    output = new FileOutputStream(_file);
                    output.write( bytes );
                    saved = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The outcome is decided by whether the write succeeded, not by whether close
                // succeeded.
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Because this runs in finally, exactly one of the two save events is dispatched
                // every time the save branch is entered, including when the write throws.
                if (saved) {
                    if (_extContext != null) {
                        _extContext.dispatchEvent("image:save:complete", CameraCaptureEvent.formatForEvent(_path));
                    }
                }
                else
                {
                    if (_extContext != null) {
                        _extContext.dispatchEvent("image:save:error", CameraCaptureEvent.formatForErrorEvent("save failed"));
                    }
                }
            }
        }


        //
        //  Clean up and dispatch
        //
        _image.close();

        // Sent after any save event and whatever the save outcome, so listeners see capture
        // completion last.
        if (_extContext != null) {
            _extContext.dispatchEvent("image:capture:complete", CameraCaptureEvent.formatForEvent());
        }
    }

}
