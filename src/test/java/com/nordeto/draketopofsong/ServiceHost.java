/*
 * Keeps one ServiceController per service class in running and hands each started intent to it
 * with a fresh start id, remembering the last id per class. step is the unit of progress: it
 * drains Robolectric's started-service queue into onStartCommand, destroys services whose stop
 * request matches their last start, then runs the main looper so posted broadcasts arrive;
 * runUntil repeats it. Stop state is read from, and reset on, each service's shadow.
 */
package com.nordeto.draketopofsong;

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
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services in Robolectric the way Android runs them: a started service is created on
 * its first intent and gets each intent through onStartCommand; it is destroyed once it stops
 * itself (stopSelf(), or stopSelf(id) with the id of its last start); a bound service is created
 * when the host is, and bindService hands out the binder its onBind returns.
 */
final class ServiceHost {

    /**
     * Written into a shadow's stop id when its stop is forgotten; start ids count up from 1, so
     * this value can only mean stopSelf() without an id.
     */
    private static final int NO_STOP_ID = Integer.MIN_VALUE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Per class, the id of its most recent onStartCommand, which a stopSelf(id) must equal to end
     * the service.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /**
     * One counter for all services, so the first start gets 1 and ids never repeat within a host.
     */
    private int nextStartId;

    @SafeVarargs
    ServiceHost(Class<? extends Service>... boundServices) {
        // A new process: no receiver of an earlier test's services hears this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Bound services are created at once and their binder registered, so bindService returns
        // it without going through deliver.
        for (Class<? extends Service> serviceClass : boundServices) {
            bound.add(serviceClass.getName());
            Service service = controller(serviceClass).get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                    service.onBind(new Intent(app, serviceClass)));
        }
    }

    /** Creates a service, as Android does for its first intent, and returns it. */
    <T extends Service> T create(Class<T> serviceClass) {
        return serviceClass.cast(controller(serviceClass).get());
    }

    /** The running instance of a service, or null. */
    <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Delivers started services' intents and runs the main looper until done holds (10 s at most). */
    void runUntil(BooleanSupplier done) {
        // Ten seconds of wall-clock time, since service workers run on real threads rather than
        // the paused looper clock.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Stepping before the first check gives pending intents one pass even when done
            // already holds.
            step();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers every intent started so far, destroys services that stopped, runs the main looper. */
    void step() {
        deliver();
        // Reaping after delivering judges a stopSelf(id) against the newest start: with starts 1
        // and 2 delivered, stopSelf(1) finds last id 2 and the service is kept.
        reapStopped();
        // Idling last runs what services posted to the main thread, including local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every intent started so far through onStartCommand. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bindService's intent (a bound service's, without an action) as started.
            if (intent.getAction() != null || !bound.contains(intent.getComponent().getClassName())) {
                startCommand(intent);
            }
        }
    }

    private void startCommand(Intent intent) {
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The id is recorded before the call so a stopSelf(id) made inside onStartCommand is
        // compared with this start.
        int startId = ++nextStartId;
        lastStartIds.put(serviceClass, startId);
        controller(serviceClass.asSubclass(Service.class)).withIntent(intent).startCommand(0, startId);
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            // A fresh shadow's stop fields are reset so reapStopped sees NO_STOP_ID until the
            // service stops itself.
            forgetStop(shadowOf(controller.get()));
            running.put(serviceClass, controller);
        }
        return controller;
    }

    private void reapStopped() {
        // The iterator's remove lets destroyed services leave the map during the loop.
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            if (!shadow.isStoppedBySelf()) {
                continue;
            }
            int stopId = shadow.getStopSelfId();
            // Either stopSelf() with no id or an id equal to the last start ends the service; a
            // later intent for that class then creates a new instance through controller.
            if (stopId == NO_STOP_ID || Integer.valueOf(stopId).equals(lastStartIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                it.remove();
            } else {
                // stopSelf(id) of an earlier start: the service goes on with its later intents.
                forgetStop(shadow);
            }
        }
    }

    private static void forgetStop(ShadowService shadow) {
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", NO_STOP_ID);
    }
}
