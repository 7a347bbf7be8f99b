package net.veldanex.wassit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.veldanex.wassit.activity.TradeDetailsActivity;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test against a fresh stub server on the ports that the app's resources name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
    protected Context context;
    protected StubServer stub;
    private HttpServer empty;

    @Before
    public void startStub() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The ports come from the app's own resources, so requests the app makes reach the stub.
        stub = new StubServer(URI.create(context.getString(R.string.server_host_api)).getPort(),
                context.getResources().getInteger(R.integer.pusher_port), Paths.get("stubs/seed.json"));
        stub.start();
    }

    @After
    public void stopStub() throws InterruptedException {
        // Stopped even when answerEmpty already stopped it.
        stub.stop();
        if (empty != null) {
            empty.stop(0);
        }
    }

    /** Puts a server that answers every call with an empty body in the stub's place, and counts its answers. */
    protected AtomicInteger answerEmpty() throws IOException, InterruptedException {
        // The stub is stopped first so its API port is free for the empty server.
        stub.stop();
        AtomicInteger answered = new AtomicInteger();
        empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(context.getString(R.string.server_host_api)).getPort()), 0);
        empty.createContext("/", exchange -> {
            // Status 200 with length -1 sends no body, so the app receives an empty string.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // Counted after the exchange closes, so the number is of answers already sent.
            answered.incrementAndGet();
        });
        empty.start();
        return answered;
    }

    /**
     * Logs in through the stub's API, as another device would, and gives the session's query
     * parameters. The seed's passwords are the username and "123".
     */
    protected String session(String username) throws IOException {
        // For example, "amine" logs in with "amine123".
        String token = JsonParser.parseString(call("POST", "login", "username=" + username + "&password=" + username + "123"))
                .getAsJsonObject().get("token").getAsString();
        return "username=" + username + "&token=" + token;
    }

    /** Logs in and stores the session as LoginActivity does. */
    protected String logIn(String username) throws IOException {
        String session = session(username);
        PrefManager prefManager = new PrefManager(context);
        prefManager.setUsername(username);
        // 7 is the length of "&token=", so this keeps only the token.
        prefManager.setSessionToken(session.substring(session.indexOf("&token=") + 7));
        return session;
    }

    /** Calls the stub with the form in the query for GET and DELETE, else in the body. */
    protected String call(String method, String path, String form) throws IOException {
        // GET and DELETE carry the form in the query; other methods write it as the body.
        boolean query = method.equals("GET") || method.equals("DELETE");
        URL url = URI.create(context.getString(R.string.server_host_api) + path + (query ? "?" + form : "")).toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (!query) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status but 200 throws, so a refused login fails the test here.
        if (connection.getResponseCode() != 200) {
            throw new IOException(method + " " + path + ": " + connection.getResponseCode());
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected JsonObject trade(int id, String session) throws IOException {
        return JsonParser.parseString(call("GET", "trades/" + id, session)).getAsJsonObject();
    }

    /** Opens the trade screen as the trades list does, with the trade as the stub gives it. */
    protected TradeDetailsActivity openTrade(int id, String session) throws IOException {
        return tradeScreen(tradeIntent(id, session)).get();
    }

    protected Intent tradeIntent(int id, String session) throws IOException {
        // The extra holds the trade's JSON as the stub sends it, the same shape the screen parses.
        return new Intent(context, TradeDetailsActivity.class).putExtra("trade", trade(id, session).toString());
    }

    protected ActivityController<TradeDetailsActivity> tradeScreen(Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(TradeDetailsActivity.class, intent).setup();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the list at a point, as a finger would: down, then up at once. */
    public static void tap(RecyclerView list, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 10 ms apart, well inside the tap timeout, so GestureDetector
        // reports a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the middle of a shown row. */
    public static void tap(RecyclerView list, int row) {
        View child = list.getChildAt(row);
        // 10 px in from the row's left edge, at its vertical middle.
        tap(list, child.getLeft() + 10, (child.getTop() + child.getBottom()) / 2f);
    }

    /** Runs the main looper, frames included, until the condition holds, as Volley's answers arrive on it. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 10 seconds before the test fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Advances the looper 20 ms so queued callbacks and frames run, then sleeps so
            // Volley's real threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, for answers that may or may not come. */
    protected static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs the looper until the time is up, whatever arrives in the meantime.
        await(() -> System.currentTimeMillis() > end);
    }
}
