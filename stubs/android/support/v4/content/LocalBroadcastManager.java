/*
 * Stand-in for the support library's LocalBroadcastManager (android.support can't be had from Maven
 * here). It delivers an intent to every receiver registered in this process whose filter matches,
 * on the main thread, as the library does.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which keeps one manager for the process, getInstance here makes a new, empty
 * manager whenever the application context differs, dropping earlier registrations.
 * sendBroadcastSync is not provided.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(r -> r.receiver == receiver);
    }

    /** Returns whether any receiver matched; the matching receivers run later on the main thread. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (r.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    matched.add(r.receiver);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : matched) {
                synchronized (LocalBroadcastManager.this) {
                    if (registrations.stream().noneMatch(r -> r.receiver == receiver)) {
                        continue;
                    }
                }
                receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
