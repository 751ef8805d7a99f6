package rainbowdb;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the RainbowDB server, which cannot be had: a Socket.IO server (netty-socketio) on
 * 127.0.0.1 holding a JSON tree, a user table and stored files in memory, optionally loaded from a
 * seed file {"tree": {...}, "users": {"name": {"passwd", "uid", "displayName", "mail"}},
 * "files": {"default/path": Base64}}. It answers the events the app's client sends (write, path,
 * offpath, login, logout, bear, refresh, storage) on the namespace "/" + app id, signs its own JWTs,
 * and serves GET /_alive and POST /service/&lt;app&gt;/&lt;function&gt; for the functions in
 * {@link #functions}.
 */
public class RainbowServer {
    /** A cloud function: the request's JSON body and the caller's user name (null without a valid token) give the reply. */
    public interface Function {
        JsonNode call(RainbowServer server, ObjectNode body, String user) throws Exception;
    }

    public static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] FILTERS = {"equalto", "startat", "startinclude", "endat", "endinclude", "limit", "limitstart", "order"};

    public final String uuid = UUID.randomUUID().toString();
    public final String description = "RainbowDB stand-in";
    public final ObjectNode tree = JSON.createObjectNode();
    public final ObjectNode users = JSON.createObjectNode();
    public final ObjectNode files = JSON.createObjectNode();
    /** The cloud functions by name, each added with one line: functions.put("name", handler). */
    public final Map<String, Function> functions = new HashMap<>();
    /** The PIN that would have been mailed to each address, until it is used: nothing is mailed (see ParentFunctions). */
    public final ObjectNode mailedPins = JSON.createObjectNode();

    private final byte[] secret = new byte[32];
    private final Map<SocketIOClient, Map<String, JsonNode>> subscriptions = new ConcurrentHashMap<>();
    private final SocketIOServer server;

    public RainbowServer(int port, String appId, String seedFile) throws IOException {
        new SecureRandom().nextBytes(secret);
        if (seedFile != null) {
            ObjectNode seed = (ObjectNode) JSON.readTree(new File(seedFile));
            put("/", seed.path("tree"));
            users.setAll(seed.withObjectProperty("users"));
            files.setAll(seed.withObjectProperty("files"));
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(HTTP_ENCODER, "rainbowdbHttp", new HttpRoutes());
            }
        });
        SocketIONamespace app = server.addNamespace("/" + appId);
        app.addConnectListener(client -> client.sendEvent("device", object("uuid", uuid, "desc", description)));
        app.addDisconnectListener(subscriptions::remove);
        app.addEventListener("write", ObjectNode.class, (client, request, ack) -> write(client, request));
        app.addEventListener("path", ObjectNode.class, (client, query, ack) -> subscribe(client, query));
        app.addEventListener("offpath", ObjectNode.class, (client, query, ack) -> subscriptions(client).remove(key(query)));
        app.addEventListener("login", ObjectNode.class, (client, request, ack) -> {
            JsonNode user = users.get(request.path("user").asText());
            boolean valid = user != null && user.path("passwd").asText().equals(request.path("passwd").asText());
            client.sendEvent("login", signIn(client, request, valid ? request.path("user").asText() : null));
        });
        app.addEventListener("refresh", ObjectNode.class, (client, request, ack) -> {
            for (JsonNode query : request.path("state").path("observers")) {
                subscribe(client, query);
            }
            client.sendEvent("refresh", signIn(client, request, verify(request.path("token").asText())));
        });
        app.addEventListener("logout", ObjectNode.class, (client, request, ack) -> {
            client.del("user");
            client.sendEvent("logout", object("opid", request.path("opid").asText()));
        });
        app.addEventListener("bear", ObjectNode.class, (client, request, ack) -> {
            String user = client.get("user");
            client.sendEvent("bear", object("opid", request.path("opid").asText(), "id", user == null ? "" : token(user, 3600)));
        });
        app.addEventListener("storage", ObjectNode.class, (client, request, ack) -> {
            JsonNode data = request.path("data");
            JsonNode file = files.get(data.path("base").asText() + data.path("path").asText().replaceFirst("^/", ""));
            client.sendEvent("storage", file == null ? object("opid", request.path("opid").asText(), "reason", "not exists")
                    : object("opid", request.path("opid").asText(), "value", file.asText()));
        });
        // The cloud functions are registered here, one line each: functions.put("name", (server, body, user) -> reply);
        ParentFunctions.register(functions);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /** Usage: RainbowServer PORT [SEED_JSON [APP_ID]]; the app id defaults to the app's own. */
    public static void main(String[] args) throws IOException {
        new RainbowServer(Integer.parseInt(args[0]), args.length > 2 ? args[2] : "parent", args.length > 1 ? args[1] : null).start();
    }

    public static ObjectNode object(Object... pairs) {
        ObjectNode node = JSON.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) {
            node.set((String) pairs[i], JSON.valueToTree(pairs[i + 1]));
        }
        return node;
    }

    private static String[] segments(String path) {
        return path.replaceAll("^/+|/+$", "").split("/+");
    }

    /** The value at a path, or null. */
    public synchronized JsonNode get(String path) {
        JsonNode node = tree;
        for (String segment : segments(path)) {
            if (!segment.isEmpty()) {
                node = node.get(segment);
                if (node == null) return NullNode.getInstance();
            }
        }
        return node.deepCopy();
    }

    /** Stores a value at a path (null deletes), pruning objects left empty. */
    public synchronized void put(String path, JsonNode value) {
        value = stored(value);
        String[] parts = segments(path);
        if (parts[0].isEmpty()) {
            tree.removeAll();
            if (value.isObject()) tree.setAll((ObjectNode) value);
            return;
        }
        List<ObjectNode> parents = new ArrayList<>();
        ObjectNode node = tree;
        for (int i = 0; i < parts.length - 1; i++) {
            parents.add(node);
            JsonNode child = node.get(parts[i]);
            node = child instanceof ObjectNode ? (ObjectNode) child : node.putObject(parts[i]);
        }
        if (value.isNull()) {
            node.remove(parts[parts.length - 1]);
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(parts[i]);
                node = parents.get(i);
            }
        } else {
            node.set(parts[parts.length - 1], value);
        }
    }

    /** A value as the tree holds it: arrays become index-keyed objects, nulls and empty objects go, {".sv":"timestamp"} becomes the time. */
    private static JsonNode stored(JsonNode value) {
        if (value == null || value.isNull() || value.isMissingNode()) return NullNode.getInstance();
        if (value.isObject() && "timestamp".equals(value.path(".sv").asText(null))) {
            return JSON.valueToTree(System.currentTimeMillis());
        }
        if (!value.isContainerNode()) return value;
        ObjectNode result = JSON.createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> fields = value.isObject() ? value.fields() : null;
        for (int i = 0; fields == null ? i < value.size() : fields.hasNext(); i++) {
            Map.Entry<String, JsonNode> field = fields == null ? Map.entry("" + i, value.get(i)) : fields.next();
            JsonNode child = stored(field.getValue());
            if (!child.isNull()) result.set(field.getKey(), child);
        }
        return result.isEmpty() ? NullNode.getInstance() : result;
    }

    private void write(SocketIOClient client, ObjectNode request) {
        String path = request.path("path").asText("/");
        JsonNode values = request.get("values");
        List<String> changed = new ArrayList<>();
        switch (request.path("operation").asText()) {
            case "set":
                put(path, values);
                changed.add(path);
                break;
            case "update":
                Iterator<Map.Entry<String, JsonNode>> fields = values.isObject() ? values.fields() : null;
                for (int i = 0; fields == null ? i < values.size() : fields.hasNext(); i++) {
                    Map.Entry<String, JsonNode> field = fields == null ? Map.entry("" + i, values.get(i)) : fields.next();
                    String child = path.replaceAll("/+$", "") + "/" + field.getKey();
                    put(child, field.getValue());
                    changed.add(child);
                }
                break;
            case "remove":
                put(path, null);
                changed.add(path);
                break;
            default:
                client.sendEvent("write", object("id", request.path("id").asText(), "value", null));
                return;
        }
        client.sendEvent("write", object("id", request.path("id").asText(), "value", true));
        changed(changed.toArray(new String[0]));
    }

    /** Pushes the value of every subscribed query at, above or below one of these paths. */
    public void changed(String... paths) {
        subscriptions.forEach((client, queries) -> {
            for (JsonNode query : queries.values()) {
                String at = "/" + String.join("/", segments(query.path("path").asText())) + "/";
                for (String path : paths) {
                    String changed = "/" + String.join("/", segments(path)) + "/";
                    if (at.startsWith(changed) || changed.startsWith(at)) {
                        push(client, query);
                        break;
                    }
                }
            }
        });
    }

    private Map<String, JsonNode> subscriptions(SocketIOClient client) {
        return subscriptions.computeIfAbsent(client, c -> new ConcurrentHashMap<>());
    }

    private static String key(JsonNode query) {
        StringBuilder key = new StringBuilder(String.join("/", segments(query.path("path").asText())));
        for (String filter : FILTERS) {
            key.append("##:##").append(query.path(filter).asText());
        }
        return key.toString();
    }

    private void subscribe(SocketIOClient client, JsonNode query) {
        subscriptions(client).put(key(query), query);
        push(client, query);
    }

    private void push(SocketIOClient client, JsonNode query) {
        client.sendEvent("path", object("query", query, "value", get(query.path("path").asText())));
    }

    /** The reply to login and refresh: the user's identity and a refresh token, or an empty uid. */
    private ObjectNode signIn(SocketIOClient client, JsonNode request, String name) {
        JsonNode user = name == null ? null : users.get(name);
        if (user == null) {
            client.del("user");
            return object("opid", request.path("opid").asText(), "user", "", "uid", "");
        }
        client.set("user", name);
        return object("opid", request.path("opid").asText(), "user", name, "uid", user.path("uid").asText(name),
                "capuid", uuid, "capd", description, "displayName", user.path("displayName").asText(""),
                "mail", user.path("mail").asText(name), "refresh", token(name, 30 * 24 * 3600));
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** A JWT for a user that expires after the given seconds. */
    public String token(String user, long seconds) {
        try {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String data = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(object("sub", user, "exp", System.currentTimeMillis() / 1000 + seconds).toString().getBytes(StandardCharsets.UTF_8));
            return data + "." + sign(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user of a JWT this server signed and that has not expired, or null. */
    public String verify(String token) {
        try {
            String[] parts = token.split("\\.");
            JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            boolean signed = MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8));
            return signed && claims.path("exp").asLong() > System.currentTimeMillis() / 1000 && users.has(claims.path("sub").asText()) ? claims.path("sub").asText() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** GET /_alive and POST /service/&lt;app&gt;/&lt;function&gt;; everything else goes on to Socket.IO. */
    private class HttpRoutes extends SimpleChannelInboundHandler<FullHttpRequest> {
        HttpRoutes() {
            super(false);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            String[] path = new QueryStringDecoder(request.uri()).path().replaceAll("^/+", "").split("/");
            if (path[0].equals("socket.io")) {
                ctx.fireChannelRead(request);
                return;
            }
            HttpResponseStatus status = HttpResponseStatus.OK;
            JsonNode reply;
            try {
                if (path[0].equals("_alive")) {
                    reply = object("uuid", uuid, "description", description);
                } else if (request.method().equals(HttpMethod.POST) && path.length == 3 && path[0].equals("service") && functions.containsKey(path[2])) {
                    String auth = request.headers().get(HttpHeaderNames.AUTHORIZATION, "");
                    String user = auth.startsWith("Bearer ") ? verify(auth.substring(7)) : null;
                    JsonNode body = JSON.readTree(request.content().toString(StandardCharsets.UTF_8));
                    synchronized (RainbowServer.this) {
                        reply = functions.get(path[2]).call(RainbowServer.this, body.isObject() ? (ObjectNode) body : JSON.createObjectNode(), user);
                    }
                } else {
                    status = HttpResponseStatus.NOT_FOUND;
                    reply = object("reason", "not found");
                }
            } catch (Exception e) {
                status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
                reply = object("reason", String.valueOf(e));
            } finally {
                request.release();
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(bytes));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json").setInt(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
