package net.velvator.status.modules.chat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Links Minecraft accounts with Discord and Telegram accounts. /discordlink and /telegramlink
 * hand out a token that is valid for ten minutes and is redeemed through the bot of that
 * platform. Links are kept in chat_links.json, rewritten after every change; tokens live only in
 * memory.
 */
public class AccountLinkManager {

    /** Unset ids and names are "", never null. */
    public static class LinkedAccount {
        public UUID   minecraftUUID;
        public String minecraftName    = "";
        public String discordUserId    = "";
        public String discordUsername  = "";
        public String telegramUserId   = "";
        public String telegramUsername = "";
    }

    private static class PendingToken {
        final UUID   uuid;
        final String name;
        final String platform;
        final long   expiresAt;

        PendingToken(UUID uuid, String name, String platform, long expiresAt) {
            this.uuid = uuid; this.name = name; this.platform = platform; this.expiresAt = expiresAt;
        }
    }

    private static final long   TOKEN_VALIDITY_MS = 10 * 60 * 1000L;
    private static final String TOKEN_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final File   file;
    private final Logger logger;
    private final Gson   gson = new GsonBuilder().setPrettyPrinting().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<UUID, LinkedAccount> accounts = new ConcurrentHashMap<>();
    private final Map<String, PendingToken> tokens  = new ConcurrentHashMap<>();

    public AccountLinkManager(File dataFolder, Logger logger) {
        this.file   = new File(dataFolder, "chat_links.json");
        this.logger = logger;
    }

    /** Returns an upper-case token for "discord" or "telegram", valid for ten minutes. */
    public String generateToken(UUID uuid, String name, String platform) {
        long now = System.currentTimeMillis();
        tokens.values().removeIf(t -> t.expiresAt <= now);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        String token = sb.toString();
        tokens.put(token, new PendingToken(uuid, name, platform, now + TOKEN_VALIDITY_MS));
        return token;
    }

    /** Null for an unknown, expired or Telegram token. */
    public LinkedAccount redeemDiscord(String token, String discordUserId, String discordUsername) {
        LinkedAccount acc = redeem(token, "discord");
        if (acc == null) return null;
        acc.discordUserId   = discordUserId;
        acc.discordUsername = discordUsername;
        save();
        return acc;
    }

    /** Null for an unknown, expired or Discord token. */
    public LinkedAccount redeemTelegram(String token, String telegramUserId, String telegramUsername) {
        LinkedAccount acc = redeem(token, "telegram");
        if (acc == null) return null;
        acc.telegramUserId   = telegramUserId;
        acc.telegramUsername = telegramUsername;
        save();
        return acc;
    }

    private LinkedAccount redeem(String token, String platform) {
        if (token == null) return null;
        PendingToken t = tokens.get(token.toUpperCase());
        if (t == null || !t.platform.equals(platform)) return null;
        tokens.remove(token.toUpperCase());
        if (t.expiresAt <= System.currentTimeMillis()) return null;
        LinkedAccount acc = accounts.computeIfAbsent(t.uuid, k -> new LinkedAccount());
        acc.minecraftUUID = t.uuid;
        acc.minecraftName = t.name;
        return acc;
    }

    public LinkedAccount getByUUID(UUID uuid) {
        return accounts.get(uuid);
    }

    /** The linked Minecraft name, or the Discord name when the account is not linked. */
    public String resolveDiscordName(String discordUserId, String fallback) {
        for (LinkedAccount acc : accounts.values())
            if (acc.discordUserId.equals(discordUserId)) return acc.minecraftName;
        return fallback;
    }

    /** The linked Minecraft name, or the Telegram name when the account is not linked. */
    public String resolveTelegramName(String telegramUserId, String fallback) {
        for (LinkedAccount acc : accounts.values())
            if (acc.telegramUserId.equals(telegramUserId)) return acc.minecraftName;
        return fallback;
    }

    /** False when no Discord account was linked. */
    public boolean unlinkDiscord(UUID uuid) {
        LinkedAccount acc = accounts.get(uuid);
        if (acc == null || acc.discordUserId.isEmpty()) return false;
        acc.discordUserId   = "";
        acc.discordUsername = "";
        dropIfEmpty(uuid, acc);
        save();
        return true;
    }

    /** False when no Telegram account was linked. */
    public boolean unlinkTelegram(UUID uuid) {
        LinkedAccount acc = accounts.get(uuid);
        if (acc == null || acc.telegramUserId.isEmpty()) return false;
        acc.telegramUserId   = "";
        acc.telegramUsername = "";
        dropIfEmpty(uuid, acc);
        save();
        return true;
    }

    private void dropIfEmpty(UUID uuid, LinkedAccount acc) {
        if (acc.discordUserId.isEmpty() && acc.telegramUserId.isEmpty()) accounts.remove(uuid);
    }

    public synchronized void save() {
        try {
            Files.write(file.toPath(), gson.toJson(accounts.values()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warning("[ChatModule] Fehler beim Speichern der Verknüpfungen: " + e.getMessage());
        }
    }

    public void load() {
        accounts.clear();
        if (!file.exists()) return;
        try {
            LinkedAccount[] list = gson.fromJson(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), LinkedAccount[].class);
            if (list == null) return;
            for (LinkedAccount acc : list) if (acc.minecraftUUID != null) accounts.put(acc.minecraftUUID, acc);
        } catch (Exception e) {
            logger.warning("[ChatModule] Fehler beim Laden der Verknüpfungen: " + e.getMessage());
        }
    }
}
