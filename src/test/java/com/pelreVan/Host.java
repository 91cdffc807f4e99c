/*
 * Stands in for Android in end-to-end tests. It binds the app's services once at construction and
 * keeps each instance by class. idle() then runs the main looper and the services the app started,
 * again and again, until nothing is left. A started plain service reuses its bound instance, so
 * commands and binding reach the same object, while each intent service is built fresh per intent.
 * Activities opened through open() are kept so close() can finish them, and the media server runs
 * until close().
 */
package com.pelreVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.pelreVan.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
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
    /**
     * Length in milliseconds of every source the shadow player prepares.
     */
    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    MediaServer server;
    /**
     * One instance per service class, shared by binding and by start commands.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The binding intents, which idle() must skip when Robolectric lists them as started.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    Host() throws Exception {
        server = MediaServer.fromSettings().start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run at once, so that idle() delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind AudioService with its START action, or with a play intent when they
        // play before the binding is made, and AudioCacheService with no action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                bind(new Intent("com.pelreVan.audio.action.START", null, app, AudioService.class)));
        bind(new Intent(app, AudioCacheService.class));
    }

    /**
     * Closes the activities still open, as leaving the app does, and stops the server.
     */
    void close() {
        for (ActivityController<?> activity : activities) {
            if (!activity.get().isDestroyed()) {
                // Destroy must follow pause and stop, in lifecycle order.
                activity.pause().stop().destroy();
            }
        }
        server.stop();
    }

    private IBinder bind(Intent intent) throws Exception {
        // The class is loaded by the name in the component, so the intent must be explicit.
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // The service is created with the bind intent as its own intent.
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        services.put(serviceClass, service);
        IBinder binder = service.onBind(intent);
        bindIntents.add(intent);
        // Registers the binder for this exact intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return binder;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Null when the class was never bound nor started here.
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
            // Each call removes one intent from the started list, so the loop ends once that list
            // is empty.
            intent = shadowOf(app).getNextStartedService();
            // Robolectric lists a binding among the started services.
            if (intent != null && !isBindIntent(intent)) {
                // Running a service may post work or start more services, which the next pass of
                // the loop handles.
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
            // Each intent gets its own IntentService, created, run once and destroyed.
            Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else {
            Service service = services.get(serviceClass);
            if (service == null) {
                // A started service that was never bound is created once and kept for later
                // commands.
                service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
                services.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Opens an activity as its launch intent does, and does what it starts.
     */
    <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so it is visible before the
        // host idles.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        idle();
        return controller;
    }

    /**
     * Opens the activity that the given one started last.
     */
    Activity openStarted(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Opens the class named by the next activity intent that from started; fails if from
        // started none.
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
    }
}
