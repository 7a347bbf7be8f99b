/*
 * Stand-in for the app's own REST server and for its Pusher push channel, which are not part of
 * this repository. It keeps users, offers, trades, messages and feedback in memory, seeded from
 * stubs/seed.json, checks the session on every call, applies the trade rules that the app's details
 * tab implies, and pushes "chat-event" for every new message of a trade over a websocket that
 * speaks the part of the Pusher protocol that the client uses. It listens on loopback only.
 */
package net.veldanex.wassit.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class StubServer {
    private static final int SYSTEM = 0;
    private static final int OPEN = 1, CANCELLED = 2, PAID = 3, COMPLETED = 4;

    private final JsonObject db;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final HttpServer http;
    private final PushServer push;

    public StubServer(int httpPort, int pushPort, Path seed) throws IOException {
        db = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        push = new PushServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), pushPort));
    }

    /** Starts the stub on the ports the app's resources name: 8089 for REST, 8090 for push. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(8089, 8090, Paths.get("stubs/seed.json"));
        server.start();
        System.out.println("Stub server on http://localhost:8089/ and ws://localhost:8090/");
    }

    public void start() {
        http.start();
        push.start();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        // Pusher clients do not reconnect after a close code from 4000 to 4099.
        push.getConnections().forEach(connection -> connection.close(4000, "server stopped"));
        push.stop(1000);
    }

    /** How many push connections listen on a channel, so that a test sends once they do. */
    public int subscribers(String channel) {
        return (int) push.getConnections().stream().filter(connection -> PushServer.listens(connection, channel)).count();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            body = route(exchange.getRequestMethod(), path.split("/"), params);
        } catch (RuntimeException e) {
            status = e instanceof Refused ? ((Refused) e).status : 400;
            body = new JsonObject();
            body.getAsJsonObject().addProperty("error", String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String method, String[] path, Map<String, String> params) {
        if (method.equals("POST") && path[0].equals("login")) {
            return login(params.get("username"), params.get("password"));
        }
        Integer me = sessions.get(String.valueOf(params.get("token")));
        if (me == null || !username(me).equals(params.get("username"))) {
            throw new Refused(401, "bad session");
        }
        switch (method + " " + path[0]) {
            case "GET trades":
                if (path.length > 1) {
                    return trade(party(path[1], me));
                }
                return list("trades", t -> isParty(t, me), this::trade);
            case "PUT trades":
                return markPaid(party(path[1], me), me);
            case "DELETE trades":
                return cancel(party(path[1], me), me);
            case "GET offers":
                return list("offers", o -> o.get("user").getAsString().equals(params.get("user")), this::offer);
            case "GET feedbacks":
                if (params.containsKey("trade")) {
                    return list("feedbacks", f -> f.get("trade").getAsString().equals(params.get("trade")), this::feedback);
                }
                return list("feedbacks", f -> String.valueOf(rated(f)).equals(params.get("user")), this::feedback);
            case "POST feedbacks":
                return giveFeedback(party(params.get("trade"), me), me, params.get("feedback"), params.get("rate"));
            case "GET messages":
                int trade = party(params.get("trade"), me).get("id").getAsInt();
                return list("messages", m -> m.get("trade").getAsInt() == trade, this::message);
            case "POST messages":
                return addMessage(party(params.get("trade"), me), me, params.get("content"));
            default:
                throw new Refused(404, "no such call");
        }
    }

    private JsonElement login(String username, String password) {
        for (JsonElement user : db.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("username").getAsString().equals(username) && u.has("password")
                    && u.get("password").getAsString().equals(password)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, u.get("id").getAsInt());
                JsonObject session = new JsonObject();
                session.addProperty("username", username);
                session.addProperty("token", token);
                return session;
            }
        }
        throw new Refused(401, "wrong username or password");
    }

    /** The client marks a trade paid while open; the offer's owner confirms it once paid. */
    private JsonElement markPaid(JsonObject trade, int me) {
        int state = trade.get("state").getAsInt();
        if (me == client(trade) && state == OPEN) {
            return changeState(trade, PAID, username(me) + " marked the trade as paid");
        }
        if (me == owner(trade) && state == PAID) {
            return changeState(trade, COMPLETED, username(me) + " confirmed the payment");
        }
        throw new Refused(403, "not allowed in this state");
    }

    /** Only the client cancels, before the trade is completed. */
    private JsonElement cancel(JsonObject trade, int me) {
        int state = trade.get("state").getAsInt();
        if (me == client(trade) && (state == OPEN || state == PAID)) {
            return changeState(trade, CANCELLED, username(me) + " cancelled the trade");
        }
        throw new Refused(403, "not allowed in this state");
    }

    private JsonElement changeState(JsonObject trade, int state, String news) {
        trade.addProperty("state", state);
        addMessage(trade, SYSTEM, news);
        return trade(trade);
    }

    /** Creates or replaces the caller's feedback on a completed trade. */
    private JsonElement giveFeedback(JsonObject trade, int me, String text, String rate) {
        if (trade.get("state").getAsInt() != COMPLETED) {
            throw new Refused(403, "the trade is not completed");
        }
        JsonArray feedbacks = db.getAsJsonArray("feedbacks");
        feedbacks.asList().removeIf(f -> f.getAsJsonObject().get("trade").equals(trade.get("id"))
                && f.getAsJsonObject().get("user").getAsInt() == me);
        JsonObject feedback = new JsonObject();
        feedback.add("trade", trade.get("id"));
        feedback.addProperty("user", me);
        feedback.addProperty("feedback", text);
        feedback.addProperty("rate", Integer.parseInt(rate));
        feedbacks.add(feedback);
        return feedback(feedback);
    }

    private JsonElement addMessage(JsonObject trade, int sender, String content) {
        JsonArray messages = db.getAsJsonArray("messages");
        JsonObject message = new JsonObject();
        message.addProperty("id", messages.size() + 1);
        message.add("trade", trade.get("id"));
        message.addProperty("sender", sender);
        message.addProperty("content", content);
        message.addProperty("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        messages.add(message);
        JsonObject event = new JsonObject();
        event.add("message", message(message));
        push.publish(trade.get("id").getAsString(), event.toString());
        return event.get("message");
    }

    private JsonObject party(String tradeId, int me) {
        JsonObject trade = find("trades", tradeId);
        if (trade == null) {
            throw new Refused(404, "no such trade");
        }
        if (!isParty(trade, me)) {
            throw new Refused(403, "not a party of this trade");
        }
        return trade;
    }

    private boolean isParty(JsonObject trade, int user) {
        return user == client(trade) || user == owner(trade);
    }

    private int client(JsonObject trade) {
        return trade.get("client").getAsInt();
    }

    private int owner(JsonObject trade) {
        return find("offers", trade.get("offer").getAsString()).get("user").getAsInt();
    }

    /** The user a feedback is about: the other party of its trade. */
    private int rated(JsonObject feedback) {
        JsonObject trade = find("trades", feedback.get("trade").getAsString());
        return feedback.get("user").getAsInt() == client(trade) ? owner(trade) : client(trade);
    }

    private String username(int user) {
        return find("users", String.valueOf(user)).get("username").getAsString();
    }

    // The JSON the app reads: references replaced by the objects they name, as the models hold them.

    private JsonObject user(JsonElement id) {
        JsonObject user = find("users", id.getAsString()).deepCopy();
        user.remove("password");
        int score = 0;
        for (JsonElement feedback : db.getAsJsonArray("feedbacks")) {
            if (rated(feedback.getAsJsonObject()) == id.getAsInt()) {
                score += feedback.getAsJsonObject().get("rate").getAsInt();
            }
        }
        user.addProperty("feedback", score);
        return user;
    }

    private JsonObject offer(JsonObject offer) {
        JsonObject json = offer.deepCopy();
        json.add("user", user(offer.get("user")));
        json.add("sellMethod", find("methods", offer.get("sellMethod").getAsString()));
        json.add("buyMethod", find("methods", offer.get("buyMethod").getAsString()));
        json.add("currency", find("currencies", offer.get("currency").getAsString()));
        return json;
    }

    private JsonObject trade(JsonObject trade) {
        JsonObject json = trade.deepCopy();
        json.add("offer", offer(find("offers", trade.get("offer").getAsString())));
        json.add("state", find("states", trade.get("state").getAsString()));
        json.add("client", user(trade.get("client")));
        return json;
    }

    private JsonObject message(JsonObject message) {
        JsonObject json = message.deepCopy();
        json.add("sender", user(message.get("sender")));
        return json;
    }

    private JsonObject feedback(JsonObject feedback) {
        JsonObject json = feedback.deepCopy();
        json.add("user", user(feedback.get("user")));
        return json;
    }

    private JsonObject find(String table, String id) {
        for (JsonElement row : db.getAsJsonArray(table)) {
            if (row.getAsJsonObject().get("id").getAsString().equals(id)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray list(String table, Predicate<JsonObject> filter, Function<JsonObject, JsonObject> toJson) {
        JsonArray result = new JsonArray();
        for (JsonElement row : db.getAsJsonArray(table)) {
            if (filter.test(row.getAsJsonObject())) {
                result.add(toJson.apply(row.getAsJsonObject()));
            }
        }
        return result;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The Pusher protocol frames that the client needs, with channels named by trade id. */
    private static class PushServer extends WebSocketServer {
        PushServer(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        void publish(String channel, String data) {
            for (WebSocket connection : getConnections()) {
                if (listens(connection, channel)) {
                    connection.send(frame("chat-event", channel, data));
                }
            }
        }

        static boolean listens(WebSocket connection, String channel) {
            Set<String> channels = connection.getAttachment();
            return channels != null && channels.contains(channel);
        }

        private static String frame(String event, String channel, String data) {
            JsonObject frame = new JsonObject();
            frame.addProperty("event", event);
            if (channel != null) {
                frame.addProperty("channel", channel);
            }
            frame.addProperty("data", data);
            return frame.toString();
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            connection.setAttachment(ConcurrentHashMap.newKeySet());
            // Every connection gets the same socket id "1.1" in this stub, whereas Pusher gives
            // each connection its own.
            connection.send(frame("pusher:connection_established", null, "{\"socket_id\":\"1.1\",\"activity_timeout\":120}"));
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String event = message.get("event").getAsString();
            // Only subscribe and ping are answered here. A pusher:unsubscribe is ignored, so a
            // connection keeps receiving the channel's events until it closes, while Pusher stops
            // sending them after an unsubscribe.
            if (event.equals("pusher:subscribe")) {
                String channel = message.getAsJsonObject("data").get("channel").getAsString();
                connection.<Set<String>>getAttachment().add(channel);
                connection.send(frame("pusher_internal:subscription_succeeded", channel, "{}"));
            } else if (event.equals("pusher:ping")) {
                connection.send(frame("pusher:pong", null, "{}"));
            }
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket connection, Exception e) {
        }

        @Override
        public void onStart() {
        }
    }
}
