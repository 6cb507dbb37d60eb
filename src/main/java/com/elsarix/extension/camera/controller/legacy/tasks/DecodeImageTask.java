/*
 * Decodes the compressed image bytes passed to execute into raw pixels on a background thread,
 * filling the byte array given to the constructor. The decoder reads horizontal strips and copies
 * every pixel as four bytes, so the target array must hold at least width × height × 4 bytes.
 * onPostExecute then dispatches a capture complete or capture error status event and, if a handler
 * was given, posts the Boolean result to it. Any error text reaches onPostExecute through
 * _message.
 */
package com.elsarix.extension.camera.controller.legacy.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.elsarix.extension.camera.CameraExtension;
import com.elsarix.extension.camera.events.CameraCaptureEvent;

public class DecodeImageTask extends AsyncTask<byte[], String, Boolean>
{
    /**
     * Receives the Boolean outcome as Message.obj after the status event has been dispatched; may
     * be null.
     */
    private Handler         _handler;
    private String          _message;
    /**
     * Filled in place from offset 0, row by row from top to bottom.
     */
    private byte[]          _pictureData;

    public DecodeImageTask(final byte[] pictureData, final Handler handler)
    {
        this._pictureData = pictureData;
        this._handler = handler;
    }


    @Override
    protected Boolean doInBackground(byte[]... params)
    {
        boolean success = false;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            BitmapRegionDecoder bmr = BitmapRegionDecoder.newInstance(params[0], 0, params[0].length, true);
            int w = bmr.getWidth();
            int h = bmr.getHeight();
            int o = 0;
            // Decode in horizontal strips to limit memory use
            int numRows = 10000;
            for (int y = 0; y < h; y += numRows) {
                // The last strip may be shorter: for a height of 25000 the strips are 10000, 10000
                // and 5000 rows.
                int nh = Math.min(numRows, h - y);
                Rect r = new Rect(0, y, w, y + nh);
                Bitmap b = bmr.decodeRegion(r, opts);
                if (b != null) {
                    for (int yy = 0; yy < nh; yy++) {
                        for (int xx = 0; xx < w; xx++) {
                            // Write each pixel as four bytes, lowest byte first
                            int color = b.getPixel(xx, yy);
                            // getPixel returns an ARGB int, so the bytes come out as blue, green,
                            // red, alpha.
                            _pictureData[o++] = (byte) (color & 0xff);
                            _pictureData[o++] = (byte) ((color >> 8) & 0xff);
                            _pictureData[o++] = (byte) ((color >> 16) & 0xff);
                            _pictureData[o++] = (byte) ((color >> 24) & 0xff);
                        }
                    }
                    b.recycle();
                }
            }
            bmr.recycle();
            success = true;
        }
        catch (Exception e)
        {
            // A null exception message becomes an empty string, so the error event always carries
            // text.
            _message = (e.getMessage() == null) ? "" : e.getMessage();
            e.printStackTrace();
        }

        return success;
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
        if (result)
        {
            if (CameraExtension.context != null)
            {
                CameraExtension.context.dispatchStatusEventAsync("image:capture:complete",
                        CameraCaptureEvent.formatForEvent());
            }

        }
        else
        {
            if (CameraExtension.context != null)
            {
                CameraExtension.context.dispatchStatusEventAsync("image:capture:error",
                        CameraCaptureEvent.formatForErrorEvent(_message));
            }
        }

        if (_handler != null)
        {
            Message reply = new Message();
            reply.obj = result;
            _handler.sendMessage(reply);
        }
    }


}
