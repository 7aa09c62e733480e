package app.ixvovia.next;

import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: a fresh process, the home screen, a loopback server and waiting. */
final class Support {
    private Support() {}

    /** Clears the once-per-process state, as a new process would have it. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(NoirSplash.class, "shown", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
    }

    /** The home screen of the chosen default profile, started as the chooser starts it. */
    static MainActivity home() {
        Profiles.activate(RuntimeEnvironment.getApplication(), "main");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static TextView heading(MainActivity home) {
        return (TextView) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** A server on a free loopback port; the caller adds its contexts and stops it. */
    static HttpServer server() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** The text of each posted notification with this title. */
    static List<String> notices(Context context, String title) {
        List<String> texts = new ArrayList<>();
        for (StatusBarNotification posted : context.getSystemService(NotificationManager.class).getActiveNotifications())
            if (title == null || title.equals(posted.getNotification().extras.getString("android.title")))
                texts.add(posted.getNotification().extras.getString("android.text"));
        return texts;
    }
}
