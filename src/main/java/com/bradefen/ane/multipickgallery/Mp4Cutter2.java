package com.bradefen.ane.multipickgallery;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Mp4Cutter2 {

    /**
     * Start is moved back to the previous sync sample and end forward to the next one, or to the
     * track's end when none follows, so the output can be longer than requested. With sync
     * samples at 0s, 2s and 4s, a request for 1000–3000 ms gives 0s–4s.
     */
    public static void startTrim(String inputMp4Path, String outPutPath, int startMs, int endMs) throws IOException {
        FileDataSourceImpl dataSource = new FileDataSourceImpl(inputMp4Path);
        Movie movie = MovieCreator.build(dataSource);
        Matrix matrixMovie = movie.getMatrix();
        List<Track> tracks = movie.getTracks();
        // The original tracks are cleared and re-added below as cropped copies.
        movie.setTracks(new LinkedList<Track>());
        // Converts milliseconds to seconds, e.g. 1500 becomes 1.5.
        double startTime1 = (startMs) / 1000.0;
        double endTime1 = (endMs) / 1000.0;

        boolean timeCorrected = false;

        // Here we try to find a track that has sync samples. Since we can only start decoding
        // at such a sample we SHOULD make sure that the start of the new fragment is exactly
        // such a frame
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                if (timeCorrected) {
                    // This exception here could be a false positive in case we have multiple tracks
                    // with sync samples at exactly the same positions. E.g. a single movie containing
                    // multiple qualities of the same video (Microsoft Smooth Streaming file)

                    throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                }
                startTime1 = correctTimeToSyncSample(track, startTime1, false);
                endTime1 = correctTimeToSyncSample(track, endTime1, true);
                timeCorrected = true;
            }
        }
        for (Track track : tracks) {

            long currentSample = 0;
            double currentTime = 0;
            // These become the last samples starting at or before the start and end times; the
            // end becomes the sample count when the track ends by the end time. The start stays
            // -1 for a track with no samples.
            long startSample1 = -1;
            long endSample1 = -1;
            for (int i = 0; i < track.getSampleDurations().length; i++) {
                long delta = track.getSampleDurations()[i];

                if (currentTime <= startTime1) {
                    // current sample is still before the new starttime
                    startSample1 = currentSample;
                }
                if (currentTime <= endTime1) {
                    // current sample is after the new start time and still before the new endtime
                    endSample1 = currentSample;
                } else {
                    // current sample is after the end of the cropped video
                    break;
                }
                // Converts the duration from timescale units to seconds. For example, 1001 at
                // timescale 30000 is about 0.0334 s.
                currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                currentSample++;
            }
            if (currentTime <= endTime1) {
                endSample1 = currentSample;
            }
            movie.addTrack(new CroppedTrack(track, startSample1, endSample1));
        }
        Container out = new DefaultMp4Builder().build(movie);
        MovieHeaderBox mvhd = Path.getPath(out, "moov/mvhd");
        // Copies the source movie's matrix into the new header so its display orientation is kept.
        mvhd.setMatrix(matrixMovie);
        File f = new File(outPutPath);
        if (!f.exists()) {
            f.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(outPutPath);
        WritableByteChannel fc = fos.getChannel();
        // Write errors reach the caller once the output is closed.
        try {
        out.writeContainer(fc);
        } finally {
            fc.close();
            fos.close();
            dataSource.close();
        }

        dataSource.close();
    }



    /**
     * With next false, returns the last sync-sample time at or before cutHere; with next true, the
     * first one after it. If cutHere is past every sync sample, returns the last one, or with next
     * true the track's end.
     */
    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samples always start with 1 but we start with zero therefore +1
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        // Because this starts at 0, a backward cut before the first sync sample lands on 0.
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return next ? currentTime : timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }
}
