/*
 * Runs proxy-wide chat for a BungeeCord plugin. Each ordinary player chat event is cancelled, and
 * its text passes through mute, channel, emoji, filter and mention handling. A formatted line then
 * goes to every eligible online player on one delivery thread before being relayed to the Discord
 * and Telegram bridges. onEnable must run first: it builds the config, the persistence managers,
 * the optional chat log, the report store and the bridges, and registers the listener and every
 * command. Channel choice, chat toggles, cooldowns, last messages and the one-shot bypass live in
 * concurrent maps shared by listeners, commands and the delivery task.
 */
package net.velvator.status.modules.chat;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;
import net.velvator.status.modules.chat.bridge.DiscordBridge;
import net.velvator.status.modules.chat.bridge.TelegramBridge;

public class ChatModule implements net.velvator.status.module.Module, Listener {

    /**
     * Every collaborator field is assigned in onEnable and is null before it runs. chatLogger,
     * reportManager, discordBridge and telegramBridge stay null when their feature is off in the
     * config. The rest of the class tests these fields for null to find out whether a feature is
     * active, so a feature is switched off by leaving its field null.
     */
    private Plugin            plugin;
    private Logger            logger;
    private ChatConfig        config;
    private MuteManager       muteManager;
    private BlockManager      blockManager;
    private PrivateMsgManager pmManager;
    private EmojiParser       emojiParser;
    private ChatFilter        chatFilter;
    private DiscordBridge     discordBridge;
    private TelegramBridge    telegramBridge;
    private ChatLogger        chatLogger;
    private ReportManager     reportManager;
    private AccountLinkManager linkManager;
    /**
     * Single-thread executor created in onEnable. Every chat line is queued here, so delivery and
     * bridging happen one message at a time, in the order processChat submitted them.
     */
    private ExecutorService   chatDelivery;

    /**
     * Holds the channel id each player chats in. Login sets it to the default id, /channel
     * replaces it, and disconnect removes it. Readers use getOrDefault with the default channel
     * id, so a missing entry behaves like the default channel.
     */
    private final Map<UUID, String> playerChannels = new ConcurrentHashMap<>();
    /**
     * Holds players who switched incoming chat off with /chataus. The delivery loop skips them for
     * other players' lines but still shows them their own. Disconnect does not remove entries, so
     * the toggle survives a reconnect until onDisable clears the set.
     */
    private final Set<UUID>         selfChatMuted  = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Holds players who turned off mention notices with /mentions. Their name is still highlighted
     * in the line, but the delivery loop sends them no notice and no action-bar hint. Disconnect
     * removes their entry.
     */
    private final Set<UUID>         mentionsDisabled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Stores the epoch second of each player's last accepted /helpop, compared against
     * config.getHelpopCooldown(). Entries are kept across reconnects and cleared only in
     * onDisable.
     */
    private final Map<UUID, Long>   helpopCooldowns = new ConcurrentHashMap<>();
    /**
     * Stores the epoch second of each player's last stored /report, compared against
     * config.getReportCooldown(). Like the helpop map, it is cleared only in onDisable.
     */
    private final Map<UUID, Long>   reportCooldowns = new ConcurrentHashMap<>();
    // Letzte Nachricht pro Spieler für Report-Kontext
    private final Map<String, String> lastChatMessages = new ConcurrentHashMap<>();
    // Bypass: Spieler deren nächste Nachricht nicht verarbeitet wird
    private final Set<UUID> awaitingInput = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Name prefix that isBedrock checks with startsWith.
     */
    private static final String GEYSER_PREFIX = ".";

    @Override public String getName() { return "ChatModule"; }

    /**
     * Construction order matters here. The executor and config come first because the parser,
     * filter, chat log and bridges all read config values. The listener and the commands are
     * registered last, so no event or command can reach a field that is still null.
     */
    @Override
    public void onEnable(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // Created before anything that can submit work. processChat hands every accepted message
        // to this executor.
        this.chatDelivery = Executors.newSingleThreadExecutor();

        config = new ChatConfig(plugin);
        // load() must run before any getter below. The emoji mappings, filter settings, retention
        // days and bridge flags are all read right after.
        config.load();

        // Mutes are read from the plugin data folder. That way a mute set before a proxy restart
        // still applies to the first chat after it.
        muteManager  = new MuteManager(plugin.getDataFolder(), logger);
        muteManager.load();

        blockManager = new BlockManager(plugin.getDataFolder(), logger);
        blockManager.load();

        // Gets the same blockManager instance that the chat delivery checks. Private messages and
        // public chat therefore consult one block store.
        pmManager    = new PrivateMsgManager(blockManager);

        // Built from a snapshot of the current config. /chatreload replaces this instance rather
        // than updating it.
        emojiParser  = new EmojiParser(config.getEmojiMappings(), config.isEmojiEnabled());

        chatFilter = new ChatFilter(config.getFilterConfig());

        // With the chat log off, chatLogger stays null. processChat then creates no message id, so
        // every recipient gets a plain coloured line with no report button.
        if (config.isChatlogEnabled()) {
            chatLogger = new ChatLogger(
                plugin.getDataFolder(), logger,
                config.getChatlogRetentionDays()
            );
            logger.fine("[ChatModule] Chat-Log aktiviert ("
                + config.getChatlogRetentionDays() + " Tage Aufbewahrung).");
        }

        // A null reportManager disables /report, /reports and /reportclose, the open-report notice
        // at login, and the report button in buildClickableMessage.
        if (config.isReportsEnabled()) {
            reportManager = new ReportManager(plugin.getDataFolder(), logger);
            reportManager.load();
        }

        // Created unconditionally, unlike the bridges. /chatinfo and /unlink call it whether or
        // not any bridge is running.
        linkManager = new AccountLinkManager(plugin.getDataFolder(), logger);
        linkManager.load();

        // Discord-Bridge starten
        if (config.isDiscordEnabled() || config.isReportWebhookEnabled()) {
            // The Discord bridge is also built when only the report webhook is enabled, but it is
            // started, and used for anything but reports, only when Discord chat is enabled.
            discordBridge = new DiscordBridge(plugin, config);
            // The link manager is handed over before start() so the bridge already has it once it
            // begins running.
            discordBridge.setLinkManager(linkManager);
            if (config.isDiscordEnabled()) {
                discordBridge.start();
            }
        }

        // Telegram-Bridge starten
        if (config.isTelegramEnabled()) {
            // Telegram is built only when enabled. Later code therefore checks telegramBridge for
            // null instead of re-reading the Telegram flag.
            telegramBridge = new TelegramBridge(plugin, config);
            telegramBridge.setLinkManager(linkManager);
            telegramBridge.start();
        }

        // Registered only after every manager exists, so onChat, onLogin and onDisconnect never
        // run against unset fields.
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, this);
        // Several command permissions (broadcast, reports, reportclose) are read from config once,
        // while the commands are constructed here. /chatreload does not change those permissions
        // afterwards.
        registerCommands();

        logger.fine("[ChatModule] Aktiviert – " + config.getChannels().size() + " Kanäle geladen.");
    }

    /**
     * shutdown() stops the executor from taking new chat tasks but does not wait for queued ones.
     * The bridges are stopped next, then the mute, block, report and link stores are saved, and
     * the in-memory player maps are emptied.
     */
    @Override
    public void onDisable(Plugin plugin) {
        // Bridges beenden
        if (chatDelivery   != null) chatDelivery.shutdown();
        if (discordBridge  != null) discordBridge.stop();
        if (telegramBridge != null) telegramBridge.stop();

        // Each save is guarded by a null check, so a disable after a failed or partial onEnable
        // does not throw while persisting.
        if (muteManager    != null) muteManager.save();
        if (blockManager   != null) blockManager.save();
        if (reportManager  != null) reportManager.save();
        if (linkManager    != null) linkManager.save();
        playerChannels.clear();
        selfChatMuted.clear();
        helpopCooldowns.clear();
        reportCooldowns.clear();
        lastChatMessages.clear();
    }

    // ── Haupt-Chat-Listener ────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(ChatEvent e) {
        // HIGHEST runs after the lower-priority listeners, so this
        // skips events they already cancelled. Commands and non-player senders pass through
        // untouched.
        if (e.isCancelled()) return;
        // Commands are left alone so the proxy can dispatch them, including this module's own
        // commands.
        if (e.isCommand())    return;
        if (!(e.getSender() instanceof ProxiedPlayer)) return;

        ProxiedPlayer player = (ProxiedPlayer) e.getSender();

        // Spieler hat /chatbypass aktiv – Nachricht soll NUR zum Server gehen
        // ChatEvent wird nicht cancelled → BungeeCord leitet normal weiter
        if (awaitingInput.contains(player.getUniqueId())) {
            awaitingInput.remove(player.getUniqueId()); // Einmalig
            return; // NICHT cancellen → direkt an Server
        }

        // Cancelling stops the proxy from forwarding the raw text to the backend server. The
        // module delivers its own formatted copy to every eligible player instead. From this point
        // any early return in processChat drops the message entirely.
        e.setCancelled(true);
        processChat(player, e.getMessage());
    }

    /**
     * Runs on the event thread. It checks mute, resolves the channel, applies emojis, the filter
     * and mentions, then formats and logs the line. The actual sending is queued on chatDelivery.
     * Every early return discards the message, because onChat has already cancelled the event.
     */
    private void processChat(ProxiedPlayer player, String rawMessage) {
        // Empty or whitespace-only input is dropped silently. Nobody is told, and nothing reaches
        // the server.
        if (rawMessage == null || rawMessage.trim().isEmpty()) return;

        UUID    uuid    = player.getUniqueId();
        // The admin bypass permission skips the mute check, passes filterBypass to the filter, and
        // lets mentions find vanished players.
        boolean isAdmin = player.hasPermission(config.getAdminBypassPermission());

        // ── Mute-Prüfung ─────────────────────────────────────────────────
        if (!isAdmin && muteManager.isMuted(uuid)) {
            // getRemainingTime fills the {time} placeholder in the configured muted message. The
            // muted player is the only one who sees it.
            String remaining = muteManager.getRemainingTime(uuid);
            player.sendMessage(color(config.getMutedMessage().replace("{time}", remaining)));
            return;
        }

        // ── Kanal bestimmen ───────────────────────────────────────────────
        String      channelId = playerChannels.getOrDefault(uuid, config.getDefaultChannelId());
        // An id that no longer resolves falls back to the default channel. The stored choice is
        // not rewritten in that case. For example, a player stored in a channel that a later
        // /chatreload removed still gets their messages delivered through the default channel.
        ChatChannel channel   = config.getChannel(channelId);
        if (channel == null) channel = config.getDefaultChannel();

        // Permission is checked on every message, not only on /channel. A player whose permission
        // was revoked after switching is told so, moved back to the default channel for good, and
        // their message is still sent in the default channel rather than discarded.
        if (channel.hasPermission() && !player.hasPermission(channel.getPermission())) {
            player.sendMessage(color("&cDu hast keine Berechtigung für den Kanal &f"
                    + channel.getName() + "&c."));
            channelId = config.getDefaultChannelId();
            channel   = config.getDefaultChannel();
            playerChannels.put(uuid, channelId);
        }

        // ── Nachricht verarbeiten (Emoji → ChatFilter) ────────────────────
        String message = emojiParser.parse(rawMessage);

        // ── Nachricht filtern ──────────────────────────────────────────────
        boolean hasColorPerm  = player.hasPermission("chat.color");
        boolean hasFormatPerm = player.hasPermission("chat.color.format");
        // Players with the admin bypass permission or the chat.filter.bypass permission skip
        // filtering. The two colour permissions are passed separately, so the filter can keep or
        // strip colour and format codes per player.
        boolean filterBypass  = isAdmin || player.hasPermission("chat.filter.bypass");

        // The player's UUID is passed along with the text, which lets the filter key any
        // per-player state on it. onDisconnect releases that state through chatFilter.cleanup.
        ChatFilter.FilterResponse filterResp = chatFilter.filter(
            uuid, message, filterBypass, hasColorPerm, hasFormatPerm);

        // A BLOCKED result sends the filter's deny reason to the sender alone and ends processing.
        // No log entry, delivery or bridge relay happens.
        if (filterResp.result == ChatFilter.FilterResult.BLOCKED) {
            player.sendMessage(color(filterResp.denyReason));
            return;
        }

        // From here on the filter's output is used, which may differ from the emoji-parsed text.
        // The log, the report context and the bridges all see this version.
        message = filterResp.message;

        // ── Format bauen ──────────────────────────────────────────────────
        String serverName = player.getServer() != null
                ? player.getServer().getInfo().getName() : "Proxy";
        // Prefix and suffix come from LuckPerms, already colour-translated. They are empty strings
        // when LuckPerms or the user is unavailable.
        String prefix     = getLuckPermsPrefix(player);
        String suffix     = getLuckPermsSuffix(player);

        // ── @Mention verarbeiten ───────────────────────────────────────────
        Set<UUID> mentionedPlayers = new HashSet<>();
        String messageWithMentions = message;
        // Mentions work on single-space splits, and the words are rejoined with single spaces. The
        // target name is the whole rest of the word after "@", including any trailing punctuation.
        if (config.isMentionsEnabled()) {
            String[] words = message.split(" ");
            StringBuilder mentionBuilder = new StringBuilder();
            String highlightColor = config.getMentionsHighlightColor();
            for (int wi = 0; wi < words.length; wi++) {
                String word = words[wi];
                // A lone "@" is skipped by the length test, so it is neither looked up nor
                // highlighted.
                if (word.startsWith("@") && word.length() > 1) {
                    String targetName = word.substring(1);
                    // A vanished player counts as offline for non-admins, so a mention does not reveal them.
                    ProxiedPlayer mentioned = findVisiblePlayer(targetName, isAdmin);
                    // Mentioning yourself is ignored. The word stays unhighlighted and you get no
                    // notice.
                    if (mentioned != null && !mentioned.getUniqueId().equals(uuid)) {
                        mentionedPlayers.add(mentioned.getUniqueId());
                        // The word is wrapped in the configured highlight colour followed by &r.
                        // The reset means text after the mention loses any colour set earlier in
                        // the message. For "&ahi @Alex there", the word "there" shows in the
                        // default colour.
                        word = translateColors(highlightColor + word + "&r");
                    }
                }
                mentionBuilder.append(word);
                // A separator goes only between words. That way the rebuilt string has no trailing
                // space added.
                if (wi < words.length - 1) mentionBuilder.append(" ");
            }
            messageWithMentions = mentionBuilder.toString();
        }

        // Update message for format
        final String finalMessage = messageWithMentions;
        // The highlighted text is what recipients see. finalMessage, also the highlighted version,
        // is what the log and the bridges receive.
        String formatted    = buildFormat(channel.getFormat(), serverName,
                prefix, player.getName(), suffix, finalMessage);

        // ── Chat-Log schreiben + ID erzeugen ────────────────────────────────
        String msgId = null;
        // A message id exists only when the chat log is on. The same id is written to the log and
        // decides whether recipients get the clickable version.
        if (chatLogger != null) {
            msgId = chatLogger.generateMessageId();
            chatLogger.log(msgId, serverName, channel.getId(), player.getName(), finalMessage);
        }

        // Letzte Nachricht für Report-Kontext speichern
        lastChatMessages.put(player.getName().toLowerCase(), finalMessage);

        // ── Zustellung (async) ────────────────────────────────────────────
        ChatChannel finalChannel = channel;
        String      finalSenderName = player.getName();
        final String finalMsgId = msgId;

        // Delivery and bridging run on one delivery thread, so lines arrive in the order they were
        // sent; the values they use are fixed into finals before the task. player.getServer() is
        // read again inside the task for local-only channels.
        chatDelivery.execute(() -> {
            // The online list is read when the task runs, not when the message was sent. A player
            // who joins in between therefore also receives the line.
            for (ProxiedPlayer recipient : ProxyServer.getInstance().getPlayers()) {

                // Self-Chat-Mute: Spieler empfängt keine Nachrichten wenn selfChatMuted
                boolean isSelf = recipient.getUniqueId().equals(uuid);
                // A self-muted recipient skips everyone else's lines but still sees their own,
                // which confirms that the message went out.
                if (!isSelf && selfChatMuted.contains(recipient.getUniqueId())) continue;

                // Recipients with the admin bypass permission ignore block lists. Everyone else is
                // checked with canReceive(recipient, sender).
                boolean recipientIsAdmin =
                    recipient.hasPermission(config.getAdminBypassPermission());
                if (!recipientIsAdmin &&
                    !blockManager.canReceive(recipient.getUniqueId(), uuid))
                    continue;
                // Local-only channels deliver only between players on the same backend server
                // name. If either side has no server yet, the recipient is skipped. The sender's
                // server is read again here, so a server switch between sending and delivery uses
                // the new server.
                if (finalChannel.isLocalOnly()) {
                    if (player.getServer() == null || recipient.getServer() == null) continue;
                    if (!player.getServer().getInfo().getName()
                            .equals(recipient.getServer().getInfo().getName())) continue;
                }
                // In a permission channel, recipients without the permission are skipped. The
                // sender is always exempt, so a player still sees their own message.
                if (finalChannel.hasPermission()
                        && !recipient.hasPermission(finalChannel.getPermission())
                        && !recipient.getUniqueId().equals(uuid)) continue;

                // Mention-Benachrichtigung senden
                boolean isMentioned = mentionedPlayers.contains(recipient.getUniqueId())
                    && config.isMentionsEnabled()
                    && !mentionsDisabled.contains(recipient.getUniqueId());

                // The notice and the action-bar hint are sent before the chat line, so a mentioned
                // player sees the alert just ahead of the message that caused it.
                if (isMentioned) {
                    recipient.sendMessage(color(config.getMentionsNotifyPrefix()
                        + "&7" + finalSenderName + " &7hat dich erwähnt!"));
                    sendMentionSound(recipient, config.getMentionsSound());
                }

                // Interaktive Nachricht bauen wenn msgId vorhanden
                if (finalMsgId != null) {
                    recipient.sendMessage(
                        buildClickableMessage(finalMsgId, formatted, finalSenderName));
                } else {
                    recipient.sendMessage(color(formatted));
                }
            }
            // Both relays run once after the loop, on the delivery thread. Bridge order therefore
            // matches in-game chat order, and a slow bridge call delays the next queued message.
            bridgeToDiscord(finalChannel, player.getName(), finalMessage, serverName);
            bridgeToTelegram(finalChannel, player.getName(), finalMessage, serverName);
        });
    }

    // ── Login / Logout ─────────────────────────────────────────────────────
    @EventHandler
    public void onLogin(PostLoginEvent e) {
        // Any earlier channel choice is overwritten here. Every session starts in the default
        // channel.
        ProxiedPlayer player = e.getPlayer();
        UUID uuid = player.getUniqueId();
        playerChannels.put(uuid, config.getDefaultChannelId());

        // Everything else in login handling is delayed by two seconds. Once the initial backend
        // connection completes, broadcastJoinLeave can find a server name instead of falling back
        // to the network label.
        plugin.getProxy().getScheduler().schedule(plugin, () -> {
            // A player who leaves within the delay gets no join broadcast and no report notice.
            // Their leave message is still sent from onDisconnect.
            if (!player.isConnected()) return;
            if (config.isJoinLeaveEnabled()) broadcastJoinLeave(player, true);
            // Offene Reports für Admins anzeigen
            if (reportManager != null &&
                (player.hasPermission(config.getAdminNotifyPermission()) ||
                 player.hasPermission(config.getAdminBypassPermission()))) {
                // Only admins are told about open reports, and only when at least one is open.
                // With a count of zero they see nothing.
                int count = reportManager.getOpenCount();
                if (count > 0) {
                    player.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                    player.sendMessage(color("&c&l⚑ OFFENE REPORTS &8| &f" + count + " ausstehend"));
                    player.sendMessage(color("&7Tippe &f/reports &7für eine Übersicht."));
                    player.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                }
            }
        }, 2L, TimeUnit.SECONDS);
    }

    /**
     * The leave broadcast comes first so it can still read vanish state and the player's server.
     * After it, per-player chat state is dropped. selfChatMuted and the cooldown maps are not
     * touched, so those carry over to the next session.
     */
    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent e) {
        ProxiedPlayer player = e.getPlayer();
        UUID uuid = player.getUniqueId();
        // Join/Leave broadcast BEFORE removing vanish state
        if (config.isJoinLeaveEnabled()) broadcastJoinLeave(player, false);
        // Releases whatever per-player state the current filter keeps for this UUID. Without this
        // it would build up for every player who ever chatted.
        chatFilter.cleanup(uuid);
        playerChannels.remove(uuid);
        mentionsDisabled.remove(uuid);
        awaitingInput.remove(uuid);
        VanishProvider.cleanup(uuid);
    }

    // ── Join/Leave-Nachricht senden ─────────────────────────────────────────
    private void broadcastJoinLeave(ProxiedPlayer player, boolean isJoin) {
        // Both the normal and the vanish version are built up front. The vanish state then
        // decides, per recipient, which one is sent, if any.
        boolean isVanished = VanishProvider.isVanished(player);
        String prefix    = getLuckPermsPrefix(player);
        String suffix    = getLuckPermsSuffix(player);
        // With a server, the configured display name for that server is used. Without one, the
        // fixed label "Netzwerk" fills {server}.
        String server    = player.getServer() != null
            ? config.getServerDisplay(player.getServer().getInfo().getName())
            : "Netzwerk";

        String normalFormat  = isJoin ? config.getJoinFormat()        : config.getLeaveFormat();
        String vanishFormat  = isJoin ? config.getVanishJoinFormat()  : config.getVanishLeaveFormat();

        // Missing prefixes or suffixes become empty strings. That way the placeholders never print
        // "null".
        String normalMsg = normalFormat
            .replace("{player}", player.getName())
            .replace("{prefix}", prefix != null ? prefix : "")
            .replace("{suffix}", suffix != null ? suffix : "")
            .replace("{server}", server);
        String vanishMsg = vanishFormat
            .replace("{player}", player.getName())
            .replace("{prefix}", prefix != null ? prefix : "")
            .replace("{suffix}", suffix != null ? suffix : "")
            .replace("{server}", server);

        // The subject never gets their own join or leave line.
        for (ProxiedPlayer recipient : ProxyServer.getInstance().getPlayers()) {
            if (recipient.getUniqueId().equals(player.getUniqueId())) continue;
            // Join and leave counts either admin permission, unlike chat delivery, which checks
            // only the bypass permission.
            boolean recipientIsAdmin =
                recipient.hasPermission(config.getAdminBypassPermission()) ||
                recipient.hasPermission(config.getAdminNotifyPermission());
            // A vanished player's join or leave reaches only admins, and only when
            // vanish-show-to-admins is on. Everyone else gets nothing, not even the normal
            // message.
            if (isVanished) {
                // Vanished player: only admins who have vanish-show-to-admins enabled see it
                if (recipientIsAdmin && config.isVanishShowToAdmins()) {
                    recipient.sendMessage(color(vanishMsg));
                }
            } else {
                recipient.sendMessage(color(normalMsg));
            }
        }

        // Vanished joins and leaves are marked JOIN(V) and LEAVE(V) in dark grey on the console,
        // while normal ones use grey. The console always gets a line, whatever the vanish state.
        String logMsg = isVanished
            ? "[ChatModule] " + (isJoin ? "JOIN(V)" : "LEAVE(V)") + " " + player.getName()
            : "[ChatModule] " + (isJoin ? "JOIN" : "LEAVE") + " " + player.getName();
        ProxyServer.getInstance().getConsole().sendMessage(color(isVanished ? "&8" + logMsg : "&7" + logMsg));

        // ── Join/Leave Discord & Telegram-Bridge ─────────────────────────────
        if (!isVanished) {
            // & codes are translated first and then stripped. Both the raw & codes and any
            // section-sign codes from the LuckPerms prefix are removed before the text leaves the
            // game.
            String cleanMsg = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', normalMsg));
            // Join and leave go to Discord only when Discord chat is enabled and a dedicated
            // webhook is set. A bridge built only for reports sends none.
            if (discordBridge != null && config.isDiscordEnabled() && !config.getJoinLeaveDiscordWebhook().isEmpty()) {
                discordBridge.sendToDiscord(config.getJoinLeaveDiscordWebhook(), player.getName(), cleanMsg, null);
            }
            // Telegram needs only a configured chat id, because telegramBridge exists only when
            // Telegram is enabled. The thread id from config picks the topic.
            if (telegramBridge != null && !config.getJoinLeaveTelegramChatId().isEmpty()) {
                telegramBridge.sendToTelegram(config.getJoinLeaveTelegramChatId(),
                    config.getJoinLeaveTelegramThreadId(), cleanMsg);
            }
        }
    }

    // ── Commands ────────────────────────────────────────────────────────────
    private void registerCommands() {

        // /channel, /ch, /kanal
        Command chCmd = new Command("channel", null, "ch", "kanal") {
            // /channel with no argument lists every configured channel. Channels the player may
            // not use are marked as lacking permission. Channels the player can use get a check
            // mark only on the active one.
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) { sender.sendMessage(color("&cNur Spieler!")); return; }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                if (args.length == 0) {
                    p.sendMessage(color("&8▸ &eVerfügbare Kanäle:"));
                    for (ChatChannel ch : config.getChannels().values()) {
                        boolean hasPerm = !ch.hasPermission() || p.hasPermission(ch.getPermission());
                        // The active channel is found with the same getOrDefault fallback as
                        // processChat. So a player with no stored entry sees the default channel
                        // marked.
                        String active = ch.getId().equals(playerChannels.getOrDefault(p.getUniqueId(), config.getDefaultChannelId())) ? " &a✔" : "";
                        p.sendMessage(color("  " + ch.getFormattedTag() + " &f" + ch.getName()
                                + (hasPerm ? active : " &8(keine Berechtigung)")));
                    }
                    return;
                }
                // The argument is lowercased before lookup, while the not-found message echoes the
                // player's original spelling.
                String target = args[0].toLowerCase();
                ChatChannel ch = config.getChannel(target);
                if (ch == null)   { p.sendMessage(color("&cKanal &f" + args[0] + " &cnicht gefunden.")); return; }
                if (ch.hasPermission() && !p.hasPermission(ch.getPermission())) {
                    p.sendMessage(color("&cDu hast keine Berechtigung für diesen Kanal.")); return;
                }
                // The choice lasts until disconnect, when onDisconnect removes it, or until a
                // permission loss in processChat moves the player back.
                playerChannels.put(p.getUniqueId(), ch.getId());
                p.sendMessage(color("&aKanal gewechselt: " + ch.getFormattedTag() + " &a" + ch.getName()));
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, chCmd);

        // /helpop
        Command helpop = new Command("helpop") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) { sender.sendMessage(color("&cNur Spieler!")); return; }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                if (args.length == 0) { p.sendMessage(color("&cBenutzung: /helpop <Nachricht>")); return; }
                // Cooldowns are counted in whole seconds. With a cooldown of 60, a last use at
                // 1000 and now 1030, the player is told to wait 30 seconds. At 1060 the request is
                // accepted.
                long now      = System.currentTimeMillis() / 1000;
                Long last     = helpopCooldowns.get(p.getUniqueId());
                if (last != null && (now - last) < config.getHelpopCooldown()) {
                    long wait = config.getHelpopCooldown() - (now - last);
                    p.sendMessage(color("&cBitte warte noch &f" + wait + "s &cvor dem nächsten HelpOp.")); return;
                }
                // The cooldown is stamped before the message is sent. Even a request no one with
                // permission can read starts the wait.
                helpopCooldowns.put(p.getUniqueId(), now);
                String msg     = String.join(" ", args);
                String server  = p.getServer() != null ? p.getServer().getInfo().getName() : "Proxy";
                // The key and value pairs fill {player}, {server} and {message} in that order.
                // Because the message comes last, placeholder text the player types inside it
                // stays literal.
                String formatted = buildSimpleFormat(config.getHelpopFormat(),
                    "player", p.getName(), "server", server, "message", msg);

                // Only holders of the helpop permission receive the request. The sender sees the
                // formatted text only if they hold that permission too, and otherwise gets just
                // the confirmation.
                for (ProxiedPlayer op : ProxyServer.getInstance().getPlayers())
                    if (op.hasPermission(config.getHelpopPermission()))
                        op.sendMessage(color(formatted));

                // Konsolen-Log
                ProxyServer.getInstance().getConsole().sendMessage(color(formatted));

                p.sendMessage(color(config.getHelpopConfirm()));

                // ── Discord-Bridge ───────────────────────────────────────────
                if (discordBridge != null && config.isDiscordEnabled() && !config.getHelpopDiscordWebhook().isEmpty()) {
                    // The embed colour is given as a hex string. The helpop goes to its own
                    // webhook, and only while Discord chat is enabled.
                    discordBridge.sendEmbedToDiscord(config.getHelpopDiscordWebhook(),
                        "🆘 HelpOp von " + p.getName() + " (" + server + ")",
                        msg, "FFAA00");
                }
                // ── Telegram-Bridge ──────────────────────────────────────────
                if (telegramBridge != null && !config.getHelpopTelegramChatId().isEmpty()) {
                    telegramBridge.sendFormattedToTelegram(config.getHelpopTelegramChatId(),
                        "🆘 HelpOp: " + p.getName() + " @" + server, msg);
                }
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, helpop);

        // /msg, /tell, /w, /whisper
        Command msgCmd = new Command("msg", null, "tell", "w", "whisper") {
            @Override public void execute(CommandSender sender, String[] args) {
                // The disabled check runs before the sender check. The console therefore also gets
                // the disabled message instead of the players-only one.
                if (!config.isPmEnabled()) {
                    sender.sendMessage(color("&cPrivat-Nachrichten sind deaktiviert.")); return;
                }
                if (!(sender instanceof ProxiedPlayer)) { sender.sendMessage(color("&cNur Spieler!")); return; }
                if (args.length < 2) { sender.sendMessage(color("&cBenutzung: /msg <Spieler> <Nachricht>")); return; }
                ProxiedPlayer from = (ProxiedPlayer) sender;
                boolean fromIsAdmin = from.hasPermission(config.getAdminBypassPermission());
                // Vanished targets look offline to non-admin senders, with the same not-found text
                // as a real miss, so /msg cannot be used to probe for hidden players.
                ProxiedPlayer to  = findVisiblePlayer(args[0], fromIsAdmin);
                if (to == null || !to.isConnected()) {
                    from.sendMessage(color("&cSpieler &f" + args[0] + " &cnicht gefunden.")); return;
                }
                // Everything after the name is joined with single spaces. "/msg Alex hi there"
                // sends "hi there" to Alex.
                String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                // pmManager gets the config and the admin bypass permission. Delivery rules,
                // including the block lists it shares with public chat, are applied there.
                pmManager.send(from, to, message, config, config.getAdminBypassPermission());
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, msgCmd);

        // /r, /reply, /antwort
        Command replyCmd = new Command("r", null, "reply", "antwort") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!config.isPmEnabled()) {
                    sender.sendMessage(color("&cPrivat-Nachrichten sind deaktiviert.")); return;
                }
                if (!(sender instanceof ProxiedPlayer)) { sender.sendMessage(color("&cNur Spieler!")); return; }
                if (args.length == 0) { sender.sendMessage(color("&cBenutzung: /r <Nachricht>")); return; }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                // All arguments form the reply. The target is chosen inside pmManager, not from
                // the arguments.
                pmManager.reply(p, String.join(" ", args), config, config.getAdminBypassPermission());
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, replyCmd);

        // /ignore, /block
        Command ignoreCmd = new Command("ignore", null, "block") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) { sender.sendMessage(color("&cNur Spieler!")); return; }
                if (args.length == 0) { sender.sendMessage(color("&cBenutzung: /ignore <Spieler>")); return; }
                ProxiedPlayer p      = (ProxiedPlayer) sender;
                // Only online players can be ignored, because the target is looked up among
                // connected players by name. Holders of the admin bypass permission cannot be
                // ignored at all.
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                if (target == null)    { p.sendMessage(color("&cSpieler nicht gefunden.")); return; }
                if (target.hasPermission(config.getAdminBypassPermission())) {
                    p.sendMessage(color("&cAdmins können nicht ignoriert werden.")); return;
                }
                // Ignoring someone twice is refused with a message rather than stored again.
                if (blockManager.isBlocked(p.getUniqueId(), target.getUniqueId())) {
                    p.sendMessage(color("&cDu hast &f" + target.getName() + " &cbereits ignoriert.")); return;
                }
                blockManager.block(p.getUniqueId(), target.getUniqueId());
                p.sendMessage(color("&aDu ignorierst jetzt &f" + target.getName() + "&a."));
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, ignoreCmd);

        // /unignore, /unblock
        Command unignoreCmd = new Command("unignore", null, "unblock") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) { sender.sendMessage(color("&cNur Spieler!")); return; }
                if (args.length == 0) { sender.sendMessage(color("&cBenutzung: /unignore <Spieler>")); return; }
                ProxiedPlayer p      = (ProxiedPlayer) sender;
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                // Unignoring also needs the target online. A block on a player who is currently
                // offline cannot be lifted with this command.
                if (target == null)    { p.sendMessage(color("&cSpieler nicht online.")); return; }
                if (!blockManager.isBlocked(p.getUniqueId(), target.getUniqueId())) {
                    p.sendMessage(color("&cDu hast diesen Spieler nicht ignoriert.")); return;
                }
                blockManager.unblock(p.getUniqueId(), target.getUniqueId());
                // The confirmation echoes the name as typed, not the target's canonical name.
                p.sendMessage(color("&aIgnore für &f" + args[0] + " &aaufgehoben."));
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, unignoreCmd);

        // /chatmute, /gmute — Spieler vom Chat ausschließen
        Command muteCmd = new Command("chatmute", "chat.mute", "gmute") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (args.length == 0) {
                    sender.sendMessage(color("&cBenutzung: /chatmute <Spieler> [Minuten]"));
                    return;
                }
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                if (target == null) {
                    sender.sendMessage(color("&cSpieler &f" + args[0] + " &cist nicht online."));
                    return;
                }
                if (target.hasPermission(config.getAdminBypassPermission())) {
                    sender.sendMessage(color("&cDieser Spieler kann nicht gemutet werden."));
                    return;
                }
                // Durations are in minutes. "/chatmute Alex" uses the configured default.
                // "/chatmute Alex 15" is reported as 15 Minuten, and "/chatmute Alex 0" or any
                // negative number as permanent. Non-numeric input is rejected before any mute is
                // stored.
                int duration = config.getDefaultMuteDuration();
                if (args.length >= 2) {
                    try { duration = Integer.parseInt(args[1]); }
                    catch (NumberFormatException ex) {
                        sender.sendMessage(color("&cUngültige Dauer. Bitte Zahl eingeben."));
                        return;
                    }
                }
                muteManager.mute(target.getUniqueId(), duration);
                String durationStr = duration <= 0 ? "permanent" : duration + " Minuten";
                target.sendMessage(color("&cDu wurdest für " + durationStr + " stummgeschaltet."));
                sender.sendMessage(color("&a" + target.getName() + " wurde für " + durationStr + " gemutet."));
                // The issuer is named if they are a player and reported as console otherwise. Only
                // holders of the notify permission see the line, which may include the issuer.
                notifyAdmins("&8[&cMute&8] &f" + (sender instanceof ProxiedPlayer ? sender.getName() : "Konsole")
                    + " &7hat &f" + target.getName() + " &7für &f" + durationStr + " &7gemutet.");
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, muteCmd);

        // /chatunmute, /gunmute
        Command unmuteCmd = new Command("chatunmute", "chat.mute", "gunmute") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (args.length == 0) {
                    sender.sendMessage(color("&cBenutzung: /chatunmute <Spieler>"));
                    return;
                }
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                if (target == null) {
                    sender.sendMessage(color("&cSpieler nicht online."));
                    return;
                }
                // Unmuting a player who is not muted is refused. No stored state changes and no
                // notices go out.
                if (!muteManager.isMuted(target.getUniqueId())) {
                    sender.sendMessage(color("&cDieser Spieler ist nicht gemutet."));
                    return;
                }
                muteManager.unmute(target.getUniqueId());
                target.sendMessage(color("&aDeine Stummschaltung wurde aufgehoben."));
                sender.sendMessage(color("&a" + target.getName() + " wurde entmutet."));
                notifyAdmins("&8[&aUnmute&8] &f" + (sender instanceof ProxiedPlayer ? sender.getName() : "Konsole")
                    + " &7hat &f" + target.getName() + " &7entmutet.");
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, unmuteCmd);

        // /chataus, /togglechat, /chaton, /chatoff — Eigenen Chat ein-/ausschalten (kein Permission)
        Command selfMuteCmd = new Command("chataus", null, "togglechat", "chaton", "chatoff") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage(color("&cNur Spieler!")); return;
                }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                if (selfChatMuted.contains(p.getUniqueId())) {
                    selfChatMuted.remove(p.getUniqueId());
                    p.sendMessage(color("&aChat &l✔ eingeschaltet."));
                } else {
                    selfChatMuted.add(p.getUniqueId());
                    p.sendMessage(color("&cChat &l✘ ausgeschaltet. &7Mit &f/chataus &7wieder einschalten."));
                }
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, selfMuteCmd);

        // /broadcast, /bc, /alert
        Command broadcastCmd = new Command("broadcast", config.getBroadcastPermission(),
                "bc", "alert") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (args.length == 0) {
                    sender.sendMessage(color("&cBenutzung: /broadcast <Nachricht>")); return;
                }
                String message = String.join(" ", args);
                // Only {message} is replaced, and the text is coloured by color(). & codes typed
                // by the sender therefore show as colours in game, while the bridge copies below
                // get the same text with the codes stripped.
                String formatted = config.getBroadcastFormat().replace("{message}", message);
                // An alle Spieler senden
                ProxyServer.getInstance().broadcast(color(formatted));
                // Discord Admin-Channel
                if (discordBridge != null && config.isDiscordEnabled() && !config.getDiscordAdminChannelId().isEmpty()) {
                    // The broadcast reaches the Discord admin channel only while Discord chat is
                    // enabled and an admin channel id is set.
                    discordBridge.sendToChannel(config.getDiscordAdminChannelId(),
                        "📢 **Broadcast:** " + ChatColor.stripColor(
                            ChatColor.translateAlternateColorCodes('&', message)));
                }
                // Telegram Admin-Thread
                if (telegramBridge != null && !config.getTelegramAdminChatId().isEmpty()) {
                    telegramBridge.sendFormattedToTelegram(config.getTelegramAdminChatId(),
                        "📢 Broadcast", ChatColor.stripColor(
                            ChatColor.translateAlternateColorCodes('&', message)));
                }
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, broadcastCmd);

        // /emoji, /emojis
        Command emojiCmd = new Command("emoji", null, "emojis") {
            @Override public void execute(CommandSender sender, String[] args) {
                // This command has no sender check and no permission, so the console can list
                // emojis too.
                sender.sendMessage(color(emojiParser.buildEmojiList()));
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, emojiCmd);

        // /socialspy, /spy
        Command spyCmd = new Command("socialspy", "chat.socialspy", "spy") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage(color("&cNur Spieler!")); return;
                }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                // toggleSpy returns the state after the toggle, and the message is chosen from it.
                boolean now = pmManager.toggleSpy(p.getUniqueId());
                p.sendMessage(color(now ? "&aSocial-Spy aktiviert." : "&cSocial-Spy deaktiviert."));
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, spyCmd);

        // /chatreload
        Command reloadCmd = new Command("chatreload", "chat.admin.bypass") {
            @Override public void execute(CommandSender sender, String[] args) {
                // Only the config, the emoji parser and the filter are rebuilt. The bridges,
                // stores, chat log and command permissions keep their startup settings. The new
                // filter starts with none of the per-player state the old instance held.
                config.load();
                emojiParser = new EmojiParser(config.getEmojiMappings(), config.isEmojiEnabled());
                chatFilter  = new ChatFilter(config.getFilterConfig());
                sender.sendMessage(color("&aChat-Konfiguration neu geladen."));
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, reloadCmd);

        // /chatinfo <Spieler> — Chat-Status- und Account-Info für Admins
        Command chatInfoCmd = new Command("chatinfo", "chat.admin.bypass") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (args.length == 0) {
                    sender.sendMessage(color("&cBenutzung: /chatinfo <Spieler>")); return;
                }
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                if (target == null) {
                    sender.sendMessage(color("&cSpieler &f" + args[0] + " &cnicht online.")); return;
                }
                UUID tUUID = target.getUniqueId();
                String tServer = target.getServer() != null
                    ? target.getServer().getInfo().getName() : "Proxy";
                // The channel is shown with the same default fallback processChat uses. An id that
                // no longer exists is printed raw instead of with a tag.
                String channelId = playerChannels.getOrDefault(tUUID, config.getDefaultChannelId());
                ChatChannel ch = config.getChannel(channelId);
                String channelName = ch != null
                    ? ch.getFormattedTag() + " &f" + ch.getName() : "&f" + channelId;
                String muteStatus = muteManager.isMuted(tUUID)
                    ? "&cJa &8(noch: &f" + muteManager.getRemainingTime(tUUID) + "&8)"
                    : "&aKein";
                // The set returned by getBlockedBy for the target is listed. Its size is printed
                // first, then one line per entry.
                Set<UUID> blocked = blockManager.getBlockedBy(tUUID);
                AccountLinkManager.LinkedAccount link = linkManager.getByUUID(tUUID);
                // A link entry whose Discord id is empty counts as not linked. The Telegram check
                // below follows the same rule.
                String discordInfo = (link != null && !link.discordUserId.isEmpty())
                    ? "&a" + link.discordUsername + " &8("+link.discordUserId+")"
                    : "&7Nicht verknüpft";
                String telegramInfo = (link != null && !link.telegramUserId.isEmpty())
                    ? "&a" + link.telegramUsername + " &8("+link.telegramUserId+")"
                    : "&7Nicht verknüpft";
                String vanishStatus = VanishProvider.isVanished(target) ? "&eJa" : "&aKein";

                sender.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                sender.sendMessage(color("&eChatInfo: &f" + target.getName() + " &8@ &7" + tServer));
                sender.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                sender.sendMessage(color("&7Kanal:       " + channelName));
                sender.sendMessage(color("&7Mute:        " + muteStatus));
                sender.sendMessage(color("&7Chat-aus:    " +
                    (selfChatMuted.contains(tUUID) ? "&cJa" : "&aKein")));
                sender.sendMessage(color("&7Mentions:    " +
                    (mentionsDisabled.contains(tUUID) ? "&cDeaktiviert" : "&aAktiv")));
                sender.sendMessage(color("&7Vanish:      " + vanishStatus));
                sender.sendMessage(color("&7Blockiert:   &f" + blocked.size() + " Spieler"));
                if (!blocked.isEmpty()) {
                    for (UUID bUUID : blocked) {
                        ProxiedPlayer bp = ProxyServer.getInstance().getPlayer(bUUID);
                        // Offline entries are shown as the first eight characters of their UUID
                        // followed by dots. Online entries show the player name.
                        String bName = bp != null ? bp.getName() : bUUID.toString().substring(0, 8) + "...";
                        sender.sendMessage(color("  &8- &7" + bName));
                    }
                }
                sender.sendMessage(color("&7Discord:     " + discordInfo));
                sender.sendMessage(color("&7Telegram:    " + telegramInfo));
                sender.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, chatInfoCmd);

        // /chathist <Spieler> [Zeilen] — Chat-Log anzeigen
        Command chatHistCmd = new Command("chathist", "chat.admin.bypass") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (chatLogger == null) {
                    sender.sendMessage(color("&cChat-Log ist deaktiviert.")); return;
                }
                String playerFilter = null;
                int lines = config.getHistoryDefaultLines();
                // The first argument is tried as a line count, and if it is not a number it
                // becomes the player filter. "/chathist 20" shows 20 lines of everyone. "/chathist
                // Alex 50" with a maximum of 30 shows Alex's last 30 lines.
                if (args.length >= 1) {
                    // Ersten Arg als Spieler oder Zahl interpretieren
                    try { lines = Math.min(Integer.parseInt(args[0]), config.getHistoryMaxLines()); }
                    catch (NumberFormatException ex) { playerFilter = args[0]; }
                }
                // A second argument only sets the count. A non-numeric second argument is ignored
                // and the earlier value kept.
                if (args.length >= 2) {
                    try { lines = Math.min(Integer.parseInt(args[1]), config.getHistoryMaxLines()); }
                    catch (NumberFormatException ex) { /* ignore */ }
                }
                final String finalFilter = playerFilter;
                final int finalLines = lines;
                // The log is read from disk on the scheduler's async pool so file access stays off
                // the command thread. The header and lines are sent from that pool once reading
                // finishes.
                plugin.getProxy().getScheduler().runAsync(plugin, () -> {
                    List<String> history =
                        chatLogger.readLastLines(finalFilter, finalLines);
                    sender.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                    sender.sendMessage(color("&eChatHistory &8| &f" + history.size() + " Zeilen"
                        + (finalFilter != null ? " &8| &7Spieler: &f" + finalFilter : "")));
                    sender.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                    if (history.isEmpty()) {
                        sender.sendMessage(color("&7Keine Einträge gefunden."));
                    } else {
                        for (String line : history) {
                            sender.sendMessage(color("&8" + line));
                        }
                    }
                    sender.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                });
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, chatHistCmd);

        // /mentions, /mention — Mention-Benachrichtigungen ein-/ausschalten
        Command mentionsCmd = new Command("mentions", null, "mention") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage(color("&cNur Spieler!")); return;
                }
                // The two config checks run before the toggle, so nothing changes when mentions
                // are globally off or when toggling is not allowed.
                if (!config.isMentionsEnabled()) {
                    sender.sendMessage(color("&cMentions sind deaktiviert.")); return;
                }
                if (!config.isMentionsAllowToggle()) {
                    sender.sendMessage(color("&cDas Deaktivieren von Mentions ist nicht erlaubt.")); return;
                }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                if (mentionsDisabled.contains(p.getUniqueId())) {
                    mentionsDisabled.remove(p.getUniqueId());
                    p.sendMessage(color("&aMentions &l✔ &aaktiviert. Du wirst benachrichtigt wenn jemand @"
                        + p.getName() + " schreibt."));
                } else {
                    mentionsDisabled.add(p.getUniqueId());
                    p.sendMessage(color("&cMentions &l✘ &cdeaktiviert. Du wirst nicht mehr benachrichtigt."));
                }
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, mentionsCmd);

        // /chatbypass, /cbp — Nächste Chat-Nachricht direkt an Server senden (kein Plugin-Processing)
        Command bypassCmd = new Command("chatbypass", null, "cbp") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage(color("&cNur Spieler!")); return;
                }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                // The flag is one-shot. onChat consumes it on the next non-command chat line and
                // lets that line through to the server untouched. Running the command again before
                // chatting clears it, and disconnect clears it too.
                if (awaitingInput.contains(p.getUniqueId())) {
                    awaitingInput.remove(p.getUniqueId());
                    p.sendMessage(color("&aChatModule &l✔ &aaktiv."));
                } else {
                    awaitingInput.add(p.getUniqueId());
                    p.sendMessage(color("&eChatModule &l⏸ &eüberbrückt. &7Nächste Nachricht geht direkt an den Server."));
                    p.sendMessage(color("&7Mit &f/chatbypass &7wieder einschalten."));
                }
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, bypassCmd);

        // /discordlink, /dlink — Discord-Account verknüpfen
        Command discordLinkCmd = new Command("discordlink", null, "dlink") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage(color("&cNur Spieler!")); return;
                }
                if (!config.isDiscordEnabled()) {
                    sender.sendMessage(color("&cDiscord ist nicht aktiviert.")); return;
                }
                if (!config.isLinkingEnabled()) {
                    sender.sendMessage(color("&cAccount-Verknüpfung ist deaktiviert.")); return;
                }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                // The token is tied to the player's UUID and name for the "discord" side. The
                // player is then told to send it to the bot.
                String token = linkManager.generateToken(p.getUniqueId(), p.getName(), "discord");
                p.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                p.sendMessage(color("&9&lDiscord-Verknüpfung"));
                p.sendMessage(color("&7Schreibe dem Bot auf Discord:"));
                p.sendMessage(color("&f!link &b" + token));
                p.sendMessage(color("&7Token gültig für &f10 Minuten&7."));
                p.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, discordLinkCmd);

        // /telegramlink, /tlink — Telegram-Account verknüpfen
        Command telegramLinkCmd = new Command("telegramlink", null, "tlink") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage(color("&cNur Spieler!")); return;
                }
                if (!config.isTelegramEnabled()) {
                    sender.sendMessage(color("&cTelegram ist nicht aktiviert.")); return;
                }
                if (!config.isLinkingEnabled()) {
                    sender.sendMessage(color("&cAccount-Verknüpfung ist deaktiviert.")); return;
                }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                // Same flow as the Discord link, but the token is issued for "telegram" and the
                // bot instruction uses /link.
                String token = linkManager.generateToken(p.getUniqueId(), p.getName(), "telegram");
                p.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                p.sendMessage(color("&3&lTelegram-Verknüpfung"));
                p.sendMessage(color("&7Schreibe dem Bot auf Telegram:"));
                p.sendMessage(color("&f/link &b" + token));
                p.sendMessage(color("&7Token gültig für &f10 Minuten&7."));
                p.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, telegramLinkCmd);

        // /unlink — Verknüpfungen aufheben
        Command unlinkCmd = new Command("unlink") {
            @Override public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage(color("&cNur Spieler!")); return;
                }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                if (args.length == 0) {
                    p.sendMessage(color("&cBenutzung: /unlink <discord|telegram|all>")); return;
                }
                // The sub-command is matched case-insensitively. Anything other than the three
                // words prints the usage line.
                switch (args[0].toLowerCase()) {
                    case "discord":
                        if (linkManager.unlinkDiscord(p.getUniqueId())) {
                            p.sendMessage(color("&aDiscord-Verknüpfung aufgehoben."));
                        } else {
                            p.sendMessage(color("&cKein Discord-Account verknüpft."));
                        }
                        break;
                    case "telegram":
                        if (linkManager.unlinkTelegram(p.getUniqueId())) {
                            p.sendMessage(color("&aTelegram-Verknüpfung aufgehoben."));
                        } else {
                            p.sendMessage(color("&cKein Telegram-Account verknüpft."));
                        }
                        break;
                    case "all":
                        // Both unlink calls run before the result is checked. "all" removes
                        // whichever links exist, and reports success when at least one was
                        // removed.
                        boolean d = linkManager.unlinkDiscord(p.getUniqueId());
                        boolean t = linkManager.unlinkTelegram(p.getUniqueId());
                        if (d || t) {
                            p.sendMessage(color("&aAlle Verknüpfungen aufgehoben."));
                        } else {
                            p.sendMessage(color("&cKeine Verknüpfungen vorhanden."));
                        }
                        break;
                    default:
                        p.sendMessage(color("&cBenutzung: /unlink <discord|telegram|all>"));
                }
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, unlinkCmd);

        // /report <Spieler> <Grund> — Spieler reporten
        Command reportCmd = new Command("report") {
            @Override public void execute(CommandSender sender, String[] args) {
                // Checks run in this order: system disabled, console sender, permission, argument
                // count, cooldown. A null or empty report permission means anyone may report.
                if (reportManager == null) {
                    sender.sendMessage(color("&cDas Report-System ist deaktiviert.")); return;
                }
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage(color("&cNur Spieler!")); return;
                }
                // Permission-Check
                String reqPerm = config.getReportPermission();
                if (reqPerm != null && !reqPerm.isEmpty()
                        && !sender.hasPermission(reqPerm)) {
                    sender.sendMessage(color("&cDu hast keine Berechtigung für /report.")); return;
                }
                if (args.length < 2) {
                    sender.sendMessage(color("&cBenutzung: /report <Spieler> <Grund>")); return;
                }
                ProxiedPlayer p = (ProxiedPlayer) sender;
                // Cooldown prüfen
                long now = System.currentTimeMillis() / 1000;
                Long last = reportCooldowns.get(p.getUniqueId());
                // The cooldown is stamped only at the end, after the report is stored and relayed.
                // A rejected attempt does not start the wait.
                if (last != null && (now - last) < config.getReportCooldown()) {
                    long wait = config.getReportCooldown() - (now - last);
                    p.sendMessage(color("&cBitte warte noch &f" + wait + "s &cvor dem nächsten Report.")); return;
                }
                String reportedName = args[0];
                String reason       = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                String server       = p.getServer() != null ? p.getServer().getInfo().getName() : "Proxy";
                // Context is the last message the named player sent through processChat, looked up
                // by the lowercased typed name. If they have not chatted since the module was
                // enabled, the fixed placeholder text is stored instead.
                String msgContext   = lastChatMessages.getOrDefault(
                    reportedName.toLowerCase(), "(keine Chat-Nachricht bekannt)");

                // Report speichern
                String reportId = reportManager.createReport(
                    p.getName(), p.getUniqueId(),
                    reportedName, server, msgContext, reason);

                // Chat-Log
                if (chatLogger != null) {
                    // The report goes into the chat log with its report id as the message id and
                    // "report" as the channel id, so it sits in the history next to normal chat.
                    String logMsg = "[REPORT] Reporter: " + p.getName()
                        + ", Gemeldet: " + reportedName
                        + ", Grund: " + reason
                        + " | Letzte Nachricht: " + msgContext
                        + " | Report-ID: " + reportId;
                    chatLogger.log(reportId, server, "report", p.getName(), logMsg);
                }

                // Discord Report-Webhook (separater Kanal)
                String reportWebhook = config.getReportDiscordWebhook();
                // The report webhook is checked on its own flag. It works even when Discord chat
                // is off, because onEnable builds the bridge for the webhook alone.
                if (config.isReportWebhookEnabled() && discordBridge != null
                        && reportWebhook != null && !reportWebhook.isEmpty()) {
                    String title = "Neuer Report eingegangen";
                    String desc = "**Reporter:** " + p.getName()
                        + "\n**Gemeldet:** " + reportedName
                        + "\n**Server:** " + server
                        + "\n**Grund:** " + reason
                        + "\n**Letzte Nachricht:** " + msgContext
                        + "\n**Report-ID:** " + reportId;
                    discordBridge.sendEmbedToDiscord(reportWebhook, title, desc,
                        config.getDiscordEmbedColor());
                }

                // Telegram Report-Chat (separater Chat/Thread)
                String reportTgChatId = config.getReportTelegramChatId();
                // A Telegram report chat is used whenever the bridge exists and a chat id is set.
                // No separate flag is read.
                if (telegramBridge != null && reportTgChatId != null && !reportTgChatId.isEmpty()) {
                    String header = "Neuer Report eingegangen";
                    String content = "Reporter: " + p.getName()
                        + "\nGemeldet: " + reportedName
                        + "\nServer: " + server
                        + "\nGrund: " + reason
                        + "\nLetzte Nachricht: " + msgContext
                        + "\nReport-ID: " + reportId;
                    telegramBridge.sendFormattedToTelegram(reportTgChatId, header, content);
                }

                // Cooldown setzen
                reportCooldowns.put(p.getUniqueId(), now);
                // Meldung an Spieler
                String confirm = config.getReportConfirm().replace("{id}", reportId);
                // {id} in the configured confirmation is replaced with the new report id, so the
                // reporter can refer to it later.
                p.sendMessage(color(confirm));
                // Admins benachrichtigen
                notifyAdminsReport(reportId, p.getName(), reportedName, server, reason, msgContext);
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, reportCmd);

        // /reports — Offene Reports anzeigen
        Command reportsCmd = new Command("reports",
            config.getReportViewPermission()) {
            @Override public void execute(CommandSender sender, String[] args) {
                if (reportManager == null) {
                    sender.sendMessage(color("&cDas Report-System ist deaktiviert.")); return;
                }
                // Only the literal word "all", in any case, switches from open reports to every
                // stored report.
                boolean showAll = args.length > 0 && args[0].equalsIgnoreCase("all");
                List<ReportManager.ChatReport> list = showAll
                    ? reportManager.getAllReports()
                    : reportManager.getOpenReports();

                sender.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                sender.sendMessage(color("&c&l⚑ REPORTS &8| &f" + list.size()
                    + (showAll ? " gesamt" : " offen") + " &8| &7/reports all für alle"));
                sender.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                if (list.isEmpty()) {
                    sender.sendMessage(color("&7Keine " + (showAll ? "" : "offenen ") + "Reports vorhanden."));
                    return;
                } else {
                    for (ReportManager.ChatReport r : list) {
                        String statusColor = r.closed ? "&a✔" : "&c✘";
                        // Players get clickable component lines. The console gets one plain line
                        // per report that also shows the reason.
                        if (sender instanceof ProxiedPlayer) {
                            // Als klickbare Text-Komponente senden
                            net.md_5.bungee.api.chat.ComponentBuilder line =
                                new net.md_5.bungee.api.chat.ComponentBuilder("");
                            // ComponentBuilder carries formatting, events included, into the next
                            // appended part. The status part and the trailing summary null both
                            // events explicitly, so only the bracketed id is clickable and
                            // hoverable.
                            line.append(ChatColor.translateAlternateColorCodes('&', statusColor + " "))
                                .event((net.md_5.bungee.api.chat.ClickEvent) null)
                                .event((net.md_5.bungee.api.chat.HoverEvent) null);
                            // Clicking the id copies it to the clipboard. Hovering shows the full
                            // report, with the closer added for closed reports.
                            line.append(ChatColor.translateAlternateColorCodes('&', "&8[&f" + r.id + "&8]"))
                                .event(new net.md_5.bungee.api.chat.ClickEvent(
                                    net.md_5.bungee.api.chat.ClickEvent.Action.COPY_TO_CLIPBOARD, r.id))
                                .event(new net.md_5.bungee.api.chat.HoverEvent(
                                    net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                                    new net.md_5.bungee.api.chat.ComponentBuilder(
                                        ChatColor.GRAY + "Klicken zum Kopieren: " + r.id + "\n"
                                        + ChatColor.YELLOW + "Reporter: " + ChatColor.WHITE + r.reporterName + "\n"
                                        + ChatColor.YELLOW + "Gemeldet: " + ChatColor.RED + r.reportedName + "\n"
                                        + ChatColor.YELLOW + "Server: " + ChatColor.GREEN + r.server + "\n"
                                        + ChatColor.YELLOW + "Zeit: " + ChatColor.WHITE + r.getFormattedTime() + "\n"
                                        + ChatColor.YELLOW + "Kontext: " + ChatColor.GRAY + r.messageContext + "\n"
                                        + ChatColor.YELLOW + "Grund: " + ChatColor.RED + r.reason
                                        + (r.closed ? "\n" + ChatColor.GREEN + "Geschlossen von: " + r.closedBy : "")
                                    ).create()));
                            line.append(ChatColor.translateAlternateColorCodes('&',
                                " &b" + r.reportedName + " &8← &7" + r.reporterName
                                + " &8@ &a" + r.server + " &8| &e" + r.getFormattedTime()))
                                .event((net.md_5.bungee.api.chat.ClickEvent) null)
                                .event((net.md_5.bungee.api.chat.HoverEvent) null);
                            sender.sendMessage(line.create());
                        } else {
                            // Konsole: plain text
                            sender.sendMessage(color(statusColor + " &8[&f" + r.id + "&8] &b"
                                + r.reportedName + " &8← &7" + r.reporterName
                                + " &8@ &a" + r.server
                                + " &8| &e" + r.getFormattedTime()
                                + " &8| &cGrund: &f" + r.reason));
                        }
                    }
                }
                sender.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                if (!showAll && sender instanceof ProxiedPlayer) {
                    sender.sendMessage(color("&7Tipp: &f/reportclose <ID> &7zum Schließen."));
                }
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, reportsCmd);

        // /reportclose <ID> — Report schließen
        Command reportCloseCmd = new Command("reportclose",
            config.getReportClosePermission()) {
            @Override public void execute(CommandSender sender, String[] args) {
                if (reportManager == null) {
                    sender.sendMessage(color("&cDas Report-System ist deaktiviert.")); return;
                }
                if (args.length == 0) {
                    sender.sendMessage(color("&cBenutzung: /reportclose <ID>")); return;
                }
                // The lookup uses the uppercased argument whatever case is typed. The messages
                // below echo that uppercased form.
                String id = args[0].toUpperCase();
                ReportManager.ChatReport report = reportManager.getReport(id);
                if (report == null) {
                    sender.sendMessage(color("&cReport &f" + id + " &cnicht gefunden.")); return;
                }
                // An already closed report is not closed again. The previous closer is named when
                // one is recorded.
                if (report.closed) {
                    sender.sendMessage(color("&cReport &f" + id + " &cist bereits geschlossen"
                        + (report.closedBy != null && !report.closedBy.isEmpty()
                            ? " &8(von &7" + report.closedBy + "&8)" : "") + ".")); return;
                }
                // Players are named as the closer. Any other sender is recorded as console.
                String adminName = sender instanceof ProxiedPlayer ? sender.getName() : "Konsole";
                reportManager.closeReport(id, adminName);
                sender.sendMessage(color("&aReport &f" + id + " &awurde geschlossen."));

                // Reporter benachrichtigen (wenn online)
                ProxiedPlayer reporter = ProxyServer.getInstance().getPlayer(report.reporterUUID);
                if (reporter != null && reporter.isConnected()) {
                    reporter.sendMessage(color("&8[&aReport&8] &7Dein Report &f" + id
                        + " &7gegen &c" + report.reportedName + " &7wurde von &b"
                        + adminName + " &7bearbeitet."));
                }
                // Admins informieren
                notifyAdmins("&8[&aReport geschlossen&8] &f" + adminName
                    + " &7hat Report &f" + id + " &7geschlossen.");
            }
        };
        plugin.getProxy().getPluginManager().registerCommand(plugin, reportCloseCmd);
    }

    /** Setzt ob ein Spieler mit /chatbypass einmalig chat-überbrückt ist. */
    public void setAwaitingInput(UUID uuid, boolean awaiting) {
        // Sets or clears the same one-shot flag /chatbypass toggles. Setting it makes onChat pass
        // the player's next chat line straight to the server.
        if (awaiting) awaitingInput.add(uuid);
        else awaitingInput.remove(uuid);
    }

    /** Gibt zurück ob ein Spieler gerade /chatbypass aktiv hat. */
    public boolean isAwaitingInput(UUID uuid) {
        // True from the moment the flag is set until onChat consumes it, the player toggles it
        // off, or the player disconnects.
        return awaitingInput.contains(uuid);
    }

    // Findet Online-Spieler für private Nachrichten — berücksichtigt Vanish
    private ProxiedPlayer findVisiblePlayer(String name, boolean callerIsAdmin) {
        // Only connected players are found. A name with no online player returns null, as does a
        // vanished player when the caller is not an admin.
        ProxiedPlayer target = ProxyServer.getInstance().getPlayer(name);
        if (target == null) return null;
        // Vanished players are hidden from non-admins
        if (!callerIsAdmin && VanishProvider.isVanished(target)) return null;
        return target;
    }

    // ── Format-Hilfsmethoden ────────────────────────────────────────────────
    private String buildFormat(String format, String server, String prefix,
                                String player, String suffix, String message) {
        // Server-Prefix mit Farbe
        String serverColor   = config.getServerColor(server);
        // Colour and display name come from config, keyed by the backend server name. The &r after
        // the name keeps the server colour from running into the rest of the format.
        String serverDisplay = config.getServerDisplay(server);
        String coloredServer = serverColor + serverDisplay + "&r";

        // {message} is replaced last. Placeholder text a player types, such as "{player}", stays
        // literal instead of being filled in.
        return format
            .replace("{server}", coloredServer)
            .replace("{prefix}", prefix != null ? prefix : "")
            .replace("{player}", player)
            .replace("{suffix}", suffix != null ? suffix : "")
            .replace("{message}", message);
    }

    private String buildSimpleFormat(String format, String... kvPairs) {
        String result = format;
        // Pairs are read as key then value. A trailing key without a value is ignored, and keys
        // are replaced in the order given.
        for (int i = 0; i + 1 < kvPairs.length; i += 2)
            result = result.replace("{" + kvPairs[i] + "}", kvPairs[i + 1]);
        return result;
    }

    private TextComponent color(String text) {
        // Hex and & codes are turned into section-sign codes first. fromLegacyText then splits the
        // string into styled components wrapped in one parent TextComponent.
        return new TextComponent(TextComponent.fromLegacyText(translateColors(text)));
    }

    /** Übersetzt &-Farbcodes inkl. Hex &#RRGGBB und legacy &6 &a usw. */
    private String translateColors(String text) {
        if (text == null) return "";
        // Hex-Farben: &#RRGGBB → §x§R§R§G§G§B§B
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            // Eight characters "&#RRGGBB" must fit from position i, which the i + 7 bound ensures.
            // For "&#FF8800Hi" at i = 0 (length 10), hex is "FF8800", the colour code is appended,
            // and scanning resumes at "Hi".
            if (i + 7 < text.length() && text.charAt(i) == '&' && text.charAt(i+1) == '#') {
                String hex = text.substring(i + 2, i + 8);
                // Only six hex digits qualify. For "&#GG0000" the characters are copied one by
                // one, and the later & translation leaves "&#" alone because '#' is not a colour
                // code letter.
                if (hex.chars().allMatch(c -> (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                    try {
                        // If ChatColor.of rejects the value, the exception is swallowed. Control
                        // then falls through and copies the '&' as a plain character.
                        sb.append(net.md_5.bungee.api.ChatColor.of("#" + hex).toString());
                        i += 8;
                        continue;
                    } catch (Exception ignored) {}
                }
            }
            sb.append(text.charAt(i));
            i++;
        }
        // Legacy codes such as &6 or &a are translated last. This runs after the hex pass so the
        // section signs it produced are kept.
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    private void notifyAdmins(String message) {
        // Reaches only holders of the notify permission. The report notice below also includes
        // holders of the bypass permission.
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers())
            if (p.hasPermission(config.getAdminNotifyPermission()))
                p.sendMessage(color(message));
    }

    private void notifyAdminsReport(String reportId, String reporter, String reported,
                                     String server, String reason, String msgContext) {
        // The timestamp uses the JVM's default time zone. A new formatter is made on each call, so
        // no instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String zeit = sdf.format(new Date());
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            if (!p.hasPermission(config.getAdminNotifyPermission()) &&
                !p.hasPermission(config.getAdminBypassPermission())) continue;
            p.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
            p.sendMessage(color("&8[&cReport&8] &7Zeit: &e" + zeit));
            p.sendMessage(color("&7Reporter: &b" + reporter));
            p.sendMessage(color("&7Server: &a" + server));
            p.sendMessage(color("&7Letzte Nachricht: &f" + msgContext));
            p.sendMessage(color("&7Grund: &c" + reason));

            // Klickbare ID-Zeile mit COPY_TO_CLIPBOARD ClickEvent
            net.md_5.bungee.api.chat.ComponentBuilder idLine =
                new net.md_5.bungee.api.chat.ComponentBuilder(ChatColor.GRAY + "ID: ");
            // The bold id copies itself when clicked. The grey hint is appended with
            // FormatRetention.NONE and nulled events, so clicking the hint does nothing.
            idLine.append(ChatColor.WHITE + "" + ChatColor.BOLD + reportId)
                .event(new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.COPY_TO_CLIPBOARD, reportId))
                .event(new net.md_5.bungee.api.chat.HoverEvent(
                    net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.ComponentBuilder(
                        ChatColor.GRAY + "Klicken zum Kopieren · "
                        + ChatColor.YELLOW + "/reportclose " + reportId
                    ).create()))
                .append(ChatColor.GRAY + " (klicken zum Kopieren)",
                    net.md_5.bungee.api.chat.ComponentBuilder.FormatRetention.NONE)
                .event((net.md_5.bungee.api.chat.ClickEvent) null)
                .event((net.md_5.bungee.api.chat.HoverEvent) null);
            p.sendMessage(idLine.create());

            p.sendMessage(color("&8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
        }
        // The console gets one compact line naming both players. The player notice above omits the
        // reported name.
        ProxyServer.getInstance().getConsole().sendMessage(
            color("&8[&cReport " + reportId + "&8] &7Reporter: &b" + reporter
                + " &7→ &c" + reported + " &7@ &a" + server
                + " &8| &cGrund: &f" + reason));
    }

    // Baut eine klickbare BaseComponent[] für eine Chat-Nachricht
    private net.md_5.bungee.api.chat.BaseComponent[] buildClickableMessage(
            String msgId, String formatted, String senderName) {
        // The formatted line is appended first with events nulled, so the report button's click
        // and hover never spread into the message text.
        net.md_5.bungee.api.chat.ComponentBuilder builder =
            new net.md_5.bungee.api.chat.ComponentBuilder("");

        // Haupt-Nachricht (ohne Klick-Events)
        builder.append(TextComponent.fromLegacyText(translateColors(formatted)),
                net.md_5.bungee.api.chat.ComponentBuilder.FormatRetention.NONE)
            .event((net.md_5.bungee.api.chat.ClickEvent) null)
            .event((net.md_5.bungee.api.chat.HoverEvent) null);

        // Report-Button rechts — nur wenn das Report-System aktiv ist
        if (msgId != null && senderName != null && reportManager != null) {
            // A plain spacer with nulled events keeps the gap between message and button from
            // being clickable.
            builder.append(" ", net.md_5.bungee.api.chat.ComponentBuilder.FormatRetention.NONE)
                .event((net.md_5.bungee.api.chat.ClickEvent) null)
                .event((net.md_5.bungee.api.chat.HoverEvent) null);
            // Clicking fills the chat box with "/report Name " without sending it, so the player
            // only has to type a reason.
            builder.append(
                    ChatColor.DARK_GRAY + "[" + ChatColor.RED + "⚑" + ChatColor.DARK_GRAY + "]",
                    net.md_5.bungee.api.chat.ComponentBuilder.FormatRetention.NONE)
                .event(new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND,
                    "/report " + senderName + " "))
                .event(new net.md_5.bungee.api.chat.HoverEvent(
                    net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.ComponentBuilder(
                        ChatColor.GRAY + "Spieler melden\n"
                        + ChatColor.YELLOW + "/report " + senderName + " <Grund>"
                    ).create()));
        }

        return builder.create();
    }

    private boolean isBedrock(ProxiedPlayer player) {
        // True when the player name starts with the configured dot prefix.
        return player.getName().startsWith(GEYSER_PREFIX);
    }

    private void sendMentionSound(ProxiedPlayer player, String soundName) {
        // The sound name only decides whether the hint is shown. Its value is never used, and the
        // hint text is fixed.
        if (soundName == null || soundName.isEmpty()) return;
        // Statt eines Sounds wird ein Action-Bar-Hinweis angezeigt
        try {
            net.md_5.bungee.api.chat.TextComponent actionBar =
                new net.md_5.bungee.api.chat.TextComponent(
                    net.md_5.bungee.api.ChatColor.translateAlternateColorCodes('&',
                        "&e♪ Mention!"));
            // Exceptions from the action-bar send are swallowed. A failure here never stops the
            // delivery loop for the remaining recipients.
            player.sendMessage(
                net.md_5.bungee.api.ChatMessageType.ACTION_BAR, actionBar);
        } catch (Exception ignored) {}
    }

    private String getLuckPermsPrefix(ProxiedPlayer player) {
        // LuckPermsProvider.get throws when LuckPerms is not loaded, and on a proxy without
        // LuckPerms its classes are missing (NoClassDefFoundError). Those cases and an uncached
        // user all yield "", so chat formatting still works. Prefix colour codes are translated
        // here.
        try {
            net.luckperms.api.LuckPerms lp = net.luckperms.api.LuckPermsProvider.get();
            net.luckperms.api.model.user.User user =
                lp.getUserManager().getUser(player.getUniqueId());
            if (user == null) return "";
            String prefix = user.getCachedData().getMetaData().getPrefix();
            return prefix == null ? "" : ChatColor.translateAlternateColorCodes('&', prefix);
        } catch (Exception | NoClassDefFoundError e) { return ""; }
    }

    /**
     * Same lookup and fallbacks as the prefix, but reads the suffix from the user's cached
     * metadata.
     */
    private String getLuckPermsSuffix(ProxiedPlayer player) {
        try {
            net.luckperms.api.LuckPerms lp = net.luckperms.api.LuckPermsProvider.get();
            net.luckperms.api.model.user.User user =
                lp.getUserManager().getUser(player.getUniqueId());
            if (user == null) return "";
            String suffix = user.getCachedData().getMetaData().getSuffix();
            return suffix == null ? "" : ChatColor.translateAlternateColorCodes('&', suffix);
        } catch (Exception | NoClassDefFoundError e) { return ""; }
    }

    /** Sendet eine Chat-Nachricht über die Discord-Bridge an alle konfigurierten Kanäle. */
    private void bridgeToDiscord(ChatChannel channel, String playerName,
                                  String message, String server) {
        // Chat is relayed only while Discord chat is enabled. A bridge built only for the report
        // webhook sends no chat lines.
        if (discordBridge == null || !config.isDiscordEnabled()) return;
        // Farbcodes aus Nachricht entfernen
        String cleanMessage = "[" + server + "] " + playerName + ": "
            + ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', message));
        // Kanal-spezifischer Webhook
        if (!channel.getDiscordWebhook().isEmpty()) {
            // The channel's webhook, the channel's bot channel and the admin channel are tried
            // independently. A message can go out up to three times when all three are set.
            discordBridge.sendToDiscord(channel.getDiscordWebhook(), playerName, cleanMessage, null);
        }
        // Bot-Bridge: Kanal-spezifischer Discord-Kanal
        if (!channel.getDiscordChannelId().isEmpty()) {
            discordBridge.sendToChannel(channel.getDiscordChannelId(), cleanMessage);
        }
        // Admin-Bridge
        if (channel.isUseAdminBridge() && !config.getDiscordAdminChannelId().isEmpty()) {
            // The admin channel gets a copy only for channels flagged with isUseAdminBridge, and
            // only when an admin channel id is configured.
            discordBridge.sendToChannel(config.getDiscordAdminChannelId(), cleanMessage);
        }
    }

    /** Sendet eine Chat-Nachricht über die Telegram-Bridge an alle konfigurierten Threads. */
    private void bridgeToTelegram(ChatChannel channel, String playerName,
                                   String message, String server) {
        // Only the null check is needed, because telegramBridge exists only when Telegram is
        // enabled in the config.
        if (telegramBridge == null) return;
        String cleanMessage = "[" + server + "] " + playerName + ": "
            + ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', message));
        // Kanal-spezifischer Telegram-Thread
        if (!channel.getTelegramChatId().isEmpty()) {
            // The channel's own chat and thread are used when a chat id is set. Admin-bridged
            // channels also send a copy to the admin chat's topic.
            telegramBridge.sendToTelegram(channel.getTelegramChatId(),
                channel.getTelegramThreadId(), cleanMessage);
        }
        // Admin-Bridge
        if (channel.isUseAdminBridge() && !config.getTelegramAdminChatId().isEmpty()) {
            telegramBridge.sendToTelegram(config.getTelegramAdminChatId(),
                config.getTelegramAdminTopicId(), cleanMessage);
        }
    }
}
