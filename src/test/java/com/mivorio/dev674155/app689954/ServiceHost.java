/*
 * Plays the Android host for services under Robolectric, which only records startService and
 * bindService calls. service keeps one instance per class, created through Robolectric's lifecycle
 * and with its binder registered so a recorded bind connects to it; deliverStarted drains the
 * recorded start intents into those instances, and await repeats that with main-looper runs until
 * a condition holds.
 */
package com.mivorio.dev674155.app689954;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part for the tests: Robolectric records startService and bindService, and this
 * creates the real services, binds them with their real binders and hands them the recorded intents.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; instances are never destroyed or removed.
     */
    private final Map<String, Service> services = new HashMap<>();

    /** The running instance of a service, created (and its binder registered) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            if (service.onBind(null) != null) { // a started-only service leaves the bindable one in place
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
            }
        }
        return (T) service;
    }

    /** Hands every started intent to its service, as the host would, and runs the main looper. */
    void deliverStarted() {
        // Each call removes one recorded intent, and polling resumes after every delivery, so
        // intents started by onStartCommand itself are delivered in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // Flags are always 0 and the start id always 1.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Running posted main-thread work after each intent keeps its effects ahead of the
            // next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Does the host's part (started services, main looper) until the condition holds, at most 10 s. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // The sleep sits in the update step, so it runs only after a failed check and gives
        // background threads real time; the deadline is checked after the condition, so a
        // condition met on the last pass still counts.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            deliverStarted();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
