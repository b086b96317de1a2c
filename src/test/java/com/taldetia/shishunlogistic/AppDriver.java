package com.taldetia.shishunlogistic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.taldetia.core.App;
import com.sun.net.httpserver.HttpServer;
import com.taldetia.core.Config;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubserver.BackendServer;

/** Runs the app's screens under Robolectric against the server stand-in, the way the app chains them. */
public class AppDriver {
    public final BackendServer server;

    public AppDriver() {
        server = BackendServer.start(0);
        Config.INSTANCE.setApiUrl(server.url());
        Config.INSTANCE.setOrderMaxSize(50);
        App.Companion.setNotifyMessage(null);
        try {
            restart(); // the cached user outlives a test's Application: start each test without one
            // FileProvider keeps the first test's folders in a static cache; each test has new ones
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new start of the app: the cached user goes, the stored one stays. */
    public static void restart() throws ReflectiveOperationException {
        java.lang.reflect.Field cached = App.class.getDeclaredField("loginUser");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    public void close() {
        server.stop();
    }

    /** A server that answers every request with the body and keeps the bodies it is sent; stop it at the end. */
    public static HttpServer answering(String body, List<String> received) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        http.start();
        return http;
    }

    public static String url(HttpServer http) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Logs in through the login screen; returns the screen the app opens next (null if none). */
    public static Activity login(String phone, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edit_phone)).setText(phone);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return next(5000);
    }

    /** Runs the main looper (its clock too) until the condition holds; false after the time-out. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next activity the app starts, created and resumed; null when none starts in time. */
    public static Activity next(long millis) {
        Intent[] started = {null};
        if (!waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis)) {
            return null;
        }
        return launch(started[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the chain of started activities from the given one until it comes to rest. */
    public static Activity settle(Activity activity, long millis) {
        Activity next;
        while ((next = next(millis)) != null) activity = next;
        return activity;
    }

    /** The texts of the visible text views of the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
