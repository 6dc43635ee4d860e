/*
 * Keeps one authenticated WebSocket open to the server's push endpoint and hands each complete
 * text message to onNotification as a Notification. Connects and losses are reported through
 * onConnection. start() begins a connect. Every failure, close or error of the current socket goes
 * through lost(), which schedules the next connect with a doubling delay capped at 30 seconds.
 * reply and ack queue JSON frames on one send chain. The stopped flag is checked on every
 * asynchronous path before a socket is kept or a reconnect is planned.
 */
package uz.efunds.api;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import uz.efunds.model.Notification;

/**
 * The realtime channel: a WebSocket at /api/push. The server sends each open notification as one
 * JSON text message; the client answers with {"type":"reply",...} or {"type":"ack","id"}.
 * Nothing here blocks the caller; the socket reconnects with a back-off until stop().
 */
public class PushClient {

    private final HttpClient http;
    private final URI uri;
    private final String token;
    private final Consumer<Notification> onNotification;
    private final Consumer<Boolean> onConnection;

    /**
     * Written by completion and listener threads and read by senders, hence volatile; null while
     * disconnected or stopped.
     */
    private volatile WebSocket socket;
    private volatile boolean stopped;
    /** Seconds to wait before the next reconnect; doubled per failure, reset on connect. */
    private long backoff = 1;
    /** Sends are chained, since a WebSocket allows one outstanding send at a time. */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    public PushClient(HttpClient http, String baseUrl, String token,
                      Consumer<Notification> onNotification, Consumer<Boolean> onConnection) {
        this.http = http;
        // http://host/x -> ws://host/x/api/push, https -> wss
        this.uri = URI.create(baseUrl.replaceFirst("^http", "ws") + "/api/push");
        this.token = token;
        this.onNotification = onNotification;
        this.onConnection = onConnection;
    }

    public void start() {
        stopped = false;
        connect();
    }

    public void stop() {
        // The socket is cleared before closing, so the listener's socket == ws check fails. The
        // close therefore never runs lost(), which would report a loss and schedule a reconnect.
        stopped = true;
        WebSocket ws = socket;
        socket = null;
        // A failed close is swallowed; the socket is abandoned either way.
        if (ws != null) ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").exceptionally(e -> null);
    }

    /** Sends a reply; false when offline (the caller falls back to REST). */
    public boolean reply(String id, double amount, String note) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "reply");
        o.addProperty("id", id);
        o.addProperty("amount", amount);
        if (note != null) o.addProperty("note", note);
        return send(o);
    }

    /** Acknowledges (closes) a notification; false when offline. */
    public boolean ack(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "ack");
        o.addProperty("id", id);
        return send(o);
    }

    private synchronized boolean send(JsonObject o) {
        WebSocket ws = socket;
        if (ws == null || ws.isOutputClosed()) return false;
        // exceptionally turns a failed earlier send into success, so one broken send does not
        // poison every later one. A true result only means the frame was queued, not delivered.
        sending = sending.exceptionally(e -> null).thenCompose(x -> ws.sendText(o.toString(), true));
        return true;
    }

    private void connect() {
        if (stopped) return;
        WebSocket.Builder b = http.newWebSocketBuilder();
        if (token != null) b.header("Authorization", "Bearer " + token);
        // A fresh Listener per attempt gives each connection its own partial-message buffer.
        b.buildAsync(uri, new Listener()).whenComplete((ws, err) -> {
            if (err != null) {
                System.err.println("[push] connect failed: " + err.getMessage());
                lost();
            } else if (stopped) {
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
            } else {
                socket = ws;
                backoff = 1;
                onConnection.accept(true);
            }
        });
    }

    /** The connection is gone: report it and try again later unless stopped. */
    private void lost() {
        socket = null;
        onConnection.accept(false);
        if (stopped) return;
        long wait = backoff;
        // Successive waits run 1, 2, 4, 8, 16, 30, 30 seconds and so on; a successful connect
        // resets the delay to 1.
        backoff = Math.min(backoff * 2, 30);
        // The delayed connect runs on the common pool, so lost() returns at once.
        CompletableFuture.runAsync(this::connect, CompletableFuture.delayedExecutor(wait, TimeUnit.SECONDS));
    }

    private class Listener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // A message may arrive in parts; it is parsed once complete.
            text.append(data);
            if (last) {
                String msg = text.toString();
                text.setLength(0);
                try {
                    Notification n = ApiClient.GSON.fromJson(msg, Notification.class);
                    if (n != null) onNotification.accept(n);
                } catch (Exception e) {
                    System.err.println("[push] bad message: " + e.getMessage());
                }
            }
            // Demand is one message at a time; without this request the socket delivers nothing
            // after the current frame.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
            // Only the current socket triggers a reconnect; a socket already replaced, or dropped
            // by stop(), is ignored.
            if (socket == ws) lost();
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            System.err.println("[push] " + error);
            if (socket == ws) lost();
        }
    }
}
