package com.mivorio.dev137436.app258891;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services for the tests as Android does: a bound service is one instance for all
 * its clients (Robolectric's real bound services), and the intents the app starts services with
 * reach that instance, or the one instance of a service that nothing binds.
 */
final class AppServices {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, ServiceConnection> connections = new HashMap<>();
    private int startId;

    /** The instance of a service that binds with a ServiceBinder, binding to it if need be. */
    <T extends Service> T bound(Class<T> type) {
        if (!services.containsKey(type)) {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    services.put(type, (Service) ((ServiceBinder<?>) binder).service.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            connections.put(type, connection);
            app.bindService(new Intent(app, type), connection, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return type.cast(services.get(type));
    }

    /** Drops this helper's binding, so that a service with no other client is destroyed as Android does. */
    void unbind(Class<? extends Service> type) {
        app.unbindService(connections.remove(type));
        services.remove(type);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the app's broadcasts of these actions, in the order they come. */
    List<Intent> record(String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return got;
    }

    /** Hands every intent that a service was started with to that service. */
    void deliverStarted() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            boolean bindable = AudioService.class.isAssignableFrom(type) || type == AudioCacheService.class;
            if (bindable && intent.getAction() == null) {
                continue; // Robolectric lists a bind among the starts; these services are bound without an action
            }
            Service service = services.get(type);
            if (service == null && bindable) {
                service = bound(type);
            } else if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            ShadowService shadow = shadowOf(service);
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", -1);
            service.onStartCommand(intent, 0, ++startId);
            if (!bindable && shadow.isStoppedBySelf() && shadow.getStopSelfId() == -1) {
                service.onDestroy(); // stopSelf() with no id destroys the service, dropping its queued intents
                services.remove(type);
            }
        }
    }

    /** Runs the main thread and the started services until the condition holds; fails after 10 s. */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
