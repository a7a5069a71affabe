package com.mivorio.dev658544.app673735;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import server.StandInServer;

/**
 * Robolectric is the app's host, and this class does the part that the Android system does and
 * no more: it starts activities as the launcher does, creates each service once, hands it every
 * intent that was started, destroys it when it stops itself (the next start creates it anew),
 * answers binds with the service's own binder, and runs the main looper,
 * the IntentService workers and the AsyncTasks until nothing is left to do. It is the device's
 * media player too (ShadowMediaPlayer): every source plays for TRACK_MILLIS, the live stream of
 * the stand-in server without end. The app's own classes do the rest.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** Every intent that was started, in order; one for a service that the app lacks starts nothing. */
    final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /** The intents the services are bound with; Robolectric records a bind as a start as well. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private final Set<Class<?>> bound = new HashSet<>();
    /** The id of each service's last start. */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /** The workers of destroyed IntentServices: each finishes the intent it is on, as on a device. */
    private final List<Thread> finishing = new ArrayList<>();
    static final int TRACK_MILLIS = 5000;
    /** The media players the app made, in order. */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    Host() {
        DataSource stream = DataSource.toDataSource("http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/stream");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (!source.equals(stream)) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
            // A live stream has no length and no end: its only event lies beyond any run.
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
            live.events.clear();
            live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            return live;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The device's shared storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts an activity as the system does: created, started, resumed and visible. */
    <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** Starts the activity that an app's startActivity asked for, as the system does. */
    ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(cls, intent);
    }

    /** Lets the services answer binds with their own binders. */
    @SafeVarargs
    final void bindable(Class<? extends Service>... classes) {
        for (Class<? extends Service> cls : classes) {
            bindable(cls, new Intent(app, cls));
        }
    }

    /** As bindable, for a service that is bound with an intent of this action (then not a start). */
    void bindable(Class<? extends Service> cls, String action) {
        bindable(cls);
        bindable(cls, new Intent(action, null, app, cls));
    }

    /** Robolectric answers a bind by its intent (action and component). */
    private void bindable(Class<? extends Service> cls, Intent intent) {
        binds.add(new Intent.FilterComparison(intent));
        bound.add(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** Lets the services that every screen binds answer: the player (bound with START) and the audio cache. */
    void screenBinds() {
        bindable(AudioService.class, "com.mivorio.dev658544.app673735.audio.action.START");
        bindable(AudioCacheService.class);
    }

    /** The one instance of a service, created on first use. */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /** Destroys a service, as the system does when it stops; the next use creates a new one. */
    void stop(Class<? extends Service> cls) {
        Service service = services.remove(cls);
        if (service != null) {
            if (service instanceof IntentService) {
                finishing.add(workerLooper((IntentService) service).getThread());
            }
            service.onDestroy();
        }
    }

    /**
     * Destroys a started service that stopped itself, as the system does: by stopSelf(), or by
     * stopSelf(id) with the id of its last start. A bound service stays.
     */
    private void stopIfStopped(Class<?> cls) {
        ShadowService shadow = shadowOf(services.get(cls));
        if (shadow.isStoppedBySelf() && !bound.contains(cls)
                && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(cls))) {
            stop(cls.asSubclass(Service.class));
        }
    }

    /**
     * The tags that the device's media framework reads from an asset. A descriptor of an asset is
     * told by its offset in the APK, the same on every open.
     */
    void assetTags(String asset, String artist, String album, String year) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Hands the started intents to their services, without waiting for their workers. */
    boolean deliver() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            started.add(intent);
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                lastStartIds.put(cls, ++startId);
                service(cls).onStartCommand(intent, 0, startId);
                stopIfStopped(cls);
            } catch (ClassNotFoundException e) {
                // not a service of this app (yet): the system starts nothing
            }
            any = true;
        }
        return any;
    }

    /** Runs the main looper, the started intents and the IntentService workers until all are idle. */
    void settle() {
        Looper main = Looper.getMainLooper();
        // Two rounds in a row with nothing to do: work handed on between threads is done too.
        for (int quiet = 0; quiet < 2; ) {
            boolean busy = !shadowOf(main).isIdle();
            shadowOf(main).idle();
            while (deliver()) {
                busy = true;
                shadowOf(main).idle();
            }
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper((IntentService) service)).idle();
                    stopIfStopped(service.getClass());
                }
            }
            finishAsyncTasks();
            for (Thread worker : finishing) {
                join(worker);
                busy = true;
            }
            finishing.clear();
            busy |= !shadowOf(main).isIdle() || shadowOf(app).peekNextStartedService() != null;
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AsyncTasks run one after another: a task queued behind them finishes after them. */
    private static void finishAsyncTasks() {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        try {
            last.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Managed dialogs as Android keeps them: Robolectric's own showDialog prepares a dialog only
     * when it creates it and keeps it apart from the activity's saved state. robolectric.properties
     * names this shadow.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
