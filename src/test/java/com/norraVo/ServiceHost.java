package com.norraVo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does the system's part that Robolectric leaves out: it creates each service that the app binds
 * or starts, delivers the start requests to it, and runs the main looper until the app is quiet.
 */
public final class ServiceHost {
    private final Application app;
    /**
     * One instance per service class, reused by every bind and start.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Class<?>> bindables = new HashSet<>();
    /**
     * Increases with every delivered start, so each request gets its own id.
     */
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
    }

    /**
     * Launches the app as Android does, through its launcher intent, with the player and the cache
     * bindable and every track playable for two seconds, and runs it until it is quiet.
     */
    public ActivityController<Audio335027> launch() {
        // 2000 ms tracks, with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio335027> controller = Robolectric.buildActivity(Audio335027.class, launch).setup();
        settle();
        // The playlist manager works on a thread of its own, which may outlast a quiet spell.
        for (int i = 0; i < 100 && (Audio335027_PlaylistManager.isLoadingOrExpanding(app)
                || Audio335027_PlaylistManager.isSavingOrExpanding(app)); i++) {
            settle();
        }
        return controller;
    }

    /** Creates the service, so that bindService with an intent of one of the actions, or of none, reaches it. */
    public <T extends Service> T bindable(Class<T> cls, String... actions) {
        T service = get(cls);
        bindables.add(cls);
        // With no actions given, the intent with a null action is registered.
        for (String action : actions.length > 0 ? actions : new String[]{null}) {
            Intent intent = new Intent(action, null, app, cls);
            // bindService gets this binder only for an intent matching this action and component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
        return service;
    }

    /** The running service of the class, created first when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Delivers what was started and runs the main looper until nothing has happened for a while. */
    public void settle() {
        // Returns only after 15 quiet rounds of 20 ms each, at least 300 ms with no start and an
        // idle looper. This leaves other threads time to post work.
        for (int quiet = 0; quiet < 15; ) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    Service service = get(cls);
                    // Robolectric records each bindService as a start too; the app binds its bindable
                    // services with no action or with START, which ask for nothing but the running
                    // service. Other services are also started with no action.
                    String action = intent.getAction();
                    // A start with an action is delivered unless the action ends in
                    // ".action.START". A start with no action is delivered only to services that
                    // are not bindable.
                    if (action == null ? !bindables.contains(cls) : !action.endsWith(".action.START")) {
                        service.onStartCommand(intent, 0, ++startId);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                quiet = 0;
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // idle runs only tasks already due. Timed work still needs idleFor.
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and settle returns before the app is quiet.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
