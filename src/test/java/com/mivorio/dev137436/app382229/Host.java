package com.mivorio.dev137436.app382229;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

import stubserver.StubHttpServer;

/**
 * Plays the host's part that Robolectric leaves out: registers the app's bound services, runs the
 * services the app starts, and serves the stub HTTP server.
 */
final class Host {
    private static StubHttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    Host() throws IOException {
        startServer();
        bind(AudioService.class, audio, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bind(AudioCacheService.class, cache, "com.mivorio.dev137436.app382229.AudioCache.action.START");
        // AsyncTasks run where they are executed, so a test sees their result after idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Hands the service's binder to whoever binds it with one of the actions. */
    private void bind(Class<? extends Service> type, Service service, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    static synchronized void startServer() throws IOException {
        if (server == null) {
            server = StubHttpServer.start(new File("stubs/www"), StubHttpServer.PORT);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service the app started, and what they start in turn, then delivers the broadcasts. */
    void runStartedServices() throws Exception {
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 0);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 0);
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> worker = (Class<? extends IntentService>) type;
                Robolectric.buildIntentService(worker, intent).create().handleIntent();
            }
            idle();
        }
    }
}
