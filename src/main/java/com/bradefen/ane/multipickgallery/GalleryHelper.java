/*
 * Reads image and video rows from the Android media store in windows of rows, keeps those inside
 * an optional date range and outside the plugin's own output folder, and hands them on as one list
 * sorted newest first. fetch resets the read positions, then on a worker thread calls the image
 * step until its done flag is set, then the video step the same way. Each step opens its cursor
 * when its step counter is 0 and otherwise resumes from the saved index. Both steps append to one
 * shared chunk list, which is sorted into medias and turned into MediaModel objects by
 * mediaLoaded.
 */
package com.bradefen.ane.multipickgallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class GalleryHelper {
	private static final String TAG = "GalleryHelper";
	/**
	 * Maximum rows read per step call; with 60 rows, the steps read indices 0–24, 25–49 and 50–59,
	 * and the third step sets the done flag.
	 */
	private static final int CURSOR_WINDOW_SIZE = 25;
	
	/**
	 * Largest media store id seen by either step; it only grows, and fetch does not reset it.
	 */
	private long lastId;

	/**
	 * Date filtering applies only when both bounds are set, and both bounds are exclusive; images
	 * are tested on DATE_TAKEN, videos on the file's modification time.
	 */
	private Date mStartDate;
	private Date mEndDate;

	public Date getStartDate() {
		return mStartDate;
	}

	public void setStartDate(Date mStartDate) {
		this.mStartDate = mStartDate;
	}

	public Date getEndDate() {
		return mEndDate;
	}

	public void setEndDate(Date mEndDate) {
		this.mEndDate = mEndDate;
	}

	/**
	 * Written only at the end of the fetch thread, after sorting, and read by mediaLoaded on that
	 * same thread.
	 */
	public ArrayList<MediaItem> medias = new ArrayList<MediaItem>();
	private Context mContext;

	/**
	 * Holds kept images and videos across every step of one fetch; the video thumbnail pass finds
	 * the current step's videos at its tail, so nothing else may append to it between those lines.
	 */
	private ArrayList<MediaItem> mCurrentChunkMediaItems = new ArrayList<MediaItem>();
	/**
	 * A value of 0 makes the next image step open a fresh cursor, and any other value reuses the
	 * open one; it returns to 0 once the last row is read.
	 */
	private int mImagesInitializationStep = 0;
	/**
	 * Cursor position of the next image row to read; the next step resumes its loop from here.
	 */
	private int mImageCursorLastIndex = 0;

	/**
	 * Stays open between steps and is closed and set to null after the last row.
	 */
	private Cursor mStepImagecursor = null;

	private boolean mImagesAreInitialized = false;

	/* video load automation */

	private Cursor mStepVideocursor;
	private int mVideosCursorLastIndex;
	private boolean mVideosAreInitialized = false;
	/**
	 * Plays the same role for videos as the image step counter, including the reset to 0 when
	 * done.
	 */
	private int mVideosInitializationStep;

	public GalleryHelper(Context context) {
		mContext = context;
	}

	/**
	 * Clears medias and the read positions at once, then reads everything on a new thread, so
	 * medias is refilled and mediaLoaded runs off the caller's thread.
	 */
	public void fetch() {
		// Only the read indexes need resetting here, because a finished pass has already set both
		// step counters back to 0.
		medias.clear();
		mImagesAreInitialized = false;
		mImageCursorLastIndex = 0;
		mVideosAreInitialized = false;
		mVideosCursorLastIndex = 0;
		Runnable fetchRunnable = new Runnable() {

			@Override
			public void run() {

				// Images are read completely before videos, so the chunk list holds both kinds by
				// the time it is sorted.
				while (!mImagesAreInitialized) {
					initializeImagesStepByStep();
				}

				while (!mVideosAreInitialized) {
					initializeVideosStepByStep();
				}

				// medias is cleared again and then receives the whole chunk list sorted newest
				// first; the chunk list is emptied so that the next fetch starts empty.
				medias.clear();
				Collections.sort(mCurrentChunkMediaItems, dateComparator);
				medias.addAll(mCurrentChunkMediaItems);
				mCurrentChunkMediaItems.clear();
				mediaLoaded();
			}
		};
		Thread t = new Thread(fetchRunnable);
		t.start();
	}

	public void initializeVideosStepByStep() {
		// Only the first step of a pass opens the cursor, ordered by newest modification first;
		// later steps reuse it.
		if (mVideosInitializationStep == 0) {
			String[] VIDEO_PROJECTION = {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_MODIFIED, };
			String[] VIDEO_PROJECTION2 = {
					MediaStore.Video.Media._ID,
					android.provider.MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DATE_MODIFIED,

					MediaStore.Video.VideoColumns.WIDTH,
					MediaStore.Video.VideoColumns.WIDTH,
					MediaStore.Video.VideoColumns.HEIGHT,

					MediaStore.Video.VideoColumns.DURATION
			};
			mStepVideocursor = android.provider.MediaStore.Images.Media.query(
					mContext.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					VIDEO_PROJECTION2, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
		}

		if (mStepVideocursor != null) {

			// videoIds collects the ids kept in this step; chunkVideoIds collects those among them
			// that still lack a thumbnail.
			ArrayList<Integer> videoIds = new ArrayList<Integer>();
			ArrayList<Integer> chunkVideoIds = new ArrayList<Integer>();

			int idColumnIndex = mStepVideocursor.getColumnIndex(MediaStore.Video.Media._ID);
			int count = mStepVideocursor.getCount();
			Log.e(TAG, "Count: " + Integer.toString(count));
			boolean checkDate = false;
			if ((mStartDate != null) && (mEndDate != null)) {
				checkDate = true;
			}

			// Paths that start with this folder are skipped; the GIF and video functions write
			// their outputs under it.
			String folderName = ANEUtils.getValidFolder(mContext, MultiPickGalleryContext.EVENTER_FOLDER);
			int dataColumnIndex = mStepVideocursor
					.getColumnIndex(android.provider.MediaStore.Video.Media.DATA);
			int durationColumnIndex = mStepVideocursor
					.getColumnIndex(android.provider.MediaStore.Video.Media.DURATION);

			int counter = CURSOR_WINDOW_SIZE;
			for (int i = mVideosCursorLastIndex; i < count; i++) {
				if (counter <= 0) {
					break;
				}
				mStepVideocursor.moveToPosition(i);
				int id = mStepVideocursor.getInt(idColumnIndex);
				MediaItem mediaItem = new MediaItem();
				mediaItem.isImage = false;
				mediaItem.duration = mStepVideocursor
						.getLong(durationColumnIndex);
				Log.w("duration", String.valueOf(mediaItem.duration));
				mediaItem.path = mStepVideocursor.getString(dataColumnIndex);
				mediaItem.id = id;
				File mediaFile = new File(mediaItem.path);
				// creationDate comes from the file on disk; File.lastModified gives 0 for a
				// missing file, which then sorts after any real date.
				mediaItem.creationDate = mediaFile.lastModified();
				Date mediaDate = new Date(mediaFile.lastModified());
				if (checkDate) {
					mediaItem.shouldBeAddedToCollection = mediaDate
							.after(mStartDate)
							&& mediaDate.before(mEndDate);
				}
				// if bigger last id update
				if (this.lastId < id) {
					this.lastId = id;
				}

				// With no date range, every row passes the date test; a row under folderName is
				// dropped either way.
				boolean shouldAdd = mediaItem.shouldBeAddedToCollection
						|| !checkDate;
				shouldAdd = shouldAdd && !mediaItem.path.startsWith(folderName);
				if (shouldAdd) {
					mCurrentChunkMediaItems.add(mediaItem);
					videoIds.add(id);
				}
				mVideosCursorLastIndex = i + 1;
				counter--;
			}

			// Looks up existing thumbnails for the videos kept in this step only.
			HashMap<Integer, String> thumbnails = getVideoThumbnailPaths(TextUtils
					.join(",", videoIds));
			// set thumbnail path where already exist
			int videosCount = mCurrentChunkMediaItems.size();
			// This step's videos were appended last, so they sit at the tail: with 10 items and 3
			// new videos, indices 9, 8 and 7 are checked.
			for (int i = 1; i <= videoIds.size(); i++) {
				MediaItem item = mCurrentChunkMediaItems.get(videosCount - i);
				if (!thumbnails.containsKey(item.id)) {
					chunkVideoIds.add(item.id);
					continue;
				}

				String thumbnailPath = thumbnails.get(item.id);
				item.thumbnailPath = thumbnailPath;
			}
			// check for those that do not have thumbnails and generate them and
			// re-fetch
			if (chunkVideoIds.size() > 0) {
				int idsLength = chunkVideoIds.size();
				for (int i = 0; i < idsLength; i++) {
					getVideoThumbnailBitmap(chunkVideoIds.get(i));
				}
				// re-fetch thumbnails
				HashMap<Integer, String> generatedThumbnails = getVideoThumbnailPaths(TextUtils
						.join(",", chunkVideoIds));

				int mediasCount = mCurrentChunkMediaItems.size();
				// Scans the whole chunk list, but sets only videos still lacking a path; an id
				// absent from generatedThumbnails stays null.
				for (int j = 0; j < mediasCount; j++) {
					MediaItem item = mCurrentChunkMediaItems.get(j);
					if (!item.isImage && item.thumbnailPath == null) {
						item.thumbnailPath = generatedThumbnails.get(item.id);
					}
				}
			}

			mVideosInitializationStep++;
			// Done once the next index is past the final row; the cursor is closed and the step
			// counter reset.
			if (mVideosCursorLastIndex >= count) {
				mStepVideocursor.close();
				mStepVideocursor = null;
				mVideosInitializationStep = 0;
				mVideosAreInitialized = true;
			}
		} else {
			// No cursor came back, so the videos count as done with nothing added.
			mVideosAreInitialized = true;
		}
	}

	public String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA,
			MediaStore.Video.Thumbnails.VIDEO_ID };

	/**
	 * Maps video id to thumbnail file path for a comma-joined id list. Any exception is logged and
	 * the entries read so far are returned, so callers treat an absent key as no thumbnail.
	 */
	private HashMap<Integer, String> getVideoThumbnailPaths(String ids) {
		HashMap<Integer, String> result = new HashMap<Integer, String>();
		try (Cursor cursor = mContext.getContentResolver().query(
				MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
				MediaStore.Video.Thumbnails.VIDEO_ID + " in (" + ids + ")", null, null)) {

			int idColumnIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);

			int pathColumnIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);

			cursor.moveToFirst();
			do {
				String thumbPath = cursor.getString(pathColumnIndex);
				int videoId = cursor.getInt(idColumnIndex);
				result.put(videoId, thumbPath);
			} while (cursor.moveToNext());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return result;
	}

	// callback
	protected void mediaLoaded() {
		int lengthMedia = medias.size();
		ArrayList<MediaModel> mediaPaths = new ArrayList<MediaModel>(lengthMedia);
		ArrayList<String> capturedDates = new ArrayList<String>(lengthMedia);
		// Dates are formatted in UTC, so a creationDate of 0 becomes 1970:01:01 00:00:00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int i = 0; i < lengthMedia; i++ ) {
			MediaItem mediaItem = medias.get(i);
			if (mediaItem.isImage) {
				// Lower-casing first makes both .GIF and .gif count as a GIF.
				if (mediaItem.path.toLowerCase().endsWith(".gif")) {
					// gifs
					MediaModel mediaToAdd = new MediaModel(
							mediaItem.path, MediaModel.GIF_TYPE, mediaItem.thumbnailPath != null ? mediaItem.thumbnailPath : mediaItem.path,
									sdf.format(mediaItem.creationDate));
					mediaPaths.add(mediaToAdd);
				} else {
					MediaModel mediaToAdd = new MediaModel(mediaItem.path,
							MediaModel.PHOTO_TYPE, mediaItem.thumbnailPath != null ? mediaItem.thumbnailPath : mediaItem.path,
									sdf.format(mediaItem.creationDate));
					mediaPaths.add(mediaToAdd);
				}

			} else {

				// Duration is stored in milliseconds and passed on as seconds; for example, 2500
				// becomes 2.5.
				MediaModel mediaToAdd = new MediaModel(mediaItem.path,
						MediaModel.VIDEO_TYPE, mediaItem.thumbnailPath != null ? mediaItem.thumbnailPath : mediaItem.path,
								mediaItem.duration / 1000.0,
								sdf.format(mediaItem.creationDate));
				mediaPaths.add(mediaToAdd);
			}
			// Items that still hold the default -1 add no date, so capturedDates can then be
			// shorter than mediaPaths, and its positions no longer match.
			if(mediaItem.creationDate != -1) {
				capturedDates.add(sdf.format(mediaItem.creationDate));
			}
		}
		MultiPickGalleryContext.dispatchEventNewImages(mediaPaths, capturedDates);
	}

	/**
	 * Uses the same windowed read as the video step but has no thumbnail pass; rows are ordered by
	 * DATE_MODIFIED but filtered and sorted by DATE_TAKEN.
	 */
	public void initializeImagesStepByStep() {
		if (mImagesInitializationStep == 0) {
			// get image cursor
			String[] projection = new String[] { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN };
			mStepImagecursor = android.provider.MediaStore.Images.Media.query(
					mContext.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, null, null, android.provider.MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		}
		// now move cursor till we have the results
		if (mStepImagecursor != null) {
			int idColumnIndex = mStepImagecursor.getColumnIndex(MediaStore.Images.Media._ID);
			int count = mStepImagecursor.getCount();
			
			boolean checkDate = false;
			if ((mStartDate != null) && (mEndDate != null)) {
				checkDate = true;
			}
			String folderName = ANEUtils.getValidFolder(mContext, MultiPickGalleryContext.EVENTER_FOLDER);

			int counter = CURSOR_WINDOW_SIZE;
			for (int i = mImageCursorLastIndex; i < count; i++) {
				if (counter <= 0) {
					break;
				}
				mStepImagecursor.moveToPosition(i);
				int id = mStepImagecursor.getInt(idColumnIndex);

				MediaItem mediaItem = new MediaItem();
				int dataIndex = mStepImagecursor
						.getColumnIndex(android.provider.MediaStore.Images.Media.DATA);
				mediaItem.path = mStepImagecursor.getString(dataIndex);

				mediaItem.id = id;

				int dateIndex = mStepImagecursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				// DATE_TAKEN is read as milliseconds and becomes creationDate, which the final
				// sort uses.
				long dateTaken = mStepImagecursor.getLong(dateIndex);
				Date mediaDate = new Date(dateTaken);
				if (checkDate) {
					mediaItem.shouldBeSelected = (mediaDate.after(mStartDate))
							&& (mediaDate.before(mEndDate));
				}

				mediaItem.creationDate = dateTaken;
				// if bigger last id update
				if (this.lastId < id) {
					this.lastId = id;
				}

				boolean shouldAdd = mediaItem.shouldBeSelected || !checkDate;
				shouldAdd = shouldAdd && !mediaItem.path.startsWith(folderName);
				if (shouldAdd) {
					mediaItem.selection = true;

					mCurrentChunkMediaItems.add(mediaItem);
				}
				mImageCursorLastIndex = i + 1;
				counter--;
			}
			mImagesInitializationStep++;
			// Uses the same completion rule as the video step: close the cursor, reset the counter
			// and set the flag that ends the loop in fetch.
			if (mImageCursorLastIndex >= count) {
				mStepImagecursor.close();
				mStepImagecursor = null;

				mImagesInitializationStep = 0;

				mImagesAreInitialized = true;

			}
		} else {
			// No cursor (the media store is unavailable): there is nothing to read.
			mImagesAreInitialized = true;
		}
	}

	/**
	 * Orders by creationDate descending, so 200 comes before 100. Equal dates return 0, and
	 * because Collections.sort is stable, images stay ahead of videos.
	 */
	private Comparator<? super MediaItem> dateComparator = new Comparator<MediaItem>() {

		@Override
		public int compare(MediaItem lhs, MediaItem rhs) {
			if (lhs.creationDate > rhs.creationDate) {
				return -1;
			} else if (lhs.creationDate < rhs.creationDate) {
				return 1;
			}
			return 0;
		}
	};

	// asks the media store to generate the micro thumbnail for the video
	private void getVideoThumbnailBitmap(Integer videoId) {
		// The returned bitmap is discarded; only the thumbnail row the call leaves behind is used,
		// through the re-query in the video step.
		MediaStore.Video.Thumbnails.getThumbnail(
				mContext.getContentResolver(), videoId,
				MediaStore.Video.Thumbnails.MICRO_KIND, null);
	}

	/**
	 * Per-row record; a new item defaults to an image with creationDate -1 until a step sets its
	 * fields.
	 */
	class MediaItem {

		public long duration;
		String path;
		int id;
		Bitmap img;
		int selectedIndex;
		boolean selection;
		int mediaOrientation;
		int thumbnailOrientation;
		boolean hasThumbnail;
		boolean isImage;
		String date;
		boolean shouldBeSelected = false;
		boolean shouldBeAddedToCollection = false;
		long creationDate = -1;
		String thumbnailPath;

		public MediaItem() {
			hasThumbnail = true;
			isImage = true;
		}
	}
}
