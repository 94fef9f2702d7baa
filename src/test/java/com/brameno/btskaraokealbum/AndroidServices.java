package com.brameno.btskaraokealbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the app's services under Robolectric, which starts and binds none:
 * bound services are created up front with their binders registered; each started intent goes to
 * the running instance of its service (created on first use), and an IntentService's worker is
 * waited for. A service that stopped itself and is not bound is destroyed, as Android would.
 */
final class AndroidServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final Map<Class<?>, Service> bound = new HashMap<>();
    private int startId;

    /** Each test starts as a new process would: no local broadcast receivers, no cache maps. */
    {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Creates the service that the app binds with this intent and registers its binder for it. */
    AndroidServices bindable(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = get(cls);
            bound.put(cls, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            return this;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Binds the album screen's services: the player and the audio cache. */
    AndroidServices bindAlbumServices() {
        return bindable(new Intent("com.brameno.btskaraokealbum.audio.action.START", null, app, AudioService.class))
                .bindable(new Intent("com.brameno.btskaraokealbum.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> cls) {
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return (T) service;
    }

    /** Delivers every started intent, idling the main looper between, until none is left. */
    void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /** Hands one intent to its service's onStartCommand, as Android does. */
    void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = get(cls.asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            if (shadowOf(service).isStoppedBySelf() && !bound.containsKey(cls)) {
                running.remove(cls);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
