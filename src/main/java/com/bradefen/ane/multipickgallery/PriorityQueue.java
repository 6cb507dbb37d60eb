/*
 * Fixed-capacity first-in first-out list of strings. add drops the oldest entry once the capacity
 * is reached, and get removes and returns the oldest entry, or null when the list is empty.
 * Entries are never reordered by any priority.
 */
package com.bradefen.ane.multipickgallery;

import java.util.ArrayList;

public class PriorityQueue {

    private int mSize;
    private ArrayList<String> mQueue;

    public PriorityQueue(int length) {
        mSize = length;
        mQueue = new ArrayList<String>(mSize);
    }

    public void add(String val) {
        if (mQueue.size() == mSize)
            mQueue.remove(0);

        mQueue.add(val);

    }

    public String get() {
        if (mQueue.size() > 0)
            return mQueue.remove(0);
        else
            return null;
    }

}
