package com.tam.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the FrameGrabber of the "com.tam.media" library (MediaCodec and GL based, served by
 * no registry here). It hands on to JCodec, which reads H.264 in MP4 in plain Java. Unlike the
 * original, init() opens the video at once rather than on a GL thread, and the video track's
 * rotation is not applied. No member throws: a failure gives null frames.
 */
public class FrameGrabber {
    private String mPath;
    private int mWidth;
    private int mHeight;
    private FileChannelWrapper mChannel;
    private FrameGrab mGrab;
    private double mDurationSec;

    public void setDataSource(String path) {
        mPath = path;
    }

    /** The size of the bitmaps getFrameAtTime returns. */
    public void setTargetSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void init() {
        release();
        try {
            mChannel = NIOUtils.readableChannel(new File(mPath));
            mGrab = FrameGrab.createFrameGrab(mChannel);
            mDurationSec = mGrab.getVideoTrack().getMeta().getTotalDuration();
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    /**
     * The frame shown at timeUs microseconds, scaled to the target size, as a new ARGB_8888 bitmap;
     * null past the end of the video or when the video can't be read.
     */
    public Bitmap getFrameAtTime(long timeUs) {
        if (mGrab == null || timeUs >= mDurationSec * 1000000) {
            return null;
        }
        try {
            Picture picture = mGrab.seekToSecondPrecise(timeUs / 1000000.0).getNativeFrame();
            if (picture == null) {
                return null;
            }
            BufferedImage scaled = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(AWTUtil.toBufferedImage(picture), 0, 0, mWidth, mHeight, null);
            graphics.dispose();
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(scaled.getRGB(0, 0, mWidth, mHeight, null, 0, mWidth), 0, mWidth, 0, 0,
                    mWidth, mHeight);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void release() {
        mGrab = null;
        if (mChannel != null) {
            try {
                mChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mChannel = null;
        }
    }
}
