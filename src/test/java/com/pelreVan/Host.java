package com.pelreVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.pelreVan.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does what Android does for the app under Robolectric: binds the app's services, runs the
 * services it starts, opens the activities it starts, and plays media (every source lasts a
 * minute). Also runs the media server of stubs/ that the app's lists name.
 */
class Host {
    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final MediaServer server;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    Host() throws Exception {
        server = MediaServer.fromSettings().start();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind AudioService with its START action, or with a play intent when they
        // play before the binding is made, and AudioCacheService with no action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                bind(new Intent("com.pelreVan.audio.action.START", null, app, AudioService.class)));
        bind(new Intent(app, AudioCacheService.class));
    }

    void close() {
        server.stop();
    }

    private IBinder bind(Intent intent) throws Exception {
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        services.put(serviceClass, service);
        IBinder binder = service.onBind(intent);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return binder;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.get(serviceClass);
    }

    /**
     * Delivers what is posted to the main thread and runs the services started meanwhile, until
     * nothing is left to do.
     */
    void idle() throws Exception {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Robolectric lists a binding among the started services.
            if (intent != null && !isBindIntent(intent)) {
                run(intent);
            }
        } while (intent != null);
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void run(Intent intent) throws Exception {
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else {
            Service service = services.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
                services.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Opens the activity that the given one started last.
     */
    <T extends Activity> ActivityController<T> openStarted(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }
}
