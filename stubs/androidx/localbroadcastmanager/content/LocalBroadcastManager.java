package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx's LocalBroadcastManager, which no registry here serves. One instance per
 * process delivers an intent to the registered receivers whose filter matches it. As in the
 * original, delivery is asynchronous, on the main thread, and a receiver unregistered before then
 * gets nothing.
 */
public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    private final List<IntentFilter> mFilters = new ArrayList<IntentFilter>();

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(receiver);
            mFilters.add(filter);
        }
    }

    /** Drops every registration of the receiver; an unknown receiver is ignored. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int i = mReceivers.size() - 1; i >= 0; i--) {
                if (mReceivers.get(i) == receiver) {
                    mReceivers.remove(i);
                    mFilters.remove(i);
                }
            }
        }
    }

    /** Returns whether any receiver matched; those receivers get the intent later, once each. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        synchronized (mReceivers) {
            for (int i = 0; i < mReceivers.size(); i++) {
                BroadcastReceiver receiver = mReceivers.get(i);
                if (!targets.contains(receiver) && mFilters.get(i).match(intent.getAction(), type,
                        intent.getScheme(), intent.getData(), intent.getCategories(), TAG) >= 0) {
                    targets.add(receiver);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    boolean registered;
                    synchronized (mReceivers) {
                        registered = mReceivers.contains(receiver);
                    }
                    if (registered) {
                        receiver.onReceive(mAppContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
