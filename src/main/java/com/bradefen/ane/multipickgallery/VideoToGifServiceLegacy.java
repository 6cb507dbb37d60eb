/*
 * Turns a video file into an animated GIF on a background worker thread. Callers use startMaking,
 * which packs the source path, output path, section bounds, frame rate and minimum size into an
 * intent. onHandleIntent unpacks these with defaults, handleTask caps the frame rate, and
 * generateGIF samples frames, scales them and feeds them to the GIF encoder. Outcomes are reported
 * as MultiPickGalleryContext events for completion, failure or an unreadable duration.
 */
package com.bradefen.ane.multipickgallery;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.waynejo.androidndkgif.GifEncoder;

import java.io.IOException;

public class VideoToGifServiceLegacy extends IntentService {
	
	public static final String ACTION_MAKE_GIF = "com.bradefen.ane.multipickgallery.gif.action.MAKE_GIF";
	
	public static final String EXTRA_FILE
	= "file";
	
	public static final String EXTRA_SUCCESS
	= "success";
	
	private static final String EXTRA_FROM_FILE
	= "com.bradefen.ane.multipickgallery.gif.extra.FROM_FILE";
	
	private static final String EXTRA_TO_FILE
	= "com.bradefen.ane.multipickgallery.gif.extra.TO_FILE";
	
	private static final String EXTRA_FROM_POSITION
	= "com.bradefen.ane.multipickgallery.gif.extra.FROM_POSITION";
	
	private static final String EXTRA_TO_POSITION
	= "com.bradefen.ane.multipickgallery.gif.extra.TO_POSITION";
	
	private static final String EXTRA_FRAMES
	= "com.bradefen.ane.multipickgallery.gif.extra.FPS";
	
	private static final String EXTRA_MINIMUM
	= "com.bradefen.ane.multipickgallery.gif.extra.MINIMUM";
	
	public VideoToGifServiceLegacy() {		
		super("VideoToGifServiceLegacy");
	}
	
	/**
	 * Only queues the work; the conversion runs later on the service's worker thread, so callers
	 * learn the result from the dispatched events rather than from this call.
	 */
	public static void startMaking(Context context, String fromFile, String toFile, int fromPosition, int toPosition, int fps, int minimum) {
		Intent intent = new Intent(context, VideoToGifServiceLegacy.class);
		intent.setAction(ACTION_MAKE_GIF);
		intent.putExtra(EXTRA_FROM_FILE, fromFile );
		intent.putExtra(EXTRA_TO_FILE, toFile );
		intent.putExtra(EXTRA_FROM_POSITION, fromPosition );
		intent.putExtra(EXTRA_TO_POSITION, toPosition );
		intent.putExtra(EXTRA_FRAMES, fps );
		intent.putExtra(EXTRA_MINIMUM, minimum );
		context.startService(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_MAKE_GIF.equals(action)) {
				final String fromFile = intent.getStringExtra(EXTRA_FROM_FILE);
				final String toFile = intent.getStringExtra(EXTRA_TO_FILE);
				final int fromPosition = intent.getIntExtra(EXTRA_FROM_POSITION, 0);
				final int toPosition = intent.getIntExtra(EXTRA_TO_POSITION, 0);
				// A missing frame rate defaults to 24, the same value handleTask uses as its
				// ceiling.
				final int fps = intent.getIntExtra(EXTRA_FRAMES, 24);
				final int minimum = intent.getIntExtra(EXTRA_MINIMUM, 0);
				handleTask(fromFile, toFile, fromPosition, toPosition, fps, minimum);
			}
		}
	}
	
	/**
	 * Handle this in the background
	 */
	private void handleTask(String fromFile, String toFile, int fromPosition, int toPosition, int fps, int minimum) {
		// For example, a requested 30 fps becomes 24, which gives generateGIF a frame delay of
		// 1000/24 = 41 ms.
		if( fps > 24 ) {
			fps = 24;
		}
		
		try{
			generateGIF(fromFile, toFile, fromPosition, toPosition, fps, minimum);
		} catch(IOException e) {
			e.printStackTrace();
			MultiPickGalleryContext.dispatchEventGifCreationFailed();
		}
	}
	
	public void generateGIF(String fileLocation, String outputGifPath, int fromPosition, int toPosition, int maxframes, int desireMinSize ) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(fileLocation);
		// A time of -1 lets the retriever choose a representative frame; it is used here only to
		// learn the video's dimensions.
		Bitmap sampleBitmap = retriever.getFrameAtTime(-1);

		if( sampleBitmap == null ) {
			retriever.release();
			MultiPickGalleryContext.dispatchEventGifCreationFailed();
			stopSelf();
			return;
		}

		int width = sampleBitmap.getWidth();
		int height = sampleBitmap.getHeight();

		// Shrinks so the shorter side equals desireMinSize, keeping the aspect ratio: 1920x1080
		// with 480 gives ratio 2.25 and an output of 853x480.
		if(desireMinSize > 0 && (desireMinSize < width || desireMinSize < height)) {
			int minDimension = Math.min(width, height);
			double ratio = minDimension/(double)desireMinSize;
			if(ratio > 1.0){
				width = (int)(width / ratio);
				height = (int)(height / ratio);
			}
		}
		
		String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if( timeString == null ) {
			retriever.release();
			MultiPickGalleryContext.dispatchEventGifUnableToLoad();
			return;
		}
		
		// The usable length is the reported duration minus 300 ms.
		int timeLong = 300;
		int actualTime = Integer.parseInt(timeString) - timeLong;
		int sectionPeriod;
		// A toPosition of 0 selects the whole usable length from the start, and a toPosition past
		// the usable length is clamped to it.
		if( toPosition != 0 ) {
			if( toPosition > actualTime ) {
				sectionPeriod = actualTime;
			} else {
				sectionPeriod = toPosition - fromPosition*1000;
			}
		} else {
			fromPosition = 0;
			sectionPeriod = actualTime;
		}

		// For example, a 5000 ms section at 10 fps gives 50 frames, and a usable length of 9700 ms
		// then gives an interval of 194.
		int numberOfFrames = sectionPeriod * maxframes / 1000;
		int timeInterval = actualTime / numberOfFrames;
		int delay = 1000/maxframes;
		
		GifEncoder gifEncoder = new GifEncoder();
		gifEncoder.init(width, height, outputGifPath, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
		
		Bitmap bitmap;
		Bitmap bit;
		for (int i=1; i<=numberOfFrames; i++) {
			// getFrameAtTime takes microseconds, hence the factor of 1000 on the millisecond
			// interval.
			bit = retriever.getFrameAtTime(fromPosition + i*1000*timeInterval);
			// Stops at the first frame the retriever cannot return, so the GIF keeps only the
			// frames encoded so far.
			if( bit == null ) {
				break;
			}
			bitmap = Bitmap.createScaledBitmap(bit, width, height, false);
			// Each source bitmap and its scaled copy are recycled right after use, so decoded
			// frames do not build up in memory during the loop.
			bit.recycle();
			
			gifEncoder.encodeFrame(bitmap, delay);
			bitmap.recycle();
		}
		retriever.release();
		// The retriever and encoder are released before completion is dispatched.
		gifEncoder.close();
		MultiPickGalleryContext.dispatchEventGifCreationComplete();
	}
	
}
