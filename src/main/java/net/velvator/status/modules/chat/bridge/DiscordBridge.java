/*
 * Connects the chat to Discord in both directions over its HTTP API. Outgoing text goes through
 * webhooks or the bot's channel endpoint, each request running on the proxy's async scheduler with
 * failures only logged. Incoming text is polled: after start, a repeating task visits every
 * configured Discord channel, fetches messages newer than the last id it saw, handles !link codes
 * through the AccountLinkManager given to setLinkManager, and broadcasts the rest to all players.
 * Responses are read by a small hand-written JSON scanner made of parseMessages, parseMessage,
 * extractJsonString, extractJsonObject and stringEnd.
 */
package net.velvator.status.modules.chat.bridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Plugin;
import net.velvator.status.modules.chat.AccountLinkManager;
import net.velvator.status.modules.chat.ChatChannel;
import net.velvator.status.modules.chat.ChatConfig;

public class DiscordBridge {

    private final Plugin plugin;
    private final ChatConfig config;
    private final Logger logger;
    /**
     * Optional; while null, !link messages get no answer and authors are shown under their Discord
     * usernames.
     */
    private AccountLinkManager linkManager;

    /**
     * Last seen message id per Discord channel id; 0 means the channel has not been initialised, 1
     * means it was empty when it was.
     */
    private final Map<String, AtomicLong> lastMessageIds = new ConcurrentHashMap<>();
    /**
     * Volatile because stop is called on a different thread than the one running the scheduled
     * poll task.
     */
    private volatile boolean running = false;

    public DiscordBridge(Plugin plugin, ChatConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.logger = plugin.getLogger();
    }

    public void setLinkManager(AccountLinkManager linkManager) {
        this.linkManager = linkManager;
    }

    public void start() {
        // Without a usable token no poll task is scheduled; the webhook send methods do not need
        // the token and keep working.
        if (!config.isDiscordEnabled() || config.getDiscordBotToken().isEmpty()
                || config.getDiscordBotToken().equals("YOUR_BOT_TOKEN_HERE")) {
            logger.warning("[ChatModule-Discord] Bot-Token nicht konfiguriert. Discord-Empfang deaktiviert.");
            return;
        }
        running = true;
        // Poll period in seconds, never below 2, so a configured 0 or 1 becomes 2; the first poll
        // runs one period after start.
        int interval = Math.max(2, config.getDiscordPollInterval());
        // The task is not cancelled by stop; it keeps firing and returns early while running is
        // false.
        plugin.getProxy().getScheduler().schedule(plugin, this::pollAllChannels, interval, interval, TimeUnit.SECONDS);
        logger.info("[ChatModule-Discord] Brücke gestartet (Poll-Intervall: " + interval + "s).");
    }

    public void stop() {
        running = false;
    }

    public void sendToDiscord(String webhookUrl, String username, String message, String avatarUrl) {
        if (webhookUrl == null || webhookUrl.isEmpty()) return;
        // The request runs off the caller's thread, so a slow webhook does not hold up chat
        // handling.
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                // avatar_url is only added when one is given, otherwise the field is left out of
                // the JSON.
                String extra = avatarUrl != null && !avatarUrl.isEmpty()
                        ? ",\"avatar_url\":\"" + escapeJson(avatarUrl) + "\""
                        : "";
                String payload = "{\"username\":\"" + escapeJson(username) + "\""
                        + extra
                        + ",\"content\":\"" + escapeJson(message) + "\"}";
                postJson(webhookUrl, payload, null);
            } catch (Exception e) {
                logger.warning("[ChatModule-Discord] Webhook-Fehler: " + e.getMessage());
            }
        });
    }

    public void sendEmbedToDiscord(String webhookUrl, String title, String description, String colorHex) {
        if (webhookUrl == null || webhookUrl.isEmpty()) return;
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                int color;
                try {
                    // Accepts colors with or without a leading '#', so #FF0000 gives 16711680; a
                    // null or non-hex value falls back to the fixed default.
                    color = Integer.parseInt(colorHex.replace("#", ""), 16);
                } catch (Exception e) {
                    color = 0x5865F2;
                }
                String payload = "{\"embeds\":[{"
                        + "\"title\":\"" + escapeJson(title) + "\","
                        + "\"description\":\"" + escapeJson(description) + "\","
                        + "\"color\":" + color
                        + "}]}";
                postJson(webhookUrl, payload, null);
            } catch (Exception e) {
                logger.warning("[ChatModule-Discord] Embed-Fehler: " + e.getMessage());
            }
        });
    }

    public void sendToChannel(String channelId, String message) {
        if (channelId == null || channelId.isEmpty()) return;
        // Posting to a channel needs the bot token, sent as "Bot <token>" in the Authorization
        // header.
        if (config.getDiscordBotToken().isEmpty()) return;
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                String url = config.getDiscordApiUrl() + "/channels/" + channelId + "/messages";
                postJson(url, "{\"content\":\"" + escapeJson(message) + "\"}",
                        "Bot " + config.getDiscordBotToken());
            } catch (Exception e) {
                logger.warning("[ChatModule-Discord] Send-to-Channel-Fehler: " + e.getMessage());
            }
        });
    }

    private void pollAllChannels() {
        if (!running) return;
        // The LinkedHashSet polls each channel id once per tick even when several chat channels
        // and the admin channel share it, in configuration order.
        Set<String> channelIds = new LinkedHashSet<>();
        for (ChatChannel ch : config.getChannels().values()) {
            if (!ch.getDiscordChannelId().isEmpty()) channelIds.add(ch.getDiscordChannelId());
        }
        if (!config.getDiscordAdminChannelId().isEmpty()) {
            channelIds.add(config.getDiscordAdminChannelId());
        }
        for (String channelId : channelIds) {
            pollChannel(channelId);
        }
    }

    private void pollChannel(String channelId) {
        try {
            AtomicLong lastId = lastMessageIds.computeIfAbsent(channelId, k -> new AtomicLong(0));
            // The first poll of a channel only records where it stands, so older history is not
            // replayed into the game.
            if (lastId.get() == 0) {
                String initResp = getJson(
                        config.getDiscordApiUrl() + "/channels/" + channelId + "/messages?limit=1",
                        "Bot " + config.getDiscordBotToken());
                // A failed request gives null and leaves the id at 0, so the next tick tries the
                // initialisation again.
                if (initResp != null && !initResp.equals("[]") && !initResp.isEmpty()) {
                    List<DiscordMessage> initMsgs = parseMessages(initResp);
                    // With limit=1 the list holds only the channel's newest message.
                    if (!initMsgs.isEmpty()) lastId.set(initMsgs.get(0).id);
                }
                // An empty channel counts as read (1 is below every snowflake), so its first message is relayed.
                if (lastId.get() == 0 && "[]".equals(initResp)) lastId.set(1);
                // Nothing is relayed on the initialising tick; messages sent after it are fetched
                // on the next one.
                return;
            }
            String url = config.getDiscordApiUrl() + "/channels/" + channelId
                    + "/messages?after=" + lastId.get() + "&limit=10";
            String response = getJson(url, "Bot " + config.getDiscordBotToken());
            if (response == null || response.equals("[]") || response.isEmpty()) return;

            List<DiscordMessage> messages = parseMessages(response);
            // Snowflake ids grow with time, so sorting by id relays the oldest first and leaves
            // lastId on the newest.
            messages.sort(Comparator.comparingLong(m -> m.id));

            for (DiscordMessage msg : messages) {
                // Already-seen messages are skipped. lastId moves past every other message, bot,
                // webhook and empty ones included, before handling, so nothing is fetched again and
                // a message that throws below is not retried.
                if (msg.id <= lastId.get()) continue;
                lastId.set(msg.id);
                // Bot and webhook messages, as parseMessage marks them, are not relayed.
                if (msg.isBot) continue;
                if (msg.content.isEmpty()) continue;

                if (msg.content.startsWith("!link ")) {
                    // substring(6) drops the "!link " prefix, so "!link ab12cd " yields AB12CD;
                    // the answer goes back to the same channel.
                    String token = msg.content.substring(6).trim().toUpperCase();
                    // Without a link manager the !link message is still consumed: it is neither
                    // answered nor broadcast.
                    if (linkManager != null) {
                        AccountLinkManager.LinkedAccount acc = linkManager.redeemDiscord(token, msg.authorId, msg.authorName);
                        if (acc != null) {
                            sendToChannel(channelId, "✅ Verknüpfung erfolgreich! Minecraft-Account: **" + acc.minecraftName + "**");
                        } else {
                            sendToChannel(channelId, "❌ Ungültiger oder abgelaufener Token. Bitte `/discordlink` im Spiel erneut ausführen.");
                        }
                    }
                    continue;
                }

                // A linked author gets the name from resolveDiscordName; otherwise the Discord
                // username is shown.
                String displayName = linkManager != null
                        ? linkManager.resolveDiscordName(msg.authorId, msg.authorName)
                        : msg.authorName;
                String mcFormat = resolveFormat(channelId);
                // A channel that was dropped from the config after this tick's channel list was
                // built has no format, and its messages are skipped.
                if (mcFormat == null) continue;

                // {user} is replaced before {message}, and '&' color codes are translated on the
                // finished text, so codes inside the name or message take effect too; with the
                // format "&9{user}: {message}", user X and message hi, players see a blue "X: hi".
                String formatted = ChatColor.translateAlternateColorCodes('&',
                        mcFormat.replace("{user}", displayName).replace("{message}", msg.content));
                // Broadcast here on the poll thread, so the messages of one poll keep their order.
                ProxyServer.getInstance().broadcast(new TextComponent(formatted));
            }
        } catch (Exception e) {
            // Logged at fine level so a network failure on every tick does not flood the log;
            // lastId keeps its value and the next tick continues from it.
            logger.fine("[ChatModule-Discord] Poll-Fehler für Kanal " + channelId + ": " + e.getMessage());
        }
    }

    /**
     * Returns the same from-Discord format for the admin channel and for every channel tied to a
     * chat channel, and null for any other id.
     */
    private String resolveFormat(String channelId) {
        if (channelId.equals(config.getDiscordAdminChannelId())) {
            return config.getDiscordFromFormat();
        }
        for (ChatChannel ch : config.getChannels().values()) {
            if (channelId.equals(ch.getDiscordChannelId())) {
                return config.getDiscordFromFormat();
            }
        }
        return null;
    }

    private void postJson(String urlStr, String payload, String authorization) throws Exception {
        HttpURLConnection conn = openConnection(urlStr, "POST", authorization);
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        // Content-Length is the UTF-8 byte count, which differs from the character count once
        // umlauts or emoji appear.
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(data);
        }
        // Reading the response code sends the request and waits for the reply; codes from 400 up
        // are logged with the error body and nothing is thrown for them.
        int code = conn.getResponseCode();
        if (code >= 400) {
            logger.warning("[ChatModule-Discord] HTTP " + code + ": " + readStream(conn.getErrorStream()));
        }
        conn.disconnect();
    }

    private String getJson(String urlStr, String authorization) throws Exception {
        HttpURLConnection conn = openConnection(urlStr, "GET", authorization);
        int code = conn.getResponseCode();
        // Any status other than 200 gives null, which pollChannel handles like an empty result.
        if (code != 200) {
            conn.disconnect();
            return null;
        }
        String result = readStream(conn.getInputStream());
        conn.disconnect();
        return result;
    }

    private HttpURLConnection openConnection(String urlStr, String method, String authorization) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod(method);
        // Timeouts in milliseconds keep a hung request from holding a scheduler thread for long.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "StatusAPI-ChatModule/1.0");
        if (authorization != null && !authorization.isEmpty()) {
            conn.setRequestProperty("Authorization", authorization);
        }
        return conn;
    }

    private String readStream(InputStream in) throws IOException {
        // getErrorStream returns null when there is no error body, which turns into empty text
        // here.
        if (in == null) return "";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }

    /**
     * Text fields default to empty, so a message without author or content still has usable
     * values.
     */
    private static class DiscordMessage {
        long id;
        String authorId = "";
        String authorName = "";
        String content = "";
        boolean isBot = false;
    }

    /**
     * Splits a JSON array into its top-level objects by counting braces outside strings. Objects
     * that fail to parse are left out.
     */
    private List<DiscordMessage> parseMessages(String json) {
        List<DiscordMessage> result = new ArrayList<>();
        int depth = 0;
        int start = -1;
        // For [{"id":"1"},{"id":"2"}] depth goes 1, 0, 1, 0 and two objects are cut out; nested
        // objects such as author stay inside their message.
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                // Strings are jumped over whole, so a '}' typed in a message does not end the
                // object.
                i = stringEnd(json, i);
            } else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}') {
                if (--depth == 0 && start != -1) {
                    DiscordMessage msg = parseMessage(json.substring(start, i + 1));
                    if (msg != null) result.add(msg);
                    start = -1;
                }
            }
        }
        return result;
    }

    private DiscordMessage parseMessage(String obj) {
        try {
            DiscordMessage msg = new DiscordMessage();
            // A missing or non-numeric id throws, and the catch below drops the whole object.
            msg.id = Long.parseLong(extractJsonString(obj, "id"));
            msg.content = unescapeJson(extractJsonString(obj, "content"));
            // A message carrying a webhook_id counts as a bot message and skips the author lookup.
            if (!extractJsonString(obj, "webhook_id").isEmpty()) {
                msg.isBot = true;
                return msg;
            }
            // The first author key in the object is used, and extractJsonObject takes the object
            // that follows it.
            int authStart = obj.indexOf("\"author\"");
            if (authStart >= 0) {
                String authBlock = extractJsonObject(obj, authStart);
                msg.authorId = extractJsonString(authBlock, "id");
                msg.authorName = unescapeJson(extractJsonString(authBlock, "username"));
                // bot is a JSON literal returned unquoted as true; a missing key gives empty text
                // and so false.
                msg.isBot = "true".equals(extractJsonString(authBlock, "bot"));
            }
            return msg;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the value text of the object's own key, without quotes for strings, or "" when the
     * key or value is missing. Keys of nested objects and arrays, such as a mentioned user's id,
     * are passed over. Escapes inside strings are skipped over but not decoded.
     */
    private String extractJsonString(String json, String key) {
        if (json == null || key == null) return "";
        String fullKey = "\"" + key + "\"";
        // keyIdx stays -1 until the key is found at the outer object's level, which also ends the
        // loop.
        int keyIdx = -1;
        int depth = 0;
        for (int i = 0; i < json.length() && keyIdx < 0; i++) {
            char c = json.charAt(i);
            if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (c == '"') {
                // Depth 1 is directly inside the outer object, and the ':' check tells a key from
                // a string value equal to it; in {"content":"id","id":"5","mentions":[{"id":"9"}]}
                // the result is 5.
                if (depth == 1 && json.startsWith(fullKey, i)
                        && json.substring(i + fullKey.length()).trim().startsWith(":")) keyIdx = i;
                // Skips the whole string, so braces and quotes inside it do not count.
                i = stringEnd(json, i);
            }
        }
        if (keyIdx < 0) return "";
        int colon = json.indexOf(':', keyIdx + fullKey.length());
        if (colon < 0) return "";
        int valStart = colon + 1;
        while (valStart < json.length() && json.charAt(valStart) == ' ') valStart++;
        if (valStart >= json.length()) return "";

        char first = json.charAt(valStart);
        if (first == '"') {
            // String values come back still escaped; callers run unescapeJson where they need
            // decoded text.
            return json.substring(valStart + 1, stringEnd(json, valStart));
        } else {
            int end = valStart;
            while (end < json.length() && ",}\n".indexOf(json.charAt(end)) < 0) end++;
            return json.substring(valStart, end).trim();
        }
    }

    /**
     * Index of the quote that closes the string opening at {@code open}, or the text's length when
     * none does; escaped characters are passed over.
     */
    private static int stringEnd(String json, int open) {
        int i = open + 1;
        while (i < json.length() && json.charAt(i) != '"') i += json.charAt(i) == '\\' ? 2 : 1;
        // A trailing backslash can push i one past the end; the min caps the result at the text
        // length so the callers' loops still stop.
        return Math.min(i, json.length());
    }

    /**
     * Returns the first complete {...} at or after fromIndex, or "" if none closes. Braces inside
     * strings do not count.
     */
    private String extractJsonObject(String json, int fromIndex) {
        int depth = 0;
        int start = -1;
        for (int i = fromIndex; i < json.length(); i++) {
            char c = json.charAt(i);
            // Before the first '{' quotes are not skipped, which lets the scan start on the author
            // key itself; once inside, strings are jumped over whole.
            if (c == '"' && depth > 0) {
                i = stringEnd(json, i);
            } else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}') {
                if (--depth == 0 && start >= 0) return json.substring(start, i + 1);
            }
        }
        return "";
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes go first so the backslashes added by the later escapes are not doubled.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    private static String unescapeJson(String s) {
        if (s == null) return "";
        // One left-to-right pass, so an escaped backslash followed by an n stays "\n" text.
        return java.util.regex.Pattern.compile("\\\\([\"\\\\nrt])").matcher(s).replaceAll(m ->
            m.group(1).equals("n") ? "\n" : m.group(1).equals("r") ? "\r" : m.group(1).equals("t") ? "\t"
                : java.util.regex.Matcher.quoteReplacement(m.group(1)));
    }
}
