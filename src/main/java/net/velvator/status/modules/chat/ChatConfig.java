/*
 * Loads the chat module's settings from chat.yml in the plugin data folder, plus a word blacklist
 * from filter.yml, and makes them available through getters. load() first makes sure chat.yml
 * exists, either by copying the bundled resource or by creating an empty file. It then parses the
 * file with BungeeCord's YAML provider and runs parseConfig. parseConfig fills every field section
 * by section and falls back to hard-coded defaults for any missing section or key. Calling load()
 * again rereads both files; the maps are cleared and refilled in place, while the filter settings
 * object is replaced by a new instance. Getters are meant to be used after load(); before it,
 * fields are null or zero and the channel map is empty.
 */
package net.velvator.status.modules.chat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Liest chat.yml und stellt alle Konfigurationswerte bereit.
 * Bietet Getter für alle Channels, Filter, Discord, Telegram usw.
 */
public class ChatConfig {

    /**
     * Supplies the data folder, the bundled resources and the logger used by load and
     * loadFilterWords.
     */
    private final Plugin plugin;
    /**
     * Parsed chat.yml tree from the latest load. When reading fails it is an empty Configuration,
     * so parseConfig still runs and every value takes its default.
     */
    private Configuration config;

    // Channels
    private final Map<String, ChatChannel> channels = new LinkedHashMap<>();
    /**
     * Id used by getChannel(null) and getDefaultChannel. It is stored exactly as configured under
     * default-channel, or as global when unset, while the channel map keys are lowercase ids.
     */
    private String defaultChannel;

    // Helpop
    private String helpopFormat;
    private String helpopPermission;
    private String helpopConfirm;
    private String helpopDiscordWebhook;
    private String helpopTelegramChatId;
    private int    helpopCooldown;

    // Broadcast
    private String broadcastFormat;
    private String broadcastPermission;

    // Private Messages
    private boolean pmEnabled;
    private String  pmFormatSender;
    private String  pmFormatReceiver;
    private String  pmFormatSpy;
    private String  pmSpyPermission;
    /**
     * The PM rate-limit fields are reset to fixed defaults on every parse and only then overridden
     * from rate-limit.private-messages.
     */
    private boolean pmRateLimitEnabled;
    private long    pmRateLimitWindowMs;
    private int     pmRateLimitMaxActions;
    private long    pmRateLimitBlockMs;
    private String  pmRateLimitMessage;

    // Mute
    private int    defaultMuteDuration;
    private String mutedMessage;

    // Emoji
    private boolean emojiEnabled;
    private boolean emojiBedrockSupport;
    /**
     * Maps each emoji key to its replacement in the order read from emoji.mappings. A value that
     * cannot be read as a string falls back to its own key.
     */
    private final Map<String, String> emojiMappings = new LinkedHashMap<>();

    // Discord
    private boolean discordEnabled;
    private String  discordBotToken;
    private String  discordGuildId;
    private String  discordFromFormat;
    private String  discordAdminChannelId;
    private String  discordEmbedColor; // Hex Farbe für Embeds, z.B. "5865F2"
    private int     discordPollInterval;
    private String  discordApiUrl;

    // Telegram
    private boolean telegramEnabled;
    private String  telegramBotToken;
    private String  telegramFromFormat;
    private String  telegramAdminChatId;
    private int     telegramPollInterval;
    private int     telegramChatTopicId;
    private int     telegramAdminTopicId;
    private String  telegramApiUrl;

    // Account Linking
    private boolean linkingEnabled;
    private String  linkDiscordMessage;
    private String  linkTelegramMessage;
    private String  linkSuccessDiscord;
    private String  linkSuccessTelegram;
    private String  linkBotSuccessDiscord;
    private String  linkBotSuccessTelegram;
    private String  linkedDiscordFormat;
    private String  linkedTelegramFormat;

    // Telegram – Admin Forum-Thread
    private int telegramAdminThreadId;

    // Admin
    private String adminBypassPermission;
    private String adminNotifyPermission;

    // Nachrichtenlog
    private boolean chatlogEnabled;
    /**
     * Holds only 7 or 14, because of the clamp in parseConfig.
     */
    private int     chatlogRetentionDays;

    // Server-Farben
    private final Map<String, String> serverColors       = new LinkedHashMap<>();
    /**
     * Maps a lowercased server name to its display name. Only servers with a non-empty display
     * entry appear here; getServerDisplay falls back to the raw name for the rest.
     */
    private final Map<String, String> serverDisplayNames = new LinkedHashMap<>();
    /**
     * Colour returned by getServerColor for a null or unlisted server; it comes from
     * server-colors.default, or &7 when that is missing.
     */
    private String serverColorDefault;

    // Report-System
    private boolean reportsEnabled;
    private boolean reportWebhookEnabled;
    private String  reportConfirm;
    private String  reportPermission;
    private String  reportClosePermission;
    private String  reportViewPermission;
    private String  reportDiscordWebhook;
    private String  reportTelegramChatId;
    private int     reportCooldown;

    // Chat-Filter (Detail-Config)
    private ChatFilter.ChatFilterConfig filterConfig = new ChatFilter.ChatFilterConfig();

    // Mentions
    private boolean mentionsEnabled;
    private boolean mentionsAllowToggle;
    private String  mentionsHighlightColor;
    private String  mentionsSound;
    private String  mentionsNotifyPrefix; // Konfigurierbares Prefix für Mention-Notifications

    // Chat-History
    private int historyMaxLines;
    private int historyDefaultLines;

    // Join/Leave-Nachrichten
    private boolean joinLeaveEnabled;
    private boolean vanishShowToAdmins;
    private String  joinFormat;
    private String  leaveFormat;
    private String  vanishJoinFormat;
    private String  vanishLeaveFormat;
    private String  joinLeaveDiscordWebhook;
    private String  joinLeaveTelegramChatId;
    private int     joinLeaveTelegramThreadId;

    /**
     * Only stores the plugin; nothing is read until load() is called.
     */
    public ChatConfig(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Makes sure chat.yml exists, parses it and refreshes every field. When the file is missing,
     * the data folder is created and the bundled chat.yml resource is copied in. If the JAR has no
     * such resource, an empty file is created instead, so every value takes its default.
     */
    public void load() {
        File file = new File(plugin.getDataFolder(), "chat.yml");
        if (!file.exists()) {
            plugin.getDataFolder().mkdirs();
            InputStream in = plugin.getResourceAsStream("chat.yml");
            if (in != null) {
                // try-with-resources on the existing stream closes it whether or not the copy
                // succeeds. A failed copy is only logged, and the read below then goes through its
                // own error handling.
                try (in) { Files.copy(in, file.toPath()); }
                catch (IOException e) { plugin.getLogger().severe("[ChatModule] Konnte chat.yml nicht erstellen: " + e.getMessage()); }
            } else {
                plugin.getLogger().warning("[ChatModule] chat.yml nicht in JAR, erstelle leere Datei.");
                // An IOException here is ignored; a file that could not be created is handled by
                // the catch around the YAML load below.
                try { file.createNewFile(); } catch (IOException ignored) {}
            }
        }

        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            plugin.getLogger().severe("[ChatModule] Fehler beim Laden der chat.yml: " + e.getMessage());
            // Falling back to an empty tree instead of returning keeps parseConfig running, so
            // defaults replace whatever an earlier load had set.
            config = new Configuration();
        }

        parseConfig();
        // Logged at fine level, so it shows only when the logger passes fine messages. The count
        // includes the global channel that parseConfig may add.
        plugin.getLogger().fine("[ChatModule] " + channels.size() + " Kanäle geladen.");
    }

    /**
     * Fills every field from config. Most sections follow one pattern: when the section is
     * missing, hard-coded defaults are assigned, and when it exists each key is read with that
     * same default. Order matters in one place: rate-limit is parsed after chat-filter, so
     * rate-limit.chat can override the rate-limit values derived from anti-spam.
     */
    private void parseConfig() {
        // Default-Channel
        defaultChannel = config.getString("default-channel", "global");

        // Channels
        channels.clear();
        // Every channel is rebuilt from scratch on each parse because the map is cleared just
        // above.
        Configuration chSection = config.getSection("channels");
        if (chSection != null) {
            // channels is a LinkedHashMap, so getChannels and the fallback in getDefaultChannel
            // see channels in the order getKeys returns them.
            for (String id : chSection.getKeys()) {
                Configuration ch = chSection.getSection(id);
                // An entry that is not a section, such as a plain string value, is skipped rather
                // than turned into a channel.
                if (ch == null) continue;
                // The id is lowercased for both the map key and the channel id, so a section named
                // Staff is stored and found as staff. Missing keys fall back per field: name to
                // the raw id, symbol to the id's first letter in upper case (staff gives S),
                // permission and bridge ids to empty strings, and telegram-thread-id to 0. A later
                // id that lowercases to the same key replaces the earlier one.
                channels.put(id.toLowerCase(), new ChatChannel(
                        id.toLowerCase(),
                        ch.getString("name", id),
                        ch.getString("symbol", id.substring(0, 1).toUpperCase()),
                        ch.getString("permission", ""),
                        ch.getString("color", "&f"),
                        ch.getString("format", "&8[&7{server}&8] {prefix}&r{player}{suffix}&8: &f{message}"),
                        ch.getBoolean("local-only",      false),
                        ch.getString("discord-webhook",      ""),
                        ch.getString("discord-channel-id",   ""),
                        ch.getString("telegram-chat-id",     ""),
                        ch.getInt("telegram-thread-id",      0),
                        ch.getBoolean("use-admin-bridge",    false)
                ));
            }
        }

        // Falls kein "global" Channel definiert, Standard hinzufügen
        if (!channels.containsKey("global")) {
            // Adds a global channel whenever chat.yml does not define one, so the map is never
            // empty after parsing and getDefaultChannel always has an entry to fall back on. It
            // has green &a colouring and no permission, webhooks or bridge ids.
            channels.put("global", new ChatChannel(
                    "global", "Global", "G", "", "&a",
                    "&8[&a{server}&8] {prefix}&r{player}{suffix}&8: &f{message}",
                    false, "", "", "", 0, false
            ));
        }

        // Helpop
        Configuration ho = config.getSection("helpop");
        // Both branches assign the same six values, so a reload without this section resets the
        // helpop settings to their defaults.
        if (ho != null) {
            helpopFormat         = ho.getString("format",          "&8[&eHELPOP&8] &f{player}&8@&7{server}&8: &e{message}");
            helpopPermission     = ho.getString("receive-permission","chat.helpop.receive");
            helpopCooldown       = ho.getInt("cooldown",           30);
            helpopConfirm        = ho.getString("confirm-message", "&aHilferuf gesendet!");
            helpopDiscordWebhook = ho.getString("discord-webhook",      "");
            helpopTelegramChatId = ho.getString("telegram-chat-id",     "");
        } else {
            helpopFormat         = "&8[&eHELPOP&8] &f{player}&8@&7{server}&8: &e{message}";
            helpopPermission     = "chat.helpop.receive";
            helpopCooldown       = 30;
            helpopConfirm        = "&aHilferuf gesendet!";
            helpopDiscordWebhook = "";
            helpopTelegramChatId = "";
        }

        // Broadcast
        Configuration bc = config.getSection("broadcast");
        // Without a broadcast section, both values take the same defaults used for the individual
        // keys.
        broadcastFormat     = bc != null ? bc.getString("format",          "&c[&6Broadcast&c] &e{message}") : "&c[&6Broadcast&c] &e{message}";
        broadcastPermission = bc != null ? bc.getString("permission",      "chat.broadcast") : "chat.broadcast";

        // Private Messages
        Configuration pm = config.getSection("private-messages");
        // Booleans that default to true use the form section == null || getBoolean(..., true). An
        // absent section enables the feature, and inside a present section only an explicit false
        // turns it off.
        pmEnabled        = pm == null || pm.getBoolean("enabled",              true);
        pmFormatSender   = pm != null ? pm.getString("format-sender",        "&8[&7Du &8→ &b{player}&8] &f{message}") : "&8[&7Du &8→ &b{player}&8] &f{message}";
        pmFormatReceiver = pm != null ? pm.getString("format-receiver",      "&8[&b{player} &8→ &7Dir&8] &f{message}") : "&8[&b{player} &8→ &7Dir&8] &f{message}";
        pmFormatSpy      = pm != null ? pm.getString("format-social-spy",    "&8[&dSPY &7{sender} &8→ &7{receiver}&8] &f{message}") : "&8[&dSPY &7{sender} &8→ &7{receiver}&8] &f{message}";
        pmSpyPermission  = pm != null ? pm.getString("social-spy-permission","chat.socialspy") : "chat.socialspy";

        // Mute
        Configuration mu = config.getSection("mute");
        // The key name gives the unit as minutes; the value is 60 when either the section or the
        // key is missing.
        defaultMuteDuration = mu != null ? mu.getInt("default-duration-minutes", 60) : 60;
        mutedMessage        = mu != null ? mu.getString("muted-message", "&cDu bist stummgeschaltet. Noch: &f{time}") : "&cDu bist stummgeschaltet. Noch: &f{time}";

        // Emoji
        Configuration em = config.getSection("emoji");
        // Both emoji flags default to true, whether the section is missing or only the keys are.
        if (em != null) {
            emojiEnabled        = em.getBoolean("enabled",        true);
            emojiBedrockSupport = em.getBoolean("bedrock-support", true);
            // Cleared before refilling, so mappings removed from the file disappear on reload.
            emojiMappings.clear();
            Configuration map = em.getSection("mappings");
            if (map != null) {
                for (String key : map.getKeys()) {
                    emojiMappings.put(key, map.getString(key, key));
                }
            }
        } else {
            emojiEnabled        = true;
            emojiBedrockSupport = true;
        }

        // Discord
        Configuration dc = config.getSection("discord");
        // Discord stays disabled unless enabled is set. api-url changes the REST base address and
        // defaults to the v10 API path. The embed colour defaults to 5865F2 and the poll interval
        // to 3.
        if (dc != null) {
            discordEnabled        = dc.getBoolean("enabled",              false);
            discordBotToken       = dc.getString("bot-token",             "");
            discordGuildId        = dc.getString("guild-id",              "");
            discordPollInterval   = dc.getInt("poll-interval",            3);
            discordFromFormat     = dc.getString("from-discord-format",   "&9[Discord] &b{user}&8: &f{message}");
            discordAdminChannelId = dc.getString("admin-channel-id",      "");
            discordEmbedColor     = dc.getString("embed-color",           "5865F2");
            discordApiUrl         = dc.getString("api-url",               "https://discord.com/api/v10");
        } else {
            discordEnabled        = false;
            discordBotToken       = "";
            discordGuildId        = "";
            discordPollInterval   = 3;
            discordFromFormat     = "&9[Discord] &b{user}&8: &f{message}";
            discordAdminChannelId = "";
            discordEmbedColor     = "5865F2";
            discordApiUrl         = "https://discord.com/api/v10";
        }

        // Telegram
        Configuration tg = config.getSection("telegram");
        // Telegram stays disabled unless enabled is set; chat and admin topic ids default to 0,
        // and api-url defaults to the public Bot API host.
        if (tg != null) {
            telegramEnabled      = tg.getBoolean("enabled",                     false);
            telegramBotToken     = tg.getString("bot-token",                    "");
            telegramPollInterval = tg.getInt("poll-interval",                   3);
            telegramFromFormat   = tg.getString("from-telegram-format",         "&3[Telegram] &b{user}&8: &f{message}");
            telegramAdminChatId  = tg.getString("admin-chat-id",                "");
            telegramChatTopicId  = tg.getInt("chat-topic-id",                   0);
            telegramAdminTopicId = tg.getInt("admin-topic-id",                  0);
            telegramApiUrl       = tg.getString("api-url",                      "https://api.telegram.org");
        } else {
            telegramEnabled      = false;
            telegramBotToken     = "";
            telegramPollInterval = 3;
            telegramFromFormat   = "&3[Telegram] &b{user}&8: &f{message}";
            telegramAdminChatId  = "";
            telegramChatTopicId  = 0;
            telegramAdminTopicId = 0;
            telegramApiUrl       = "https://api.telegram.org";
        }

        // Account Linking
        Configuration al = config.getSection("account-linking");
        // Linking is on unless the section sets enabled to false. Each message has a built-in
        // fallback that uses the {token}, {player}, {user} or {message} placeholders.
        linkingEnabled         = al == null || al.getBoolean("enabled",                true);
        linkDiscordMessage     = al != null ? al.getString("discord-link-message",    "&aCode: &f{token}") : "&aCode: &f{token}";
        linkTelegramMessage    = al != null ? al.getString("telegram-link-message",   "&aCode: &f{token}") : "&aCode: &f{token}";
        linkSuccessDiscord     = al != null ? al.getString("success-discord",         "&aDiscord verknüpft!") : "&aDiscord verknüpft!";
        linkSuccessTelegram    = al != null ? al.getString("success-telegram",        "&aTelegram verknüpft!") : "&aTelegram verknüpft!";
        linkBotSuccessDiscord  = al != null ? al.getString("bot-success-discord",     "✅ Verknüpft: {player}") : "✅ Verknüpft: {player}";
        linkBotSuccessTelegram = al != null ? al.getString("bot-success-telegram",    "✅ Verknüpft: {player}") : "✅ Verknüpft: {player}";
        linkedDiscordFormat    = al != null ? al.getString("linked-discord-format",   "&9[&bDiscord&9] &f{player} &8(&7{user}&8)&8: &f{message}") : "&9[&bDiscord&9] &f{player} &8(&7{user}&8)&8: &f{message}";
        linkedTelegramFormat   = al != null ? al.getString("linked-telegram-format",  "&3[&bTelegram&3] &f{player} &8(&7{user}&8)&8: &f{message}") : "&3[&bTelegram&3] &f{player} &8(&7{user}&8)&8: &f{message}";

        // ── Filter-Config parsen ──────────────────────────────────────────────
        filterConfig = new ChatFilter.ChatFilterConfig(); // Reset

        // Each sub-section is read on its own. A missing sub-section leaves the values the fresh
        // ChatFilterConfig was built with. Because filterConfig is a new object on each parse, a
        // reference obtained from getFilterConfig before a reload keeps the old settings.
        Configuration cf = config.getSection("chat-filter");
        if (cf != null) {
            // Anti-Spam
            Configuration spam = cf.getSection("anti-spam");
            if (spam != null) {
                filterConfig.antiSpamEnabled  = spam.getBoolean("enabled",      true);
                filterConfig.spamCooldownMs   = spam.getInt("cooldown-ms",      1500);
                filterConfig.spamMaxMessages  = spam.getInt("max-messages",     3);
                filterConfig.spamMessage      = spam.getString("message",       "&cNicht so schnell!");
                // Derives the global chat rate limit from anti-spam, with floors: the window is at
                // least 500 ms, at least one action is allowed, and the block lasts at least 2000
                // ms or four cooldowns. The defaults of 1500 ms and 3 messages give a 1500 ms
                // window, 3 actions and a 6000 ms block; a 200 ms cooldown gives 500 ms and 2000
                // ms. The 4L factor makes the product a long, so a large cooldown does not
                // overflow an int.
                filterConfig.globalRateLimitWindowMs = Math.max(500L, filterConfig.spamCooldownMs);
                filterConfig.globalRateLimitMaxActions = Math.max(1, filterConfig.spamMaxMessages);
                filterConfig.globalRateLimitBlockMs = Math.max(2000L, filterConfig.spamCooldownMs * 4L);
            }

            // Duplikat
            Configuration dup = cf.getSection("duplicate-check");
            // Duplicate checking defaults to on with its own rejection message when the section
            // exists.
            if (dup != null) {
                filterConfig.duplicateCheckEnabled = dup.getBoolean("enabled", true);
                filterConfig.duplicateMessage      = dup.getString("message",  "&cKeine identischen Nachrichten.");
            }

            // Blacklist
            Configuration bl = cf.getSection("blacklist");
            // filter.yml is read only when this blacklist section exists. The list is cleared
            // first so a reload does not add the same words twice.
            if (bl != null) {
                filterConfig.blacklistEnabled  = bl.getBoolean("enabled", true);
                // Wörter zuerst aus der separaten filter.yml laden (wird bei Bedarf erstellt)
                filterConfig.blacklistWords.clear();
                // Words from filter.yml arrive trimmed and lowercased, and they come before any
                // words from chat.yml.
                loadFilterWords(filterConfig.blacklistWords);
                // Zusätzlich eine eventuell vorhandene words-Liste aus chat.yml übernehmen
                try {
                    // Any exception while reading this words list is swallowed, which keeps
                    // whatever filter.yml supplied.
                    List<?> wordList = bl.getList("words");
                    if (wordList != null) {
                        for (Object o : wordList) {
                            if (o != null && !o.toString().trim().isEmpty()) {
                                String w = o.toString().trim();
                                // chat.yml words are trimmed but keep their case, and are added
                                // only when no identical string is already present, so an exact
                                // match of a filter.yml word is not repeated.
                                if (!filterConfig.blacklistWords.contains(w)) {
                                    filterConfig.blacklistWords.add(w);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Caps
            Configuration caps = cf.getSection("caps-filter");
            // The caps filter defaults to on, with min-length 6 and max-percent 70 when the keys
            // are missing.
            if (caps != null) {
                filterConfig.capsFilterEnabled = caps.getBoolean("enabled",     true);
                filterConfig.capsMinLength     = caps.getInt("min-length",      6);
                filterConfig.capsMaxPercent    = caps.getInt("max-percent",     70);
            }

            // Anti-Ad
            Configuration antiAd = cf.getSection("anti-ad");
            if (antiAd != null) {
                filterConfig.antiAdEnabled = antiAd.getBoolean("enabled", true);
                filterConfig.antiAdMessage = antiAd.getString("message",  "&cWerbung ist nicht erlaubt!");

                // The whitelist and blocked-tlds replace the ChatFilterConfig defaults only when
                // the list is present; otherwise those defaults stay. Each non-null entry is
                // stored through toString without trimming.
                List<?> wl = antiAd.getList("whitelist");
                if (wl != null) {
                    filterConfig.antiAdWhitelist.clear();
                    for (Object o : wl) if (o != null) filterConfig.antiAdWhitelist.add(o.toString());
                }

                List<?> tlds = antiAd.getList("blocked-tlds", null);
                if (tlds != null) {
                    filterConfig.antiAdBlockedTlds.clear();
                    for (Object o : tlds) if (o != null) filterConfig.antiAdBlockedTlds.add(o.toString());
                }
            }
        }

        // Reset on every parse before rate-limit.private-messages is read, so removing that
        // section on reload brings back the 5000 ms window, 4 actions and 10000 ms block.
        pmRateLimitEnabled    = true;
        pmRateLimitWindowMs   = 5000;
        pmRateLimitMaxActions = 4;
        pmRateLimitBlockMs    = 10000;
        pmRateLimitMessage    = "&cDu sendest zu viele private Nachrichten. Bitte warte kurz.";

        // values under rate-limit.chat use the anti-spam-derived numbers as their defaults and
        // override them only when set.
        Configuration rl = config.getSection("rate-limit");
        if (rl != null) {
            Configuration rlChat = rl.getSection("chat");
            if (rlChat != null) {
                // enabled defaults to true only when rate-limit.chat exists; otherwise
                // globalRateLimitEnabled keeps its ChatFilterConfig value.
                filterConfig.globalRateLimitEnabled = rlChat.getBoolean("enabled", true);
                filterConfig.globalRateLimitWindowMs = rlChat.getLong("window-ms", filterConfig.globalRateLimitWindowMs);
                filterConfig.globalRateLimitMaxActions = rlChat.getInt("max-actions", filterConfig.globalRateLimitMaxActions);
                filterConfig.globalRateLimitBlockMs = rlChat.getLong("block-ms", filterConfig.globalRateLimitBlockMs);
                // This message also replaces the anti-spam message, because both are stored in
                // spamMessage.
                filterConfig.spamMessage = rlChat.getString("message", filterConfig.spamMessage);
            }

            // The PM limits live here rather than under private-messages, and are read only when
            // both rate-limit and this sub-section exist.
            Configuration rlPm = rl.getSection("private-messages");
            if (rlPm != null) {
                // Each key defaults to the value assigned above, so a partial section changes only
                // the keys it names.
                pmRateLimitEnabled = rlPm.getBoolean("enabled", pmRateLimitEnabled);
                pmRateLimitWindowMs = rlPm.getLong("window-ms", pmRateLimitWindowMs);
                pmRateLimitMaxActions = rlPm.getInt("max-actions", pmRateLimitMaxActions);
                pmRateLimitBlockMs = rlPm.getLong("block-ms", pmRateLimitBlockMs);
                pmRateLimitMessage = rlPm.getString("message", pmRateLimitMessage);
            }
        }

        // Mentions
        Configuration mn = config.getSection("mentions");
        // Mentions and their per-player toggle are on unless set to false. The highlight colour,
        // sound name and notify prefix fall back to fixed strings, and the sound is kept as the
        // raw configured name.
        mentionsEnabled        = mn == null || mn.getBoolean("enabled", true);
        mentionsHighlightColor = mn != null ? mn.getString("highlight-color", "&e&l") : "&e&l";
        mentionsSound          = mn != null ? mn.getString("sound", "ENTITY_EXPERIENCE_ORB_PICKUP") : "ENTITY_EXPERIENCE_ORB_PICKUP";
        mentionsAllowToggle    = mn == null || mn.getBoolean("allow-toggle", true);
        mentionsNotifyPrefix   = mn != null ? mn.getString("notify-prefix", "&e&l[Mention] &r") : "&e&l[Mention] &r";

        // Chat-History
        Configuration ch = config.getSection("chat-history");
        // Both values are taken as configured, with defaults of 50 and 10. Nothing here enforces a
        // relation between them.
        historyMaxLines     = ch != null ? ch.getInt("max-lines",     50) : 50;
        historyDefaultLines = ch != null ? ch.getInt("default-lines", 10) : 10;

        // Admin
        Configuration adm = config.getSection("admin");
        // Both permission nodes fall back to chat.admin.* defaults when the admin section or the
        // key is missing.
        adminBypassPermission = adm != null ? adm.getString("bypass-permission", "chat.admin.bypass") : "chat.admin.bypass";
        adminNotifyPermission = adm != null ? adm.getString("notify-permission", "chat.admin.notify") : "chat.admin.notify";

        // Server-Farben
        serverColors.clear();
        // Both maps are cleared on every parse, so servers removed from the file lose their colour
        // and display name on reload.
        serverDisplayNames.clear();
        Configuration sc = config.getSection("server-colors");
        if (sc != null) {
            // default is read as the fallback colour and skipped by the loop below.
            serverColorDefault = sc.getString("default", "&7");
            for (String key : sc.getKeys()) {
                if (key.equals("default")) continue;
                // Two entry shapes are accepted: a section with color and an optional display, or
                // a plain string that is the colour itself. For example lobby with color &a and
                // display Hub stores lobby → &a and lobby → Hub, while Survival: '&2' stores
                // survival → &2 and no display name.
                Configuration sub = sc.getSection(key);
                if (sub != null) {
                    serverColors.put(key.toLowerCase(), sub.getString("color", "&7"));
                    String display = sub.getString("display", "");
                    // Empty display names are not stored, so getServerDisplay falls back to the
                    // server name.
                    if (!display.isEmpty()) {
                        serverDisplayNames.put(key.toLowerCase(), display);
                    }
                } else {
                    // Fallback: Eintrag ist nur ein Farb-Code
                    serverColors.put(key.toLowerCase(), sc.getString(key, "&7"));
                }
            }
        } else {
            serverColorDefault = "&7";
        }

        // Chatlog
        Configuration cl = config.getSection("chatlog");
        // The chatlog is on unless the section sets enabled to false.
        chatlogEnabled       = cl == null || cl.getBoolean("enabled",        true);
        int raw = cl != null ? cl.getInt("retention-days", 7) : 7;
        // Retention is limited to two choices: 14 stays 14, and any other value, such as 30 or 0,
        // becomes 7.
        chatlogRetentionDays = (raw == 14) ? 14 : 7;

        // Reports
        Configuration rp = config.getSection("reports");
        // Both branches set all nine report values. report-permission defaults to empty, the close
        // and view permissions default to chat.admin.bypass, and the cooldown defaults to 60.
        if (rp != null) {
            reportsEnabled       = rp.getBoolean("enabled",          true);
            reportWebhookEnabled = rp.getBoolean("webhook-enabled",  false);
            reportConfirm        = rp.getString("confirm-message",   "&aDein Report &8({id}) &awurde eingereicht. Danke!");
            reportPermission       = rp.getString("report-permission", "");
            reportClosePermission  = rp.getString("close-permission",  "chat.admin.bypass");
            reportViewPermission   = rp.getString("view-permission",   "chat.admin.bypass");
            reportCooldown         = rp.getInt("cooldown",             60);
            reportDiscordWebhook = rp.getString("discord-webhook",    "");
            reportTelegramChatId = rp.getString("telegram-chat-id",   "");
        } else {
            reportsEnabled       = true;
            reportWebhookEnabled = false;
            reportConfirm        = "&aDein Report &8({id}) &awurde eingereicht. Danke!";
            reportPermission     = "";
            reportClosePermission  = "chat.admin.bypass";
            reportViewPermission   = "chat.admin.bypass";
            reportCooldown         = 60;
            reportDiscordWebhook = "";
            reportTelegramChatId = "";
        }

        // Join/Leave
        Configuration jl = config.getSection("join-leave");
        // Both branches assign every join/leave field, so a reload without the section restores
        // the defaults; the bridge targets default to empty ids and thread 0.
        if (jl != null) {
            joinLeaveEnabled         = jl.getBoolean("enabled", true);
            joinFormat               = jl.getString("join-format",              "&8[&a+&8] {prefix}&a{player}&r &7hat das Netzwerk betreten.");
            leaveFormat              = jl.getString("leave-format",             "&8[&c-&8] {prefix}&c{player}&r &7hat das Netzwerk verlassen.");
            vanishShowToAdmins       = jl.getBoolean("vanish-show-to-admins",   true);
            vanishJoinFormat         = jl.getString("vanish-join-format",       "&8[&7+&8] &8{player} &7hat das Netzwerk betreten. &8(Vanish)");
            vanishLeaveFormat        = jl.getString("vanish-leave-format",      "&8[&7-&8] &8{player} &7hat das Netzwerk verlassen. &8(Vanish)");
            joinLeaveDiscordWebhook  = jl.getString("discord-webhook",          "");
            joinLeaveTelegramChatId  = jl.getString("telegram-chat-id",         "");
            joinLeaveTelegramThreadId = jl.getInt("telegram-thread-id",          0);
        } else {
            joinLeaveEnabled         = true;
            joinFormat               = "&8[&a+&8] {prefix}&a{player}&r &7hat das Netzwerk betreten.";
            leaveFormat              = "&8[&c-&8] {prefix}&c{player}&r &7hat das Netzwerk verlassen.";
            vanishShowToAdmins       = true;
            vanishJoinFormat         = "&8[&7+&8] &8{player} &7hat das Netzwerk betreten. &8(Vanish)";
            vanishLeaveFormat        = "&8[&7-&8] &8{player} &7hat das Netzwerk verlassen. &8(Vanish)";
            joinLeaveDiscordWebhook  = "";
            joinLeaveTelegramChatId  = "";
            joinLeaveTelegramThreadId = 0;
        }
    }

    /**
     * Lädt oder erstellt die separate filter.yml Datei.
     * Die Wörter werden in die übergebene Liste geladen.
     * Wenn die Datei nicht existiert, wird sie mit leerer "words"-Liste erstellt.
     */
    private void loadFilterWords(List<String> target) {
        // filter.yml sits beside chat.yml in the plugin data folder.
        File filterFile = new File(plugin.getDataFolder(), "filter.yml");

        // On first run the file is only created, not read, so this call adds no words; the caller
        // still appends any words listed in chat.yml.
        if (!filterFile.exists()) {
            // Datei mit YAML-Struktur erstellen
            try {
                plugin.getDataFolder().mkdirs();
                // Schreibe eine minimale YAML-Datei mit leerer words-Liste
                try (FileWriter fw = new FileWriter(filterFile)) {
                    // The example entry is written as a comment, so the created file starts with
                    // no words under the words key.
                    fw.write("# StatusAPI - Wort-Blacklist\n");
                    fw.write("# words:\n");
                    fw.write("#   - beispielwort\n");
                    fw.write("words:\n");
                }
                plugin.getLogger().fine("[ChatModule] filter.yml erstellt.");
            } catch (IOException e) {
                plugin.getLogger().warning("[ChatModule] Konnte filter.yml nicht erstellen: " + e.getMessage());
            }
            // Returning here skips the read below; the new file's words take effect on the next
            // load.
            return;
        }

        // Datei existiert — laden
        try {
            Configuration fc = ConfigurationProvider.getProvider(YamlConfiguration.class).load(filterFile);
            List<?> words = fc.getList("words");
            if (words != null) {
                for (Object o : words) {
                    if (o != null && !o.toString().trim().isEmpty()) {
                        // Each entry is trimmed and lowercased, and blank or null entries are
                        // dropped. Entries are appended to the caller's list, which the caller
                        // cleared beforehand.
                        target.add(o.toString().trim().toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including unreadable YAML, is logged and leaves target holding whatever
            // was added before it.
            plugin.getLogger().warning("[ChatModule] Fehler beim Laden der filter.yml: " + e.getMessage());
        }
    }

    // ── Getter ────────────────────────────────────────────────────────────────

    public Map<String, ChatChannel> getChannels() { return Collections.unmodifiableMap(channels); }
    /**
     * A null id selects the default channel. Other ids are lowercased to match the map keys, so
     * GLOBAL finds global. Unknown ids return null.
     */
    public ChatChannel getChannel(String id) { return channels.get(id == null ? defaultChannel : id.toLowerCase()); }
    /**
     * getOrDefault evaluates its fallback argument first, so the first channel is fetched on every
     * call. After load the map always holds global, so next() has an element. Before load the map
     * is empty and next() throws NoSuchElementException.
     */
    public ChatChannel getDefaultChannel() { return channels.getOrDefault(defaultChannel, channels.values().iterator().next()); }
    public String getDefaultChannelId()  { return defaultChannel; }

    public String  getHelpopFormat()         { return helpopFormat; }
    public String  getHelpopPermission()     { return helpopPermission; }
    public int     getHelpopCooldown()       { return helpopCooldown; }
    public String  getHelpopConfirm()        { return helpopConfirm; }
    public String  getHelpopDiscordWebhook() { return helpopDiscordWebhook; }
    public String  getHelpopTelegramChatId() { return helpopTelegramChatId; }

    public String  getBroadcastFormat()      { return broadcastFormat; }
    public String  getBroadcastPermission()  { return broadcastPermission; }

    public boolean isPmEnabled()             { return pmEnabled; }
    public String  getPmFormatSender()       { return pmFormatSender; }
    public String  getPmFormatReceiver()     { return pmFormatReceiver; }
    public String  getPmFormatSpy()          { return pmFormatSpy; }
    public String  getPmSpyPermission()      { return pmSpyPermission; }

    public boolean isPmRateLimitEnabled()      { return pmRateLimitEnabled; }
    public long    getPmRateLimitWindowMs()    { return pmRateLimitWindowMs; }
    public int     getPmRateLimitMaxActions()  { return pmRateLimitMaxActions; }
    public long    getPmRateLimitBlockMs()     { return pmRateLimitBlockMs; }
    public String  getPmRateLimitMessage()     { return pmRateLimitMessage; }

    public int     getDefaultMuteDuration()  { return defaultMuteDuration; }
    public String  getMutedMessage()         { return mutedMessage; }

    public boolean isEmojiEnabled()          { return emojiEnabled; }
    public boolean isEmojiBedrockSupport()   { return emojiBedrockSupport; }
    public Map<String,String> getEmojiMappings() { return Collections.unmodifiableMap(emojiMappings); }

    public boolean isDiscordEnabled()        { return discordEnabled; }
    public String  getDiscordBotToken()      { return discordBotToken; }
    public String  getDiscordGuildId()       { return discordGuildId; }
    public int     getDiscordPollInterval()  { return discordPollInterval; }
    public String  getDiscordFromFormat()    { return discordFromFormat; }
    public String  getDiscordAdminChannelId(){ return discordAdminChannelId; }
    public String  getDiscordEmbedColor()     { return discordEmbedColor; }
    public String  getDiscordApiUrl()         { return discordApiUrl; }

    public boolean isTelegramEnabled()       { return telegramEnabled; }
    public String  getTelegramBotToken()     { return telegramBotToken; }
    public int     getTelegramPollInterval() { return telegramPollInterval; }
    public String  getTelegramFromFormat()      { return telegramFromFormat; }
    public String  getTelegramAdminChatId()     { return telegramAdminChatId; }
    public int     getTelegramChatTopicId()     { return telegramChatTopicId; }
    public int     getTelegramAdminTopicId()    { return telegramAdminTopicId; }
    public String  getTelegramApiUrl()          { return telegramApiUrl; }

    public boolean isLinkingEnabled()        { return linkingEnabled; }
    public String  getLinkDiscordMessage()   { return linkDiscordMessage; }
    public String  getLinkTelegramMessage()  { return linkTelegramMessage; }
    public String  getLinkSuccessDiscord()   { return linkSuccessDiscord; }
    public String  getLinkSuccessTelegram()  { return linkSuccessTelegram; }
    public String  getLinkBotSuccessDiscord()   { return linkBotSuccessDiscord; }
    public String  getLinkBotSuccessTelegram()  { return linkBotSuccessTelegram; }
    public String  getLinkedDiscordFormat()  { return linkedDiscordFormat; }
    public String  getLinkedTelegramFormat() { return linkedTelegramFormat; }

    public String  getAdminBypassPermission(){ return adminBypassPermission; }
    public String  getAdminNotifyPermission(){ return adminNotifyPermission; }

    // Server-Farben
    public String getServerColor(String serverName) {
        // Lookups ignore case because parseConfig lowercased the keys; null or unlisted servers
        // get serverColorDefault.
        if (serverName == null) return serverColorDefault;
        String c = serverColors.get(serverName.toLowerCase());
        return c != null ? c : serverColorDefault;
    }
    /**
     * A read-only view over the same map instance that parseConfig clears and refills, so it shows
     * the values of the latest load.
     */
    public Map<String,String> getServerColors()     { return Collections.unmodifiableMap(serverColors); }
    public String             getServerColorDefault(){ return serverColorDefault; }

    /**
     * Gibt den konfigurierten Anzeigenamen für einen Server zurück.
     * Fallback: Servername selbst — kein Fehler wenn nicht konfiguriert.
     */
    public String getServerDisplay(String serverName) {
        // Null yields an empty string. An unlisted server yields its name as passed in, keeping
        // its case, so Lobby without a display entry returns Lobby.
        if (serverName == null) return "";
        String d = serverDisplayNames.get(serverName.toLowerCase());
        return d != null ? d : serverName;
    }

    // Chatlog
    public boolean isChatlogEnabled()      { return chatlogEnabled; }
    public int     getChatlogRetentionDays(){ return chatlogRetentionDays; }

    // Reports
    public boolean isReportsEnabled()        { return reportsEnabled; }
    public String  getReportConfirm()        { return reportConfirm; }
    public String  getReportPermission()     { return reportPermission; }
    public String  getReportClosePermission(){ return reportClosePermission; }
    public String  getReportViewPermission() { return reportViewPermission; }
    public int     getReportCooldown()       { return reportCooldown; }
    public String  getReportDiscordWebhook() { return reportDiscordWebhook; }
    public String  getReportTelegramChatId() { return reportTelegramChatId; }
    public boolean isReportWebhookEnabled()  { return reportWebhookEnabled; }

    // Filter
    public ChatFilter.ChatFilterConfig getFilterConfig() { return filterConfig; }

    // Mentions
    public boolean isMentionsEnabled()        { return mentionsEnabled; }
    public String  getMentionsHighlightColor(){ return mentionsHighlightColor; }
    public String  getMentionsSound()         { return mentionsSound; }
    public boolean isMentionsAllowToggle()    { return mentionsAllowToggle; }
    public String  getMentionsNotifyPrefix()      { return mentionsNotifyPrefix; }

    // History
    public int     getHistoryMaxLines()       { return historyMaxLines; }
    public int     getHistoryDefaultLines()   { return historyDefaultLines; }

    // Join/Leave
    public boolean isJoinLeaveEnabled()         { return joinLeaveEnabled; }
    public String  getJoinFormat()              { return joinFormat; }
    public String  getLeaveFormat()             { return leaveFormat; }
    public boolean isVanishShowToAdmins()       { return vanishShowToAdmins; }
    public String  getVanishJoinFormat()        { return vanishJoinFormat; }
    public String  getVanishLeaveFormat()       { return vanishLeaveFormat; }
    public String  getJoinLeaveDiscordWebhook() { return joinLeaveDiscordWebhook; }
    public String  getJoinLeaveTelegramChatId() { return joinLeaveTelegramChatId; }
    public int     getJoinLeaveTelegramThreadId() { return joinLeaveTelegramThreadId; }
}
