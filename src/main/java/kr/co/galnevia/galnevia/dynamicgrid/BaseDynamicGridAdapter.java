/*
 * Keeps items in an ArrayList for their order and a HashMap from item to id, so an item's id does
 * not depend on its position. set() fills both and takes ids from a counter that keeps running
 * across calls. getItemId looks the id up by the item itself, and reorderItems only changes the
 * list. Subclasses supply the views. Because items are the map keys, their equals and hashCode
 * decide which ones share an id.
 */
package kr.co.galnevia.galnevia.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The items of a DynamicGridView, reordered in place by a drag. Each item keeps its id while it
 * moves.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    private Context mContext;
    private int mColumnCount;
    private ArrayList<Object> mItems = new ArrayList<Object>();
    private HashMap<Object, Integer> mIdMap = new HashMap<Object, Integer>();
    /**
     * Never reset, so every call to set() hands out new ids. A first set of 3 items gets 0 to 2,
     * and the next set starts at 3.
     */
    private int mNextId = 0;

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        mContext = context;
        mColumnCount = columnCount;
    }

    public void set(List<?> items) {
        mItems.clear();
        mIdMap.clear();
        for (Object item : items) {
            mItems.add(item);
            // Equal items share one map entry, so the last occurrence wins. set(["a","b","a"])
            // gives "b" id 1 and both "a" rows id 2.
            mIdMap.put(item, mNextId++);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mIdMap.get(mItems.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean canReorder(int position) {
        return true;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // A target at or beyond the end is ignored. originalPosition is not checked, so it must be
        // a valid index.
        if (newPosition < getCount()) {
            // Remove-then-insert shifts the items in between. [A,B,C,D] with reorder(0,2) becomes
            // [B,C,D] and then [B,C,A,D].
            mItems.add(newPosition, mItems.remove(originalPosition));
            notifyDataSetChanged();
        }
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    public Context getContext() {
        return mContext;
    }
}
