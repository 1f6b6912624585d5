package com.prinemex.kehlani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part under Robolectric: starts each service the app asks for (one instance a
 * class, kept until destroy), hands it the started intents, binds AudioCacheService for every
 * client, and runs the main looper while background threads work.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AndroidHost() {
        // as in a new process: the static instance would still hold the receivers of earlier tests' services
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        cacheService = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Destroys the service as Android does when it is stopped; the next start creates a new one. */
    void destroy(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.remove(serviceClass.getName());
        if (controller != null)
            controller.destroy();
    }

    /** Runs the main looper and starts the services asked for, until nothing is left to do now. */
    @SuppressWarnings("unchecked")
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records a bind as a start too; AudioCacheService's binds carry no action,
            // its starts always do
            if ((intent.getAction() == null) && AudioCacheService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            try {
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds; false when it still does not after ten seconds. */
    boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
