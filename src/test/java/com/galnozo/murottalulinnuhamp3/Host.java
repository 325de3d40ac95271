/*
 * Keeps one live service per class for the current Robolectric application and plays the parts of
 * the system that tests need: delivering the intents startService recorded, connecting
 * bindService, and running loopers. app() detects a new application object between tests and then
 * clears the service map and the bind list, which is why every other method calls it first. run
 * alternates idling with delivering until no started intent remains. It gives up after 200 rounds,
 * so a service that keeps starting itself fails the test instead of hanging it.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves to a test: one live instance of each service,
 * the intents that startService recorded handed to it, bindService connected to it, and the loopers
 * and AsyncTasks run until nothing is left to do.
 */
final class Host {

    private static Application application;
    /**
     * A LinkedHashMap, so idle visits the services in the order they were created.
     */
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Intents registered through bindable; run skips any started intent that filterEquals one of
     * them.
     */
    private static final java.util.List<Intent> bindIntents = new java.util.ArrayList<>();
    /**
     * Shared across all services and tests and never reset, so every onStartCommand call gets a
     * distinct startId.
     */
    private static int startId;

    static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            // A new test: new services, and AsyncTasks run where they are executed.
            application = current;
            services.clear();
            bindIntents.clear();
            ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        }
        return current;
    }

    /** The live instance of the service, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        app();
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate, so the instance is ready for onStartCommand and onBind.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Lets bindService, with an intent of that action (or none), connect to the live instance of the service. */
    static <T extends Service> T bindable(Class<T> type, String action) {
        T service = service(type);
        Intent intent = new Intent(action, null, app(), type);
        bindIntents.add(intent);
        // Robolectric answers bindService for this intent with the binder from the live instance's
        // onBind, so bound clients reach the same object that run delivers to.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type),
                service.onBind(intent));
        return service;
    }

    /** Hands each started intent to its service and idles the loopers, until nothing is left. */
    static void run() {
        for (int round = 0; round < 200; round++) {
            idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            // When an idle leaves no started intent behind, the services have settled.
            if (intent == null) return;
            // Robolectric records bindService's intents among the started ones: a host starts no service for them.
            if (bindIntents.stream().anyMatch(intent::filterEquals)) continue;
            try {
                // The target service comes from the intent's component class name, and
                // onStartCommand is called directly with flags 0; a class that cannot be loaded
                // fails the test.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the services did not settle");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Service service : services.values()) {
            // An IntentService handles its intents on a worker looper that idling the main looper
            // does not run. Its mServiceLooper field is therefore read by reflection and idled as
            // well.
            if (service instanceof IntentService) {
                try {
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    shadowOf((Looper) field.get(service)).idle();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // The main looper is idled again to run what the worker looper posted back to it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
