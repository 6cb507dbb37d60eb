/*
 * Grid of media tiles that selects items by touch. A tap toggles the tile under the finger, and a
 * mostly horizontal drag, once it has travelled more than a quarter of a column width, selects
 * each tile the finger passes over. Touch points are shifted down by actionBarHeight and
 * hit-tested against each visible child's on-screen bounds, and each child's ViewHolder.id indexes
 * the adapter's mMediaItems. A selected item holds a nonzero selectedIndex giving its selection
 * order, kept gap-free on deselection, and its rlSelection overlay follows that index.
 * refreshVisibleImages reloads weakly held thumbnails for the visible tiles.
 */
package com.bradefen.ane.multipickgallery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

import androidx.core.view.MotionEventCompat;

import com.bradefen.ane.multipickgallery.MultiPickGalleryActivity.ImageAdapter;
import com.bradefen.ane.multipickgallery.MultiPickGalleryActivity.MediaItem;
import com.bradefen.ane.multipickgallery.MultiPickGalleryActivity.ViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomGridView extends GridView {
    protected static final String TAG = "CustomGridView";
    // The ‘active pointer’ is the one currently moving our object.
    private int globalDistanceX = 0;
    /**
     * Set on ACTION_DOWN, reset to INVALID_POINTER_ID on up or cancel, and handed to the remaining
     * pointer when the tracked pointer lifts.
     */
    private int mActivePointerId;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Last touch position in view coordinates. onTouchEvent writes it after the gesture detector
     * has run, so selectItem during a scroll sees the previous event's position.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Gets every touch event first; its callbacks do the tapping and swipe selection.
     */
    private GestureDetector gestureDetector;
    /**
     * Notified once per touch event; null means no notification.
     */
    private IGestureListener mIGestureListener;

    public CustomGridView (final Context context){

        super(context);
        // Offset applied to touch coordinates: action bar height plus 25 px
        TypedArray actionBarSizeTypedArray = getContext().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize }
        );
        // getDimension returns pixels; with no actionBarSize in the theme the 0 default leaves an
        // offset of just 25.
        actionBarHeight = (int) actionBarSizeTypedArray.getDimension(0, 0f) + 25;
        actionBarSizeTypedArray.recycle();
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {


            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The event's coordinates are view-relative; toggleItemByCoordinates adds
                // actionBarHeight before hit-testing.
                toggleItemByCoordinates(e.getX(),e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float   distanceX, float distanceY) {
                // A vertical-dominant scroll is left to the grid and adds nothing to
                // globalDistanceX.
                if(   Math.abs(distanceY) > Math.abs(distanceX) )
                    return true;
                // 3 dp of spacing, rounded to pixels.
                int imageSpacing= (int) (3 * CustomGridView.this.getResources()
                        .getDisplayMetrics().density + .5f);
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(
                        Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);
                // Example: a 1080 px wide screen at density 3 gives spacing (int)(9 + 0.5) = 9 and
                // column width (1080 - 54) / 4 = 256, so the threshold below is 64 px.
                int  columnWidth = (dm.widthPixels - (imageSpacing * 6))/4;
                // The float distance is truncated into the int total on each event. The total
                // builds up over the gesture and is reset on ACTION_UP or ACTION_CANCEL.
                globalDistanceX += distanceX;
                // Once past the threshold, every further horizontal scroll event in the same
                // gesture calls selectItem, because the total is cleared only on up or cancel.
                if(Math.abs(globalDistanceX) > columnWidth/4){
                    selectItem();

                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are reported as handled but do nothing.
                return true;


            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes the detector report ACTION_DOWN as handled, so onTouchEvent
                // passes it on to GridView.
                return true;
            }

        });



    }

    /**
     * Tells the registered listener that a touch happened, if one is set.
     */
    private void notifyListener(){

        if(mIGestureListener!=null){
            mIGestureListener.gestureMade();
        }
    }

    /**
     * Vertical offset added to view-relative touch y so it can be compared with positions from
     * getLocationOnScreen; set once in the constructor.
     */
    private int actionBarHeight;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {


        // Let the GestureDetector inspect all events.
        boolean retValue = gestureDetector.onTouchEvent(ev);
        // Runs for every event, whatever the detector or grid does with it.
        notifyListener();
        // Only events the detector reports as handled reach GridView's own handling, whose result
        // becomes the return value.
        if(retValue)
        {
            try{
                boolean isScrolling = super.onTouchEvent(ev);
                if(isScrolling)
                {
                    retValue = true;
                }
                else {
                    retValue = false;
                }
            }catch(Exception ex)
            {
                // Returning here skips the pointer bookkeeping below, so this event neither stores
                // a position nor clears globalDistanceX.
                return true;//We did select item on grid.
            }


        }


        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:{
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer (for dragging)
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {



               // Records pointer index 0 on each move; the next onScroll callback's selectItem
               // uses it.
               mLastTouchX = ev.getX();
                mLastTouchY = ev.getY();

                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = INVALID_POINTER_ID;
                // Clearing the total makes the next gesture start its swipe threshold from zero.
                globalDistanceX = 0;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                globalDistanceX = 0;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                    mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                break;
            }
        }



        // True only if the detector and GridView both handled the event.
        return retValue;
    }

    /**
     * Builds a zero-size rectangle at the last stored touch point. Example: a touch at (100, 40)
     * with actionBarHeight 193 gives the rectangle (100, 233)-(100, 233), which intersects a child
     * only if the point lies strictly inside it.
     */
    private void selectItem(){
        PointF point = new PointF(mLastTouchX, mLastTouchY+actionBarHeight);
        PointF startPoint = new PointF(point.x, point.y);
        PointF topLeft = getTopLeft(point, startPoint);
        PointF bottomRight = getBottomRight(point, startPoint);
        selectItems(topLeft,bottomRight);
    }

    /**
     * Same zero-size hit rectangle as selectItem, but built from the tap event's own coordinates.
     */
    private void toggleItemByCoordinates(float left,float top){
        PointF point = new PointF(left, top+actionBarHeight);
        PointF startPoint = new PointF(point.x, point.y);
        PointF topLeft = getTopLeft(point, startPoint);
        PointF bottomRight = getBottomRight(point, startPoint);
        toggleItem(topLeft,bottomRight);
    }



    /**
     * Component-wise minimum of two corners, so any pair of corners gives a normalized rectangle;
     * both callers here pass the same point twice.
     */
    protected  PointF getTopLeft(PointF point, PointF startPoint) {
        PointF topLeft = new PointF();
        topLeft.x = Math.min(point.x, startPoint.x);
        topLeft.y = Math.min(point.y, startPoint.y);
        return topLeft;
    }

    protected  PointF getBottomRight(PointF point,PointF startPoint) {
        PointF bottomRight = new PointF();
        bottomRight.x = Math.max(point.x, startPoint.x);
        bottomRight.y = Math.max(point.y, startPoint.y);
        return bottomRight;
    }

    /**
     * Marks every visible child under the rectangle as selected and never clears a selection.
     */
    protected void selectItems(PointF topLeft, PointF bottomRight) {
        int startIndex = 0;
        int endIndex = this.getChildCount();
        RectF rect = new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);

        ImageAdapter adapter = (ImageAdapter)getAdapter();
        for (int x = startIndex; x < endIndex; x++) {
            ViewGroup child = (ViewGroup)getChildAt(x);
            if (isViewInRect(child, rect)) {
                ViewHolder holder = (ViewHolder)child.getTag();
                int id=holder.id;
                MediaItem mediaItem = adapter.mMediaItems.get(id);
                // A newly selected item gets the selected count after the increase. Example: with
                // two items already selected, it gets 3. An item that is already selected keeps
                // its index.
                if (!mediaItem.selection) {
                    mediaItem.selection = true;
                    adapter.increaseSelectedImages();
                    mediaItem.selectedIndex = adapter.getSelectedImages();
                }
                // After the block above, selection is always true here, so the overlay is shown.
                if(mediaItem.selection)
                {
                    holder.rlSelection.setVisibility(View.VISIBLE);
                }
                else {
                    holder.rlSelection.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Flips the selection of the first visible child under the rectangle.
     */
    protected void toggleItem(PointF topLeft, PointF bottomRight) {
        int startIndex = 0;
        int endIndex = this.getChildCount();
        RectF rect = new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);

        ImageAdapter adapter = (ImageAdapter)getAdapter();
        for (int x = startIndex; x < endIndex; x++) {
            ViewGroup child = (ViewGroup)getChildAt(x);
            if (isViewInRect(child, rect)) {
                ViewHolder holder = (ViewHolder)child.getTag();
                int id=holder.id;

                MediaItem mediaItem = adapter.mMediaItems.get(id);
                if (!mediaItem.selection) {
                    mediaItem.selection = true;
                    adapter.increaseSelectedImages();
                    mediaItem.selectedIndex = adapter.getSelectedImages();

                 holder.rlSelection.setVisibility(View.VISIBLE);
                }
                else {
                    // Deselecting frees the item's order number; the items after it are moved down
                    // one and the overlays are then redrawn.
                    mediaItem.selection = false;
                    adapter.decreaseSelectedImages();
                    int deletedIndex = mediaItem.selectedIndex;
                    mediaItem.selectedIndex = 0;
                    holder.rlSelection.setVisibility(View.GONE);
                    // Shifts indexes before updateSelectionIndex, which decides overlay visibility
                    // from selectedIndex.
                    updateAllSelectedIndexes(deletedIndex);
                    updateSelectionIndex();
                }
                // Only the first item under the tap is toggled
                break;

            }
        }
    }

    /**
     * Walks every item, not just visible ones. Example: indexes 1, 2, 3 with 2 removed leave 1 and
     * 2, because the former 3 becomes 2; items with 0 stay 0 for any positive deletedIndex.
     */
    private void updateAllSelectedIndexes(int deletedIndex){
        ImageAdapter adapter = (ImageAdapter)getAdapter();
        ArrayList<MediaItem> mediaItems = adapter.mMediaItems;
        for (int counter = 0; counter < mediaItems.size(); counter++){
            MediaItem item = mediaItems.get(counter);
            int index = item.selectedIndex;
            if (index > deletedIndex){
                item.selectedIndex--;
            }
        }
    }

    /**
     * Shows or hides each visible tile's overlay by whether its selectedIndex is nonzero rather
     * than by the selection flag.
     */
    public void updateSelectionIndex(){
        int startIndex = 0;
        int endIndex = this.getChildCount();
        ImageAdapter adapter = (ImageAdapter)getAdapter();

        for (int x = startIndex; x < endIndex; x++) {
            ViewGroup child = (ViewGroup)getChildAt(x);

            ViewHolder holder = (ViewHolder)child.getTag();
            int id=holder.id;
            MediaItem mediaItem = adapter.mMediaItems.get(id);
            if (mediaItem.selectedIndex != 0) {
                holder.rlSelection.setVisibility(View.VISIBLE);
            }
            else {
                holder.rlSelection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Strict comparisons in screen coordinates, so a point exactly on an edge counts as outside.
     */
    private boolean isPointInsideView(float x, float y, View view){
        int location[] = new int[2];
        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        view.getLocationOnScreen(location);

        //Initialize the Rect with these values
        int viewX = location[0];
        int viewY = location[1];

        // Check if x, y is within the bounds
        if (x > viewX && x < (viewX + view.getWidth()) &&
                y > viewY && y < (viewY + view.getHeight()))
            return true;
        else
            return false;
    }

    /**
     * The selection rectangle is truncated to ints. Rect.intersects uses strict comparisons, which
     * lets a zero-size rectangle act as a point-in-view test.
     */
    private boolean isViewInRect(View view, RectF rect) {
        int location[] = new int[2];
        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        view.getLocationOnScreen(location);

        //Initialize the Rect with these values
        int viewX = location[0];
        int viewY = location[1];

        Rect viewRect = new Rect(viewX, viewY, viewX + view.getWidth(), viewY + view.getHeight());
        Rect selectionRect = new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
        if(Rect.intersects(selectionRect, viewRect)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setGestureListener(IGestureListener gestureListener) {
        mIGestureListener = gestureListener;
    }

    /**
     * Bitmaps are held only weakly. Image items fetch a micro thumbnail again, and other items
     * decode thumbnailPath again, whenever no reference exists or it has been cleared.
     */
    public void refreshVisibleImages(){
        int startIndex = 0;
        int endIndex = this.getChildCount();
        ImageAdapter adapter = (ImageAdapter)getAdapter();
        ContentResolver mContentResolver = getContext().getApplicationContext().getContentResolver();
        for (int x = startIndex; x < endIndex; x++) {
            View child = getChildAt(x);

            ViewHolder holder = (ViewHolder)child.getTag();
            int id = holder.id;
            MediaItem mediaItem = adapter.mMediaItems.get(id);
            if (mediaItem.isImage) {
                // Image items load the MediaStore micro thumbnail only when none is held, and set
                // it only if that load gives a bitmap.
                if (mediaItem.img == null || mediaItem.img.get() == null) {
                    mediaItem.img = getThumbnailWrapper(mContentResolver, mediaItem);
                }
                if (mediaItem.img != null && mediaItem.img.get() != null) {
                    holder.imageview.setImageBitmap(mediaItem.img.get());
                }
            } else {

                if (mediaItem.img == null || mediaItem.img.get() == null) {
                    // For other items the decoded result is set even when decodeFile returns null,
                    // which clears the tile's image.
                    mediaItem.img = new WeakReference<Bitmap>(BitmapFactory.decodeFile(mediaItem.thumbnailPath));
                }
                holder.imageview.setImageBitmap(mediaItem.img.get());
            }
            // Overlay visibility follows selectedIndex, as in updateSelectionIndex.
            if (mediaItem.selectedIndex != 0) {
                holder.rlSelection.setVisibility(View.VISIBLE);
            }
            else {
                holder.rlSelection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the micro thumbnail by the item's MediaStore id and holds it only weakly.
     */
    private WeakReference<Bitmap> getThumbnailWrapper(ContentResolver contentResolver, MediaItem mDescriptor) {
        return new WeakReference<Bitmap>(MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mDescriptor.id, MediaStore.Images.Thumbnails.MICRO_KIND, null ));
    }

    /**
     * Queries the video thumbnail table for the given video id and builds a Drawable from the
     * first row's file path; the cursor is closed by try-with-resources.
     */
    public static Drawable getVideoThumbnail(Context context, int vid)  {
        String[] projection = { MediaStore.Video.Thumbnails.DATA };
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Video.Thumbnails.VIDEO_ID+"=?",
                new String[] {String.valueOf(vid)}, null)) {
            // With no matching row, getString throws and the method returns null; any other
            // failure also gives null.
            cursor.moveToFirst();
            return Drawable.createFromPath(cursor.getString(0));
        }
        catch (Exception ex){
            return null;
        }
    }
}
