/*
 * Connects the AIR runtime to Android's gallery, media store, permission and media-conversion
 * code. getFunctions maps script-visible names to handler objects and records this instance in the
 * static sContext, which the static dispatch helpers use to send status events from code that
 * holds no reference to a context. Results come back in two steps: a helper stores a list or path
 * in a field and then queues an event, and the script side reads the field through a getter.
 * listOfMedias and listOfDates hand their list out once and then clear it. Picker settings
 * (timeframe, colors, icon path, preselection, button title) build up in fields through setters
 * and are read only when startGalleryActivity packs them into the intent.
 */
package com.bradefen.ane.multipickgallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One instance holds all picker settings and result fields for its extension context. dispose is
 * empty, so sContext keeps pointing at this instance until another one sets it.
 */
public class MultiPickGalleryContext extends FREContext {

    private static final String TAG = MultiPickGalleryContext.class.getName();
    /**
     * Event codes sent by saveToCameraRoll. The level sent with each is the same name with _LEVEL
     * appended.
     */
    public static final String SAVED_TO_CAMERA_ROLL = "SAVED_TO_CAMERA_ROLL";
    public static final String SAVE_TO_CAMERA_ROLL_ASSET_ERROR = "SAVE_TO_CAMERA_ROLL_ASSET_ERROR";
    public static final String SAVE_TO_CAMERA_ROLL_ASSET_NOT_AVAILABLE = "SAVE_TO_CAMERA_ROLL_ASSET_NOT_AVAILABLE";

    /**
     * Defaults the picker receives for these colors until setSelectionBackgroundColor,
     * setThemeColor or setThemeColorBottom stores a value.
     */
    public static final int DEFAULT_SELECTION_COLOR = -1;
    public static final int DEFAULT_THEME_COLOR = -1;
    public static final int DEFAULT_THEME_BOTTOM_COLOR = -110512;

    public static final String EVENTER_FOLDER = "Eventer";

    /**
     * Extra names under which startGalleryActivity places each picker setting in the intent.
     */
    public static final String START_TIMEFRAME = "start_timeframe";
    public static final String END_TIMEFRAME = "end_timeframe";
    public static final String SHOW_HINTS = "show_hints";
    public static final String THEME_COLOR = "theme_color";
    public static final String THEME_COLOR_BOTTOM = "theme_color_bottom";
    public static final String PICKER_SECONDARY_BUTTON_TITLE = "picker_seccondary_button_title";

    public static final String CHECK_ICON_ABSOLUTE_PATH = "check_icon_absolute_path";
    public static final String SELECTION_COLOR = "selection_background_color";
    public static final String PRESELECTED_ASSETS = "preselected_assets";


    /**
     * The two bounds go to the gallery intent only when both are non-null. fetchNewImages and
     * initExtension pass each one to the helper as it stands, null included.
     */
    private Date mStartTimeframe = null;
    private Date mEndTimeframe = null;
    private int mThemeColor = DEFAULT_THEME_COLOR;
    private int mSelectionBackgroundColor = DEFAULT_SELECTION_COLOR;
    private String mCheckedIconAbsolutePath = null;
    private String mPickerSecondaryButtonTitle;
    private int mThemeColorBottom = DEFAULT_THEME_BOTTOM_COLOR;
    /**
     * Filled by the static dispatch helpers just before they queue an event, and handed out once
     * by listOfMedias and listOfDates.
     */
    private ArrayList<MediaModel> mListOfMedias;
    private ArrayList<String> mListOfFramesPaths;

    /**
     * Output paths recorded by their setters for the script side to fetch after a conversion
     * event. Nothing in this class checks that the files exist.
     */
    private String convertedGifPath = null;
    private String videoPosterPath = null;

    private ArrayList<String> mPreselectedAssets;

    private String videoFromPath;
    private String videoToGifOutPath;
    /**
     * mLastLoadedImagePath is set only when resizeImage succeeds. mLastLoadedVideoGifPath is set
     * only through setVideoToGifOutPath.
     */
    private String mLastLoadedImagePath = null;
    private String mLastLoadedVideoGifPath = null;

    private ArrayList<String> mListOfDates;
    /**
     * Points to the instance that most recently ran getFunctions, a gallery or permission start,
     * fetchNewImages or initExtension. Every static dispatch helper sends through it, and only
     * logs while it is null.
     */
    private static MultiPickGalleryContext sContext;
	private String mGeneratedGifPath;

    @Override
    public Map<String, FREFunction> getFunctions() {
        Log.d(TAG, "ANE compose function map.");

        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

        functions.put("isSupported", new IsSupportedFunction());

        functions.put("openGallery", new OpenPickerFunction());

        functions.put("loadAllCameraRollAssets", new FetchNewImagesFunction());

        functions.put("init", new InitExtensionFunction());

        functions.put("getListOfImages", new GetListOfMediasFunction());

        functions.put("getListOfImagesDate", new GetListOfMediasDateFunction());

        functions.put("loadImageThumbnail", new LoadMediaThumbnailFunction());

        functions.put("loadImage", new LoadImageFunction());

        functions.put("getImageAsByteArray", new GetImageAsByteArrayFunction());

        functions.put("getVideoGifAsByteArray", new GetGifAsByteArrayFunction());

        functions.put("getConvertedGIFAsByteArray", new GetConvertedGifAsByteArrayFunction());

        functions.put("getImageAsByteArray", new GetImageAsByteArrayFunction());

        functions.put("setPreselectedAssets", new SetPreselectedAssetsFunction());

        functions.put("refreshGallery", new RefreshGalleryFunction());

        functions.put("setStartTimeframeDate", new SetStartTimeframeDateFunction());

        functions.put("setEndTimeframeDate", new SetEndTimeframeDateFunction());

        functions.put("askForPermission", new AskForPermissionFunction());

        functions.put("setThemeColor", new SetThemeColorFunction());

        functions.put("setTranslucentStatusBar", new SetTranslucentStatusBarFunction());

        functions.put("getAndroidConfig", new GetAndroidConfigFunction());

        functions.put("setCheckedImage", new SetCheckedImageFunction());

        functions.put("setSelectionColor", new SetSelectedBackgroundColorFunction());

        functions.put("setThemeColorBottom", new SetThemeColorBottomFunction());

        functions.put("loadVideo", new GenerateGifFromVideoFunction());

        functions.put("cancelLoadVideo", new CancelLoadVideoFunction());

        functions.put("loadVideoLegacy", new GenerateGifFromVideoLegacyFunction());

        functions.put("getVideoPath", new GetGifPathFunction());

        functions.put("getImagePath", new GetLastImagePathFunction());

        functions.put("getConvertedGIFPath", new GetConvertedGifPathFunction());

        functions.put("getGeneratedGIFPath", new GetGeneratedGifPathFunction());

        functions.put("saveToCameraRoll", new SaveMediaToFileFunction());

        functions.put("convertToGIF", new ConvertToGifFunction());

        functions.put("setPickerSecondaryButtonTitle", new SetPickerSecondaryButtonTitleFunction());

        functions.put("getVideoPosterByteArray", new GetVideoPosterAsByteArrayFunction());

        functions.put("getLastVideoFromPath", new GetLastVideoFromPathFunction());

        functions.put("createGif", new CreateGifFromImages(CreateGifFromImages.GifState.CREATE));

        functions.put("addFrameToGif", new CreateGifFromImages(CreateGifFromImages.GifState.ADD_FRAMES));

        functions.put("finishGif", new CreateGifFromImages(CreateGifFromImages.GifState.FINISH));

        functions.put("getKeyboardY", new GetKeyboardYFunction());

        functions.put("getListOfSharedAssets", new GetListOfSharedAssetsFunction());

        functions.put("removeSharedAsset", new RemoveSharedAssetFunction());

        // Set here so that static dispatches reach this instance before any gallery or permission
        // activity has been started.
        sContext = this;

        return functions;
    }

    @Override
    public void dispose() {
    }

    /**
     * Passes every picker setting to the gallery activity as an intent extra. Values are read when
     * this method runs, so a setter called later doesn't change a picker that is already open.
     */
    public void startGalleryActivity(boolean hints) {

        Intent intent = new Intent(getActivity(), MultiPickGalleryActivity.class);
        intent.putExtra(SHOW_HINTS,hints);
        // With only one bound set, neither is sent and the picker gets no timeframe at all. The
        // dates go in as Serializable extras.
        if(mStartTimeframe != null && mEndTimeframe != null) {
            intent.putExtra(START_TIMEFRAME, mStartTimeframe);
            intent.putExtra(END_TIMEFRAME, mEndTimeframe);
        }

        intent.putExtra(PICKER_SECONDARY_BUTTON_TITLE,mPickerSecondaryButtonTitle);

        intent.putExtra(THEME_COLOR, mThemeColor);
        intent.putExtra(THEME_COLOR_BOTTOM, mThemeColorBottom);
        intent.putExtra(CHECK_ICON_ABSOLUTE_PATH, mCheckedIconAbsolutePath);
        intent.putExtra(SELECTION_COLOR, mSelectionBackgroundColor);
        intent.putStringArrayListExtra(PRESELECTED_ASSETS, mPreselectedAssets);

        getActivity().startActivity(intent);

        // Set again so that results the picker dispatches through the static helpers arrive at the
        // instance that opened it.
        sContext = this;
    }

    /**
     * The permission name goes under the extra key "permission". sContext is set so that a granted
     * or denied event dispatched statically reaches this instance.
     */
    public void startPermissionActivity(String permission) {
        Intent intent = new Intent(getActivity(), PermissionActivity.class);
        intent.putExtra("permission",permission);
        getActivity().startActivity(intent);
        sContext = this;
    }

    /**
     * The list is stored before the event is queued, so a listener that calls listOfMedias on
     * LIST_OF_IMAGES finds it in place. A null sContext drops both the list and the event.
     */
    public static void dispatchEvent(ArrayList<MediaModel> postModels) {

        if(sContext != null) {
            sContext.setListOfMedias(postModels);
            sContext.dispatchStatusEventAsync("LIST_OF_IMAGES", "LIST_OF_IMAGES_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    /**
     * Same store-then-queue order as dispatchEvent, but with the MAKE_GIF code, so one stored list
     * serves two kinds of listener.
     */
    public static void dispatchMakeGifEvent(ArrayList<MediaModel> postModels) {

        if(sContext != null) {
            sContext.setListOfMedias(postModels);
            sContext.dispatchStatusEventAsync("MAKE_GIF", "MAKE_GIF_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    /**
     * Both lists are stored before the event, so the listener can read medias and dates as a
     * matched pair. If nobody reads them, the next dispatch replaces them.
     */
    public static void dispatchEventNewImages(ArrayList<MediaModel> postModels, ArrayList<String> postDates) {

        if(sContext != null) {
            sContext.setListOfMedias(postModels);
            sContext.setListOfDates(postDates);
            sContext.dispatchStatusEventAsync("NEW_IMAGES_SELECTION", "NEW_IMAGES_SELECTION_LEVEL");

        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchCancelEvent() {

        if(sContext != null) {
            sContext.dispatchStatusEventAsync("CANCEL", "CANCEL_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchEventPermissionGranted() {

        if(sContext != null) {
            sContext.dispatchStatusEventAsync("PERMISSION_GRANTED", "PERMISSION_GRANTED_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchEventPermissionDenied() {

        if(sContext != null) {
            sContext.dispatchStatusEventAsync("PERMISSION_DENIED", "PERMISSION_DENIED_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchEventGifCreationComplete(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("VIDEO_LOADED", "VIDEO_LOADED_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    /**
     * Sends the same VIDEO_LOADED code as dispatchEventGifCreationComplete. A listener can't tell
     * a finished resize from a finished GIF by the event alone.
     */
    public static void dispatchEventVideoResizeComplete(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("VIDEO_LOADED", "VIDEO_LOADED_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    /**
     * Uses the VIDEO_LOADED level but its own code, so a listener has to branch on the code and
     * not on the level.
     */
    public static void dispatchEventVideoNoConvertNeeded(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("VIDEO_NO_CONVERT_NEEDED", "VIDEO_LOADED_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchEventVideoResizeCreationFailed(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("VIDEO_LOADING_ERROR", "VIDEO_LOADING_ERROR_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchEventAssetToGifCreationComplete(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("CONVERTED_TO_GIF", "CONVERTED_TO_GIF_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchEventAssetToGifCreationFailed(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("CONVERT_TO_GIF_LOADING_ERROR", "CONVERT_TO_GIF_LOADING_ERROR_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    /**
     * Same code and level as dispatchEventVideoResizeCreationFailed, so the event alone doesn't
     * say which job failed.
     */
    public static void dispatchEventGifCreationFailed(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("VIDEO_LOADING_ERROR", "VIDEO_LOADING_ERROR_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchEventCreateGifSuccess(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("GENERATE_GIF_SUCCESS", "GENERATE_GIF_SUCCESS_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchEventCreateGifError(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("GENERATE_GIF_ERROR", "GENERATE_GIF_ERROR_LEVEL");
        }else{
            Log.e(TAG,"Context is not valid!");
        }
    }

    public static void dispatchEventGifUnableToLoad(){
        if(sContext != null) {
            sContext.dispatchStatusEventAsync("VIDEO_NOT_AVAILABLE", "VIDEO_NOT_AVAILABLE_LEVEL");

        }else{
            Log.e(TAG,"Context is not valid!");
        }

    }

    /**
     * Stores the reference itself, and any earlier list that was never read is dropped.
     */
    private void setListOfMedias(ArrayList<MediaModel> postModels) {
        mListOfMedias = postModels;
    }

    private void setListOfDates(ArrayList<String> dates) {
        mListOfDates = dates;
    }

    /**
     * Read-once: the stored list is returned and the field is cleared, so a second call before the
     * next dispatch gets null.
     */
    public ArrayList<String> listOfDates() {
        ArrayList<String> result = mListOfDates;
        mListOfDates = null;
        return result;

    }

    /**
     * Works like listOfDates. A null result means no new list has been dispatched since the last
     * read.
     */
    public ArrayList<MediaModel> listOfMedias() {
        ArrayList<MediaModel> result = mListOfMedias;
        mListOfMedias = null;
        return result;

    }

    /**
     * Returns a copy, so changes made by the caller never reach the stored list. While no list is
     * stored it returns null, like listOfMedias and listOfDates.
     */
    public ArrayList<String> listOfFramesPaths() {
        return mListOfFramesPaths == null ? null : new ArrayList<>(mListOfFramesPaths);
    }

    /**
     * General form for any code and level pair. Like the other helpers, it only logs when no
     * context has been recorded.
     */
    public static void dispatchEvent(String event, String level){

        if(sContext != null)
            sContext.dispatchStatusEventAsync(event, level);
        else
        {
            Log.e(TAG,"Context is not valid!");
        }
    }

    /**
     * Asks the media scanner to index a single file so that gallery apps can list it. Null or
     * empty paths are ignored. The scan runs asynchronously and its callback only logs, so the
     * caller receives no success or failure event.
     */
    public void refreshGallery(final String picturePath) {
        if(picturePath == null || picturePath.isEmpty())
            return;

        MediaScannerConnection.scanFile(getActivity(),
                new String[] {picturePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // A null uri in the callback means the scanner couldn't index the path.
                        if(uri == null){
                            Log.e(TAG, "Scanning " + path + " has failed!");
                            return;
                        }
                        Log.e(TAG, "Scanned item uri is " + uri.getPath());
                    }
                });


    }

    public void setStartTimeframes(Date startDate){
        mStartTimeframe = startDate;
    }


    public void setEndTimeframes(Date endDate){
        mEndTimeframe = endDate;
    }

    /**
     * sContext is set before the fetch so that results the helper dispatches statically arrive
     * here. The current timeframe bounds are passed as they are, so a null bound reaches the
     * helper as null.
     */
    public void fetchNewImages() {
        sContext = this;
        GalleryHelper helper = new GalleryHelper(getActivity().getApplicationContext());
        helper.setStartDate(mStartTimeframe);
        helper.setEndDate(mEndTimeframe);
        helper.fetch();
    }

    /**
     * Runs the same steps as fetchNewImages: set sContext, pass both bounds, then fetch.
     */
    public void initExtension() {
        sContext = this;
        GalleryHelper helper = new GalleryHelper(getActivity().getApplicationContext());
        helper.setStartDate(mStartTimeframe);
        helper.setEndDate(mEndTimeframe);
        helper.fetch();
    }

    /**
     * The static forms take a Context so they can run without an instance. The instance overloads
     * supply the application context and forward here with every other argument unchanged.
     */
    public static void resizeVideo(Context context, String path, String outPath,
                                   int fromPosition, int toPosition, int frames, int minimum,
                                   String posterPath, int bitrate) {
        VideoResizeService.startMaking(context, path, outPath, fromPosition, toPosition, frames, minimum, posterPath,bitrate);
    }

    public void resizeVideo(String path, String outPath, int fromPosition, int toPosition,
                            int frames, int minimum, String posterPath, int bitrate) {
        Context context = getActivity().getApplicationContext();
        resizeVideo(context, path, outPath, fromPosition, toPosition, frames, minimum, posterPath, bitrate);
    }

    public void resizeVideo(String path, String outPath, int fromPosition, int toPosition,
                            int frames, int minimum, String posterPath) {
        Context context = getActivity().getApplicationContext();
        // A bitrate of 8 (Mbit/s) is used when the caller gives none.
        int defaultBitrate = 8;
        resizeVideo(context, path, outPath, fromPosition, toPosition, frames, minimum, posterPath, defaultBitrate);
    }

    /**
     * Forwards every argument unchanged to VideoToGifMakeService.startMaking. The instance
     * overload below supplies the application context.
     */
    public static void makeGifFromVideo(Context context, String path, String outPath, int startTimestamp, int endTimestamp, int frames, int minimum){
        VideoToGifMakeService.startMaking(context, path, outPath, startTimestamp, endTimestamp, frames,minimum);
    }

    public void makeGifFromVideo(String path, String outPath, int startTimestamp, int endTimestamp, int frames, int minimum) {
        Context context = getActivity().getApplicationContext();
        makeGifFromVideo(context, path, outPath, startTimestamp, endTimestamp, frames,minimum);
    }

    /**
     * Forwards to the legacy service, which takes fps where makeGifFromVideo takes frames.
     */
    public static void makeGifFromVideoLegacy(Context context, String path, String outPath, int startTimestamp, int endTimestamp, int fps, int minimum){
        VideoToGifServiceLegacy.startMaking(context, path, outPath, startTimestamp, endTimestamp,fps,minimum);
    }

    public void makeGifFromVideoLegacy(String path, String outPath, int startTimestamp, int endTimestamp, int fps, int minimum) {
        Context context = getActivity().getApplicationContext();
        makeGifFromVideoLegacy(context, path, outPath, startTimestamp, endTimestamp, fps,minimum);

    }

    /**
     * Passes the descriptor list itself to GifMakeService along with the timing values. The
     * instance overload below only adds the application context.
     */
    public static void makeGifFromAssets(Context context, ArrayList<AssetDescriptor> assetDescriptors, String outPath, int fps, int frames, int transitionFrames, int minimum){
        GifMakeService.startMaking(context, assetDescriptors, outPath, fps, frames, transitionFrames, minimum);
    }

    public void makeGifFromAssets(ArrayList<AssetDescriptor> assetDescriptors, String outPath, int fps, int frames, int transitionFrames, int minimum) {
        Context context = getActivity().getApplicationContext();
        makeGifFromAssets(context, assetDescriptors, outPath, fps, frames, transitionFrames, minimum);

    }

    /**
     * Instance wrappers that supply the application context to the static thumbnail lookups.
     */
    public MediaInfo getVideoThumbPath(String path){
        Context context =  getActivity().getApplicationContext();
        return getVideoThumbnailPath(path, context);
    }

    public MediaInfo getThumbnailPathAndroidQ(String path){
        Context context =  getActivity().getApplicationContext();
        return getThumbnailPathAndroidQ(path, context);
    }

    public MediaInfo getThumbnailPath(String path){
        Context context =  getActivity().getApplicationContext();
        return getThumbnailPath(path, context);
    }

    /**
     * Media store lookup through thumbnail rows: finds the image row whose DATA equals the path,
     * then its mini thumbnail, and asks the store to build thumbnails when the row or file is
     * missing.
     */
    public static MediaInfo getThumbnailPath(String path, Context context){

        MediaInfo mediaInfo = new MediaInfo();

        mediaInfo.originalPath = path;

        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
        // When no row matches, imageID stays -1 and the result has only originalPath set, with
        // orientation left at the int default of 0.
        Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.ImageColumns.DATA + " =  \"" + mediaInfo.originalPath + "\"",
                null, null);

        int IDCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

        int imageID = -1;

        int orientation = -1;

        // When several rows match, the last one wins for both the ID and the orientation.
        for (int idx = 0, count = cursor.getCount(); idx < count; idx += 1) {
            cursor.moveToPosition(idx);
            imageID = cursor.getInt(IDCol);
            orientation = cursor.getInt(orientationColumnIndex);

        }

        cursor.close();

        if(imageID != -1) {
            Cursor thumbCursor = null;
            thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), imageID,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
            String thumbnailPath = null;
            if (thumbCursor != null && thumbCursor.getCount() > 0) {
                thumbCursor.moveToFirst();
                thumbnailPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
            if (thumbCursor != null)
                thumbCursor.close();

            mediaInfo.orientation = orientation;
            mediaInfo.thumbnailPath = thumbnailPath;

            // If the recorded file is gone, getThumbnail is called to regenerate it and the
            // returned bitmap is dropped. The recorded path is returned as it was.
            if(mediaInfo.thumbnailPath != null ) {
                File thumbnail = new File(mediaInfo.thumbnailPath);
                if (!thumbnail.exists()) {
                    MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageID,
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
                }
            }else{
                MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageID,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null);
                thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), imageID,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumbCursor != null && thumbCursor.getCount() > 0) {
                    thumbCursor.moveToFirst();
                    thumbnailPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                }
                if (thumbCursor != null)
                    thumbCursor.close();
                mediaInfo.thumbnailPath = thumbnailPath;
            }
        }

        return mediaInfo;
    }

    /**
     * Builds thumbnails with ContentResolver.loadThumbnail and caches each one as a
     * 100x100-request PNG under the Eventer Thumbnails folder. A file already in the cache is
     * returned without touching the media store.
     */
    public static MediaInfo getThumbnailPathAndroidQ(String path, Context context) {

        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.originalPath = path;
        String thumbnailPath = null;

        Size thumbSize = new Size(100, 100);

        File thumbsDirectory = new File(ANEUtils.getValidFolder(context.getApplicationContext(), EVENTER_FOLDER) + File.separator + "Thumbnails");

        // Size.toString gives "100x100", so the name hashes the path followed by "100x100".
        // Changing thumbSize yields new names and leaves the old files behind.
        String thumbnailName = ANEUtils.MD5(path + thumbSize.toString()) + ".png";

        thumbnailPath = thumbsDirectory + File.separator + thumbnailName;

        File thumbnail = new File(thumbsDirectory, thumbnailName);
        // Only a cache miss reaches the media store. A hit goes straight to filling in the path
        // and orientation.
        if (thumbnail.exists() == false) {
            if(thumbsDirectory.exists() == false) {
                boolean created = thumbsDirectory.mkdirs();
            }
            // The .nomedia file keeps media scanners from indexing the cached thumbnails. It is
            // created on any miss where it is absent, and a failure to create it is only printed.
            File nomedia = new File(thumbsDirectory + java.io.File.separator + ".nomedia");
            if(!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Uri mediaUri = null;
            // Only a path ending exactly in "mp4" is looked up in the video table. Every other
            // path, including one ending in "MP4", goes to the images table.
            if(path.endsWith("mp4"))
                mediaUri  = getVideoUriFromPath(context, path);
            else
                mediaUri  = getThumbUriFromPath(context, path);

            // A missing media store row, or a failed thumbnail load or write below, returns
            // MediaInfo with a null thumbnailPath.
            if(mediaUri == null)
                return mediaInfo;

            Bitmap thumbnailBitmap = null;

            // A failed load leaves thumbnailBitmap null, and the else branch below returns without
            // a thumbnail path.
            try {
                thumbnailBitmap = context.getContentResolver().loadThumbnail(
                        mediaUri, thumbSize, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (thumbnailBitmap != null) {
                try (FileOutputStream out = new FileOutputStream(thumbnailPath)) {
                    // PNG is a lossless format, the compression factor (100) is ignored
                    if (!thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                        throw new IOException("Thumbnail not written: " + thumbnailPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial file would be taken as the cached thumbnail by the next call.
                    thumbnail.delete();
                    return mediaInfo;
                }
            }else{
                return mediaInfo;
            }
        }

        mediaInfo.thumbnailPath = thumbnailPath;
        // Reported as 0 for every thumbnail this method returns, cached or new.
        mediaInfo.orientation = 0;

        return mediaInfo;
    }

    /**
     * Returns the external images URI with the matching row ID appended, or null when no row
     * matches or the query throws.
     */
    private static Uri getImageUriFromPath(Context inContext, String inImagePath) {
        Uri imageFile = MediaStore.Images.Media.getContentUri("external");
        String[] filePathColumn = {MediaStore.Images.ImageColumns._ID};
        try {
            Cursor cursor = inContext.getContentResolver().query(imageFile, filePathColumn, MediaStore.Images.Media.DATA + " LIKE ?", new String[]{inImagePath}, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if(cursor.getCount() < 1)
                    return null;
                long id = cursor.getLong(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();
                return Uri.parse(imageFile.toString() + "/" + id);
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Same lookup as getImageUriFromPath, but builds the URI with ContentUris. The finally block
     * closes the cursor on every exit, including the early returns and the exception path.
     */
    private static Uri getThumbUriFromPath(Context context, String path){
        Uri imageUri ;
        Cursor cursor = null;
        long imageId  = 0;
        try{
            String[] thumbColumns = { MediaStore.Images.Media._ID };
            Uri imagesUri = MediaStore.Images.Media.getContentUri("external");

            cursor = context.getContentResolver().query(
                    imagesUri,
                    thumbColumns,
                    MediaStore.Images.Media.DATA + " LIKE ?",
                    new String[]{ path  },
                    null
            );

            if(cursor == null)
                return null;

            cursor.moveToFirst();
            if(cursor.getCount() < 1)
                return null;

            imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);

        }catch(Exception e){
            return null;
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return imageUri;
    }

    /**
     * Uses the first row whose DATA matches the path. Returns null when no row matches.
     */
    private static Uri getVideoUriFromPath(Context inContext, String inVideoPath) {
        Uri videoFile = MediaStore.Video.Media.getContentUri("external");
        String[] filePathColumn = {MediaStore.Video.VideoColumns._ID};
        Cursor cursor = inContext.getContentResolver().query(videoFile, filePathColumn, MediaStore.Video.VideoColumns.DATA + " LIKE ?", new String[]{inVideoPath}, null);
        if(!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        long id = cursor.getLong(cursor.getColumnIndex(filePathColumn[0]));
        cursor.close();
        return Uri.parse(videoFile.toString() + "/" + id);
    }

    /**
     * Three outcomes that callers must tell apart. No video row gives a MediaInfo with a null
     * thumbnailPath. A row with a mini thumbnail gives that path. A row without one makes the
     * method return null instead of a MediaInfo.
     */
    public static MediaInfo getVideoThumbnailPath(String path, Context context) {

        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.originalPath = path;
        String thumbnailPath = null;

        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
        Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Video.VideoColumns.DATA + " =  \"" + mediaInfo.originalPath + "\"",
                null, null);

        int IDCol = cursor.getColumnIndex(MediaStore.Video.Media._ID);


        int videoID = -1;

        // As in getThumbnailPath, the last matching row supplies the ID.
        for (int idx = 0, count = cursor.getCount(); idx < count; idx += 1) {
            cursor.moveToPosition(idx);
            videoID = cursor.getInt(IDCol);
        }

        cursor.close();

        if(videoID != -1) {

            Cursor thumbCursor = null;
            try {

                thumbCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Video.Thumbnails.VIDEO_ID + " = " + videoID + " AND " + MediaStore.Video.Thumbnails.KIND + " = " + MediaStore.Video.Thumbnails.MINI_KIND,
                        null, null);

                if (thumbCursor.moveToFirst()) {
                    thumbnailPath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                    mediaInfo.thumbnailPath = thumbnailPath;

                }else{
                    return null;
                }
            } finally {
                if (thumbCursor != null) {
                    thumbCursor.close();
                }
            }
        }

        return mediaInfo;
    }

    public String getVideoToGifOutPath(){
        return videoToGifOutPath;
    }

    /**
     * Also records the path as the last loaded video GIF, so getVideoToGifOutPath and
     * getLastLoadedGifPath return the same value until this is called again.
     */
    public void setVideoToGifOutPath(String outPath){
        videoToGifOutPath = outPath;
        mLastLoadedVideoGifPath = videoToGifOutPath;
    }


    public void setPickerSecondaryButtonTitle(String title) {
        mPickerSecondaryButtonTitle = title;
    }

    public void setConvertedGifPath(String path){
        convertedGifPath = path;
    }

	public void setGeneratedGifPath(String path) {
        mGeneratedGifPath = path;
    }

    public String getGeneratedGifPath() {
        return mGeneratedGifPath;
    }

    public String getConvertedGifPath(){
        return convertedGifPath;
    }

    public void setVideoPosterOutPath(String path){
        videoPosterPath = path;
    }

    public String getVideoPosterPath(){
        return videoPosterPath;
    }

    public String getVideoFromPath(){
        return videoFromPath;
    }

    public void setVideoFromPath(String path){
        videoFromPath = path;
    }

    /**
     * Hands the activity's current intent to SharedFileStorage. getListOfSharedAssets,
     * getSharedAssetsDir and removeSharedAssets then work through that same helper.
     */
    public void processShareIntent(){

        Intent intent = getActivity().getIntent();
        SharedFileStorage.storeFilesFromIntent(getActivity(), intent);
    }

    public List<String> getListOfSharedAssets(){
        return SharedFileStorage.getSharedAssets(getActivity());
    }

    /**
     * Only the text after the last dot counts, compared in lower case. "Clip.MOV" gives "video"
     * and "a.png" gives "image". Any other extension, such as "a.webp", gives "gif", and a name
     * with no dot gives "unknown".
     */
    public String getAssetTypeBasedOnExtension(String name) {
        String result = "unknown";
        String lwrCaseName = name.toLowerCase();
        int lastDotIdx = lwrCaseName.lastIndexOf(".");
        if(lastDotIdx >= 0){
            String ext = lwrCaseName.substring(lastDotIdx + 1);
            if(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")){
                result = "image";
            }
            else if(ext.equals("mov") || ext.equals("mp4")){
                result = "video";
            }
            else{
                result = "gif";
            }
        }

        return result;
    }

    public File getSharedAssetsDir(){
        return SharedFileStorage.getTempFileDir(getActivity());
    }

    public void removeSharedAssets(String name){
        SharedFileStorage.deleteTempFileByName(getActivity(), name);
    }


    /**
     * For a rotation of 0, returns src itself. Otherwise it returns a new bitmap and recycles src,
     * so the caller must stop using its src reference. On OutOfMemoryError it returns null and
     * leaves src intact.
     */
    public static Bitmap rotateBitmap(Bitmap src, int rotation) {
        Matrix matrix = new Matrix();

        if(rotation == 0){
            return src;
        }

        matrix.setRotate(rotation);

        try {
            Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                    matrix, true);

            src.recycle();
            return result;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Maps each EXIF orientation value to a matrix. NORMAL, UNDEFINED and any other value return
     * the input untouched. The input is recycled only when a new bitmap is returned, and on
     * OutOfMemoryError null comes back with the input intact.
     */
    public static Bitmap rotateBitmapExif(Bitmap preview_bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // setScale(-1, 1) negates x, which gives a left-right mirror. createBitmap moves
                // the mapped bounds back to the origin, so the negative coordinates don't shift
                // the picture.
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                // For TRANSPOSE and TRANSVERSE the mirror must come after the rotation, because the
                // other order gives the opposite diagonal. For FLIP_VERTICAL the order makes no
                // difference.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return preview_bitmap;
        }
        try {
            Bitmap bmRotated = Bitmap.createBitmap(preview_bitmap, 0, 0, preview_bitmap.getWidth(), preview_bitmap.getHeight(), matrix, true);
            preview_bitmap.recycle();
            return bmRotated;
        }
        catch(OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Result of the thumbnail lookups. thumbnailPath stays null when no thumbnail could be found
     * or made. orientation holds the media store value from getThumbnailPath, and 0 from the
     * Android Q path or when no row matched.
     */
    public static class MediaInfo {
        public String originalPath;
        public String thumbnailPath;
        public int orientation;
    }

    /**
     * Streams a ByteBuffer that has no backing array. Each read advances the buffer's own
     * position, so reading consumes the buffer, and the synchronized reads keep two threads from
     * splitting a single call.
     */
    class ByteBufferBackedInputStream extends InputStream {


        ByteBuffer buf;


        ByteBufferBackedInputStream(ByteBuffer buf) {
            this.buf = buf;
        }


        public synchronized int read() throws IOException {
            if (!buf.hasRemaining()) {
                return -1;
            }
            // Masking turns a byte such as 0xFF, which is -1 as a Java byte, into 255, so it can't
            // be mistaken for the end-of-stream value.
            return buf.get() & 0xFF;
        }


        public synchronized int read(byte[] bytes, int off, int len) throws IOException {

            // A zero length returns 0 even at the end, as InputStream requires. Otherwise at most
            // the remaining bytes are copied: with 3 left and len 8, the call returns 3.
            if (len > 0 && !buf.hasRemaining()) {
                return -1;
            }
            len = Math.min(len, buf.remaining());
            buf.get(bytes, off, len);
            return len;

        }

    }

    /**
     * The list is kept by reference and read only when startGalleryActivity runs.
     */
    public void setPreselectedAssets(ArrayList<String> listOfPaths) {
        mPreselectedAssets = listOfPaths;
    }

    public void setTranslucentBar() {
        Window w = getActivity().getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        // Color.TRANSPARENT makes the bar fully transparent, and the layout flags let content draw
        // underneath it.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        w.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Checks against this process's own PID and UID through the application context. A null
     * permission throws IllegalArgumentException before any check.
     */
    public static boolean checkPermission(Context context, String permission) {
        Context appContext = context.getApplicationContext();
        boolean granted = false;
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        granted = appContext.checkPermission(
                permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;

        return granted;
    }

    public static void askForPermission(Activity activity, String permission, int requestCode) {
        Context appContext = activity.getApplicationContext();
        boolean notGranted = false;
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        // notGranted is true here when the permission is not yet held. Only then is the system
        // request shown. Otherwise PERMISSION_GRANTED is dispatched at once, with no dialog, and
        // the asking activity finishes.
        notGranted = appContext.checkPermission(
                permission, android.os.Process.myPid(), android.os.Process.myUid())
                != PackageManager.PERMISSION_GRANTED;

        if (notGranted) {
            requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            dispatchEventPermissionGranted();
            activity.finish();
        }
    }

    /**
     * A null activity gives false instead of throwing.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        boolean showRationale = false;
        if(activity != null)
            showRationale = activity.shouldShowRequestPermissionRationale(permission);
        return showRationale;
    }

    public static void requestPermissions (Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }


    public void setThemeColor(int themeColor) {
        mThemeColor = themeColor;
    }

    public void setThemeColorBottom(int themeColorBottom) {
        mThemeColorBottom = themeColorBottom;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. A missing resource gives ID 0,
     * and the height then stays 0.
     */
    public int getStatusBarHeight() {
        Context appInContext = getActivity().getApplicationContext();

        int result = 0;
        int resourceId = appInContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = appInContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getNavigationBarHeight() {
        Context appInContext = getActivity().getApplicationContext();
        DeviceSpec deviceSpec = new DeviceSpec();
        return deviceSpec.getNavigationBarHeight(appInContext);
    }

    /**
     * True exactly when DeviceSpec reports a navigation bar height above 0.
     */
    public boolean hasNavBar() {
        Context appInContext = getActivity().getApplicationContext();
        DeviceSpec deviceSpec = new DeviceSpec();
        return deviceSpec.getNavigationBarHeight(appInContext) > 0 ? true : false;
    }


    public void setCheckedImagePath(String absolutePath) {
        mCheckedIconAbsolutePath = absolutePath;
    }

    public void setSelectionBackgroundColor(int color) {
        mSelectionBackgroundColor = color;
    }

    /**
     * Always reports support, whatever device or API level it runs on.
     */
    public boolean isSupported() {
        boolean result = true;

        return result;

    }

    /**
     * Produces a JPEG whose shorter side is size pixels, cached under the Eventer Images folder by
     * a name hashed from the path plus the size. The result is reported through
     * mLastLoadedImagePath and an IMAGE_LOADED or IMAGE_LOADING_ERROR event, not through a return
     * value.
     */
    public void resizeImage(String path, int size, double quality) {
        //Eventer/Images
        String destPath = ANEUtils.getValidStorage(getActivity()) + File.separator + EVENTER_FOLDER;
        String mediaPath = destPath + File.separator + "Images";

        String imageExtension = ".jpeg";

        if(path.toLowerCase().endsWith(".gif")) {
            imageExtension = ".gif";
        }
        // Different sizes of one image get different names, for example the path followed by
        // "1000" versus the path followed by "500". GIFs keep their .gif extension.
        String outFileName = ANEUtils.MD5(path + String.valueOf(size)) + imageExtension;

        File resizedFile = new File(mediaPath, outFileName);
        // An existing cache file is reused without decoding anything and is reported as loaded
        // straight away.
        if(resizedFile.exists()){

        }else {
            File mediaDir = new File(mediaPath);
            // .nomedia is created only when the folder itself is new. A failure to create it ends
            // the call with IMAGE_LOADING_ERROR.
            if (!mediaDir.exists()){
                mediaDir.mkdirs();
                File noMedia = new File(mediaPath + java.io.File.separator + ".nomedia");
                try {
                    noMedia.createNewFile();
                } catch (IOException e) {

                    Log.e(TAG, e.getLocalizedMessage());
                    dispatchStatusEventAsync("IMAGE_LOADING_ERROR", "IMAGE_LOADING_ERROR_LEVEL");
                    return;
                }
            }

            // GIFs are copied byte for byte, whatever size was requested.
            if(path.toLowerCase().endsWith(".gif")) {
                //COPY File
                try {
                    copy(new File(path), resizedFile);
                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    dispatchStatusEventAsync("IMAGE_LOADING_ERROR", "IMAGE_LOADING_ERROR_LEVEL");
                    return;
                }
            }else {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap myBitmap = BitmapFactory.decodeFile(path, options);
                // A file that can't be decoded, or is missing, ends the call with IMAGE_LOADING_ERROR.
                if (myBitmap == null) {
                    dispatchStatusEventAsync("IMAGE_LOADING_ERROR", "IMAGE_LOADING_ERROR_LEVEL");
                    return;
                }
                double x = 0;
                double y = 0;
                int originalSize = size;
                // An image no larger than size on both sides isn't copied: its original path
                // becomes the result.
                if (size >= myBitmap.getWidth() && size >= myBitmap.getHeight()) {
                    resizedFile = new File(path);
                } else {
                    x = myBitmap.getWidth();
                    y = myBitmap.getHeight();
                    // the shorter side is scaled down to the requested size
                    double ratio;
                    if (myBitmap.getWidth() < myBitmap.getHeight()) {
                        ratio = x / originalSize;
                    } else {
                        ratio = y / originalSize;
                    }

                    Matrix matrix = new Matrix();
                    int originalHeight = myBitmap.getHeight();
                    int originalWidth = myBitmap.getWidth();

                    // EXIF rotation goes into the same matrix before the scale, and a rotation of
                    // 90 or 270 swaps the output's width and height. Only the three pure rotations
                    // change the matrix, and an unreadable EXIF block leaves the image unrotated.
                    try {
                        ExifInterface ei = new ExifInterface(path);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270);
                                break;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Both scales come to 1 / ratio. For 4000x3000 and size 1000, the height is
                    // shorter, so ratio = 3000 / 1000 = 3, and the output is about 1333x1000.
                    float xScale = (float) (x / ratio) / myBitmap.getWidth();
                    float yScale = (float) (y / ratio) / myBitmap.getHeight();
                    matrix.postScale(xScale, yScale);
                    Bitmap resized = Bitmap.createBitmap(myBitmap, 0, 0, originalWidth, originalHeight, matrix, true);

                    try {
                        FileOutputStream out = new FileOutputStream(resizedFile);
                        // quality is a fraction, so 0.85 becomes 85.
                        int jpgQuality = Math.round((float) quality * 100);
                        Log.e("JPEGQuality", "quality = " + jpgQuality);
                        resized.compress(Bitmap.CompressFormat.JPEG, jpgQuality, out);
                        out.flush();
                        out.close();

                        myBitmap.recycle();
                        resized.recycle();

                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage());
                        dispatchStatusEventAsync("IMAGE_LOADING_ERROR", "IMAGE_LOADING_ERROR_LEVEL");
                        return;
                    }
                }
            }
        }

        // Reached on the cached, copied, unchanged-original and resized paths alike. Every error
        // path has already returned.
        mLastLoadedImagePath = resizedFile.getPath();
        dispatchStatusEventAsync("IMAGE_LOADED", "IMAGE_LOADED_LEVEL");

    }
    /**
     * Copies in 1 KB chunks until read reports no more data. The nested finally blocks close the
     * output before the input, and still close the input when the output can't be opened.
     */
    public static void copy(File src, File dst) throws IOException {

        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public String getLastLoadedImagePath() {
        return mLastLoadedImagePath;
    }

    public String getLastLoadedGifPath() {
        return mLastLoadedVideoGifPath;
    }

    /**
     * The array branch leaves the buffer's position where it was, while the other branch advances
     * it as bytes are read.
     */
    public InputStream asInputStream(ByteBuffer buf) {
        InputStream in;
        if(buf.hasArray()) {
            in = new ByteArrayInputStream(buf.array());
        } else {
            // direct and read-only buffers expose no backing array
            in = new ByteBufferBackedInputStream(buf);
        }
        return in;
    }

    /**
     * Writes an AIR ByteArray into a new media store entry named by a random UUID. Extension, MIME
     * type and collection are chosen from the first 10 bytes, and the outcome is reported as
     * SAVED_TO_CAMERA_ROLL or SAVE_TO_CAMERA_ROLL_ASSET_ERROR.
     */
    public void saveToCameraRoll(FREObject freo) {
        ContentResolver resolver = getActivity().getContentResolver();

        ContentValues contentValues = new ContentValues();
        // A random UUID, so names never repeat across calls or runs. It serves only as a file name
        // and says nothing about when the file was saved.
        String name = "" + UUID.randomUUID();

        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        FREByteArray baFre = null;
        boolean acquired = false;
        try {
            baFre = (FREByteArray) freo;
            byte[] filetype = new byte[10];
            baFre.acquire();
            acquired = true;
            ByteBuffer ba = baFre.getBytes();
            // The header is read through a duplicate so that ba's position stays at its start and
            // the whole content is written later. A buffer shorter than 10 bytes makes get throw,
            // which ends in the error event.
            ByteBuffer dup = ba.duplicate();

            dup.get(filetype);
            int signatureID = FileType.getSignatureIdFromHeader2(filetype);

            String filename = "";
            String mimetype = "";

            // 3: mp4, 2: gif, 1: png, anything else is stored as jpeg
            if(signatureID == FileType.SIGNATURE_ID_MP4){
                filename = name + ".mp4";
                mimetype = "video/mp4";
                // Videos go to the video collection. Every image type stays with the images URI
                // set above.
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            else if(signatureID == FileType.SIGNATURE_ID_GIF){
                filename = name + ".gif";
                mimetype = "image/gif";
            } else if(signatureID == FileType.SIGNATURE_ID_PNG){
                filename = name + ".png";
                mimetype = "image/png";
            }else {
                filename = name + ".jpg";
                mimetype = "image/jpeg";
            }


            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);

            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
            String destPath = Environment.DIRECTORY_PICTURES + File.separator + EVENTER_FOLDER;

            // From Android Q on, the entry is placed under Pictures/Eventer. On older versions no
            // folder is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, destPath);
            }


            Uri uri = resolver.insert(contentUri, contentValues);
            // A null insert result means the media store created no row. The error event is sent,
            // nothing is written, and the byte array is released below.
            if (uri == null) {

                dispatchStatusEventAsync(SAVE_TO_CAMERA_ROLL_ASSET_ERROR, "SAVE_TO_CAMERA_ROLL_ASSET_ERROR_LEVEL");
                return;
            }

            // try-with-resources closes the channel, and with it the resolver's output stream,
            // before SAVED_TO_CAMERA_ROLL is sent.
            try (WritableByteChannel outChannel = Channels.newChannel(resolver.openOutputStream(uri))) {
                outChannel.write(ba);
            }

            dispatchStatusEventAsync(SAVED_TO_CAMERA_ROLL, "SAVED_TO_CAMERA_ROLL_LEVEL");

        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.toString());
            dispatchStatusEventAsync(SAVE_TO_CAMERA_ROLL_ASSET_ERROR, "SAVE_TO_CAMERA_ROLL_ASSET_ERROR_LEVEL");
        } catch (FREInvalidObjectException e) {
            Log.e(TAG, e.toString());
            dispatchStatusEventAsync(SAVE_TO_CAMERA_ROLL_ASSET_ERROR, "SAVE_TO_CAMERA_ROLL_ASSET_ERROR_LEVEL");
        }catch(IOException e) {
            Log.e(TAG, "IO: " + e.toString());
            dispatchStatusEventAsync(SAVE_TO_CAMERA_ROLL_ASSET_ERROR, "SAVE_TO_CAMERA_ROLL_ASSET_ERROR_LEVEL");
        }catch(Exception e){
            Log.e(TAG, "E: " + e.toString());
            dispatchStatusEventAsync(SAVE_TO_CAMERA_ROLL_ASSET_ERROR, "SAVE_TO_CAMERA_ROLL_ASSET_ERROR_LEVEL");
        } finally {
            // Released on every path after acquire, and only after the write, because ba points
            // into memory the runtime lends out only between acquire and release.
            if (acquired) {
                try {
                    baFre.release();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }
}
