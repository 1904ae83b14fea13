/*
 * Keeps list-row thumbnails in step with bitmaps that arrive later as messages. updateImage
 * records an id's row position and view and shows any cached bitmap; the handler caches each
 * delivered bitmap and repaints the view if that row is visible. setListView must be called first,
 * since both paths read the list.
 */
package com.obnetra.android.utilities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Handler for updating list item's thumbnails.
 * 
 */
public class ImageListUpdateHandler {
    private ListView list;
    /**
     * Row position per item id, as last passed to updateImage; a message for an id missing here is
     * dropped, bitmap included.
     */
    private HashMap<Integer, Integer> positionById = new HashMap<Integer, Integer>();
    private HashMap<Integer, Bitmap> mCachedBitmaps = new HashMap<Integer, Bitmap>();
    private final HashMap<Integer, ImageView> mCachedViews = new HashMap<Integer, ImageView>();
    private HashSet<Integer> requestedItems = new HashSet<Integer>();
    private int defaultImageResourceId;

    public ImageListUpdateHandler(int defaultImageResourceId) {
        this.defaultImageResourceId = defaultImageResourceId;
    }

    public void setListView(ListView lv) {
        this.list = lv;
    }

    public void updateImage(int id, int position, ImageView widget) {
        positionById.put(id, position);
        mCachedViews.put(id, widget);
        widget.setImageBitmap(getBitmap(id));
    }

    protected Bitmap getBitmap(int id) {
        Bitmap result = mCachedBitmaps.get(id);
        if (result == null) {
            // A missing or null cached entry falls back to the default drawable's bitmap, which
            // must be a BitmapDrawable or the cast fails.
            result = ((BitmapDrawable)list.getContext().getResources().getDrawable(defaultImageResourceId))
                    .getBitmap();
        }
        return result;
    }

    public void addRequested(int id) {
        requestedItems.add(id);
    }

    public boolean isRequested(int id) {
        return requestedItems.contains(id);
    }

    public Handler getHandler() {
        return handler;
    }
    
    /**
     * Expects msg.what as the item id and msg.obj as a Bitmap or null; built without a Looper, it
     * runs on the thread that created this object.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap bitmap = (Bitmap) msg.obj;
            int videoId = msg.what;
            Integer position = positionById.get(videoId);
            if (position != null) {
                int first = list.getFirstVisiblePosition();
                int last = list.getLastVisiblePosition();
                boolean hasBitmap = bitmap != null;
                // Repaints only rows in the visible range: with first 3 and last 8, position 5
                // updates now, while position 10 waits for its next updateImage.
                if (position >= first && position <= last) {
                    if (mCachedViews.containsKey(videoId)) {
                        ImageView view = mCachedViews.get(videoId);
                        if (hasBitmap) {
                            view.setImageBitmap(bitmap);
                        } else {
                            view.setImageResource(defaultImageResourceId);
                        }
                    }
                }
                // Stored even when null, so getBitmap afterwards returns the default image for
                // that id.
                mCachedBitmaps.put(videoId, bitmap);
            }
        }
    };

    /**
     * Clear all cached data.
     */
    public void clear() {
        positionById.clear();
        mCachedBitmaps.clear();
        mCachedViews.clear();
        requestedItems.clear();
    }

}
