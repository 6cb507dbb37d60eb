package com.transcoder.format;

import android.util.Size;

/**
 * Stand-in for the android-transcoder fork's MediaFormatStrategy (served by no registry here): what
 * a transcode should produce, namely the video bitrate and the length of the shorter side. Made by
 * MediaFormatStrategyPresets.
 */
public class MediaFormatStrategy {
    private final int mVideoBitrate;
    private final int mShortSide;

    MediaFormatStrategy(int videoBitrate, int shortSide) {
        mVideoBitrate = videoBitrate;
        mShortSide = shortSide;
    }

    /** Bits per second. */
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    /**
     * The output size for a width x height video: the shorter side becomes the short side, the
     * aspect ratio is kept, and both sides are rounded to even numbers (for 4:2:0 video). For
     * example 1280x720 with short side 480 gives 854x480.
     */
    public Size getOutputSize(int width, int height) {
        double scale = (double) mShortSide / Math.min(width, height);
        return new Size(even(width * scale), even(height * scale));
    }

    private static int even(double side) {
        return Math.max(2, 2 * (int) Math.round(side / 2));
    }
}
