/*
 * Stand-in for Discord, which cannot be reached here. JDA reaches it through HttpsProxy as if it
 * were discord.com; it answers the REST routes and sends the gateway events this bot uses, from its
 * own state, and its console plays the Discord users. It is no Discord.
 */
package standin.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInDiscord {

    public static final long GUILD = 1100000000000000001L;
    public static final long REVIEW_CHANNEL = 1100000000000000002L;
    public static final long GENERAL_CHANNEL = 1100000000000000003L;
    public static final long REVIEWER_ROLE = 1100000000000000004L;
    public static final long MEMBER_ROLE = 1100000000000000005L;
    private static final long BOT = 1100000000000000006L;
    private static final long BOT_ROLE = 1100000000000000007L;
    private static final long OWNER = 1100000000000000008L;
    public static final String STORE_PASSWORD = "standin";
    private static final Pattern FORM_VALUE = Pattern.compile("(\\S+)=(.*?)(?=\\s+\\S+=|$)");

    final String token;
    private final PrintStream out;
    private final HttpsServer https;
    private final HttpsProxy proxy;
    private final Gateway gateway;
    private final AtomicLong ids = new AtomicLong();
    /** Users by id, the guild's members' roles by user id, messages by id, DM channels' users by channel id. */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    private final Map<String, String> dmChannels = new ConcurrentHashMap<>();
    /** Who each interaction token answers, and the last form the bot showed each user, by name. */
    private final Map<String, String> interactions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> forms = new ConcurrentHashMap<>();

    /**
     * Starts the HTTPS server with the key store's certificate for discord.com and gateway.discord.gg
     * (made at the first start), the proxy on proxyPort (0: a free one) and the gateway on gatewayPort.
     */
    public StandInDiscord(String token, int proxyPort, int gatewayPort, File keyStore, PrintStream out) throws Exception {
        this.token = token;
        this.out = out;
        if (!keyStore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "discord.com", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keyStore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        proxy = new HttpsProxy(proxyPort, https.getAddress().getPort(), this::print);
        gateway = new Gateway(this, gatewayPort, tls);
        gateway.start();
        user("Doorman", BOT);
        user("owner", OWNER);
    }

    public static void main(String[] args) throws Exception {
        String token = "standin-bot-token";
        int port = 8443;
        int gatewayPort = 443;
        File store = new File("standin-discord.p12");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--token" -> token = args[i + 1];
                case "--proxy-port" -> port = Integer.parseInt(args[i + 1]);
                case "--gateway-port" -> gatewayPort = Integer.parseInt(args[i + 1]);
                case "--keystore" -> store = new File(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInDiscord discord = new StandInDiscord(token, port, gatewayPort, store, System.out);
        discord.print("Discord stand-in: proxy localhost:" + discord.proxyPort() + ", trust store "
                + store.getAbsolutePath() + " (password " + STORE_PASSWORD + ")");
        discord.print("token " + token + ", guild-id " + GUILD + ", review-channel-id " + REVIEW_CHANNEL
                + ", reviewer role " + REVIEWER_ROLE + ", member-role-id " + MEMBER_ROLE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            discord.dispatch(line);
        }
        discord.stop();
        System.exit(0);
    }

    public int proxyPort() {
        return proxy.port();
    }

    public void stop() throws Exception {
        https.stop(0);
        proxy.close();
        gateway.stop(1000);
    }

    synchronized void print(String line) {
        out.println("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + line);
        out.flush();
    }

    // ---- console: the Discord users ----

    /** Runs one console line. */
    public void dispatch(String line) {
        String[] words = line.strip().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        if (words.length < 2) {
            if (!words[0].isEmpty()) {
                print("commands: apply <user> <code>, form <user> <input id>=<text> ..., approve <user> <request id>, "
                        + "deny <user> <request id>, reviewer <user>, leave <user>, stop");
            }
            return;
        }
        JsonObject user = member(words[1]);
        String userId = user.get("id").getAsString();
        switch (words[0]) {
            case "apply" -> {
                JsonObject option = new JsonObject();
                option.addProperty("name", "code");
                option.addProperty("type", 3);
                option.addProperty("value", rest);
                JsonObject data = new JsonObject();
                data.addProperty("id", Long.toString(BOT + 100));
                data.addProperty("name", "apply");
                data.addProperty("type", 1);
                data.addProperty("guild_id", Long.toString(GUILD));
                data.add("options", array(option));
                interact(words[1], 2, GENERAL_CHANNEL, data, null);
            }
            case "form" -> {
                JsonObject form = forms.remove(words[1]);
                if (form == null) {
                    print("no form is open for " + words[1]);
                    return;
                }
                Map<String, String> values = new ConcurrentHashMap<>();
                Matcher m = FORM_VALUE.matcher(rest);
                while (m.find()) {
                    values.put(m.group(1), m.group(2));
                }
                JsonObject data = new JsonObject();
                data.add("custom_id", form.get("custom_id"));
                JsonArray submitted = new JsonArray();
                AtomicLong componentIds = new AtomicLong();
                for (JsonElement row : form.getAsJsonArray("components")) {
                    submitted.add(fill(row.getAsJsonObject(), values, componentIds));
                }
                data.add("components", submitted);
                interact(words[1], 5, GENERAL_CHANNEL, data, null);
            }
            case "approve", "deny" -> {
                String customId = "doorman:" + words[0] + ":" + rest;
                JsonObject card = messages.values().stream()
                        .filter(msg -> msg.toString().contains("\"custom_id\":\"" + customId + "\""))
                        .findFirst().orElse(null);
                if (card == null) {
                    print("no review card has a button " + customId);
                    return;
                }
                JsonObject data = new JsonObject();
                data.addProperty("custom_id", customId);
                data.addProperty("component_type", 2);
                interact(words[1], 3, REVIEW_CHANNEL, data, card);
            }
            case "reviewer" -> {
                // Only the role set changes here and no gateway event follows, where Discord would
                // send GUILD_MEMBER_UPDATE to a bot that receives member events.
                members.get(userId).add(Long.toString(REVIEWER_ROLE));
                print("[role] " + words[1] + " got the reviewer role");
            }
            case "leave" -> {
                members.remove(userId);
                JsonObject data = new JsonObject();
                data.addProperty("guild_id", Long.toString(GUILD));
                data.add("user", user);
                gateway.dispatch("GUILD_MEMBER_REMOVE", data);
                print(words[1] + " left the guild");
            }
            default -> print("unknown command " + words[0]);
        }
    }

    /** A submitted copy of a form component, numbered as Discord numbers them: text inputs get the typed value. */
    private static JsonObject fill(JsonObject component, Map<String, String> values, AtomicLong ids) {
        JsonObject copy = new JsonObject();
        copy.add("type", component.get("type"));
        copy.addProperty("id", component.has("id") ? component.get("id").getAsLong() : ids.incrementAndGet());
        if (component.has("component")) {
            copy.add("component", fill(component.getAsJsonObject("component"), values, ids));
        }
        if (component.has("components")) {
            JsonArray children = new JsonArray();
            component.getAsJsonArray("components").forEach(c -> children.add(fill(c.getAsJsonObject(), values, ids)));
            copy.add("components", children);
        }
        if (component.has("custom_id")) {
            copy.add("custom_id", component.get("custom_id"));
            copy.addProperty("value", values.getOrDefault(component.get("custom_id").getAsString(), ""));
        }
        return copy;
    }

    private void interact(String name, int type, long channel, JsonObject data, JsonObject message) {
        String interactionToken = "interaction-" + snowflake();
        interactions.put(interactionToken, name);
        JsonObject interaction = new JsonObject();
        interaction.addProperty("id", Long.toString(snowflake()));
        interaction.addProperty("application_id", Long.toString(BOT));
        interaction.addProperty("type", type);
        interaction.addProperty("token", interactionToken);
        interaction.addProperty("version", 1);
        interaction.addProperty("guild_id", Long.toString(GUILD));
        JsonObject guild = new JsonObject();
        guild.addProperty("id", Long.toString(GUILD));
        guild.addProperty("locale", "en-US");
        guild.add("features", new JsonArray());
        interaction.add("guild", guild);
        interaction.addProperty("channel_id", Long.toString(channel));
        interaction.add("channel", channel(channel, channel == REVIEW_CHANNEL ? "reviews" : "general", 1));
        JsonObject member = memberJson(member(name));
        // Member permissions are fixed at 0 here and app_permissions below at 8 (administrator),
        // where Discord computes both from the member's roles, the bot's roles and the channel's
        // overwrites.
        member.addProperty("permissions", "0");
        interaction.add("member", member);
        interaction.add("data", data);
        if (message != null) {
            interaction.add("message", message);
        }
        interaction.addProperty("locale", "en-US");
        interaction.addProperty("guild_locale", "en-US");
        interaction.addProperty("app_permissions", "8");
        interaction.add("entitlements", new JsonArray());
        JsonObject owners = new JsonObject();
        owners.addProperty("0", Long.toString(GUILD));
        interaction.add("authorizing_integration_owners", owners);
        interaction.addProperty("context", 0);
        gateway.dispatch("INTERACTION_CREATE", interaction);
    }

    // ---- REST ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v\\d+", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean byInteraction = path.startsWith("/interactions/") || path.startsWith("/webhooks/");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!byInteraction && !("Bot " + token).equals(auth)) {
                reply(exchange, 401, "{\"message\": \"401: Unauthorized\", \"code\": 0}");
                return;
            }
            JsonElement answer;
            try {
                answer = route(method, path.split("/"), body.isEmpty() ? new JsonObject() : JsonParser.parseString(body));
            } catch (RuntimeException e) {
                e.printStackTrace(out);
                throw e;
            }
            if (answer == null) {
                print("[rest] no such route: " + method + " " + path);
                reply(exchange, 404, "{\"message\": \"404: Not Found\", \"code\": 0}");
            } else if (answer.isJsonNull()) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                reply(exchange, answer.isJsonObject() && answer.getAsJsonObject().has("code")
                        && answer.getAsJsonObject().has("message") ? 404 : 200, answer.toString());
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The answer to a REST call: JSON, JsonNull for 204, null for no such route. */
    private JsonElement route(String method, String[] p, JsonElement body) {
        String route = method + " " + String.join("/", p).replaceAll("/interaction-\\d+", "/{token}").replaceAll("/\\d+", "/{id}");
        return switch (route) {
            case "GET /users/@me" -> users.get(Long.toString(BOT));
            case "PUT /applications/{id}/guilds/{id}/commands" -> {
                JsonArray registered = new JsonArray();
                for (JsonElement command : body.getAsJsonArray()) {
                    JsonObject c = command.getAsJsonObject().deepCopy();
                    // Every registered command gets the same id, BOT + 100, and type 1 whatever
                    // the body says, where Discord gives each command its own id and keeps the
                    // type it was sent. The apply command in dispatch sends that same id.
                    c.addProperty("id", Long.toString(BOT + 100));
                    c.addProperty("application_id", Long.toString(BOT));
                    c.addProperty("guild_id", Long.toString(GUILD));
                    c.addProperty("version", Long.toString(snowflake()));
                    c.addProperty("type", 1);
                    registered.add(c);
                    print("[commands] registered /" + c.get("name").getAsString() + ": " + c.get("description").getAsString());
                }
                yield registered;
            }
            case "POST /interactions/{id}/{token}/callback" -> callback(p[3], body.getAsJsonObject());
            case "POST /webhooks/{id}/{token}" -> {
                // The token in the path is not checked here. Follow-ups always land in the general
                // channel and are not kept in messages, so fetching or editing one later answers
                // Unknown Message, where Discord stores them in the interaction's channel.
                print("[bot -> " + interactions.get(p[3]) + "] " + text(body.getAsJsonObject()));
                yield message(GENERAL_CHANNEL, body.getAsJsonObject());
            }
            case "POST /channels/{id}/messages" -> {
                JsonObject posted = message(Long.parseLong(p[2]), body.getAsJsonObject());
                messages.put(posted.get("id").getAsString(), posted);
                String dm = dmChannels.get(p[2]);
                print(dm != null ? "[DM to " + dm + "] " + text(posted)
                        : "[#" + channelName(p[2]) + "] posted message " + posted.get("id").getAsString() + ": " + text(posted));
                yield posted;
            }
            case "GET /channels/{id}/messages/{id}" -> messages.containsKey(p[4]) ? messages.get(p[4])
                    : error(10008, "Unknown Message");
            case "PATCH /channels/{id}/messages/{id}" -> {
                JsonObject edited = messages.get(p[4]);
                if (edited == null) {
                    yield error(10008, "Unknown Message");
                }
                body.getAsJsonObject().entrySet().forEach(e -> edited.add(e.getKey(), e.getValue()));
                rich(edited);
                edited.addProperty("edited_timestamp", Instant.now().toString());
                print("[#" + channelName(p[2]) + "] edited message " + p[4] + ": " + text(edited)
                        + (edited.getAsJsonArray("components").isEmpty() ? " | buttons: none" : ""));
                yield edited;
            }
            case "GET /users/{id}" -> users.containsKey(p[2]) ? users.get(p[2]) : error(10013, "Unknown User");
            case "POST /users/@me/channels" -> {
                String recipient = body.getAsJsonObject().get("recipient_id").getAsString();
                JsonObject dm = new JsonObject();
                // The DM channel's id is the recipient's id plus one, so each user always gets the
                // same DM channel, where Discord assigns the channel a snowflake of its own.
                dm.addProperty("id", Long.toString(Long.parseLong(recipient) + 1));
                dm.addProperty("type", 1);
                dm.add("recipients", array(users.get(recipient)));
                dmChannels.put(dm.get("id").getAsString(), users.get(recipient).get("username").getAsString());
                yield dm;
            }
            case "PUT /guilds/{id}/members/{id}/roles/{id}", "DELETE /guilds/{id}/members/{id}/roles/{id}" -> {
                Set<String> roles = members.get(p[4]);
                if (roles == null) {
                    yield error(10007, "Unknown Member");
                }
                // Nothing here checks that the role exists or that the bot ranks above it, and no
                // GUILD_MEMBER_UPDATE is sent. Discord refuses an unknown role and any role above
                // the bot's highest, and announces a change over the gateway.
                boolean add = method.equals("PUT");
                if (add ? roles.add(p[6]) : roles.remove(p[6])) {
                    print("[role] " + users.get(p[4]).get("username").getAsString() + (add ? " got " : " lost ")
                            + "the " + roleName(p[6]) + " role");
                }
                yield JsonNull.INSTANCE;
            }
            default -> null;
        };
    }

    /** An interaction's first answer: a reply, a deferral or a form. */
    private JsonElement callback(String interactionToken, JsonObject body) {
        String name = interactions.get(interactionToken);
        JsonObject data = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
        // Only replies (4) and forms (9) leave a trace here. Other types, such as 7, which Discord
        // answers by editing the component's message, change nothing. A token is never used up, so
        // a second answer to one interaction succeeds, where Discord refuses it as already
        // acknowledged.
        switch (body.get("type").getAsInt()) {
            case 4 -> print("[bot -> " + name + "] " + text(data));
            case 9 -> {
                forms.put(name, data);
                List<String> inputs = new ArrayList<>();
                collectInputs(data.getAsJsonArray("components"), null, inputs);
                print("[form for " + name + "] " + data.get("title").getAsString() + ": " + String.join(", ", inputs));
            }
            default -> {
            }
        }
        return JsonNull.INSTANCE;
    }

    private static void collectInputs(JsonArray components, String label, List<String> inputs) {
        for (JsonElement e : components) {
            JsonObject c = e.getAsJsonObject();
            String own = c.has("label") ? c.get("label").getAsString() : label;
            if (c.has("component")) {
                collectInputs(array(c.get("component")), own, inputs);
            } else if (c.has("components")) {
                collectInputs(c.getAsJsonArray("components"), own, inputs);
            } else if (c.has("custom_id")) {
                inputs.add(c.get("custom_id").getAsString() + " (" + own + ")");
            }
        }
    }

    /** Content, embeds (title, description, fields, footer) and buttons of a message, on one line. */
    private static String text(JsonObject message) {
        List<String> parts = new ArrayList<>();
        if (message.has("content") && !message.get("content").getAsString().isEmpty()) {
            parts.add(message.get("content").getAsString());
        }
        if (message.has("embeds")) {
            for (JsonElement e : message.getAsJsonArray("embeds")) {
                JsonObject embed = e.getAsJsonObject();
                for (String key : List.of("title", "description")) {
                    if (embed.has(key)) {
                        parts.add(embed.get(key).getAsString());
                    }
                }
                if (embed.has("fields")) {
                    embed.getAsJsonArray("fields").forEach(f -> parts.add(f.getAsJsonObject().get("name").getAsString()
                            + ": " + f.getAsJsonObject().get("value").getAsString()));
                }
                if (embed.has("footer")) {
                    parts.add(embed.getAsJsonObject("footer").get("text").getAsString());
                }
            }
        }
        if (message.has("components") && !message.getAsJsonArray("components").isEmpty()) {
            List<String> buttons = new ArrayList<>();
            Matcher m = Pattern.compile("\"label\":\"([^\"]*)\"[^}]*?\"custom_id\":\"([^\"]*)\"|\"custom_id\":\"([^\"]*)\"[^}]*?\"label\":\"([^\"]*)\"")
                    .matcher(message.get("components").toString());
            while (m.find()) {
                buttons.add(m.group(1) != null ? m.group(1) + " (" + m.group(2) + ")" : m.group(4) + " (" + m.group(3) + ")");
            }
            parts.add("buttons: " + String.join(", ", buttons));
        }
        return String.join(" | ", parts).replace("\n", " / ");
    }

    // ---- state as Discord's JSON ----

    JsonObject ready() {
        JsonObject ready = new JsonObject();
        ready.addProperty("v", 10);
        ready.add("user", users.get(Long.toString(BOT)));
        JsonObject guild = new JsonObject();
        guild.addProperty("id", Long.toString(GUILD));
        guild.addProperty("unavailable", true);
        ready.add("guilds", array(guild));
        ready.addProperty("session_id", "standin-session");
        ready.addProperty("resume_gateway_url", gateway.url());
        JsonObject application = new JsonObject();
        application.addProperty("id", Long.toString(BOT));
        application.addProperty("flags", 0);
        ready.add("application", application);
        ready.add("private_channels", new JsonArray());
        ready.add("relationships", new JsonArray());
        ready.add("presences", new JsonArray());
        ready.add("guild_join_requests", new JsonArray());
        ready.add("geo_ordered_rtc_regions", new JsonArray());
        ready.addProperty("session_type", "normal");
        JsonArray shard = new JsonArray();
        shard.add(0);
        shard.add(1);
        ready.add("shard", shard);
        return ready;
    }

    JsonObject guild() {
        JsonObject g = new JsonObject();
        g.addProperty("id", Long.toString(GUILD));
        g.addProperty("name", "Doorman Stand-in");
        for (String key : List.of("icon", "splash", "discovery_splash", "banner", "description", "afk_channel_id",
                "system_channel_id", "rules_channel_id", "public_updates_channel_id", "safety_alerts_channel_id",
                "vanity_url_code", "max_presences", "application_id")) {
            g.add(key, JsonNull.INSTANCE);
        }
        g.addProperty("owner_id", Long.toString(OWNER));
        g.addProperty("afk_timeout", 300);
        for (String key : List.of("verification_level", "default_message_notifications", "explicit_content_filter",
                "mfa_level", "nsfw_level", "premium_tier", "premium_subscription_count", "system_channel_flags")) {
            g.addProperty(key, 0);
        }
        g.addProperty("preferred_locale", "en-US");
        g.addProperty("max_members", 500000);
        g.addProperty("member_count", members.size() + 1);
        g.addProperty("large", false);
        g.addProperty("unavailable", false);
        g.addProperty("premium_progress_bar_enabled", false);
        g.addProperty("joined_at", Instant.now().toString());
        g.add("roles", array(role(GUILD, "@everyone", 0, "0"), role(REVIEWER_ROLE, "reviewer", 1, "0"),
                role(MEMBER_ROLE, "member", 2, "0"), role(BOT_ROLE, "Doorman", 3, "8")));
        g.add("channels", array(channel(REVIEW_CHANNEL, "reviews", 0), channel(GENERAL_CHANNEL, "general", 1)));
        JsonObject bot = memberJson(users.get(Long.toString(BOT)));
        bot.add("roles", array(new JsonPrimitive(Long.toString(BOT_ROLE))));
        g.add("members", array(bot));
        for (String key : List.of("features", "emojis", "stickers", "threads", "voice_states", "presences",
                "stage_instances", "guild_scheduled_events", "soundboard_sounds")) {
            g.add(key, new JsonArray());
        }
        return g;
    }

    private static JsonObject role(long id, String name, int position, String permissions) {
        JsonObject r = new JsonObject();
        r.addProperty("id", Long.toString(id));
        r.addProperty("name", name);
        r.addProperty("color", 0);
        r.addProperty("hoist", false);
        r.addProperty("position", position);
        r.addProperty("permissions", permissions);
        r.addProperty("managed", false);
        r.addProperty("mentionable", false);
        r.addProperty("flags", 0);
        return r;
    }

    private static JsonObject channel(long id, String name, int position) {
        JsonObject c = new JsonObject();
        c.addProperty("id", Long.toString(id));
        c.addProperty("type", 0);
        c.addProperty("guild_id", Long.toString(GUILD));
        c.addProperty("name", name);
        c.addProperty("position", position);
        c.add("permission_overwrites", new JsonArray());
        c.addProperty("nsfw", false);
        c.addProperty("rate_limit_per_user", 0);
        c.addProperty("flags", 0);
        return c;
    }

    private static String channelName(String id) {
        return id.equals(Long.toString(REVIEW_CHANNEL)) ? "reviews" : id.equals(Long.toString(GENERAL_CHANNEL)) ? "general" : id;
    }

    private static String roleName(String id) {
        return id.equals(Long.toString(MEMBER_ROLE)) ? "member" : id.equals(Long.toString(REVIEWER_ROLE)) ? "reviewer" : id;
    }

    private JsonObject message(long channel, JsonObject body) {
        JsonObject m = body.deepCopy();
        m.addProperty("id", Long.toString(snowflake()));
        m.addProperty("channel_id", Long.toString(channel));
        if (!dmChannels.containsKey(Long.toString(channel))) {
            m.addProperty("guild_id", Long.toString(GUILD));
        }
        m.add("author", users.get(Long.toString(BOT)));
        if (!m.has("content")) {
            m.addProperty("content", "");
        }
        m.addProperty("timestamp", Instant.now().toString());
        m.add("edited_timestamp", JsonNull.INSTANCE);
        m.addProperty("tts", false);
        m.addProperty("mention_everyone", false);
        for (String key : List.of("mentions", "mention_roles", "attachments", "embeds", "components")) {
            if (!m.has(key)) {
                m.add(key, new JsonArray());
            }
        }
        rich(m);
        m.addProperty("pinned", false);
        m.addProperty("type", 0);
        m.addProperty("flags", 0);
        return m;
    }

    /** Embeds the bot sends are rich embeds. */
    private static void rich(JsonObject message) {
        message.getAsJsonArray("embeds").forEach(e -> e.getAsJsonObject().addProperty("type", "rich"));
    }

    /** A guild member by name, made with an id derived from the name at first use. */
    private JsonObject member(String name) {
        JsonObject user = user(name, 1200000000000000000L + (name.hashCode() & 0x7fffffffL));
        members.computeIfAbsent(user.get("id").getAsString(), id -> ConcurrentHashMap.newKeySet());
        return user;
    }

    private JsonObject user(String name, long id) {
        return users.computeIfAbsent(Long.toString(id), key -> {
            JsonObject u = new JsonObject();
            u.addProperty("id", key);
            u.addProperty("username", name);
            u.addProperty("global_name", name);
            u.addProperty("discriminator", "0");
            u.add("avatar", JsonNull.INSTANCE);
            u.addProperty("bot", id == BOT);
            u.addProperty("public_flags", 0);
            return u;
        });
    }

    private JsonObject memberJson(JsonObject user) {
        JsonObject m = new JsonObject();
        m.add("user", user);
        JsonArray roles = new JsonArray();
        members.getOrDefault(user.get("id").getAsString(), Set.of()).forEach(roles::add);
        m.add("roles", roles);
        m.addProperty("joined_at", "2026-01-01T00:00:00.000000+00:00");
        m.addProperty("deaf", false);
        m.addProperty("mute", false);
        m.addProperty("flags", 0);
        m.addProperty("pending", false);
        return m;
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    private static JsonArray array(JsonElement... elements) {
        JsonArray a = new JsonArray();
        for (JsonElement e : elements) {
            a.add(e);
        }
        return a;
    }

    private long snowflake() {
        // This keeps Discord's epoch and 22-bit shift but fills all 22 low bits with one counter,
        // where Discord splits them into a worker id, a process id and a 12-bit increment.
        return ((System.currentTimeMillis() - 1420070400000L) << 22) | (ids.incrementAndGet() & 0x3FFFFF);
    }
}
