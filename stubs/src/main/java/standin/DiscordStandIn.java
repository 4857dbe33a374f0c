// Stand-in for Discord, which these machines cannot reach: the REST API and the gateway on
// 127.0.0.1, with only what the mod's JDA bot uses, for one guild held in memory. The bot is user
// 1 and holds role 2, which may manage all the other roles.
// Usage: java -cp stubs-server.jar standin.DiscordStandIn REST_PORT GATEWAY_PORT TOKEN GUILD_ID
//        CHANNEL_ID ROLE_ID:NAME...
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Serves a Discord REST API under /api/v10/ and a gateway socket from one in-memory guild. A
 * successful identify makes that socket the single session, and console verbs then push
 * INTERACTION_CREATE events through it, while REST calls log replies and role grants. REST
 * handling never looks at the HTTP method, unlike Discord's API.
 */
public class DiscordStandIn {
    private static final String BOT_ID = "1";
    private static final String BOT_ROLE_ID = "2";
    private static final Gson GSON = new Gson();

    private final String token;
    private final String guildId;
    private final String channelId;
    private final Map<String, String> roles;
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    private final Map<String, String> interactionUsers = new ConcurrentHashMap<>();
    private final Map<String, String> interactionChannels = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final Consumer<String> out;
    private final HttpServer rest;
    private final WebSocketServer gateway;
    private volatile WebSocket session;

    public DiscordStandIn(int restPort, int gatewayPort, String token, String guildId, String channelId,
                          Map<String, String> roles, Consumer<String> out) throws IOException {
        this.token = token;
        this.guildId = guildId;
        this.channelId = channelId;
        this.roles = roles;
        this.out = out;
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/api/v10/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        rest.start();
        gateway = new WebSocketServer(new InetSocketAddress("127.0.0.1", gatewayPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send(GSON.toJson(Map.of("op", 10, "d", Map.of("heartbeat_interval", 41250))));
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
                int op = msg.get("op").getAsInt();
                // Only heartbeat and identify are answered; a resume or any other op gets no reply
                // here, while Discord's gateway acts on them.
                if (op == 1) {
                    conn.send("{\"op\":11}");
                } else if (op == 2 && !msg.getAsJsonObject("d").get("token").getAsString().equals(token)) {
                    conn.close(4004, "Authentication failed.");
                } else if (op == 2) {
                    session = conn;
                    dispatch("READY", Map.of("v", 10, "user", user(BOT_ID), "guilds", List.of(Map.of("id", guildId)),
                            "session_id", "standin", "private_channels", List.of(), "application", Map.of("id", BOT_ID)));
                    dispatch("GUILD_CREATE", guild());
                    out.accept("Bot logged in");
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                if (conn == session) {
                    session = null;
                    out.accept("Bot session closed");
                }
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                out.accept("Gateway error: " + e);
            }

            @Override
            public void onStart() {
            }
        };
        gateway.setReuseAddr(true);
        gateway.start();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> roles = new LinkedHashMap<>();
        for (int i = 5; i < args.length; i++) {
            roles.put(args[i].split(":", 2)[0], args[i].split(":", 2)[1]);
        }
        DiscordStandIn discord = new DiscordStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2],
                args[3], args[4], roles, System.out::println);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            discord.console(line);
        }
        discord.close();
        System.exit(0);
    }

    public void close() throws InterruptedException {
        rest.stop(0);
        gateway.stop();
    }

    /**
     * Console verbs: add USER [ROLE...], give USER ROLE, take USER ROLE, roles USER, and
     * link USER CHANNEL_ID|dm [CODE] (the user runs /link in that channel or in a DM).
     */
    public synchronized void console(String line) {
        String[] words = line.trim().split("\\s+");
        Set<String> memberRoles = words.length > 1 ? members.get(words[1]) : null;
        switch (words[0]) {
            case "add" -> {
                members.put(words[1], new TreeSet<>(List.of(words).subList(2, words.length)));
                out.accept(words[1] + " joined the guild");
            }
            case "give", "take" -> {
                if (memberRoles == null || !roles.containsKey(words[2])) {
                    out.accept("Unknown member or role");
                } else {
                    if (words[0].equals("give")) {
                        memberRoles.add(words[2]);
                    } else {
                        memberRoles.remove(words[2]);
                    }
                    out.accept(words[1] + ": " + memberRoles);
                }
            }
            case "roles" -> out.accept(words[1] + ": " + (memberRoles == null ? "not a member" : memberRoles));
            case "link" -> link(words, memberRoles);
            default -> out.accept("Verbs: add, give, take, roles, link, stop");
        }
    }

    private void link(String[] words, Set<String> memberRoles) {
        boolean dm = words[2].equals("dm");
        if (session == null || (!dm && memberRoles == null)) {
            out.accept(session == null ? "The bot is not connected" : words[1] + " is not a member");
            return;
        }
        // A snowflake of now, as JDA reads the interaction's age from its id.
        String id = String.valueOf((System.currentTimeMillis() - 1420070400000L) << 22 | ids.incrementAndGet());
        interactionUsers.put(id, words[1]);
        List<Object> options = words.length > 3 ? List.of(Map.of("name", "code", "type", 3, "value", words[3])) : List.of();
        Map<String, Object> d = new HashMap<>(Map.of("id", id, "type", 2, "token", "t" + id, "application_id", BOT_ID,
                "context", dm ? 1 : 0, "authorizing_integration_owners", Map.of(),
                "data", Map.of("id", "100", "name", "link", "type", 1, "options", options)));
        String channel = dm ? String.valueOf(ids.incrementAndGet()) : words[2];
        d.put("channel_id", channel);
        interactionChannels.put(id, channel);
        if (dm) {
            d.put("channel", Map.of("id", channel, "type", 1, "recipients", List.of(user(BOT_ID))));
            d.put("user", user(words[1]));
        } else {
            d.put("channel", Map.of("id", channel, "type", 0));
            d.put("guild", Map.of("id", guildId));
            d.put("member", Map.of("user", user(words[1]), "roles", memberRoles));
        }
        dispatch("INTERACTION_CREATE", d);
    }

    private synchronized void dispatch(String type, Object data) {
        WebSocket conn = session;
        if (conn != null) {
            conn.send(GSON.toJson(Map.of("op", 0, "t", type, "s", ids.incrementAndGet(), "d", data)));
        }
    }

    private static Map<String, Object> user(String id) {
        return Map.of("id", id, "username", id.equals(BOT_ID) ? "StandInBot" : "user" + id, "bot", id.equals(BOT_ID));
    }

    private Map<String, Object> guild() {
        List<Object> guildRoles = new ArrayList<>(List.of(role(guildId, "@everyone", 0, "0"),
                role(BOT_ROLE_ID, "Bot", roles.size() + 1, "268435456")));
        int position = 0;
        for (Map.Entry<String, String> role : roles.entrySet()) {
            guildRoles.add(role(role.getKey(), role.getValue(), ++position, "0"));
        }
        return Map.of("id", guildId, "member_count", members.size() + 1, "roles", guildRoles,
                "members", List.of(Map.of("user", user(BOT_ID), "roles", List.of(BOT_ROLE_ID))),
                "channels", List.of(Map.of("id", channelId, "type", 0, "name", "verify", "position", 0,
                        "permission_overwrites", List.of())),
                "threads", List.of(), "guild_scheduled_events", List.of(), "emojis", List.of(), "voice_states", List.of(),
                "afk_timeout", 300);
    }

    private static Map<String, Object> role(String id, String name, int position, String permissions) {
        return Map.of("id", id, "name", name, "position", position, "permissions", permissions, "color", 0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, Map.of("message", "401: Unauthorized", "code", 0));
        } else if (path[0].equals("users")) {
            send(exchange, 200, user(BOT_ID));
        } else if (path[0].equals("applications")) {
            JsonArray commands = JsonParser.parseString(body).getAsJsonArray();
            for (JsonElement command : commands) {
                command.getAsJsonObject().addProperty("id", String.valueOf(ids.incrementAndGet()));
                out.accept("Registered guild command /" + command.getAsJsonObject().get("name").getAsString());
            }
            send(exchange, 200, commands);
        } else if (path[0].equals("interactions")) {
            JsonObject data = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
            if (data.has("content")) {
                out.accept("[to " + interactionUsers.get(path[1]) + "] " + data.get("content").getAsString());
            }
            send(exchange, 204, null);
        } else if (path[0].equals("webhooks") && path.length == 5) {
            // The answer to a deferred reply: an edit of the interaction's original message.
            String id = path[2].substring(1);
            String content = JsonParser.parseString(body).getAsJsonObject().get("content").getAsString();
            out.accept("[to " + interactionUsers.get(id) + "] " + content);
            // The returned message always has a fixed timestamp and the ephemeral flag 64,
            // whatever the request asked for.
            Map<String, Object> message = new HashMap<>(Map.of("id", String.valueOf(ids.incrementAndGet()), "type", 0,
                    "channel_id", interactionChannels.get(id), "content", content, "author", user(BOT_ID),
                    "timestamp", "2026-01-01T00:00:00+00:00", "flags", 64, "tts", false, "pinned", false));
            message.putAll(Map.of("mention_everyone", false, "mentions", List.of(), "mention_roles", List.of(),
                    "attachments", List.of(), "embeds", List.of()));
            send(exchange, 200, message);
        } else if (path.length >= 4 && path[0].equals("guilds") && path[1].equals(guildId) && path[2].equals("members")) {
            Set<String> memberRoles = members.get(path[3]);
            if (memberRoles == null) {
                send(exchange, 404, Map.of("message", "Unknown Member", "code", 10007));
            } else if (path.length == 4) {
                send(exchange, 200, Map.of("user", user(path[3]), "roles", memberRoles));
            } else if (!roles.containsKey(path[5])) {
                send(exchange, 404, Map.of("message", "Unknown Role", "code", 10011));
            } else {
                memberRoles.add(path[5]);
                out.accept(path[3] + ": " + memberRoles);
                send(exchange, 204, null);
            }
        } else {
            send(exchange, 404, Map.of("message", "404: Not Found", "code", 0));
        }
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
