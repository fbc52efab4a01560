package com.mivorio.dev619794.app683962;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part Android plays for the app under Robolectric: it makes each service the app starts or
 * binds, hands it the started intents, and decodes every audio source as a track of three seconds.
 */
final class Host {

    static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Makes the service that is started or bound under the type an instance of the implementation. */
    void use(Class<? extends Service> type, Class<? extends Service> implementation) {
        services.put(type, Robolectric.buildService(implementation).create());
    }

    /** Starts the playlist screen as the launcher does and lets it settle. */
    Audio215177 startScreen() {
        Audio215177 activity = Robolectric.buildActivity(Audio215177.class).setup().get();
        pump();
        return activity;
    }

    /** Long-presses a row of the playlist screen and picks the context menu's item with the title. */
    void pickFromContextMenu(Audio215177 screen, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    /** Runs the main thread's due work and hands every started intent to its service, until none is left. */
    void pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the given time pass on the main thread, pumping as it goes. */
    void pass(Duration time) {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        pump();
    }

    /** Pumps until the condition holds, while background threads do their work. */
    void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            pump();
        }
    }

    /**
     * Pumps until every intent service has handled each intent handed to it and the main thread has
     * delivered all that they broadcast. A worker counts as done only when its queue is empty and it
     * waits for more, so an intent it has taken but not finished keeps the wait going.
     */
    void settle() {
        until(() -> services.values().stream().map(ServiceController::get).filter(IntentService.class::isInstance)
                .allMatch(service -> shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).isIdle())
                && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null);
    }
}
