package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the AIR runtime's FREContext (the host program; see README). The host sets the AIR
 * app's activity and reads the status events that the extension sends from any thread.
 */
public abstract class FREContext {
    private Activity mActivity;
    private final ConcurrentLinkedQueue<String[]> mEvents = new ConcurrentLinkedQueue<String[]>();

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return mActivity;
    }

    /** The host's part: the AIR app's own activity. */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /** Queues a status event (code, level) for ActionScript; safe from any thread. */
    public void dispatchStatusEventAsync(String code, String level) {
        mEvents.add(new String[]{code, level});
    }

    /** The host's part: the oldest status event not yet read as {code, level}, or null. */
    public String[] pollStatusEvent() {
        return mEvents.poll();
    }
}
