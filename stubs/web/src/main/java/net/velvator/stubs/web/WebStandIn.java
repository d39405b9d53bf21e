// Stand-in for the web services: Discord, Telegram, ip-api and the gallery website (see the class comment below).
package net.velvator.stubs.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the web services StatusAPI talks to: Discord webhooks and bot API, the Telegram
 * Bot API, ip-api and the gallery website behind /verify. One HTTP server on 127.0.0.1 does their
 * work from what it is sent and prints each request with its answer.
 * <ul>
 * <li>{@code POST /webhook/{id}/{token}}: Discord webhook, 204; the message lands in channel {id}
 * with webhook_id {id}.</li>
 * <li>{@code /discord/api/v10/channels/{id}/messages}: Discord bot API, POST stores, GET with
 * limit and after answers newest first.</li>
 * <li>{@code /telegram/bot{token}/sendMessage|getUpdates|getMe}: Telegram Bot API.</li>
 * <li>{@code GET /json/{ip}?fields=...}: ip-api, reached through the JVM's http.proxyHost.</li>
 * <li>{@code POST /wp-json/mc-gallery/v1/verify}: the gallery website's token check.</li>
 * </ul>
 * Run: {@code java -jar standin-web.jar PORT ["LINE"]...}. Each argument after the port and each
 * line typed on standard input is one of: {@code flag <ip> [proxy|hosting|both]},
 * {@code secret <serverId> <secret>}, {@code token <player> <token>},
 * {@code discord <channelId> <user> <text>}, {@code telegram <chatId>[/<threadId>] <user> <text>},
 * {@code stop}.
 */
public final class WebStandIn {

    public static final String DISCORD_BASE = "/discord/api/v10";
    public static final String TELEGRAM_BASE = "/telegram";
    private static final long DISCORD_EPOCH = 1420070400000L;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One request as it arrived and what it was answered. */
    public record Received(String method, String path, String query, String body, int status, String answer) {}

    private record Answer(int status, String body) {}

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    // All state below is guarded by this instance's lock.
    private final List<Received> received = new ArrayList<>();
    /** IP → {proxy, hosting}. */
    private final Map<String, boolean[]> flaggedIps = new HashMap<>();
    private final Map<Integer, String> secrets = new HashMap<>();
    /** Issued token → player. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Discord channel id → its messages, oldest first. */
    private final Map<String, List<JsonObject>> discordChannels = new HashMap<>();
    private final Map<String, Long> userIds = new HashMap<>();
    private long lastSnowflake;
    private final List<JsonObject> telegramUpdates = new ArrayList<>();
    private final Map<Long, Integer> telegramMessageIds = new HashMap<>();
    private long nextUpdateId = 1;

    private WebStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static WebStandIn start(int port) throws IOException {
        return new WebStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, to which the paths above are appended. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void flagIp(String ip, boolean proxy, boolean hosting) {
        flaggedIps.put(ip, new boolean[]{proxy, hosting});
        System.out.println("[Web] ip-api: " + ip + " proxy=" + proxy + " hosting=" + hosting);
    }

    public synchronized void setSecret(int serverId, String secret) {
        secrets.put(serverId, secret);
        System.out.println("[Web] Verify: Secret für Server " + serverId + " gesetzt");
    }

    public synchronized void issueToken(String player, String token) {
        tokens.put(token, player);
        System.out.println("[Web] Verify: Token " + token + " für " + player + " ausgegeben");
    }

    /**
     * Writes a message into a Discord channel as the user; returns its id. "@Name" of a known user
     * becomes the mention "<@id>", with the user under "mentions", as Discord's client sends it.
     */
    public synchronized String discordUserMessage(String channelId, String username, String content) {
        JsonObject author = discordUser(username);
        System.out.println("[Web] Discord " + channelId + " <- " + username + ": " + content);
        JsonArray mentions = new JsonArray();
        for (String name : userIds.keySet()) {
            if (!content.contains("@" + name)) continue;
            content = content.replace("@" + name, "<@" + userId(name) + ">");
            mentions.add(discordUser(name));
        }
        JsonObject m = discordMessage(channelId, author, content);
        m.add("mentions", mentions);
        return m.get("id").getAsString();
    }

    private JsonObject discordUser(String username) {
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(userId(username)));
        user.addProperty("username", username);
        return user;
    }

    /** Writes a message into a Telegram chat (thread may be null) as the user; returns the update id. */
    public synchronized long telegramUserMessage(long chatId, Integer threadId, String username, String text) {
        JsonObject from = new JsonObject();
        from.addProperty("id", userId(username));
        from.addProperty("is_bot", false);
        from.addProperty("first_name", username);
        from.addProperty("username", username);
        JsonObject update = new JsonObject();
        long updateId = nextUpdateId++;
        update.addProperty("update_id", updateId);
        update.add("message", telegramMessage(chatId, threadId, from, text));
        telegramUpdates.add(update);
        notifyAll();
        System.out.println("[Web] Telegram " + chatId + (threadId != null ? "/" + threadId : "")
                + " <- " + username + ": " + text);
        return updateId;
    }

    /** The requests received so far whose path starts with the prefix. */
    public synchronized List<Received> received(String pathPrefix) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) if (r.path().startsWith(pathPrefix)) list.add(r);
        return list;
    }

    /** Waits up to timeoutMillis until count requests under the prefix have arrived; returns them. */
    public synchronized List<Received> awaitReceived(String pathPrefix, int count, long timeoutMillis)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        List<Received> list;
        while ((list = received(pathPrefix)).size() < count && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return list;
    }

    /** Carries out one typed line. */
    public void command(String line) {
        String[] w = line.trim().split("\\s+", 4);
        try {
            switch (w[0]) {
                case "" -> { }
                case "flag" -> {
                    String mode = w.length > 2 ? w[2] : "both";
                    flagIp(w[1], !mode.equals("hosting"), !mode.equals("proxy"));
                }
                case "secret" -> setSecret(Integer.parseInt(w[1]), w[2]);
                case "token" -> issueToken(w[1], w[2]);
                case "discord" -> discordUserMessage(w[1], w[2], w[3]);
                case "telegram" -> {
                    String[] chat = w[1].split("/", 2);
                    telegramUserMessage(Long.parseLong(chat[0]),
                            chat.length > 1 ? Integer.valueOf(chat[1]) : null, w[2], w[3]);
                }
                default -> throw new IllegalArgumentException(w[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("[Web] Unbekannt: " + line + " – erlaubt: flag <ip> [proxy|hosting|both], "
                    + "secret <serverId> <secret>, token <player> <token>, discord <channelId> <user> <text>, "
                    + "telegram <chatId>[/<threadId>] <user> <text>, stop");
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Benutzung: java -jar standin-web.jar <Port> [\"Zeile\"]...");
            System.exit(1);
        }
        WebStandIn web = start(Integer.parseInt(args[0]));
        System.out.println("[Web] Stand-in läuft auf " + web.url());
        for (int i = 1; i < args.length; i++) web.command(args[i]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Without standard input the server keeps running until the process is ended.
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("stop")) {
                web.stop();
                return;
            }
            web.command(line);
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        try {
            answer = route(method, path, query, body, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (InterruptedException e) {
            ex.close();
            return;
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Ungültige Anfrage: " + e);
            answer = new Answer(400, GSON.toJson(error));
        }
        System.out.println("[Web] " + method + " " + path + (query.isEmpty() ? "" : "?" + query)
                + (body.isEmpty() ? "" : " " + body) + System.lineSeparator()
                + "[Web]   -> " + answer.status() + (answer.body().isEmpty() ? "" : " " + answer.body()));
        synchronized (this) {
            received.add(new Received(method, path, query, body, answer.status(), answer.body()));
            notifyAll();
        }
        byte[] out = answer.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer.status(), out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Answer route(String method, String path, String query, String body, String auth)
            throws InterruptedException {
        if (path.startsWith("/webhook/") && method.equals("POST")) return webhook(path, body);
        String channels = DISCORD_BASE + "/channels/";
        if (path.startsWith(channels) && path.endsWith("/messages")) {
            return discordMessages(method, path.substring(channels.length(), path.length() - 9), query, body, auth);
        }
        if (path.startsWith(TELEGRAM_BASE + "/bot")) return telegram(path, query, body);
        if (path.startsWith("/json/") && method.equals("GET")) return ipApi(path.substring(6), query);
        if (path.equals("/wp-json/mc-gallery/v1/verify") && method.equals("POST")) return verify(body);
        return new Answer(404, "{\"message\":\"404: Not Found\",\"code\":0}");
    }

    // ── Discord ───────────────────────────────────────────────────────────────

    private synchronized Answer webhook(String path, String body) {
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        // Any token in the path is accepted, where Discord refuses a token that does not belong to
        // the webhook.
        String webhookId = path.split("/")[2];
        JsonObject author = new JsonObject();
        author.addProperty("id", webhookId);
        author.addProperty("username", in.has("username") ? in.get("username").getAsString() : "Webhook");
        author.addProperty("bot", true);
        // A body with neither content nor embeds is stored as an empty message, where Discord
        // answers 400 with code 50006.
        JsonObject msg = discordMessage(webhookId, author, in.has("content") ? in.get("content").getAsString() : "");
        if (in.has("embeds")) msg.add("embeds", in.get("embeds"));
        msg.addProperty("webhook_id", webhookId);
        return new Answer(204, "");
    }

    private synchronized Answer discordMessages(String method, String channelId, String query, String body,
                                                String auth) {
        // Only the "Bot " prefix is checked, so any token passes; Discord answers 401 to a token
        // it does not know.
        if (auth == null || !auth.startsWith("Bot ")) return new Answer(401, "{\"message\":\"401: Unauthorized\",\"code\":0}");
        if (method.equals("POST")) {
            JsonObject in = JsonParser.parseString(body).getAsJsonObject();
            String content = in.has("content") ? in.get("content").getAsString() : "";
            // Embeds alone count as empty here, where Discord accepts a message with embeds but no
            // content; the posted embeds are not stored either.
            if (content.isEmpty()) return new Answer(400, "{\"message\":\"Cannot send an empty message\",\"code\":50006}");
            JsonObject bot = new JsonObject();
            // Every bot post gets this one fixed author, whatever token sent it, where Discord
            // names the bot the token belongs to.
            bot.addProperty("id", "1000000000000000001");
            bot.addProperty("username", "StandIn-Bot");
            bot.addProperty("bot", true);
            return new Answer(200, GSON.toJson(discordMessage(channelId, bot, content)));
        }
        if (!method.equals("GET")) return new Answer(405, "{\"message\":\"405: Method Not Allowed\",\"code\":0}");
        Map<String, String> q = params(query);
        int limit = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("limit", "50"))));
        // A channel no one has written to reads as empty and a POST creates it, where Discord
        // answers 404 for an unknown channel.
        List<JsonObject> all = discordChannels.getOrDefault(channelId, List.of());
        List<JsonObject> page = new ArrayList<>();
        if (q.containsKey("after")) {
            // The oldest messages after the id, as Discord picks them.
            long after = Long.parseLong(q.get("after"));
            for (JsonObject m : all) {
                if (page.size() < limit && m.get("id").getAsLong() > after) page.add(m);
            }
        } else {
            page.addAll(all.subList(Math.max(0, all.size() - limit), all.size()));
        }
        Collections.reverse(page);
        JsonArray arr = new JsonArray();
        page.forEach(arr::add);
        return new Answer(200, GSON.toJson(arr));
    }

    private JsonObject discordMessage(String channelId, JsonObject author, String content) {
        lastSnowflake = Math.max(lastSnowflake + 1, (System.currentTimeMillis() - DISCORD_EPOCH) << 22);
        // In Discord's order: type, content and mentions come before the message's own id.
        JsonObject m = new JsonObject();
        m.addProperty("type", 0);
        m.addProperty("content", content);
        // Messages arriving through the webhook or the bot API keep this empty list even when
        // their content holds <@id>, unlike Discord, which fills it from the content.
        m.add("mentions", new JsonArray());
        m.addProperty("id", String.valueOf(lastSnowflake));
        m.addProperty("channel_id", channelId);
        m.add("author", author);
        m.addProperty("timestamp", java.time.Instant.now().toString());
        discordChannels.computeIfAbsent(channelId, k -> new ArrayList<>()).add(m);
        return m;
    }

    // ── Telegram ──────────────────────────────────────────────────────────────

    private Answer telegram(String path, String query, String body) throws InterruptedException {
        String rest = path.substring(TELEGRAM_BASE.length() + 4);
        // The bot token between /bot and the method is never checked; Telegram answers 401
        // Unauthorized to a wrong one.
        String method = rest.substring(rest.indexOf('/') + 1);
        // Parameters come as query string, form body or JSON body, as the Bot API accepts them.
        Map<String, String> p = params(query);
        if (body.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else {
            p.putAll(params(body));
        }
        return switch (method) {
            case "sendMessage" -> telegramSend(p);
            case "getUpdates" -> telegramGetUpdates(p);
            case "getMe" -> telegramOk(telegramBot());
            default -> new Answer(404, "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}");
        };
    }

    private synchronized Answer telegramSend(Map<String, String> p) {
        String text = p.getOrDefault("text", "");
        if (text.isEmpty()) return telegramError("Bad Request: message text is empty");
        long chatId;
        try {
            // Any number is taken as an existing chat, and an @username, which Telegram accepts
            // for channels, is refused here as chat not found.
            chatId = Long.parseLong(p.getOrDefault("chat_id", ""));
        } catch (NumberFormatException e) {
            return telegramError("Bad Request: chat not found");
        }
        String thread = p.getOrDefault("message_thread_id", "0");
        return telegramOk(telegramMessage(chatId, thread.equals("0") ? null : Integer.valueOf(thread),
                telegramBot(), text));
    }

    private synchronized Answer telegramGetUpdates(Map<String, String> p) throws InterruptedException {
        // Updates below the offset are confirmed and dropped; a timeout waits for new ones.
        long offset = Long.parseLong(p.getOrDefault("offset", "0"));
        int limit = Math.max(1, Math.min(100, Integer.parseInt(p.getOrDefault("limit", "100"))));
        long deadline = System.currentTimeMillis() + 1000L * Long.parseLong(p.getOrDefault("timeout", "0"));
        // A negative offset drops nothing here and reads from the start, where Telegram counts it
        // back from the end of the queue and forgets the earlier updates.
        telegramUpdates.removeIf(u -> u.get("update_id").getAsLong() < offset);
        while (telegramUpdates.isEmpty() && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        JsonArray result = new JsonArray();
        telegramUpdates.stream().limit(limit).forEach(result::add);
        return telegramOk(result);
    }

    private JsonObject telegramMessage(long chatId, Integer threadId, JsonObject from, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("message_id", telegramMessageIds.merge(chatId, 1, Integer::sum));
        m.add("from", from);
        JsonObject chat = new JsonObject();
        chat.addProperty("id", chatId);
        // A negative id always becomes a supergroup and any other a private chat, though Telegram
        // also has plain groups and channels under negative ids.
        chat.addProperty("type", chatId < 0 ? "supergroup" : "private");
        m.add("chat", chat);
        m.addProperty("date", System.currentTimeMillis() / 1000);
        if (threadId != null) {
            m.addProperty("message_thread_id", threadId);
            m.addProperty("is_topic_message", true);
        }
        m.addProperty("text", text);
        return m;
    }

    private static JsonObject telegramBot() {
        JsonObject bot = new JsonObject();
        bot.addProperty("id", 1000001);
        bot.addProperty("is_bot", true);
        bot.addProperty("first_name", "StandIn-Bot");
        bot.addProperty("username", "standin_bot");
        return bot;
    }

    private static Answer telegramOk(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.add("result", result);
        return new Answer(200, GSON.toJson(o));
    }

    private static Answer telegramError(String description) {
        return new Answer(400, "{\"ok\":false,\"error_code\":400,\"description\":\"" + description + "\"}");
    }

    // ── ip-api ────────────────────────────────────────────────────────────────

    private synchronized Answer ipApi(String ip, String query) {
        Map<String, String> q = params(query);
        // Without fields, ip-api sends its full default set (country, region, city, timezone, isp
        // and more); here only status, on failure message, and query come back.
        Set<String> fields = q.containsKey("fields") ? Set.of(q.get("fields").split(",")) : Set.of("query");
        String fail = null;
        try {
            // Only numeric addresses pass; ip-api also resolves a domain name, which gets invalid
            // query here.
            if (!ip.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:]*")) throw new IOException();
            InetAddress addr = InetAddress.getByName(ip);
            if (addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isLinkLocalAddress()) fail = "reserved range";
            else if (addr.isSiteLocalAddress()) fail = "private range";
        } catch (IOException e) {
            fail = "invalid query";
        }
        boolean[] flags = flaggedIps.getOrDefault(ip, new boolean[2]);
        JsonObject o = new JsonObject();
        o.addProperty("status", fail == null ? "success" : "fail");
        if (fail != null) o.addProperty("message", fail);
        // mobile is always false, and proxy and hosting stay false unless flagIp set them, where
        // ip-api looks the address up.
        if (fail == null && fields.contains("mobile")) o.addProperty("mobile", false);
        if (fail == null && fields.contains("proxy")) o.addProperty("proxy", flags[0]);
        if (fail == null && fields.contains("hosting")) o.addProperty("hosting", flags[1]);
        if (fields.contains("query")) o.addProperty("query", ip);
        return new Answer(200, GSON.toJson(o));
    }

    // ── Gallery website (/verify) ─────────────────────────────────────────────

    private synchronized Answer verify(String body) {
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        String player = in.has("player") ? in.get("player").getAsString() : "";
        String token = in.has("token") ? in.get("token").getAsString() : "";
        String secret = secrets.get(in.has("server_id") ? in.get("server_id").getAsInt() : 0);
        if (secret == null) return verifyAnswer(403, false, "Unbekannter Server.");
        String signature = in.has("signature") ? in.get("signature").getAsString() : "";
        if (!hmacSha256(player + token, secret).equals(signature)) return verifyAnswer(403, false, "Ungültige Signatur.");
        if (!player.equals(tokens.get(token))) return verifyAnswer(403, false, "Ungültiger oder abgelaufener Token.");
        tokens.remove(token);
        return verifyAnswer(200, true, "Dein Account wurde erfolgreich verifiziert.");
    }

    private static Answer verifyAnswer(int status, boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return new Answer(status, GSON.toJson(o));
    }

    private static String hmacSha256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private long userId(String name) {
        return userIds.computeIfAbsent(name, k -> 2000000L + userIds.size());
    }

    private static Map<String, String> params(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }
}
