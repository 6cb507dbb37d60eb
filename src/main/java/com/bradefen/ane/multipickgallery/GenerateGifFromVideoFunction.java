package com.bradefen.ane.multipickgallery;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.util.UUID;

/**
 * Builds output and poster paths under the app folder and starts either a GIF conversion or a
 * video resize. Arguments: 0 source path, 1 GIF flag, 5 and 6 width and height, 7 duration in
 * seconds, 8 frame rate, optional 9 bitrate.
 */
public class GenerateGifFromVideoFunction implements FREFunction {
	private String TAG = "MultiPickGalleryANE";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		MultiPickGalleryContext aneContext = (MultiPickGalleryContext) context;
		try {
			String videoPath = args[0].getAsString();
			boolean convertToGif = args[1].getAsBool();

			// GIF width and height
			int width = args[5].getAsInt();
			int height = args[6].getAsInt();
			
			int GifDuration = args[7].getAsInt();
			int iVideoFrameRate = args[8].getAsInt();
			// The smaller side is passed on as minimum, e.g. 640 by 480 gives 480.
			int minSide = Math.min(width, height);
			String validFolder = ANEUtils.getValidFolder(context.getActivity(),
					MultiPickGalleryContext.EVENTER_FOLDER);
			// GIF get out path
			String directory = validFolder
					+ File.separator + (convertToGif ? "Gif" : "Video");
			// create poster frame path
			String posterDir = validFolder
					+ File.separator + (convertToGif ? "Gif" : "Poster");
			// The file name is a random UUID, so no two calls share one.
			String fileName = directory + File.separator
					+ UUID.randomUUID();
			// create video path
			String outputPath = fileName + (convertToGif ? ".gif" : ".mp4");
			// create poster frame path
			fileName = posterDir + File.separator
					+ UUID.randomUUID();
			// In GIF mode the poster goes in the same folder as the output and also ends in
			// ".gif".
			String finalPosterFramePath = fileName
					+ (convertToGif ? ".gif" : ".jpg");

			File defaultLocation = new File(directory);
			if (!defaultLocation.exists()) {
				defaultLocation.mkdirs();
			}

			defaultLocation = new File(posterDir);
			if (!defaultLocation.exists()) {
				defaultLocation.mkdirs();
			}

			// create a .nomedia file on this folder to remove the
			// images from the mediainfo cache
			defaultLocation = new File(directory + File.separator + ".nomedia");
			if (!defaultLocation.exists()) {
				defaultLocation.createNewFile();
			}

			Log.v(TAG, "path: " + outputPath);

			// GIF
			if (convertToGif) {
				aneContext.setVideoToGifOutPath(outputPath);
				aneContext.setVideoFromPath(videoPath);
				// the timing arguments are read but not used; conversion starts at 0
				args[2].getAsInt();
				args[3].getAsInt();
				args[4].getAsInt();
				// Duration is passed in milliseconds, e.g. 5 seconds becomes 5000.
				aneContext.makeGifFromVideo(videoPath, outputPath, 0, GifDuration * 1000, iVideoFrameRate, minSide);
			} else {
				// Video
				aneContext.setVideoToGifOutPath(outputPath);
				aneContext.setVideoPosterOutPath(finalPosterFramePath);
				// the timing arguments are read but not used; resizing starts at 0
				args[2].getAsInt();
				args[3].getAsInt();
				args[4].getAsInt();
				
				// Bitrate is 8 unless a tenth argument is given.
				int bitrate = 8;
				if(args.length > 9) {
					bitrate = args[9].getAsInt();
				}
				aneContext.resizeVideo(videoPath, outputPath, 0,
						GifDuration * 1000, iVideoFrameRate, minSide,
						finalPosterFramePath, bitrate);
			}
		} catch (FREWrongThreadException e) {
			Log.e(TAG, e.toString());
			MultiPickGalleryContext.dispatchEventGifCreationFailed();
		} catch (FREInvalidObjectException e) {
			Log.e(TAG, e.toString());
			MultiPickGalleryContext.dispatchEventGifCreationFailed();
		} catch (FRETypeMismatchException e) {
			Log.e(TAG, e.toString());
			MultiPickGalleryContext.dispatchEventGifCreationFailed();
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
			MultiPickGalleryContext.dispatchEventGifCreationFailed();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			MultiPickGalleryContext.dispatchEventGifCreationFailed();
		}

		// Always returns null; errors are logged and sent as VIDEO_LOADING_ERROR, and results are
		// read later through the getter functions.
		return null;
	}
}
