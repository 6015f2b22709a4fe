/*
 * Stands in for Android around AudioCacheService in tests. The constructor resets the local
 * broadcast manager, registers a receiver that records every AudioCache broadcast, starts the
 * service and gets its binder, in that order, so the START broadcasts are recorded too. Tests
 * queue intents with command, then call await or until. These repeatedly step: run the queued
 * service intents and idle the main looper so that pending broadcasts reach the broadcasts list.
 */
package com.pritezo.pikatpunaijernih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part under Robolectric: creates AudioCacheService with the START intent, runs
 * each service that the code starts (one instance a class, as Android does) and keeps every
 * AudioCache broadcast that comes back.
 */
class Host {
    /**
     * These prefixes are shared with the service's intents, so command and await take only the
     * suffix, such as "START" or "DOWNLOADED".
     */
    static final String ACTION = "com.pritezo.pikatpunaijernih.AudioCache.action.";
    static final String BROADCAST = "com.pritezo.pikatpunaijernih.AudioCache.broadcast.";
    static final String EXTRA = "com.pritezo.pikatpunaijernih.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the receiver and never cleared, so await also counts broadcasts from earlier
     * commands of the same test.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by the class name from each started intent, so step reuses one controller per service
     * class.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioCacheService service;
    /** The service as a client reaches it, through onBind's binder. */
    final AudioCacheService api;

    Host() {
        // A new process has a new LocalBroadcastManager, but Robolectric keeps the support
        // library's static one, with the receivers of earlier tests, from test to test.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static field makes the next getInstance build an empty manager, so this
            // must run before registerReceiver.
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "CANCELLED", "LOADED", "SAVED")) {
            filter.addAction(BROADCAST + name);
        }
        // Broadcasts that carry the default category still match, because every category of an
        // intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
            new Intent(ACTION + "START")).create().startCommand(0, 1);
        // Putting the constructor's controller in the map makes later AudioCacheService intents
        // reach this same instance, not a second one.
        services.put(AudioCacheService.class.getName(), controller);
        service = controller.get();
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        api = binder.getService();
    }

    /** Sends an intent to AudioCacheService, as startService does. */
    void command(String action, String... extras) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(ACTION + action);
        // Extras go in name/value pairs; an odd count makes extras[i + 1] throw on the last name.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        // Under Robolectric this only queues the intent; it runs at the next step.
        app.startService(intent);
    }

    /** Runs each service intent that was started, and delivers what was sent to the main thread. */
    void step() {
        Intent intent;
        // The queue is read until it is empty, so a service started while this loop runs is
        // handled in the same step.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        // LocalBroadcastManager delivers through a main-looper handler, so received broadcasts
        // appear in the list only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts of these actions, once there are at least count of them. */
    List<Intent> await(int count, String... actions) {
        List<String> wanted = Arrays.asList(actions);
        List<Intent> found = new ArrayList<>();
        until(() -> {
            found.clear();
            for (Intent intent : broadcasts) {
                // The suffix must equal a wanted name exactly, so "DOWNLOADED" never matches
                // "DOWNLOADING".
                if (wanted.contains(intent.getAction().substring(BROADCAST.length()))) found.add(intent);
            }
            // The list is rebuilt on every pass and keeps every match, so with count 1 and three
            // matches the caller gets all three.
            return found.size() >= count;
        }, String.valueOf(wanted));
        return found;
    }

    /** Steps the host until the condition holds, for ten seconds at most. */
    void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        // One step runs before the first check. The deadline is checked only after a failed check,
        // so a condition that holds is never reported as a timeout.
        for (step(); !condition.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited for " + what);
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent await(String action) {
        // Returns the earliest matching broadcast, since the list keeps arrival order.
        return await(1, action).get(0);
    }
}
