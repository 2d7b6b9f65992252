/*
 * HTTP requests go through the synchronized dispatch, which splits the path and picks a route,
 * while socket frames pass through Connection to the synchronized onEvent, which looks up the
 * session by the socket it is currently attached to. Sessions, upload requests and stored bytes
 * sit in in-memory maps that both routes share. emit pushes an event only to the session's current
 * socket and drops it when none is attached. A PUT to /upload or GET to /files answers only after
 * a bucket:url:upload:generate event has registered that ID; otherwise it ends as 404. A visitor
 * message sent again with the same fingerprint replaces the earlier one, while operator messages
 * get fingerprints from a counter that starts at 1.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the chat backend, which can't be had here. It serves, on 127.0.0.1:
 * - the settings API: GET /client/website/{website}/prelude/ and /client/website/{website}/, from
 * the websites in settings.json;
 * - the realtime socket at /socket/: sessions (joined, resumed by ID, reset), the visitor's data
 * and messages, each frame one JSON event {"name": ..., "data": ...};
 * - an operator API that plays the operator: GET /operator/sessions/{session} (all the backend holds
 * of it), POST /operator/sessions/{session}/messages (post a message), PATCH
 * /operator/sessions/{session}/messages/{fingerprint} (update one), POST
 * /operator/sessions/{session}/typing with {"typing": true|false}, POST
 * /operator/sessions/{session}/read (the operator reads the visitor's messages), POST
 * /operator/sessions/{session}/state with {"interactions": ...} (ask for the identity, a rating or a
 * game; the visitor's answers are kept under "answers");
 * - the helpdesk: a search over the articles of helpdesk.json for each locale, and each article's
 * page;
 * - uploads: an upload URL for each bucket:url:upload:generate, PUT /upload/{id} to store the bytes,
 * GET /files/{id}/{name} to serve them.
 * What it answers comes from what it was sent and holds. Run alone with its main.
 */
public final class Backend extends Dispatcher {

    private static Backend shared;

    private final MockWebServer server = new MockWebServer();
    private final JsonObject websites;
    private final JsonObject articles;
    private final Map<String, Session> sessions = new HashMap<>();
    private long nextFingerprint = 1;
    private boolean acknowledging = true;
    private boolean acceptingUploads = true;
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    /**
     * What the backend holds of one session.
     */
    private static final class Session {
        final JsonObject state = new JsonObject();
        final JsonArray messages = new JsonArray();
        WebSocket socket;

        Session(String id, String website, JsonElement token) {
            state.addProperty("session_id", id);
            state.addProperty("website_id", website);
            state.add("token_id", token);
            state.add("data", new JsonObject());
            state.add("segments", new JsonArray());
            state.add("events", new JsonArray());
            state.add("messages", messages);
            state.add("interactions", JsonParser.parseString("{\"identity\":\"default\",\"feedback\":\"default\",\"game\":false}"));
            state.add("answers", new JsonObject());
        }

        JsonObject joined() {
            JsonObject joined = new JsonObject();
            joined.addProperty("session_id", id());
            JsonObject interactions = new JsonObject();
            interactions.add("interactions", state.get("interactions"));
            joined.add("state", interactions);
            return joined;
        }

        String id() {
            return state.get("session_id").getAsString();
        }
    }

    private Backend() throws IOException {
        websites = read("settings.json").getAsJsonObject();
        articles = read("helpdesk.json").getAsJsonObject();
        server.setDispatcher(this);
    }

    static JsonElement read(String name) {
        return JsonParser.parseReader(new InputStreamReader(
                Backend.class.getResourceAsStream(name), StandardCharsets.UTF_8));
    }

    /**
     * The one backend of this process, started on first use.
     */
    public static synchronized Backend shared() throws IOException {
        if (shared == null) {
            shared = new Backend();
            shared.server.start(0);
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend();
        backend.server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + backend.url("/"));
        System.out.println("Settings API: " + backend.url("/client/website/"));
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String[] path = request.getRequestUrl().encodedPath().substring(1).split("/");
        if (path[0].equals("socket")) {
            return new MockResponse().withWebSocketUpgrade(new Connection());
        }
        JsonObject upload = path.length >= 2 ? uploads.get(path[1]) : null;
        if (upload != null && path[0].equals("upload") && request.getMethod().equals("PUT")) {
            if (!acceptingUploads) return new MockResponse().setResponseCode(503);
            files.put(path[1], request.getBody().readByteArray());
            return new MockResponse();
        }
        if (upload != null && path[0].equals("files") && files.containsKey(path[1])) {
            return new MockResponse().setHeader("Content-Type", upload.get("type").getAsString())
                    .setBody(new okio.Buffer().write(files.get(path[1])));
        }
        String body = request.getBody().readUtf8();
        if (path[0].equals("client") && path.length >= 3 && websites.has(path[2])) {
            if (path.length == 4 && path[3].equals("prelude")) {
                JsonObject prelude = new JsonObject();
                prelude.addProperty("enabled", true);
                prelude.addProperty("url", url("/socket/"));
                prelude.addProperty("timestamp", System.currentTimeMillis());
                return json(prelude);
            }
            JsonObject settings = websites.getAsJsonObject(path[2]).deepCopy();
            settings.addProperty("helpdesk_url", url("/helpdesk/" + path[2] + "/"));
            return json(settings);
        }
        if (path[0].equals("helpdesk") && path.length >= 4 && websites.has(path[1])) {
            return helpdesk(path, request.getRequestUrl().queryParameter("query"));
        }
        Session session = path[0].equals("operator") && path.length >= 3 ? sessions.get(path[2]) : null;
        if (session == null) {
            return new MockResponse().setResponseCode(404);
        }
        if (path.length == 3) {
            return json(session.state);
        }
        JsonObject input = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (path[3].equals("typing")) {
            JsonObject typing = new JsonObject();
            typing.addProperty("type", input.get("typing").getAsBoolean() ? "start" : "stop");
            emit(session, "message:compose:receive", typing);
            return json(typing);
        }
        if (path[3].equals("state")) {
            merge(input.getAsJsonObject("interactions"), session.state.getAsJsonObject("interactions"));
            emit(session, "session:joined", session.joined());
            return json(session.state.get("interactions"));
        }
        if (path[3].equals("read")) {
            JsonArray read = new JsonArray();
            for (JsonElement message : session.messages) {
                if (message.getAsJsonObject().get("from").getAsString().equals("user")) {
                    message.getAsJsonObject().addProperty("read", true);
                    read.add(message.getAsJsonObject().get("fingerprint"));
                }
            }
            JsonObject event = new JsonObject();
            event.add("fingerprints", read);
            emit(session, "message:read", event);
            return json(event);
        }
        if (path.length == 4) {
            input.addProperty("fingerprint", nextFingerprint++);
            input.addProperty("from", "operator");
            input.addProperty("origin", "chat");
            if (!input.has("timestamp")) input.addProperty("timestamp", System.currentTimeMillis());
            input.addProperty("read", false);
            if (!input.has("user")) input.add("user", JsonParser.parseString("{\"user_id\":\"operator\",\"nickname\":\"Operator\",\"type\":\"operator\"}"));
            session.messages.add(input);
            emit(session, "message:received", input);
            return json(input);
        }
        JsonObject message = find(session, Long.parseLong(path[4]));
        if (message == null) {
            return new MockResponse().setResponseCode(404);
        }
        message.add("content", input.get("content"));
        JsonObject update = new JsonObject();
        update.addProperty("fingerprint", message.get("fingerprint").getAsLong());
        update.add("content", input.get("content"));
        emit(session, "message:updated", update);
        return json(message);
    }

    /**
     * The website's helpdesk: /helpdesk/{website}/{locale}/search?query= lists the articles whose
     * title or description holds every word of the query (the curated ones for an empty query);
     * /helpdesk/{website}/{locale}/article/{id}/ is the article's page.
     */
    private MockResponse helpdesk(String[] path, String query) {
        JsonArray all = articles.has(path[2]) ? articles.getAsJsonArray(path[2]) : new JsonArray();
        JsonArray found = new JsonArray();
        for (JsonElement element : all) {
            JsonObject article = element.getAsJsonObject().deepCopy();
            String id = article.get("id").getAsString();
            String text = (article.get("title").getAsString() + " " + article.get("description").getAsString()).toLowerCase();
            if (path[3].equals("article") && path.length == 5 && path[4].equals(id)) {
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody("<html><body><h1>" + article.get("title").getAsString() + "</h1><p>"
                                + article.get("description").getAsString() + "</p></body></html>");
            }
            boolean matches = query == null || query.trim().isEmpty() ? article.has("curated") : true;
            for (String word : query == null ? new String[0] : query.toLowerCase().trim().split("\\s+")) {
                matches &= text.contains(word);
            }
            if (matches && path[3].equals("search")) {
                article.addProperty("locale", path[2]);
                article.addProperty("url", url("/helpdesk/" + path[1] + "/" + path[2] + "/article/" + id + "/"));
                found.add(article);
            }
        }
        return path[3].equals("search") ? json(found) : new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(JsonElement body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static JsonObject find(Session session, long fingerprint) {
        for (JsonElement message : session.messages) {
            if (message.getAsJsonObject().get("fingerprint").getAsLong() == fingerprint) {
                return message.getAsJsonObject();
            }
        }
        return null;
    }

    private void emit(Session session, String name, JsonElement data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("name", name);
        frame.add("data", data);
        if (session.socket != null) session.socket.send(frame.toString());
    }

    private static void merge(JsonObject from, JsonObject into) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            into.add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * While off, the visitor's messages are kept but not acknowledged, as when a reply is lost.
     */
    public synchronized void setAcknowledging(boolean acknowledging) {
        this.acknowledging = acknowledging;
    }

    /**
     * While off, uploaded bytes are refused.
     */
    public synchronized void setAcceptingUploads(boolean acceptingUploads) {
        this.acceptingUploads = acceptingUploads;
    }

    /**
     * Drops every open socket, as a lost network does.
     */
    public synchronized void dropConnections() {
        for (Session session : sessions.values()) {
            if (session.socket != null) session.socket.close(1001, "dropped");
            session.socket = null;
        }
    }

    private synchronized void onEvent(WebSocket socket, String name, JsonObject data) {
        Session session = null;
        for (Session candidate : sessions.values()) {
            if (candidate.socket == socket) session = candidate;
        }
        if (name.equals("session:join") || name.equals("session:reset")) {
            if (name.equals("session:join")) {
                JsonElement id = data.get("session_id");
                session = id != null && !id.isJsonNull() ? sessions.get(id.getAsString()) : null;
                if (session != null && !session.state.get("website_id").getAsString().equals(data.get("website_id").getAsString())) {
                    session = null;
                }
                if (session == null) {
                    session = new Session("session_" + UUID.randomUUID(), data.get("website_id").getAsString(), data.get("token_id"));
                }
            } else if (session != null) {
                session.socket = null;
                session = new Session("session_" + UUID.randomUUID(), session.state.get("website_id").getAsString(), session.state.get("token_id"));
            }
            if (session == null) return;
            sessions.put(session.id(), session);
            session.socket = socket;
            emit(session, "session:joined", session.joined());
            return;
        }
        if (session == null) return;
        String field = name.substring(name.lastIndexOf(':') + 1);
        switch (name) {
            case "session:set:data":
                merge(data.getAsJsonObject("data"), session.state.getAsJsonObject("data"));
                break;
            case "session:set:state":
                merge(data.getAsJsonObject("interactions"), session.state.getAsJsonObject("interactions"));
                merge(data.getAsJsonObject("answers"), session.state.getAsJsonObject("answers"));
                break;
            case "message:update":
                JsonObject updated = find(session, data.get("fingerprint").getAsLong());
                if (updated != null) updated.add("content", data.get("content"));
                break;
            case "session:set:segments":
                if (data.get("overwrite").getAsBoolean()) session.state.add("segments", new JsonArray());
                session.state.getAsJsonArray("segments").addAll(data.getAsJsonArray("segments"));
                break;
            case "session:push:events":
                session.state.getAsJsonArray("events").addAll(data.getAsJsonArray("events"));
                break;
            case "session:set:avatar":
            case "session:set:company":
            case "session:set:email":
            case "session:set:nickname":
            case "session:set:phone":
                session.state.add(field, data.get(field));
                break;
            case "message:send":
                JsonObject message = data.deepCopy();
                message.addProperty("from", "user");
                message.addProperty("origin", "chat");
                message.addProperty("read", false);
                JsonObject user = new JsonObject();
                user.addProperty("user_id", session.id());
                message.add("user", user);
                JsonObject sent = find(session, message.get("fingerprint").getAsLong());
                if (sent != null) session.messages.remove(sent);
                session.messages.add(message);
                if (acknowledging) emit(session, "message:sent", message);
                break;
            case "bucket:url:upload:generate":
                String id = data.get("id").getAsString();
                uploads.put(id, data);
                JsonObject generated = new JsonObject();
                generated.addProperty("id", id);
                generated.addProperty("url", url("/upload/" + id));
                generated.addProperty("resource", url("/files/" + id + "/" + data.get("name").getAsString()));
                emit(session, "bucket:url:upload:generated", generated);
                break;
            case "message:acknowledge:read":
                for (JsonElement fingerprint : data.getAsJsonArray("fingerprints")) {
                    JsonObject read = find(session, fingerprint.getAsLong());
                    if (read != null) read.addProperty("read", true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * One client's socket.
     */
    private final class Connection extends WebSocketListener {

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            JsonElement data = frame.get("data");
            onEvent(webSocket, frame.get("name").getAsString(), data.isJsonObject() ? data.getAsJsonObject() : new JsonObject());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }
}
