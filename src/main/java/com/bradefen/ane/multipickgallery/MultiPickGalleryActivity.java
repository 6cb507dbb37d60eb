/*
 * Shows a full-screen grid of the device's images and videos read from MediaStore, lets the user
 * pick items in order, and on confirmation hands the ordered picks to MultiPickGalleryContext and
 * finishes with a result. onCreate reads the launch extras and builds the views, then
 * ImageAdapter.initialize reads the first window of image and video rows on the calling thread.
 * Two background threads then read the remaining windows and apply any preselection. getView asks
 * the shared ImageLoader for each cell's thumbnail and falls back to the original file when that
 * load fails. The adapter's selectedImages counter drives the sliding bottom bar, its label and
 * the optional second button. The translateAnimation field guards the show and hide animations,
 * and mHasMedias decides whether onStop reports a cancel.
 */
package com.bradefen.ane.multipickgallery;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements IGestureListener so that the grid's first gesture can remove the swipe-hint overlay.
 */
public class MultiPickGalleryActivity extends Activity implements IGestureListener {
    private static final String TAG = "MultiPickGalleryANE";
    /**
     * Request code for the camera intent; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private static final int TAKE_IMAGE = 1;
    private static final int UPLOAD_IMAGES = 2;

    /**
     * Set to true once a media list has been dispatched; onStop reads it to decide whether a
     * finishing activity should still report a cancel event.
     */
    private boolean mHasMedias;
    /**
     * Application context stored statically in onCreate, so it holds the context of whichever
     * instance was created last.
     */
    public static Context context;
    /**
     * Screen density factor, used throughout the layout code to turn dp sizes into pixels, e.g. 20
     * dp at density 3 is 60 px.
     */
    protected static float density;
    /**
     * Side length in pixels of one square grid cell; computed in onCreate and used by inflateView
     * for both the cell's width and its height.
     */
    protected static int singleImageWidth;

    /**
     * swipe to select helper methods
     */
    private boolean showTipLayout = true;
    /**
     * Grid that hosts every media cell; the adapter's updateVisibleItems and the loader callbacks
     * reach it through this field.
     */
    public CustomGridView imagegrid;
    /**
     * Translucent hint overlay; it is created only when the show_hints extra is true and stays
     * null otherwise.
     */
    private RelativeLayout swipeTipLayout;
    private static final String ONE_FINGER_SWIPE_IMAGE = "one_finger_swipe@2x.png";


    /**
     * Column count chosen in onCreate from the device class and the current orientation.
     */
    private int column_num;
    /**
     * Used as the phone landscape count and also as the tablet portrait count; tablets in
     * landscape use 10 columns.
     */
    private static final int COLUMN_NUM_LANDSCAPE = 6;
    private static final int COLUMN_NUM_PORTRAIT = 4;
    private static final String CHECKED_IMAGE = "checkIcon.png";
    private static final String LOADING_IMAGE = "loading.png";

    private static final CharSequence DONE_MENU_ITEM = "Done";
    private static final CharSequence ACTIVITY_TITLE = "Snapfolio";
    /**
     * The "XX" placeholder is replaced with the current count by updateBottomBarLabel, and an "S"
     * is appended for any count other than one.
     */
    private static final CharSequence ADD_SELECTED_PHOTO = "ADD XX ITEM";
    private static final CharSequence CAPTURE_MENU_ITEM = "Capture";
    private static final CharSequence SELECT_ALL_MENU_ITEM = "";
    /**
     * Text of the action-bar button while the bottom bar is shown, i.e. while at least one item is
     * selected.
     */
    private static final CharSequence DESELECT_ALL_MENU_ITEM = "Deselect All";

    private TextView addSelectedPhotos;
    private LinearLayout bottomLayout;

    /**
     * Target file of the last camera capture; it is kept so the media-scanner callbacks can match
     * and scan the same path.
     */
    private Uri imageUri;

    /**
     * Scanner connection created per successful capture and disconnected once the captured file
     * has been scanned.
     */
    private MediaScannerConnection mScanner;

    /**
     * Opaque colour used for the action-bar background and for the text of the bottom buttons.
     */
    private int themeColor;
    /**
     * Opaque colour used for the bottom buttons' background, the action-bar text, the check-icon
     * background and the selection border.
     */
    private int themeColorBottom;
    /**
     * When non-null, a second bottom button with this text is created; it is visible only while at
     * least two items are selected.
     */
    private String pickerSecondaryTitle;
    public ImageAdapter imageAdapter;
    private TextView convertToGifButton;

    /**
     * True while a selection exists that the action-bar button would clear; the counter methods
     * set it, and the button's click handler flips it.
     */
    private boolean shouldShowSelectAll = false;
    /**
     * Check-icon bitmap, decoded once by getSelectedDrawable and then shared by every inflated
     * cell.
     */
    private Bitmap selectionIconBitmap = null;
    /**
     * Non-null only while the bottom bar's show animation is running; show and hide both do
     * nothing while it is set.
     */
    private TranslateAnimation translateAnimation;
    private Button tvSelectAll;
    /**
     * Highest image id seen so far; checkForNewImages only queries rows with a greater id.
     */
    private long lastImageId;
    /**
     * Highest video id seen so far; checkForNewVideos only queries rows with a greater id.
     */
    private long lastVideoId;
    private int mSelectionBackgroundColor;
    /**
     * File paths from the launch extras; loaded rows whose DATA path matches one exactly are
     * selected by the background loading threads.
     */
    private ArrayList<String> mPreselectedAssets;
    /**
     * Absolute path of a custom check icon; when it is null, the bundled asset is used instead.
     */
    private String mCheckedItemIcon;

    //filter by timeframe
    private Date mStartTimeframe = null;
    /**
     * The timeframe filter applies only when both bounds are non-null, and onCreate reads this end
     * bound only when a start bound was supplied.
     */
    private Date mEndTimeframe = null;



    /**
     * Order matters here: the grid must exist before initImageLoaderAndConfig attaches its scroll
     * listener. The bottom bar and its buttons must exist before imageAdapter.initialize starts
     * the threads whose selection callbacks show and relabel them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getApplicationContext();
        density = this.getResources().getDisplayMetrics().density;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        mCheckedItemIcon = null;

        Bundle extras = getIntent().getExtras();
        // Stays 0 when the activity is launched without extras, so the selection background then
        // becomes opaque black.
        int selectionBackgroundColor = 0;
        if (extras != null) {
            showTipLayout = extras.getBoolean("show_hints", false);
            // The default -0x1 has every bit set, so getColorFromInt yields opaque white (red,
            // green and blue are all 255).
            themeColor = getColorFromInt(extras.getInt("theme_color", -0x1));
            selectionBackgroundColor = extras.getInt("selection_background_color", -0x1);
            // When the extra is missing, no secondary bottom button is created.
            pickerSecondaryTitle = extras.getString("picker_seccondary_button_title", null);
            mSelectionBackgroundColor = getColorFromInt(selectionBackgroundColor);
            // Whatever alpha byte is passed in, getColorFromInt keeps only the RGB bytes and
            // forces full opacity.
            themeColorBottom = getColorFromInt(extras.getInt("theme_color_bottom", 0xFFFE5050));
            mCheckedItemIcon = extras.getString("check_icon_absolute_path", null);

            //get timeframe
            Serializable startTimeframe = extras.getSerializable("start_timeframe");
            // The end bound is read only when a start bound was given; a start bound without an
            // end bound leaves the filter off.
            if (startTimeframe != null) {
                mStartTimeframe = (Date) startTimeframe;
                mEndTimeframe = (Date) extras.getSerializable("end_timeframe");
            }
            //preselected photos
            mPreselectedAssets = extras.getStringArrayList("preselected_assets");
        }

        // Vertical root: the custom action-bar row on top and the grid container below it.
        LinearLayout parentLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        parentLayout.setLayoutParams(layoutParams);
        parentLayout.setOrientation(LinearLayout.VERTICAL);

        View actionbar = setupActionbar();
        parentLayout.addView(actionbar);

        RelativeLayout gridContainer = new RelativeLayout(this);
        // With weight 1, the container takes the remaining height below the action bar, starting
        // from a base height of 45 dp.
        LinearLayout.LayoutParams gridlayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (45 * density),
                1f);
        gridContainer.setLayoutParams(gridlayoutParams);

        //initialize the image adapter class for grid image view
        imageAdapter = new ImageAdapter();

        //initialize grid view and add it to layout
        imagegrid = new CustomGridView(this);
        imagegrid.setGestureListener(this);
        // The data-set observer below moves the grid back to the first item on every change, so
        // each notifyDataSetChanged returns the view to the newest media.
        imagegrid.setTranscriptMode(GridView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        imageAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                imagegrid.setSelection(0);
            }
        });
        // Starts false so that leaving without confirming counts as a cancel in onStop.
        mHasMedias = false;

        // Must come after the grid is created, because it installs the loader's pause-on-scroll
        // listener on the grid.
        initImageLoaderAndConfig();

        // Tablets use 6 dp spacing with 10 columns in landscape or 6 in portrait; phones use 3 dp
        // spacing with 6 or 4 columns.
        if (ANEUtils.isTablet(this)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int displayWidth = displayMetrics.widthPixels;

            int displayHeight = displayMetrics.heightPixels;

            if (displayWidth > displayHeight) {
                this.column_num = 10;
            } else {
                this.column_num = COLUMN_NUM_LANDSCAPE;
            }

            int intermediate_spacing = Math.round(6 * density);
            // Example: a 2560 px wide tablet at density 2 gives spacing 12 and 10 columns, so
            // (2560 - 12 * 12) / 10 = 241 px per cell.
            singleImageWidth = (displayWidth - ((column_num + 2) * intermediate_spacing)) / column_num;

            imagegrid.setNumColumns(column_num);

            imagegrid.setVerticalSpacing(intermediate_spacing);
            imagegrid.setHorizontalSpacing(intermediate_spacing);
            imagegrid.setPadding(intermediate_spacing, intermediate_spacing, intermediate_spacing, intermediate_spacing);


            // Lets cells scroll through the padding area instead of being clipped at it.
            imagegrid.setClipToPadding(false);
            imagegrid.setColumnWidth(singleImageWidth);
            // Columns stretch to absorb leftover width, but each cell's own layout params stay at
            // singleImageWidth.
            imagegrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        } else {
            // Calculate the width of a single view for the current orientation
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int displayWidth = displayMetrics.widthPixels;

            int displayHeight = displayMetrics.heightPixels;

            if (displayWidth > displayHeight) {
                this.column_num = COLUMN_NUM_LANDSCAPE;
            } else {
                this.column_num = COLUMN_NUM_PORTRAIT;
            }

            int intermediate_spacing = Math.round(3 * density);
            // Example: a 1080 px wide phone in portrait at density 3 gives spacing 3 * 3 = 9 and 4
            // columns, so (1080 - 6 * 9) / 4 = 256 px per cell (integer division).
            singleImageWidth = (displayWidth - ((column_num + 2) * intermediate_spacing)) / column_num;

            imagegrid.setNumColumns(column_num);

            imagegrid.setVerticalSpacing(intermediate_spacing);
            imagegrid.setHorizontalSpacing(intermediate_spacing);
            imagegrid.setPadding(intermediate_spacing, intermediate_spacing, intermediate_spacing, intermediate_spacing);


            imagegrid.setClipToPadding(false);
            imagegrid.setColumnWidth(singleImageWidth);
            imagegrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        }

        // Create a new RelativeLayout for the grid and add the grid to it
        // Add the RelativeLayout for the grid to the ParentLayout
        gridContainer.addView(imagegrid);
        parentLayout.addView(gridContainer);

        //set the layout as the content view
        setContentView(parentLayout);
        // Added after the grid so the overlay is drawn above it inside the RelativeLayout.
        if (showTipLayout) {
            setupAndAddImageViewHint(gridContainer);
        }

        //set the adapter
        imagegrid.setAdapter(imageAdapter);
        imagegrid.setSelection(0);

        LinearLayout.LayoutParams addSelectedPhotosLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Weight 1 on the shared params makes the two bottom buttons split the width equally when
        // both are visible.
        addSelectedPhotosLayoutParams.weight = 1.0f;

        bottomLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams llLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Pins the bottom bar to the container's bottom edge, so it floats over the grid rather
        // than shrinking it.
        llLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        bottomLayout.setLayoutParams(llLP);

        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        // INVISIBLE rather than GONE keeps the bar measured, because the show and hide animations
        // slide it by getMeasuredHeight.
        bottomLayout.setVisibility(View.INVISIBLE);
        gridContainer.addView(bottomLayout);

        // The secondary button starts GONE; toggleConvertToGifVisibility shows it once two or more
        // items are selected.
        if (pickerSecondaryTitle != null) {
            convertToGifButton = new TextView(this);
            convertToGifButton.setBackgroundColor(themeColorBottom);

            convertToGifButton.setGravity(Gravity.CENTER);
            convertToGifButton.setText(pickerSecondaryTitle);

            convertToGifButton.setVisibility(View.GONE);
            convertToGifButton.setTextColor(themeColor);
            convertToGifButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            convertToGifButton.setTypeface(convertToGifButton.getTypeface(), Typeface.BOLD);
            convertToGifButton.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
            convertToGifButton.setLayoutParams(addSelectedPhotosLayoutParams);
            convertToGifButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the same collect-and-sort path as the main button, but dispatches the
                    // make-GIF event instead.
                    convertMediasToGif();
                }
            });
            bottomLayout.addView(convertToGifButton);
        }

        addSelectedPhotos = new TextView(this);
        addSelectedPhotos.setBackgroundColor(themeColorBottom);

        addSelectedPhotos.setGravity(Gravity.CENTER);
        addSelectedPhotos.setText(ADD_SELECTED_PHOTO);
        addSelectedPhotos.setTextColor(themeColor);
        addSelectedPhotos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        addSelectedPhotos.setTypeface(addSelectedPhotos.getTypeface(), Typeface.BOLD);
        addSelectedPhotos.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
        addSelectedPhotos.setLayoutParams(addSelectedPhotosLayoutParams);
        addSelectedPhotos.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     // Collects the selection, dispatches it and
                                                     // finishes; with nothing selected it only shows a
                                                     // toast.
                                                     doneButtonClicked();
                                                 }
                                             }
        );
        bottomLayout.addView(addSelectedPhotos);
        // Starts media loading: the first 35-row window of images and of videos is read here on
        // the UI thread, and background threads read the rest.
        imageAdapter.initialize();
    }

    /**
     * Hides the platform action bar and builds a replacement row: the title button on the left and
     * the select/deselect button on the right, both weighted 1 so each takes half the width.
     */
    private View setupActionbar() {
        getActionBar().hide();

        tvSelectAll = new Button(this);

        Button tvActionBarTitle = new Button(this);

        tvSelectAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        LinearLayout.LayoutParams selectAllParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);

        tvSelectAll.setText(SELECT_ALL_MENU_ITEM);

        tvSelectAll.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tvSelectAll.setPadding(0, 0, (int) (12 * density), 0);

        tvSelectAll.setLayoutParams(selectAllParams);
        tvSelectAll.setBackgroundColor(Color.TRANSPARENT);
        tvSelectAll.setTextColor(themeColorBottom);

        tvSelectAll.setAllCaps(false);

        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no show animation running, a click clears the selection and slides the bar
                // away, but only when a selection exists.
                if (translateAnimation == null) {
                    if (shouldShowSelectAll) {
                        deselectAllImages();
                        hideAddSelectedPhotosButton();
                    }
                } else {
                    // Cancelling mid-show clears the guard so later show and hide calls are not
                    // blocked; the bar is not slid away in this branch.
                    translateAnimation.cancel();
                    translateAnimation = null;

                    if (shouldShowSelectAll) {
                        deselectAllImages();
                        tvSelectAll.setText(SELECT_ALL_MENU_ITEM);
                    }
                }


                // Example: with items selected the flag is true, so the click clears them and the
                // flag becomes false; with nothing selected the click only sets the flag to true.
                shouldShowSelectAll = !shouldShowSelectAll;
            }
        });

        tvActionBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvActionBarTitle.setAllCaps(false);
        tvActionBarTitle.setTextColor(themeColorBottom);
        tvActionBarTitle.setBackgroundColor(Color.TRANSPARENT);
        tvActionBarTitle.setLayoutParams(selectAllParams);
        tvActionBarTitle.setText(ACTIVITY_TITLE);
        tvActionBarTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvActionBarTitle.setPadding((int) (12 * density), 0, 0, 0);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(tvActionBarTitle);
        ll.addView(tvSelectAll);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Background of the custom action-bar row is the opaque theme colour.
        ll.setBackgroundDrawable(new ColorDrawable(themeColor));

        return ll;
    }

    private int getColorFromInt(int color) {

        // Drops the alpha byte and forces full opacity, e.g. 0x00FF8800 becomes 0xFFFF8800.
        return Color.argb(255, color >> 16 & 0xFF
                , color >> 8 & 0xFF, color >> 0 & 0xFF);
    }

    @Override
    protected void onStop() {
        // Reports a cancel only when the activity is actually finishing and no media list was
        // dispatched; a plain trip to the background sends nothing.
        if (!this.mHasMedias && isFinishing()) {
            MultiPickGalleryContext.dispatchCancelEvent();
        }
        super.onStop();
    }

    /**
     * swipe to select helper methods
     */
    private void setupAndAddImageViewHint(RelativeLayout parentLayout) {

        // Builds a translucent overlay that covers the grid, holding an animated swipe image and a
        // hint text; gestureMade removes it.
        swipeTipLayout = new RelativeLayout(this);
        final ViewGroup.LayoutParams vgLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        swipeTipLayout.setLayoutParams(vgLP);
        // Translucent white layer, so the grid stays faintly visible under the hint.
        swipeTipLayout.setBackgroundColor(0x7AFFFFFF);

        ImageView fingerSwipe = new ImageView(this);
        InputStream is = null;
        try {
            is = getResources().getAssets().open(ONE_FINGER_SWIPE_IMAGE);

            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            fingerSwipe.setImageBitmap(bitmap);
        } catch (IOException e) {
            Log.e(TAG, "one_finger_swipe@2x.png is missing. Please fix the path!");
            Log.e(TAG, e.toString());
        }

        // Uses the shorter screen side, so the swipe image is half of it in either orientation.
        int min = getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels ? getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(min / 2, LinearLayout.LayoutParams.WRAP_CONTENT);

        fingerSwipe.setLayoutParams(params);
        swipeTipLayout.addView(fingerSwipe);

        TextView tvTipText = new TextView(this);
        tvTipText.setText("Swipe to select mediaItems in a row");
        tvTipText.setTextColor(Color.BLACK);
        tvTipText.setTextSize(24f);

        RelativeLayout.LayoutParams tipTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvTipText.setPadding(0, (int) (140 * density), 0, 0);
        tipTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        tvTipText.setLayoutParams(tipTextParams);

        swipeTipLayout.addView(tvTipText);
        parentLayout.addView(swipeTipLayout);

        // Slides the image horizontally by half the screen width, starting from its current
        // position, with no vertical movement.
        TranslateAnimation swipeHintAnimation = new TranslateAnimation(fingerSwipe.getX(), fingerSwipe.getX() + (float) (getResources().getDisplayMetrics().widthPixels / 2), fingerSwipe.getY(), fingerSwipe.getY());
        swipeHintAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        swipeHintAnimation.setDuration(2000);
        // A repeat count of 2 means three plays of 2 seconds each, about 6 seconds in all.
        swipeHintAnimation.setRepeatCount(2);
        swipeHintAnimation.setRepeatMode(Animation.RESTART);

        fingerSwipe.startAnimation(swipeHintAnimation);

    }

    /**
     * The first gesture removes the hint and detaches the listener, so the removal runs only once
     * per overlay.
     */
    @Override
    public void gestureMade() {
        removeSwipeTip();
        this.imagegrid.setGestureListener(null);
    }


    private void removeSwipeTip() {
        // Null when hints were disabled, in which case there is nothing to remove.
        if (this.swipeTipLayout != null) {
            ((ViewGroup) this.swipeTipLayout.getParent()).removeView(this.swipeTipLayout);
        }
    }

    // Image Loader
    protected ImageLoader imageLoader;
    /**
     * Loader and display options are shared by every grid cell; both are set in
     * initImageLoaderAndConfig before any getView call.
     */
    protected DisplayImageOptions options;

    /**
     * Configures the process-wide ImageLoader singleton: power-of-two subsampling, an in-memory
     * cache, EXIF-aware rotation and ARGB_8888 bitmaps.
     */
    private void initImageLoaderAndConfig() {

        L.disableLogging();
        imageLoader = ImageLoader.getInstance();

        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // The memory cache keeps decoded images capped at 100x100 and stores one size per URI. It
        // uses half of the app's memory budget and loads on three slightly lowered-priority
        // threads.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getBaseContext())
                .memoryCacheExtraOptions(100, 100)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSizePercentage(50)
                .defaultDisplayImageOptions(options)
                .build();

        imageLoader.init(config);

        // Loading continues during a normal scroll and pauses only during a fling.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true);

        imagegrid.setOnScrollListener(listener);
    }

    /**
     * Returns 0 before the adapter exists; otherwise it returns the adapter's counter.
     */
    private int getNumberOfSelectedImages() {
        if (imageAdapter != null) {
            return imageAdapter.getSelectedImages();
        } else {
            return 0;
        }
    }

    /**
     * Slides the bar down by its own measured height over 400 ms, with fillAfter keeping it there.
     * The call is skipped while a show animation is running.
     */
    private void hideAddSelectedPhotosButton() {
        if (translateAnimation == null) {
            if (bottomLayout != null) {
                Animation translateAnimationHide = new TranslateAnimation(
                        0,
                        0,
                        0,
                        bottomLayout.getMeasuredHeight()
                );
                translateAnimationHide.setDuration(400);
                translateAnimationHide.setFillAfter(true);
                translateAnimationHide.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears the guard again and returns the action-bar button to its
                        // unselected state.
                        translateAnimation = null;
                        tvSelectAll.setSelected(false);
                    }
                });
                bottomLayout.startAnimation(translateAnimationHide);
                // Marks the bar INVISIBLE right after starting the slide; it stays measured for
                // the next show.
                bottomLayout.setVisibility(View.INVISIBLE);
                tvSelectAll.setText(SELECT_ALL_MENU_ITEM);
            }
        }
    }

    /**
     * Posts the work to the UI thread because the selection counters are also called from the
     * background loading threads.
     */
    private void showAddSelectedPhotosButton() {
        if (translateAnimation == null) {
            if (bottomLayout != null) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        bottomLayout.setVisibility(View.VISIBLE);
                        // Starts one bar-height below its final position and slides up to 0 over
                        // 400 ms.
                        translateAnimation = new TranslateAnimation(
                                0,
                                0,
                                bottomLayout.getMeasuredHeight(),
                                0
                        );
                        translateAnimation.setDuration(400);
                        translateAnimation.setFillAfter(true);
                        bottomLayout.startAnimation(translateAnimation);

                        tvSelectAll.setText(DESELECT_ALL_MENU_ITEM);

                        // The listener is attached after start; its end callback clears the guard,
                        // allowing the next show or hide, and marks the action-bar button
                        // selected.
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                translateAnimation = null;

                                tvSelectAll.setSelected(true);
                            }
                        });
                    }
                };
                this.runOnUiThread(runnable);
            }
        }
    }

    /**
     * The count is read when the posted runnable runs on the UI thread, not when this method is
     * called. Example: 1 gives "ADD 1 ITEM", 3 gives "ADD 3 ITEMS" and 0 gives "ADD 0 ITEMS".
     */
    private void updateBottomBarLabel() {
        if (addSelectedPhotos != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    int selectedImages = imageAdapter.getSelectedImages();
                    if (selectedImages == 1) {
                        addSelectedPhotos.setText(ADD_SELECTED_PHOTO
                                .toString()
                                .replace(
                                        "XX",
                                        selectedImages + ""
                                )
                        );
                    } else {
                        addSelectedPhotos.setText(ADD_SELECTED_PHOTO
                                        .toString()
                                        .replace(
                                                "XX",
                                                selectedImages + ""
                                        ) + "S"
                        );
                    }
                }
            };
            this.runOnUiThread(runnable);
        }
    }

    //helper methods ends

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items are matched by their title text, not by id; the done and title items both
        // cancel.
        if (item.getTitle().toString().equals(DONE_MENU_ITEM) || item.getTitle().toString().equals(ACTIVITY_TITLE)) {
            cancelButtonClicked();
        } else if (item.getTitle().toString().equals(CAPTURE_MENU_ITEM)) {
            // define the file-name to save photo taken by Camera activity
            String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";

            // The captured file goes into a subfolder of external storage and is named IMG_ plus a
            // yyyyMMdd_HHmmss timestamp.
            File dir = new File(Environment.getExternalStorageDirectory() + "/MultiPickGallery/");
            dir.mkdirs();
            //create the file
            File file = new File(dir, fileName);

            // pass the uri of created file to the camera action
            imageUri = Uri.fromFile(file);
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // The outcome arrives in onActivityResult under TAKE_IMAGE.
            startActivityForResult(cameraIntent, TAKE_IMAGE);
        } else if (item.getTitle().toString().equals(SELECT_ALL_MENU_ITEM)) {
            // select all has no action here
        } else if (item.getTitle().toString().equals(DESELECT_ALL_MENU_ITEM)) {
            deselectAllImages();
        }
        return true;
    }

    /**
     * Clears mHasMedias so that onStop reports the cancel once the activity is finishing.
     */
    final void cancelButtonClicked() {
        Intent intent = new Intent(this, MultiPickGalleryActivity.class);
        this.mHasMedias = false;
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    /**
     * Gathers every selected item and sorts it by selection order. It builds a comma-joined id
     * list for the result intent and a MediaModel list for the GIF event. Thumbnail paths are
     * passed as they are, even when null.
     */
    private void convertMediasToGif() {
        // get all selected image path
        int maxCount = imageAdapter.mMediaItems.size();

        LinkedList<MediaItem> collector = new LinkedList<MediaItem>();
        final ArrayList<MediaModel> mediaToFlashService = new ArrayList<MediaModel>();
        for (int i = 0; i < maxCount; i++) {
            if (imageAdapter.mMediaItems.get(i).selection) {
                collector.add(imageAdapter.mMediaItems.get(i));
            }
        }

        int len = collector.size();
        int selectNum = 0;
        String id_string = "";

        if (len > 0) {
            // Ascending selectedIndex restores the order in which the user picked the items.
            Collections.sort(collector, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem lhs, MediaItem rhs) {
                    return lhs.selectedIndex < rhs.selectedIndex ?
                            -1 : lhs.selectedIndex > rhs.selectedIndex ? 1 : 0;
                }
            });

            int c_len = collector.size();
            for (int i = 0; i < c_len; i++) {
                selectNum++;
                MediaItem t = collector.get(i);
                // Example: items with ids 17 (picked first) and 42 (picked second) build "17,42,"
                // here; the trailing comma is cut below.
                id_string += t.id + ",";

                {
                    // Dates are formatted in UTC in a colon-separated year:month:day pattern;
                    // creationDate is milliseconds since the epoch.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    {
                        if (t.isImage) {
                            mediaToFlashService.add(new MediaModel(t.path, MediaModel.PHOTO_TYPE, t.thumbnailPath, sdf.format(t.creationDate)));
                        } else {
                            // Durations are stored in milliseconds and passed in seconds, e.g.
                            // 12345 ms becomes 12.345.
                            mediaToFlashService.add(new MediaModel(t.path, MediaModel.VIDEO_TYPE, t.thumbnailPath, t.duration / 1000d, sdf.format(t.creationDate)));
                        }
                    }
                }
            }
        }

        // selectNum equals the number of selected items; with none, the activity stays open and
        // shows a toast.
        if (selectNum == 0) {
            Toast.makeText(getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
        } else {
            // Set before finishing so that onStop does not also report a cancel.
            this.mHasMedias = true;
            // Cuts off the trailing comma, e.g. "17,42," becomes "17,42".
            id_string = id_string.substring(0, id_string.lastIndexOf(","));
            Intent data = new Intent(this, MultiPickGalleryActivity.class);
            data.putExtra("mediaItems", id_string);
            setResult(RESULT_OK, data);
            // The event is dispatched before finish so that the receiver gets the list while the
            // activity is still alive.
            dispatchMakeGifEvent(mediaToFlashService);
            finish();
        }
    }

 

    /**
     * Same collect, sort and format path as convertMediasToGif, but an item with no thumbnail uses
     * its own file path as the thumbnail, and the result goes out through the flash event.
     */
    private void doneButtonClicked() {
        // get all selected image path
        int maxCount = imageAdapter.mMediaItems.size();

        LinkedList<MediaItem> collector = new LinkedList<MediaItem>();
        final ArrayList<MediaModel> mediaToFlashService = new ArrayList<MediaModel>();
        for (int i = 0; i < maxCount; i++) {
            if (imageAdapter.mMediaItems.get(i).selection) {
                collector.add(imageAdapter.mMediaItems.get(i));
            }
        }

        int len = collector.size();
        int selectNum = 0;
        String id_string = "";

        if (len > 0) {
            Collections.sort(collector, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem lhs, MediaItem rhs) {
                    return lhs.selectedIndex < rhs.selectedIndex ?
                            -1 : lhs.selectedIndex > rhs.selectedIndex ? 1 : 0;
                }
            });

            int c_len = collector.size();
            for (int i = 0; i < c_len; i++) {
                selectNum++;
                MediaItem t = collector.get(i);
                id_string += t.id + ",";

                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    {
                        if (t.isImage) {
                            // A null thumbnailPath is replaced by the media file's path, so the
                            // receiver always gets a path.
                            mediaToFlashService.add(new MediaModel(t.path, MediaModel.PHOTO_TYPE, t.thumbnailPath != null ? t.thumbnailPath : t.path, sdf.format(t.creationDate)));
                        } else {
                            mediaToFlashService.add(new MediaModel(t.path, MediaModel.VIDEO_TYPE, t.thumbnailPath != null ? t.thumbnailPath : t.path, t.duration / 1000d, sdf.format(t.creationDate)));
                        }
                    }
                }
            }
        }

        if (selectNum == 0) {
            Toast.makeText(getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
        } else {
            this.mHasMedias = true;
            id_string = id_string.substring(0, id_string.lastIndexOf(","));
            Intent data = new Intent(this, MultiPickGalleryActivity.class);
            data.putExtra("mediaItems", id_string);
            setResult(RESULT_OK, data);
            dispatchFlashEvent(mediaToFlashService);
            finish();
        }
    }

    private void selectAllImages() {
        imageAdapter.selectAll();
    }

    private void deselectAllImages() {
        imageAdapter.deselectAll();
    }

    private void dispatchFlashEvent(ArrayList<MediaModel> media) {
        // Hands the list to MultiPickGalleryContext; mHasMedias is then set only when the list is
        // non-empty.
        MultiPickGalleryContext.dispatchEvent(media);
        if (media.size() > 0) {
            this.mHasMedias = true;
        }
    }

    private void dispatchMakeGifEvent(ArrayList<MediaModel> media) {
        MultiPickGalleryContext.dispatchMakeGifEvent(media);
        if (media.size() > 0) {
            this.mHasMedias = true;
        }
    }


    /* (non-Java Doc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful camera capture is handled: the new file is scanned into MediaStore,
        // and the grid then picks it up through updateUI.
        if ((requestCode == TAKE_IMAGE) && (resultCode == RESULT_OK)) {
            //scan the created image
            try {
                mScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Reacts only to the captured file's own scan, then disconnects; updateUI
                        // is posted because it changes the adapter and its views from this
                        // callback.
                        if (imageUri != null && path.equals(imageUri.getPath())) {
                            mScanner.disconnect();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI();
                                }
                            });
                        }

                    }

                    @Override
                    public void onMediaScannerConnected() {
                        // connect() is asynchronous, so the scan request waits for this connected
                        // callback.
                        if (imageUri != null) {
                            mScanner.scanFile(imageUri.getPath(), null);
                        }
                    }
                });
                mScanner.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends any images and then videos newer than the last ids seen, each marked as selected.
     */
    public void updateUI() {
        imageAdapter.checkForNewImages();
        imageAdapter.checkForNewVideos();
    }

    /**
     * Writes the bitmap as PNG, which ignores the quality value. Errors are logged, and the stream
     * is closed whenever it was opened.
     */
    private void saveBitmap(File file, Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            try{
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            } catch (Exception e){
                e.printStackTrace();
            }
        } finally {
            if (fos != null) {
                try{
                    fos.close();
                } catch (Exception e){
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * A BitmapDrawable returns its own backing bitmap; any other drawable is drawn into a new ARGB
     * bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }



    private static String packageToFileName(String packageName) {
        // Example: "com.example.app" becomes "com.example.app.png".
        return packageName + ".png";
    }

    /**
     * Looks for a text/plain share activity in the given package. For the first match it saves
     * that package's icon into the files directory and returns true; otherwise it returns false.
     */
    public boolean isAppInstalled(String packageName) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setPackage(packageName);

        File filesDir = getFilesDir();
        boolean found = false;

        PackageManager pm = getApplicationContext().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo app : activities) {
            if (app.activityInfo.packageName.startsWith(packageName)) {
                String name = app.activityInfo.packageName;
                Drawable icon = getAppIcon(app);

                found = true;
                saveBitmap(new File(filesDir, packageToFileName(name)), drawableToBitmap(icon));
                break;
            }
        }
        return found;
    }

    /**
     * Lists the package of every activity that handles ACTION_SEND for the mime type, optionally
     * limited to one package. Each icon is saved under the package's file name. A package with
     * several matching activities appears once per activity, and its icon file is rewritten each
     * time.
     */
    public List<String> allInstalledApps(String mimeType, String packageName) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        if (packageName != null) {
            shareIntent.setPackage(packageName);
        }

        List<String> packageNames = new ArrayList<String>();
        List<ResolveInfo> resInfos = getApplicationContext().getPackageManager().queryIntentActivities(shareIntent, 0);

        File filesDir = getFilesDir();

        for(ResolveInfo resInfo: resInfos){
            String appPackageName = resInfo.activityInfo.packageName;
            packageNames.add(appPackageName);
            Drawable d = getAppIcon(resInfo);
            saveBitmap(new File(filesDir, packageToFileName(appPackageName)), drawableToBitmap(d));
        }

        return packageNames;
    }

    public Drawable getFullResDefaultActivityIcon() {
        // The system's default app icon, used whenever a package's own icon cannot be resolved.
        return getFullResIcon(Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    /**
     * Requests the icon at the launcher's large-icon density; if the resource is missing, the
     * system default icon is returned instead.
     */
    public Drawable getFullResIcon(Resources resources, int iconId) {
        Drawable d;
        try {
            int iconDpi = ((ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity();
            d = resources.getDrawableForDensity(iconId, iconDpi);
        } catch (Resources.NotFoundException e) {
            d = null;
        }

        return (d != null) ? d : getFullResDefaultActivityIcon();
    }

    public Drawable getFullResIcon(String packageName, int iconId) {
        Resources resources;
        try {
            PackageManager packageManager = getPackageManager();
            resources = packageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
        // Falls back to the default icon when the package is unknown or the icon id is 0.
        if (resources != null) {
            if (iconId != 0) {
                return getFullResIcon(resources, iconId);
            }
        }
        return getFullResDefaultActivityIcon();
    }

    public Drawable getFullResIcon(ResolveInfo info) {
        return getFullResIcon(info.activityInfo);
    }

    public Drawable getFullResIcon(ActivityInfo info) {
        Resources resources;
        try {
            PackageManager packageManager = getPackageManager();
            resources = packageManager.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
        if (resources != null) {
            // getIconResource returns the activity's own icon when it declares one and the
            // application icon otherwise.
            int iconId = info.getIconResource();
            if (iconId != 0) {
                return getFullResIcon(resources, iconId);
            }
        }
        return getFullResDefaultActivityIcon();
    }


    /**
     * Icon lookup used by the two package-listing methods above.
     */
    private Drawable getAppIcon(ResolveInfo ri) {
        return getFullResIcon(ri.activityInfo);
    }


    /**
     * Builds the check-mark drawable for each inflated cell: a fully transparent colour layer
     * under the check icon tinted white. When no icon can be decoded, only the transparent layer
     * is returned.
     */
    public Drawable getSelectedDrawable(){
        ColorDrawable bottomLayer = new ColorDrawable(themeColorBottom);
        bottomLayer.setAlpha(0);

        if(selectionIconBitmap == null){
            // A custom icon path from the extras takes priority over the bundled asset.
            if(mCheckedItemIcon != null) {
                File imagePath = new File(mCheckedItemIcon);
                BitmapFactory.Options options = new BitmapFactory.Options();

                selectionIconBitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath(), options);
            } else {
                try {
                    AssetManager assets = getResources().getAssets();
                    InputStream is = assets.open(CHECKED_IMAGE);
                    selectionIconBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        if(selectionIconBitmap == null) {
            return bottomLayer;
        }

        Drawable drawable = new BitmapDrawable(getResources(), selectionIconBitmap);
        // SRC_ATOP paints white only where the icon has opaque pixels, keeping its shape.
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);


        LayerDrawable ld = new LayerDrawable(new Drawable[] { bottomLayer, drawable});
        ld.setLayerInset(1, 0, 0, 0, 0);


        return ld;
    }

    public void saveIconToLocalFiles(String packageName) {
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * The weak reference means a queued task does not keep its item alive; the id is copied in
         * the constructor so the background query does not depend on it.
         */
        private final WeakReference<MediaItem> mImageItem;
        private long mItemId = 0;

        public BitmapWorkerTask(MediaItem view) {
            mImageItem = new WeakReference<MediaItem>(view);
            mItemId = view.id;
        }

        // Load the thumbnail of the image
        @Override
        protected Bitmap doInBackground(String... params) {
            // Requests the MINI_KIND image thumbnail for the stored id from MediaStore.
            return MediaStore.Images.Thumbnails.getThumbnail(
                    getContentResolver(), mItemId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null );
        }

        /**
         * Marks the item as having a thumbnail once the request finishes, provided the item is
         * still reachable.
         */
        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            if (mImageItem != null) {
               MediaItem itemView = mImageItem.get();
                if (itemView != null) {
                    itemView.hasThumbnail = true;
                }
            }
        }


    }

    /**
     * One grid entry, either an image or a video, built from a MediaStore row.
     */
    class MediaItem {

        /**
         * Selection flag read by updateVisibleItems and by the collectors in the done and GIF
         * handlers.
         */
        boolean selection;
        boolean isImage;
        /**
         * Weak reference to a thumbnail already in memory; getView shows it at once while it is
         * still alive.
         */
        WeakReference<Bitmap> img;
        /**
         * MediaStore row id, used for thumbnail lookups and for the result id list.
         */
        int id;
        String path;
        /**
         * 1-based position in the order of selection, or NOT_SELECTED (0); getView shows the
         * selection overlay from this field.
         */
        int selectedIndex;
        /**
         * Video duration in milliseconds from MediaStore; images leave it at 0.
         */
        public long duration;
        /**
         * Image rotation in degrees from the ORIENTATION column; getView rotates the loaded bitmap
         * when it differs from thumbnailOrientation.
         */
        int imageOrientation;
        int thumbnailOrientation;
        String thumbnailPath;
        /**
         * Starts true; the first failed thumbnail load sets it to false so that later loads use
         * the original file.
         */
        boolean hasThumbnail = true;
        /**
         * Set when the path is in the preselected list; the background loading threads turn it
         * into a real selection.
         */
        boolean shouldBeSelected = false;
        /**
         * Only meaningful while the timeframe filter is active; it records whether the date falls
         * strictly between the bounds.
         */
        boolean shouldBeAddedToCollection = false;
        /**
         * Milliseconds since the epoch: DATE_TAKEN for images and the file's last-modified time
         * for videos; the list sorts on it.
         */
        long creationDate;

    }

    /**
     * Child views of one cell, kept as the cell's tag so that recycled cells skip rebuilding.
     */
    public class ViewHolder {
        /**
         * Adapter position of the item the cell last bound; updateVisibleItems uses it to index
         * mMediaItems.
         */
        int id;
        String path;
        ImageView imageview;
        TextView infoView;
        RelativeLayout rlSelection;
    }


    /**
     * Owns the media list, kept sorted newest first, and the selection counter; it loads rows in
     * windows and binds cells. getItem and getItemId both return the position.
     */
    public class ImageAdapter extends BaseAdapter {

        /**
         * Zero marks an unselected item, so real selection indices start at 1.
         */
        public static final int NOT_SELECTED = 0;

        public ArrayList<MediaItem> mMediaItems = new ArrayList<MediaItem>();
        /**
         * Number of selected items; the increase and decrease methods also drive the bottom bar,
         * its label and the second button.
         */
        private int selectedImages = 0;
        /**
         * White placeholder shown while a cell's image loads.
         */
        private Drawable mLoadingDrawable;


        private Comparator<? super MediaItem> dateComparator = new Comparator<MediaItem>() {
            public int compare(MediaItem item, MediaItem item2) {
                long x = item.creationDate;
                long y = item2.creationDate;
                // Descending order: a creationDate of 200 sorts before 100, so the newest items
                // come first.
                return (x > y) ? -1 : (x < y) ? 1 : 0;
            }
        };


        public ImageAdapter() {
        }

        /**
         * Increments first, so a count that reaches 1 slides the bar in. Example: going from 1 to
         * 2 relabels the bar and reveals the second button.
         */
        public void increaseSelectedImages() {
            selectedImages++;

            if (selectedImages == 1) {
                showAddSelectedPhotosButton();
                updateBottomBarLabel();
            } else {
                updateBottomBarLabel();
            }

            // The second button is shown only while two or more items are selected.
            toggleConvertToGifVisibility(selectedImages >= 2);

            shouldShowSelectAll = true;
        }

        public void toggleConvertToGifVisibility(boolean shouldBeVisible){
            if (convertToGifButton != null) {
                Runnable runnable = new Runnable() {
                    public void run() {

                        convertToGifButton.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
                    }
                };
                runOnUiThread(runnable);
            }
        }

        /**
         * Compares before incrementing, so the old count is used: an old count of 0 shows the bar,
         * and an old count of 1 or more means at least two after the increment, which reveals the
         * second button.
         */
        public void increaseSelectedImagesNoTitleUpdate() {
            if (selectedImages == 0) {
                showAddSelectedPhotosButton();
                updateBottomBarLabel();
            } else {
                updateBottomBarLabel();
            }
            toggleConvertToGifVisibility(selectedImages >= 1);

            shouldShowSelectAll = true;

            // The increment comes last; callers read getSelectedImages afterwards to get the new
            // index.
            selectedImages++;
        }

        /**
         * Does nothing when the count is 0; otherwise it resets every item's flag and index and
         * repaints only the cells currently on screen.
         */
        public synchronized void deselectAll() {
            if (selectedImages > 0) {
                for (MediaItem m : mMediaItems) {
                    m.selectedIndex = NOT_SELECTED;
                    m.selection = false;
                }

                selectedImages = 0;
                updateVisibleItems(imagegrid);
            }
        }

        /**
         * Numbers newly selected items after the current count, e.g. with 2 selected and 3
         * unselected the new indices are 3, 4 and 5; already selected items keep their index.
         */
        public synchronized void selectAll() {
            for (MediaItem m : mMediaItems) {
                if (!m.selection) {
                    selectedImages++;
                    m.selectedIndex = selectedImages;
                    m.selection = true;
                }
            }

            updateVisibleItems(imagegrid);
        }

        /**
         * Repaints only the attached child cells, toggling each overlay from its item's selection
         * flag; off-screen cells pick up the state when getView rebinds them.
         */
        private void updateVisibleItems(GridView gridView) {

            int childAmount = gridView.getChildCount();

            for (int i =0; i < childAmount; i++) {

                ViewGroup cellView = (ViewGroup) gridView.getChildAt(i);
                ViewHolder holder = (ViewHolder) cellView.getTag();

                MediaItem item = mMediaItems.get(holder.id);
                if (item.selection) {
                    holder.rlSelection.setVisibility(View.VISIBLE);
                } else {
                    holder.rlSelection.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Decrements first: a count still above 0 relabels the bar, while 0 hides it and clears
         * shouldShowSelectAll. Example: going from 2 to 1 also hides the second button.
         */
        public void decreaseSelectedImages() {
            if (--selectedImages > 0) {
                updateBottomBarLabel();
            } else {
                hideAddSelectedPhotosButton();
                shouldShowSelectAll = false;
            }

            toggleConvertToGifVisibility(selectedImages >= 2);
        }

        public int getSelectedImages() {
            return selectedImages;
        }

        private void lazyInitLoadingDrawable(Context context) {
            if (mLoadingDrawable == null)
                mLoadingDrawable = new ColorDrawable(Color.WHITE);
        }


        public void initialize() {

            // Clears the list before the first windows are read.
            mMediaItems.clear();

            // Each call reads one window of up to 35 rows, so the grid has content before the
            // background threads run.
            initializeImagesStepByStep();
            initializeVideosStepByStep();

            Runnable imagesTask = new Runnable() {
                public void run() {
                    MultiPickGalleryActivity ctx = MultiPickGalleryActivity.this;
                    if (ctx != null && !MultiPickGalleryActivity.this.isFinishing()) {
                        // Locking on the list makes the image and video threads run their loops
                        // one after the other; the step methods themselves are also synchronized
                        // on the adapter.
                        synchronized (mMediaItems) {
                            // Each pass reads the next window until the cursor is exhausted and
                            // closed.
                            while (mImagesAreInitialized == false) {
                                initializeImagesStepByStep();
                            }
                            for (MediaItem m : mMediaItems) {
                                if (m.shouldBeSelected && m.isImage) {
                                    m.selection = true;
                                    increaseSelectedImagesNoTitleUpdate();
                                    // Read after the increment, so the first preselected item gets
                                    // index 1 and the next gets 2.
                                    m.selectedIndex = getSelectedImages();
                                }
                            }
                        }


                        // Data-set changes must happen on the UI thread; the post then returns the
                        // grid to the top after that layout pass.
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                                imagegrid.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imagegrid.setSelection(0);
                                    }

                                });
                            }

                        });
                    }
                }
            };
            Thread thread = new Thread(imagesTask);
            thread.start();

            Runnable videoTask = new Runnable() {
                @Override
                public void run() {
                    // Same pattern as the image task. Which task finishes first decides whether
                    // preselected images or videos get the lower selection indices.
                    synchronized (mMediaItems) {
                        while (mVideosAreInitialized == false) {
                            initializeVideosStepByStep();
                        }
                        for (MediaItem m : mMediaItems) {
                            if (m.shouldBeSelected && !m.isImage) {
                                m.selection = true;
                                increaseSelectedImagesNoTitleUpdate();
                                m.selectedIndex = getSelectedImages();
                            }
                        }
                    }

                    MultiPickGalleryActivity ctx = MultiPickGalleryActivity.this;
                    if (ctx != null) {
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                                imagegrid.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imagegrid.setSelection(0);
                                    }

                                });
                            }

                        });
                    }
                }
            };
            thread = new Thread(videoTask);
            thread.start();

            // Shows the windows read synchronously above; the threads notify again when they
            // finish.
            notifyDataSetChanged();
        }


        /**
         * Ids of videos with no row in the thumbnails table, gathered by the video steps and
         * handed to generateMissingThumbnailsForVideoItems.
         */
        private ArrayList<Integer> mMissingVideoThumbnailsIds = new ArrayList<Integer>();


        private void generateMissingThumbnailsForVideoItems() {
            // Called from the synchronized video step: the thread takes this step's ids, the next
            // step collects into a new list.
            final ArrayList<Integer> missingVideoThumbnailsIds = mMissingVideoThumbnailsIds;
            mMissingVideoThumbnailsIds = new ArrayList<Integer>();

            Thread thread = new Thread() {
                public void run() {
                    boolean shouldRefreshUI = false;
                    // From Android Q on, every video still without a thumbnail path gets one from
                    // MultiPickGalleryContext, derived from its file path.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        for (int i = 0; i < mMediaItems.size(); i++) {
                            MediaItem item = mMediaItems.get(i);
                            if (!item.isImage && item.thumbnailPath == null) {

                                shouldRefreshUI = true;

                                item.thumbnailPath = MultiPickGalleryContext.getThumbnailPathAndroidQ(item.path, MultiPickGalleryActivity.this).thumbnailPath;

                            }
                        }
                    } else {
                        for (int i = 0; i < missingVideoThumbnailsIds.size(); i++) {
                            // The returned bitmap is discarded; the call makes MediaStore create
                            // and store the thumbnail, so the query below can find its row.
                            getVideoThumbnailBitmap(missingVideoThumbnailsIds.get(i));
                        }

                        // Ids are joined for an IN clause, e.g. [5, 9, 12] becomes "5,9,12".
                        Map<Integer, String> thumbnails = getVideoThumbnailPaths(TextUtils.join(",", missingVideoThumbnailsIds));


                        for (int i = 0; i < mMediaItems.size(); i++) {
                            MediaItem item = mMediaItems.get(i);
                            if (!item.isImage && item.thumbnailPath == null) {
                                //if the thumbnail is missing then get it
                                shouldRefreshUI = true;
                                // Stays null when the thumbnail is still missing, because get
                                // returns null for an absent key.
                                item.thumbnailPath = thumbnails.get(item.id);
                            }
                        }
                    }




                    // Repaints only the visible images, and only when some thumbnail path was
                    // filled in.
                    if (shouldRefreshUI) {
                        Context ctx = MultiPickGalleryActivity.this;
                        if (ctx != null) {
                            ((MultiPickGalleryActivity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imagegrid.refreshVisibleImages();
                                }
                            });
                        }
                    }
                }

            };

            thread.start();
        }


        /**
         * Kept open between steps; it is closed and set to null when the last row has been read.
         */
        private Cursor mStepImagecursor = null;
        private boolean mImagesAreInitialized = false;
        /**
         * 0 means the next call starts a new query; it is reset to 0 when loading completes.
         */
        private int mImagesInitializationStep = 0;
        // index of the next cursor row to read
        private int mImagesCursorLastIndex = 0;

        /**
         * Rows read per step, for both images and videos.
         */
        private static final int CURSOR_WINDOW_SIZE = 35;

        /**
         * Step 0 queries images wider and taller than 256 px, optionally strictly inside the
         * timeframe, newest DATE_TAKEN first. Each call then reads up to 35 rows from the saved
         * index. Example: 80 rows are read as 0–34, 35–69 and 70–79, and the third call closes the
         * cursor and marks images as done.
         */
        public synchronized void initializeImagesStepByStep() {

            if (mImagesInitializationStep == 0) {
                String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};
                String[] projection2 = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION};

                String whereClause = MediaStore.Images.Media.WIDTH + " > ? AND " + MediaStore.Images.Media.HEIGHT + " > ?";
                // Both dimensions must be strictly greater than 256 px.
                String[] whereArgs = new String[]{String.valueOf(256), String.valueOf(256)};

                if (mStartTimeframe != null && mEndTimeframe != null) {
                    long startDate = mStartTimeframe.getTime();
                    long endDate = mEndTimeframe.getTime();
                    whereClause = MediaStore.Images.Media.WIDTH + " > ? AND " + MediaStore.Images.Media.HEIGHT + " > ? AND " + MediaStore.Images.Media.DATE_TAKEN + " > ? AND " + MediaStore.Images.Media.DATE_TAKEN + " < ?";
                    whereArgs = new String[]{String.valueOf(256), String.valueOf(256), String.valueOf(startDate), String.valueOf(endDate)};
                }

                this.mStepImagecursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection2, whereClause, whereArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            }

            if (this.mStepImagecursor != null) {

                int columnIndex = mStepImagecursor.getColumnIndex(MediaStore.Images.Media._ID);
                int size = mStepImagecursor.getCount();

                boolean shouldFilterByTimeframe = mStartTimeframe != null && mEndTimeframe != null;


                // Files inside this folder under external storage are left out of the grid.
                String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Snapfolio";

                int orientationColumnIndex = this.mStepImagecursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                int dataColumnIndex = this.mStepImagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int creationDateIndex = this.mStepImagecursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

                int windowCounter = CURSOR_WINDOW_SIZE;
                for (int i = mImagesCursorLastIndex; i < size && windowCounter > 0; i++, windowCounter--) {
                    mStepImagecursor.moveToPosition(i);
                    int id = mStepImagecursor.getInt(columnIndex);

                    MediaItem item = new MediaItem();


                    item.isImage = true;
                    item.path = mStepImagecursor.getString(dataColumnIndex);
                    item.id = id;
                    item.imageOrientation = mStepImagecursor.getInt(orientationColumnIndex);
                    item.thumbnailOrientation = item.imageOrientation;
                    item.creationDate = mStepImagecursor.getLong(creationDateIndex);
                    Date mRowCreationDate = new Date(item.creationDate);

                    //add to timeframe
                    if (shouldFilterByTimeframe) {
                        // Strict before and after checks repeat the bounds of the SQL timeframe
                        // clause.
                        item.shouldBeAddedToCollection = mRowCreationDate.after(mStartTimeframe) && mRowCreationDate.before(mEndTimeframe);
                    }

                    //preselect checked assets
                    if (mPreselectedAssets != null && mPreselectedAssets.size() > 0 && mPreselectedAssets.indexOf(item.path) != -1) {
                        // Needs an exact path match against the preselected list.
                        item.shouldBeSelected = true;
                    }

                    // Tracks the highest id among every row read, including skipped rows, so
                    // checkForNewImages looks only beyond them.
                    if (lastImageId < id) {
                        lastImageId = id;
                    }

                    item.img = null;

                    if ((item.shouldBeAddedToCollection || !shouldFilterByTimeframe) && !item.path.startsWith(folderPath)) {
                        // .webp files are left out as well.
                        if (!item.path.endsWith(".webp")) {
                            mMediaItems.add(item);
                        }
                    }
                    // Advances after each row so the next call resumes at the first unread row.
                    mImagesCursorLastIndex = i + 1;
                }

                mImagesInitializationStep++;
                if (mImagesCursorLastIndex >= size) {
                    this.mStepImagecursor.close();
                    this.mStepImagecursor = null;
                    this.mImagesInitializationStep = 0;
                    this.mImagesAreInitialized = true;
                }
            }

            // Re-sorting after every window keeps images and videos interleaved newest first.
            Collections.sort(mMediaItems, this.dateComparator);
        }


        private int mVideosInitializationStep = 0;
        // index of the next cursor row to read
        private int mVideosCursorLastIndex = 0;
        private Cursor mStepVideocursor = null;
        private boolean mVideosAreInitialized = false;

        /**
         * Step 0 queries all videos without a size filter, newest DATE_MODIFIED first. Each call
         * reads up to 35 rows, takes the date from the file's last-modified time, applies the
         * timeframe in Java, and looks up thumbnails for the videos added in this step.
         */
        public synchronized void initializeVideosStepByStep() {
                int columnIndex = 0;
                int durationColumnIndex = 0;
                int creationDateIndex = 0;
                int dataColumnIndex = 0;



                int size = 0;

                if (mVideosInitializationStep == 0) {
                    String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED};
                    String[] projection2 = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DURATION};

                    this.mStepVideocursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection2, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
                }

                if (this.mStepVideocursor != null) {
                    List<Integer> videoIDs = new ArrayList<Integer>();
                    columnIndex = mStepVideocursor.getColumnIndex(MediaStore.Video.Media._ID);

                    size = mStepVideocursor.getCount();

                    Log.e(TAG, "Count: " + size);
                    boolean shouldFilterByTimeframe = mStartTimeframe != null && mEndTimeframe != null;


                    String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Snapfolio";

                    dataColumnIndex = this.mStepVideocursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    creationDateIndex = this.mStepVideocursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);

                    durationColumnIndex = this.mStepVideocursor.getColumnIndex(MediaStore.Video.Media.DURATION);

                    int windowCounter = CURSOR_WINDOW_SIZE;

                    for (int i = mVideosCursorLastIndex; i < size && windowCounter > 0; i++, windowCounter--) {
                        mStepVideocursor.moveToPosition(i);
                        int id = mStepVideocursor.getInt(columnIndex);

                        MediaItem item = new MediaItem();
                        item.isImage = false;
                        item.path = mStepVideocursor.getString(dataColumnIndex);
                        item.duration = mStepVideocursor.getLong(durationColumnIndex);

                        Log.w("video path", item.path);
                        Log.w("duration", String.valueOf(item.duration));
                        item.id = id;

                        File dataFile = new File(item.path);
                        // File.lastModified returns 0 when the file cannot be read, which sorts
                        // the item last.
                        item.creationDate = dataFile.lastModified();
                        Date mRowCreationDate = new Date(dataFile.lastModified());

                        //add to timeframe
                        if (shouldFilterByTimeframe) {
                            // Videos are filtered only here, since the query itself has no date
                            // clause.
                            item.shouldBeAddedToCollection = mRowCreationDate.after(mStartTimeframe) && mRowCreationDate.before(mEndTimeframe);
                        }

                        //preselect checked assets
                        if (mPreselectedAssets != null && mPreselectedAssets.size() > 0 && mPreselectedAssets.indexOf(item.path) != -1) {
                            item.shouldBeSelected = true;
                        }

                        if (lastVideoId < id) {
                            lastVideoId = id;
                        }

                        // Unlike images, videos in the excluded folder are skipped, but .webp
                        // paths are not checked.
                        if ((item.shouldBeAddedToCollection || !shouldFilterByTimeframe) && !item.path.startsWith(folderPath)) {
                            mMediaItems.add(item);
                            videoIDs.add(id);
                        }

                        mVideosCursorLastIndex = i + 1;
                    }


                // the videos added in this step are the last items of the list
                Map<Integer, String> thumbnails = getVideoThumbnailPaths(TextUtils.join(",", videoIDs));
                // Example: with 50 items and 3 videos added in this step, the loop visits indices
                // 49, 48 and 47.
                int mediaItemsSize = mMediaItems.size() - 1;
                for (int i = 1; i <= videoIDs.size(); i++) {
                    MediaItem item = mMediaItems.get(mediaItemsSize - (i - 1));
                    // Ids missing from the map are queued for generation; the others get their
                    // thumbnail path now.
                    if (!thumbnails.containsKey(item.id)) {
                        mMissingVideoThumbnailsIds.add(item.id);
                    } else {
                        item.thumbnailPath = thumbnails.get(item.id);
                    }
                }

                mVideosInitializationStep++;
                if (mVideosCursorLastIndex >= size) {
                    this.mStepVideocursor.close();
                    this.mStepVideocursor = null;
                    this.mVideosInitializationStep = 0;
                    this.mVideosAreInitialized = true;
                }
            }

            // Runs after any step that left ids queued; generation takes the current list and
            // starts a new one.
            if (mMissingVideoThumbnailsIds.size() > 0) {
                generateMissingThumbnailsForVideoItems();
            }


            Collections.sort(mMediaItems, this.dateComparator);
        }

        /**
         * Maps video id to thumbnail file path for an IN clause over the given ids. Any exception
         * is logged and ends the read early; an empty result makes the first read throw, which
         * leaves the map empty.
         */
        private HashMap<Integer, String> getVideoThumbnailPaths(String videoIDsString) {
            Cursor cursor = null;
            HashMap<Integer, String> thumbnailsMap = new HashMap<Integer, String>();
            try {
                cursor = MultiPickGalleryActivity.this.getContentResolver().
                        query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " in (" + videoIDsString + ")", null, null);

                int videoIdColumnIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
                int thumbnailPathColumnIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                cursor.moveToFirst();
                do {
                    String thumbnailPath = cursor.getString(thumbnailPathColumnIndex);
                    int vidId = cursor.getInt(videoIdColumnIndex);

                    thumbnailsMap.put(vidId, thumbnailPath);

                } while (cursor.moveToNext());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return thumbnailsMap;
        }


        /**
         * Projection for the thumbnail query: the file path and the owning video id.
         */
        public String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID};


        /**
         * Called only for its side effect of having MediaStore create the MICRO_KIND thumbnail;
         * the bitmap is not kept.
         */
        private void getVideoThumbnailBitmap(int id) {
            MediaStore.Video.Thumbnails.getThumbnail(
                    getContentResolver(),
                    id,
                    MediaStore.Video.Thumbnails.MICRO_KIND,
                    null);
        }

        /**
         * Looks up the MINI_KIND thumbnail path of an image and reads its EXIF orientation into
         * thumbnailOrientation; an undefined or unreadable orientation leaves 0.
         */
        private void getThumbnailURI2(int id, MediaItem item) {
            Boolean t = false;
            String uriString = null;
            ContentResolver cr = getContentResolver();
            Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (cursor != null && cursor.getCount() > 0) {
                t = true;
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    uriString = cursor.getString(columnIndex);
                }
                cursor.close();

            }

            // Closes a cursor that came back with no rows; the branch above closed the non-empty
            // case.
            if (cursor != null && !t) {
                cursor.close();
            }

            item.thumbnailPath = uriString;
            item.thumbnailOrientation = 0;


            try {
                if (item.thumbnailPath != null) {
                    ExifInterface exif = null;

                    exif = new ExifInterface(item.thumbnailPath);

                    int pictureOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    if (pictureOrientation == ExifInterface.ORIENTATION_UNDEFINED) {

                    } else if (pictureOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        item.thumbnailOrientation = 180;
                    } else if (pictureOrientation == ExifInterface.ORIENTATION_ROTATE_90) { // portrait
                        item.thumbnailOrientation = 90 ;
                    } else if (pictureOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        item.thumbnailOrientation = 270;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Thumbnail of an image: " + e.toString());
            }
        }

        /**
         * Appends every image with an id above lastImageId, in ascending id order, selected and
         * numbered after the current selection. Its micro thumbnail is held by a weak reference so
         * it can show at once.
         */
        public void checkForNewImages() {

            String[] proj = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};

            int columnIndex = 0;
            // No size or folder filter applies here, unlike the windowed load.
            Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.ImageColumns._ID + " > " + lastImageId, null, "_id");

            columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);

            int size = cursor.getCount();

            for (int i = 0; i < size; i++) {
                cursor.moveToPosition(i);
                int id = cursor.getInt(columnIndex);

                MediaItem item = new MediaItem();
                item.id = id;
                // Ascending order leaves lastImageId at the highest new id.
                lastImageId = id;

                item.isImage = true;
                item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                Bitmap bmap = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(),
                        id, MediaStore.Images.Thumbnails.MICRO_KIND, null);

                item.img = new WeakReference<Bitmap>(bmap);

                item.selection = true;

                // Each new image raises the counter, and the first selection slides the bar in.
                increaseSelectedImages();

                item.selectedIndex = getSelectedImages();

                mMediaItems.add(item);
            }

            cursor.close();
            notifyDataSetChanged();
        }


        /**
         * Video counterpart of checkForNewImages: every video above lastVideoId is appended as
         * selected, with a micro thumbnail.
         */
        public void checkForNewVideos() {

            String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED};

            int columnIndex = 0;
            String[] projection2 = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT};

            int dataColumnIndex = 0;

            Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection2, MediaStore.Video.Media._ID + " > " + lastVideoId, null, "_id");

            columnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);

            int size = cursor.getCount();

            for (int i = 0; i < size; i++) {
                cursor.moveToPosition(i);
                // The column index is looked up per row but does not change between rows.
                dataColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int id = cursor.getInt(columnIndex);

                MediaItem item = new MediaItem();
                item.id = id;
                lastVideoId = id;
                item.isImage = false;
                item.path = cursor.getString(dataColumnIndex);

                Bitmap bmap = MediaStore.Video.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);


                item.img = new WeakReference<Bitmap>(bmap);
                item.selection = true;
                increaseSelectedImages();
                item.selectedIndex = getSelectedImages();
                mMediaItems.add(item);
            }

            cursor.close();
            notifyDataSetChanged();
        }

        /**
         * Synchronized with the step methods, so the grid waits while a window is being appended.
         */
        @Override
        public synchronized int getCount() {
            return mMediaItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one square cell: the image, then a selection overlay with a 20 dp check icon at
         * the top right and a themed 3 dp border, then a bottom info label.
         */
        private View inflateView(ViewHolder holder, Context context) {

            // Create a RelativeLayout to contain the ImageView
            // and a small RelativeLayout to contain the Selection
            RelativeLayout relativeLayout = new RelativeLayout(context);

            AbsListView.LayoutParams gridviewlayoutParams = new AbsListView.LayoutParams(singleImageWidth, singleImageWidth);

            relativeLayout.setLayoutParams(gridviewlayoutParams);

            // Create an ImageView and add it to the RelativeLayout
            holder.imageview = new CustomImageView(context);

            holder.imageview.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            relativeLayout.addView(holder.imageview);

            // Create a RelativeLayout with the Selection image and add it to the RelativeLayout
            holder.rlSelection = new RelativeLayout(context);
            holder.rlSelection.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            relativeLayout.addView(holder.rlSelection);

            CustomImageView checkIcon = new CustomImageView(context);

            RelativeLayout.LayoutParams checkIconParams = new RelativeLayout.LayoutParams(
                    (int) (20 * density),
                    (int) (20 * density));

            checkIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            checkIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            checkIcon.setBackgroundColor(themeColorBottom);
            checkIcon.setLayoutParams(checkIconParams);

            // Each cell gets its own drawable, but they all share the one cached icon bitmap.
            Drawable checkDrawable = getSelectedDrawable();
            int selectedIconPadding = (int)(4 * density);
            checkIcon.setPadding(selectedIconPadding, selectedIconPadding, selectedIconPadding, selectedIconPadding);
            checkIcon.setImageDrawable(checkDrawable);

            holder.rlSelection.addView(checkIcon);

            CustomImageView border = new CustomImageView(context);

            border.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setShape(new RectShape());
            drawable.getPaint().setColor(themeColorBottom);
            drawable.getPaint().setStrokeWidth(3 * density);
            drawable.getPaint().setStyle(Paint.Style.STROKE);
            border.setBackground(drawable);

            holder.rlSelection.addView(border);

            int infoViewDim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

            RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    infoViewDim);

            // The label is centred and pinned to the bottom, spanning the cell's width.
            infoParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            infoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            infoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);


            holder.infoView = new TextView(context);
            holder.infoView.setGravity(Gravity.CENTER);
            holder.infoView.setLayoutParams(infoParams);
            holder.infoView.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
            holder.infoView.setShadowLayer(1.5f, -1, 1, Color.BLACK);
            holder.infoView.setTextColor(Color.WHITE);
            holder.infoView.setVisibility(View.GONE);
            relativeLayout.addView(holder.infoView);

            RelativeLayout.LayoutParams gifIconParams = new RelativeLayout.LayoutParams(
                    infoViewDim,
                    infoViewDim);

            gifIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            gifIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            gifIconParams.setMargins((int)(2 * density), 0, 0, 0);

            return relativeLayout;
        }

        /**
         * Reuses the recycled cell's holder and rebinds the image when the cell last showed
         * another position or item, and always for videos. Each load starts with the placeholder
         * or the in-memory bitmap, then the loader fetches the thumbnail and falls back once to
         * the original file.
         */
        @Override
        public synchronized View getView(int position, View convertView, final ViewGroup parent) {

            // The Universal Image Loader displays the thumbnail (or the original file) of each item.

            ViewHolder holder;
            final ViewHolder holderLoader;
            View view;


            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            if (convertView == null) {
                holder = new ViewHolder();

                //create a LoadingDrawable to show loading icon for uncached images when list view scrolls
                lazyInitLoadingDrawable(parent.getContext());

                view = inflateView(holder, parent.getContext());
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            final MediaItem item = this.mMediaItems.get(position);

            // The view id holds the last bound position and the tag holds the last bound item;
            // both must match for an image to skip reloading.
            if (holder.imageview.getId() != position || holder.imageview.getTag() != item || !item.isImage) {
                holder.id = position;
                holder.imageview.setId(position);
                holder.imageview.setTag(item);

                // If the item.img is not null it will be shown immediately.
                if (item.img == null || item.img.get() == null) {
                    holder.imageview.setImageDrawable(mLoadingDrawable);
                } else {
                    holder.imageview.setImageBitmap(item.img.get());
                }

                // Uses the thumbnail path while hasThumbnail holds, otherwise the original file
                // path.
                holder.path = "file://" + (item.hasThumbnail ? item.thumbnailPath : item.path);

                holderLoader = holder;

                // Passing false means the loader does not use the view's measured size for
                // decoding.
                ImageViewAware imageViewAware = new ImageViewAware(holderLoader.imageview, false);
                imageLoader.displayImage(holderLoader.path, imageViewAware, options, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String uri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String uri, View view,
                                                FailReason failReason) {

                        // Retries once with the original file; clearing the flag stops repeated
                        // retries and makes later binds use the original path.
                        if (item.hasThumbnail) {
                            item.hasThumbnail = false;
                            imageLoader.displayImage("file://" + item.path, holderLoader.imageview, options, this);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view,
                                                  Bitmap loadedImage) {

                        // Rotates when the image has a non-zero orientation that differs from its
                        // thumbnail's, e.g. an image at 90 with a thumbnail at 0 is turned 90
                        // degrees.
                        if (item.imageOrientation != item.thumbnailOrientation && item.imageOrientation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.setRotate(item.imageOrientation);

                            Bitmap rotateBitmap = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);

                            // Checks that the cell still shows this item, so a recycled cell does
                            // not receive another item's bitmap.
                            if (uri.equals(holderLoader.path)) {
                                ((ImageView) view).setImageBitmap(rotateBitmap);

                            } else {
                                Log.v(TAG, "loading finishes after the view is out of screen");
                            }
                        }
                    }
                }, null);

            }

            if(item.isImage){
                // Images show a "GIF" label only when the path ends in .gif; other images hide the
                // label.
                if (item.path.endsWith(".gif")) {
                    holder.infoView.setText("GIF");
                    holder.infoView.setVisibility(View.VISIBLE);
                } else {
                    holder.infoView.setVisibility(View.GONE);
                }
            } else {
                // Hours are not shown: 125000 ms reads 02:05, and 3725 s also reads 02:05.
                long minutes = ((item.duration / 1000) % 3600) / 60;
                long seconds = (item.duration / 1000) % 60;

                holder.infoView.setText(String.format("%02d:%02d", minutes, seconds));
                holder.infoView.setVisibility(View.VISIBLE);
            }

            // The overlay follows selectedIndex, so a rebound cell reflects selections made while
            // it was off screen.
            if (item.selectedIndex != NOT_SELECTED) {
                holder.rlSelection.setVisibility(View.VISIBLE);

            } else {
                holder.rlSelection.setVisibility(View.GONE);
            }

            return view;
        }


    }
}
