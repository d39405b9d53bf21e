package net.velvator.status.modules.chat.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.velvator.status.modules.chat.AccountLinkManager;
import net.velvator.status.modules.chat.ChatChannel;
import net.velvator.status.modules.chat.ChatConfig;

/**
 * Sends chat to Telegram through the Bot API (sendMessage). While running it polls getUpdates,
 * answers "/link TOKEN" through the link manager and broadcasts other messages from the
 * configured chats to all players. The API base comes from telegram.api-url.
 */
public class TelegramBridge {

    private final Plugin plugin;
    private final ChatConfig config;
    private final Logger logger;
    private AccountLinkManager linkManager;

    /** update_id of the newest update already handled; -1 until the first poll. */
    private volatile long lastUpdateId = -1;
    private ScheduledTask pollTask;

    public TelegramBridge(Plugin plugin, ChatConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.logger = plugin.getLogger();
    }

    public void setLinkManager(AccountLinkManager linkManager) {
        this.linkManager = linkManager;
    }

    public void start() {
        // Without a token the poller is never scheduled, and sending is skipped too.
        if (config.getTelegramBotToken().isEmpty()) {
            logger.warning("[ChatModule-Telegram] Bot-Token nicht konfiguriert. Telegram-Brücke deaktiviert.");
            return;
        }
        int interval = Math.max(2, config.getTelegramPollInterval());
        pollTask = plugin.getProxy().getScheduler().schedule(plugin, this::poll, interval, interval, TimeUnit.SECONDS);
        logger.info("[ChatModule-Telegram] Brücke gestartet (Poll-Intervall: " + interval + "s).");
    }

    public void stop() {
        if (pollTask != null) pollTask.cancel();
    }

    /** Plain text into a chat; a threadId of 0 or less posts outside any forum topic. */
    public void sendToTelegram(String chatId, int threadId, String text) {
        JsonObject payload = new JsonObject();
        payload.addProperty("text", text);
        send(chatId, threadId, payload);
    }

    /** Bold header line above the body. The admin chat gets the admin topic. */
    public void sendFormattedToTelegram(String chatId, String header, String body) {
        JsonObject payload = new JsonObject();
        payload.addProperty("text", "<b>" + escapeHtml(header) + "</b>\n" + escapeHtml(body));
        payload.addProperty("parse_mode", "HTML");
        int threadId = chatId != null && chatId.equals(config.getTelegramAdminChatId())
                ? config.getTelegramAdminTopicId() : 0;
        send(chatId, threadId, payload);
    }

    private void send(String chatId, int threadId, JsonObject payload) {
        if (chatId == null || chatId.isEmpty()) return;
        if (config.getTelegramBotToken().isEmpty()) return;
        payload.addProperty("chat_id", chatId);
        if (threadId > 0) payload.addProperty("message_thread_id", threadId);
        // The HTTP request runs off the calling thread; failures are only logged.
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                HttpURLConnection conn = openConnection("sendMessage", "POST");
                byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) { os.write(data); }
                int code = conn.getResponseCode();
                if (code >= 400) {
                    logger.warning("[ChatModule-Telegram] HTTP " + code + ": " + readStream(conn.getErrorStream()));
                }
                conn.disconnect();
            } catch (Exception e) {
                logger.warning("[ChatModule-Telegram] Send-Fehler: " + e.getMessage());
            }
        });
    }

    private void poll() {
        try {
            // On first contact only the newest update id is recorded, so messages sent before the
            // start are never replayed into the game.
            if (lastUpdateId < 0) {
                JsonArray init = getUpdates(-1);
                lastUpdateId = init.size() > 0
                        ? init.get(init.size() - 1).getAsJsonObject().get("update_id").getAsLong() : 0;
                return;
            }
            for (JsonElement el : getUpdates(lastUpdateId + 1)) {
                JsonObject update = el.getAsJsonObject();
                // Every update moves the offset, whatever it holds, so skipped ones are not
                // fetched again.
                lastUpdateId = Math.max(lastUpdateId, update.get("update_id").getAsLong());

                JsonObject msg = update.getAsJsonObject("message");
                if (msg == null || !msg.has("text") || !msg.has("from")) continue;
                JsonObject from = msg.getAsJsonObject("from");
                if (from.has("is_bot") && from.get("is_bot").getAsBoolean()) continue;
                String text     = msg.get("text").getAsString();
                String chatId   = msg.getAsJsonObject("chat").get("id").getAsString();
                int    threadId = msg.has("message_thread_id") ? msg.get("message_thread_id").getAsInt() : 0;
                String userId   = from.get("id").getAsString();
                String userName = from.has("username")
                        ? from.get("username").getAsString() : from.get("first_name").getAsString();

                // "/link <token>" is answered in whatever chat it came from (usually the private
                // chat with the bot) and never broadcast.
                if (text.startsWith("/link ")) {
                    if (linkManager != null) {
                        AccountLinkManager.LinkedAccount acc =
                                linkManager.redeemTelegram(text.substring(6).trim().toUpperCase(), userId, userName);
                        sendToTelegram(chatId, threadId, acc != null
                                ? config.getLinkBotSuccessTelegram().replace("{player}", acc.minecraftName)
                                : "❌ Ungültiger oder abgelaufener Token. Bitte /telegramlink im Spiel erneut ausführen.");
                    }
                    continue;
                }

                // Only chats configured for a channel or as the admin chat are brought into the game.
                if (!isBridgedChat(chatId)) continue;
                String displayName = linkManager != null
                        ? linkManager.resolveTelegramName(userId, userName) : userName;
                String formatted = ChatColor.translateAlternateColorCodes('&', config.getTelegramFromFormat()
                        .replace("{user}", displayName).replace("{message}", text));
                ProxyServer.getInstance().broadcast(new TextComponent(formatted));
            }
        } catch (Exception e) {
            logger.fine("[ChatModule-Telegram] Poll-Fehler: " + e.getMessage());
        }
    }

    private boolean isBridgedChat(String chatId) {
        if (chatId.equals(config.getTelegramAdminChatId())) return true;
        for (ChatChannel ch : config.getChannels().values()) {
            if (chatId.equals(ch.getTelegramChatId())) return true;
        }
        return false;
    }

    /** Any status other than 200 yields an empty list, which the poller treats as no updates. */
    private JsonArray getUpdates(long offset) throws IOException {
        HttpURLConnection conn = openConnection("getUpdates?timeout=0&offset=" + offset, "GET");
        try {
            if (conn.getResponseCode() != 200) return new JsonArray();
            JsonObject resp = JsonParser.parseString(readStream(conn.getInputStream())).getAsJsonObject();
            return resp.has("result") ? resp.getAsJsonArray("result") : new JsonArray();
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection openConnection(String method, String httpMethod) throws IOException {
        URL url = new URL(config.getTelegramApiUrl() + "/bot" + config.getTelegramBotToken() + "/" + method);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(httpMethod);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("User-Agent", "StatusAPI-ChatModule/1.0");
        return conn;
    }

    private static String readStream(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            is.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
