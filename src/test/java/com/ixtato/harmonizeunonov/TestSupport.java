package com.ixtato.harmonizeunonov;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: local broadcasts caught in order, and the loopback server the tracks name. */
final class TestSupport {

    private TestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Catches the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> actions() {
            idle();
            List<String> names = new ArrayList<>();
            for (Intent intent : received) {
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return names;
        }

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
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local podcast</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://localhost:18080/ep1.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:18080/ep2.wav\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";
}
