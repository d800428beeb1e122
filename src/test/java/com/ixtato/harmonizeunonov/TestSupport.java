package com.ixtato.harmonizeunonov;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

/** Test helpers: local broadcasts caught in order, and the loopback server the tracks name. */
@SuppressWarnings("unchecked")
final class TestSupport {

    /**
     * Helpers only; never instantiated.
     */
    private TestSupport() {
    }

    /**
     * Runs what waits on the main looper; local broadcasts and task results reach their receivers
     * only then.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the IntentServices that were started, as the system would: a CANCEL reaches
     * onStartCommand before the queued work runs, the rest runs through onHandleIntent. Goes on
     * until the broadcasts start nothing more; returns the other services' intents.
     */
    static List<Intent> runStartedServices() throws Exception {
        return runStartedServices(new Services());
    }

    /** The services a test runs as the system would, and the intents that bind them. */
    static final class Services {
        final Map<String, Service> running = new HashMap<>();
        final List<Intent> bindIntents = new ArrayList<>();
    }

    /**
     * The same, with the given running services getting their started intents through
     * onStartCommand; the intents that only bound them are passed over.
     */
    static List<Intent> runStartedServices(Services services) throws Exception {
        Map<String, Service> running = services.running;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> others = new ArrayList<>();
        idle();
        List<Intent> pending = new ArrayList<>();
        // Every started intent goes into pending before one is run, and the looper idles after
        // each step, so services that a broadcast starts join the queue before the next run.
        for (Intent next; (next = app.getNextStartedService()) != null || !pending.isEmpty(); idle()) {
            if (next != null) {
                // The cancels that wait here reach onStartCommand before the queued work runs.
                pending.add(next.getAction() != null && next.getAction().endsWith(".action.CANCEL") ? 0 : pending.size(), next);
                continue;
            }
            Intent intent = pending.remove(0);
            // A started intent without a component throws here.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            boolean bound = false;
            for (Intent bindIntent : services.bindIntents) {
                // filterEquals ignores extras, so a start whose action, data and component equal a
                // bind intent's is skipped whatever it carries.
                bound |= bindIntent.filterEquals(intent);
            }
            if (bound) {
                continue;
            }
            if (running.containsKey(cls.getName())) {
                running.get(cls.getName()).onStartCommand(intent, 0, 1);
                continue;
            }
            if (!IntentService.class.isAssignableFrom(cls)) {
                // Services that are not IntentServices are not run; the caller gets their intents
                // back.
                others.add(intent);
                continue;
            }
            // A new instance for each intent, never destroyed, so nothing kept in its fields
            // carries over to the next intent.
            IntentService service = (IntentService) Robolectric.buildService((Class<? extends IntentService>) cls, intent).create().get();
            if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
                // With no running service, a cancel goes to a fresh instance's onStartCommand and
                // does no other work.
                service.onStartCommand(intent, 0, 1);
                continue;
            }
            // onHandleIntent is protected; calling it by reflection runs the work on this thread,
            // not on the service's worker thread.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        }
        return others;
    }

    /**
     * Creates the service and hands its binder to the bindService calls made with this intent,
     * as the system would; the service is added to the running ones.
     */
    static <T extends Service> T bindable(Services services, Class<T> cls, Intent bindIntent) {
        // onBind is called once, here; every later bindService with an equal intent gets that same
        // binder.
        T service = Robolectric.buildService(cls).create().get();
        // Keyed by class name, so binding the same class twice leaves only the later service
        // running.
        services.running.put(cls.getName(), service);
        services.bindIntents.add(bindIntent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(bindIntent));
        return service;
    }

    /** The playback and cache services, ready for the screens to bind as they do; returns the player. */
    static AudioService bindAppServices(Services services) {
        Context context = RuntimeEnvironment.getApplication();
        bindable(services, AudioCacheService.class, new Intent(context, AudioCacheService.class));
        // The player's bind intent carries the START action, so a started intent with that action
        // and component is passed over in runStartedServices.
        return bindable(services, AudioService.class,
                new Intent("com.ixtato.harmonizeunonov.audio.action.START", null, context, AudioService.class));
    }

    /** Catches the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // With the default category in the filter, a broadcast that carries it still matches;
            // one with no category matches either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> actions() {
            // Idles first, so broadcasts still queued are counted. Keeps what follows the last
            // dot: ...SetRingtoneService.RINGTONE_SET gives RINGTONE_SET.
            idle();
            List<String> names = new ArrayList<>();
            for (Intent intent : received) {
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return names;
        }

        /**
         * Idles first, then returns the latest intent whose action ends with actionEnd, or null;
         * "ERROR" also matches an action ending in "_ERROR".
         */
        Intent last(String actionEnd) {
            idle();
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).getAction().endsWith(actionEnd)) {
                    return received.get(i);
                }
            }
            return null;
        }
    }

    /** The server at localhost:18080 that the playlists' remote tracks point at. */
    static HttpServer serve(final String path, final String type, final byte[] body) throws IOException {
        // Listens on the loopback address only; while a server still holds port 18080, create
        // throws, so callers stop it in finally.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        add(server, path, type, body);
        server.start();
        return server;
    }

    static void add(HttpServer server, final String path, final String type, final byte[] body) {
        // A context also answers every path that starts with the given one, always with 200 and
        // the same bytes.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 means a chunked body in this API, so an empty body goes out chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Its enclosures name /ep1.wav and /ep2.wav on the loopback server; they load only where a
     * test adds those paths.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local podcast</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://localhost:18080/ep1.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:18080/ep2.wav\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";
}
