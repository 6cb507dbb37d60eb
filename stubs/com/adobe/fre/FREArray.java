/*
 * No member checks the thread, unlike the AIR runtime, which throws FREWrongThreadException for
 * calls made off the thread that called the extension.
 */
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AIR runtime's FREArray (the host program; see README): an ActionScript Array
 * that grows when an element is set past its end.
 */
public class FREArray extends FREObject {
    private final List<FREObject> mElements = new ArrayList<FREObject>();

    private FREArray(int numElements) {
        super(null, "Array");
        for (int i = 0; i < numElements; i++) {
            mElements.add(null);
        }
    }

    public static FREArray newArray(int numElements) throws FREASErrorException, FREWrongThreadException {
        return new FREArray(numElements);
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return mElements.size();
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
        return index < mElements.size() ? mElements.get((int) index) : null;
    }

    public void setObjectAt(long index, FREObject value)
            throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException {
        while (mElements.size() <= index) {
            mElements.add(null);
        }
        mElements.set((int) index, value);
    }

    @Override
    public String toString() {
        return mElements.toString();
    }
}
