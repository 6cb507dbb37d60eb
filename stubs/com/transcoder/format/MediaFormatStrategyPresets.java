package com.transcoder.format;

/**
 * Stand-in for the android-transcoder fork's MediaFormatStrategyPresets (served by no registry
 * here). The MediaTranscoder stand-in keeps no audio, so the audio arguments are taken and unused.
 */
public final class MediaFormatStrategyPresets {
    private MediaFormatStrategyPresets() {
    }

    /**
     * H.264 video at videoBitrate bits per second whose shorter side is shortSide pixels.
     * audioBitrate and audioChannels (-1 for "as is") are ignored.
     */
    public static MediaFormatStrategy createAndroidDynamicStrategy(int videoBitrate, int audioBitrate,
            int audioChannels, int shortSide) {
        return new MediaFormatStrategy(videoBitrate, shortSide);
    }
}
