/*
 * Relays player chat across all backend servers of a BungeeCord proxy: onChat cancels each chat
 * message, censors it against the filter list, adds a server tag and rank decoration, broadcasts
 * it to every player and appends it to a daily log file. onEnable loads verify.properties,
 * filter.yml and welcome.yml from the data folder, and loadConfig must run first because
 * chat.enabled decides whether channels, the listener and the commands get registered at all.
 * Joins, quits and server switches produce broadcast notices. A switch also marks the player in
 * suppressJoinQuit and sends a suppress message to both backends over global:control for two
 * seconds. getPrefixSuffix builds the rank decoration from manual overrides, LuckPerms via
 * reflection, permission checks and per-group formats, and the inner command classes share the
 * mute flag, support reply targets and per-player local mode.
 */
package net.velvator.status.modules.globalchat;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.velvator.status.module.Module;

public class GlobalChatModule implements Module, Listener {

    /**
     * Set in onEnable before anything else runs; every loader, scheduler call, broadcast and
     * command reaches the proxy through it.
     */
    private Plugin plugin;
    /** Replaced as a whole on reload, so onChat always iterates a complete list. */
    private volatile List<String> badWords = new ArrayList<>();
    /**
     * Created under the plugin data folder in onEnable; logMessage writes daily files here and
     * cleanupOldLogs prunes them.
     */
    private File logFolder;
    /**
     * Toggled by /globalmute; while true, onChat rejects messages from players without
     * globalchat.bypass.
     */
    private boolean chatMuted = false;
    /**
     * Read from chat.enabled by loadConfig, true when the key is absent; onChat, the join and quit
     * handlers and broadcastGlobal return early when it is false.
     */
    private boolean isChatEnabled = true; // Flag: Ist der Chat aktiv?

    /**
     * Consulted first by isStaff; a true entry makes the player staff without any permission
     * check.
     */
    private final Map<UUID, Boolean> playerIsOp = new ConcurrentHashMap<>();
    /**
     * Maps each staff member to the player whose /support message reached them last, so /reply
     * knows whom to answer; every new support request overwrites the entry.
     */
    private final Map<UUID, UUID> lastSupportContact = new ConcurrentHashMap<>();
    /**
     * Players in the middle of a server move; onServerConnect adds them and removes them two
     * seconds later, and onChat drops their join and quit lines during that window.
     */
    private final Set<UUID> suppressJoinQuit = ConcurrentHashMap.newKeySet();
    /**
     * Players in local mode via /togglechat; onChat leaves their messages to the backend server
     * instead of relaying them.
     */
    private final Set<UUID> chatLockPlayers = ConcurrentHashMap.newKeySet();

    /**
     * Cleared and refilled in place by loadWelcomeMessages; one entry is picked at random per
     * login.
     */
    private List<String> welcomeMessages = new ArrayList<>();
    /**
     * Backend server name to display name with & colour codes, from server.<name> keys;
     * getDisplayName falls back to the raw name.
     */
    private Map<String, String> serverDisplayNames = new HashMap<>();
    /**
     * Keyed by the lower-cased group name from groupformat.<group> keys, so getPrefixSuffix
     * lower-cases before each lookup.
     */
    private Map<String, String> groupFormats = new HashMap<>();

    // Manuelle Rang-Zuweisungen (über verify.properties)
    private final Map<UUID, String> manualRanks = new ConcurrentHashMap<>();

    /**
     * Carries the two-string suppress message that sendSuppressJoinQuit sends to backend servers.
     */
    private static final String CHANNEL_CONTROL = "global:control";
    private static final String CHANNEL_CHAT = "global:chat";

    @Override
    public String getName() {
        return "GlobalChatModule";
    }

    @Override
    public void onEnable(Plugin plugin) {
        // Returns right after loading the configuration when chat.enabled is false, so then no
        // channel, listener or command is registered and the module stays inactive until the next
        // enable.
        this.plugin = plugin;

        // Lade Chat- und Server-Konfiguration zuerst
        loadConfig();

        // Wenn Chat deaktiviert ist, abbrechen
        if (!isChatEnabled) {
            plugin.getLogger().info("§eGlobalChat ist in der verify.properties DEAKTIVERT.");
            return;
        }

        // A failure here is only logged, so the listener and commands below are still registered.
        try {
            plugin.getProxy().registerChannel(CHANNEL_CONTROL);
            plugin.getProxy().registerChannel(CHANNEL_CHAT);
        } catch (Throwable ignored) {
            plugin.getLogger().warning("Konnte Channels nicht registrieren.");
        }

        // Registered before the filter loads; until loadFilter runs, badWords is the empty initial
        // list.
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
        loadFilter();
        loadWelcomeMessages();

        // Logs Verzeichnis
        logFolder = new File(plugin.getDataFolder(), "logs");
        // logFolder must exist before cleanupOldLogs lists it and before any logMessage call
        // appends to it.
        if (!logFolder.exists()) logFolder.mkdirs();

        // Pruning happens only here, so while the proxy keeps running, older logs remain until the
        // next enable.
        cleanupOldLogs();

        // Commands registrieren
        plugin.getProxy().getPluginManager().registerCommand(plugin, new ReloadCommand());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new MuteCommand());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new SupportCommand());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new ReplyCommand());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new InfoCommand());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new ChatToggleCommand());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new ClearChatCommand());

        plugin.getLogger().info("§aGlobalChatModule aktiviert (Mit Manuellen Rang-Overrides)!");
    }

    @Override
    public void onDisable(Plugin plugin) {
        plugin.getLogger().info("§cGlobalChatModule deaktiviert!");
        // Only the channels are released here; the catch swallows any error so disabling
        // continues.
        try {
            plugin.getProxy().unregisterChannel(CHANNEL_CONTROL);
            plugin.getProxy().unregisterChannel(CHANNEL_CHAT);
        } catch (Throwable ignored) {}
    }

    // ---------------- Configuration Loading (Properties) ----------------

    private void loadConfig() {
        // On first run copies the bundled default from the plugin JAR; if that resource is missing
        // an empty file is created and the method returns, so every field keeps its current value
        // and chat stays enabled.
        String fileName = "verify.properties";
        File file = new File(plugin.getDataFolder(), fileName);

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = plugin.getResourceAsStream(fileName);
                 OutputStream out = new FileOutputStream(file)) {

                if (in == null) {
                    plugin.getLogger().warning("Standard-config '" + fileName + "' nicht in JAR gefunden.");
                    file.createNewFile();
                    return;
                }

                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read reports end of stream.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                plugin.getLogger().info("Konfigurationsdatei '" + fileName + "' erstellt.");

            } catch (Exception e) {
                plugin.getLogger().severe("Fehler beim Erstellen der Standard-Konfiguration: " + e.getMessage());
                // Returning here skips the read below, leaving the previous configuration in
                // place.
                return;
            }
        }

        try {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }

            // Prüfen ob Chat aktiv sein soll
            isChatEnabled = Boolean.parseBoolean(props.getProperty("chat.enabled", "true"));

            // Clearing before the loop makes keys removed from the file disappear on /globalreload
            // instead of lingering.
            serverDisplayNames.clear();
            groupFormats.clear();
            manualRanks.clear();

            // Keys are sorted by prefix: override.<uuid>=group, server.<name>=display name,
            // groupformat.<group>=format; any other key is ignored here.
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("override.")) {
                    String uuidStr = key.substring("override.".length());
                    try {
                        // A malformed UUID only logs a warning and skips that one key.
                        UUID uuid = UUID.fromString(uuidStr);
                        String groupName = props.getProperty(key);
                        manualRanks.put(uuid, groupName);
                        plugin.getLogger().info("Manueller Override geladen: " + uuidStr + " -> " + groupName);
                    } catch (IllegalArgumentException ex) {
                        plugin.getLogger().warning("Ungültige UUID in override: " + uuidStr);
                    }
                }
                else if (key.startsWith("server.")) {
                    String[] parts = key.split("\\.");
                    // Only two-part keys count, so server.lobby maps lobby while server.lobby.eu
                    // is skipped because the name after the prefix contains a dot.
                    if (parts.length == 2) {
                        String serverName = parts[1];
                        String displayName = props.getProperty(key);
                        serverDisplayNames.put(serverName, displayName);
                    }
                }
                else if (key.startsWith("groupformat.")) {
                    String groupName = key.substring("groupformat.".length());
                    String format = props.getProperty(key);
                    groupFormats.put(groupName.toLowerCase(), format);
                }
            }
            plugin.getLogger().info("§eGeladene Server-Displaynames: " + serverDisplayNames.size() + " (Chat aktiv: " + isChatEnabled + ")");
            plugin.getLogger().info("§eGeladene Chat-Formate: " + groupFormats.size());
            plugin.getLogger().info("§eGeladene Manuelle Overrides: " + manualRanks.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: with server.lobby=&aLobby, getDisplayName("lobby") returns "§aLobby"; an unmapped
     * "survival" comes back as "survival".
     */
    private String getDisplayName(String serverName) {
        String displayName = serverDisplayNames.getOrDefault(serverName, serverName);
        return ChatColor.translateAlternateColorCodes('&', displayName);
    }

    // ---------------- Welcome Messages Loading ----------------

    private void loadWelcomeMessages() {
        // Copies the bundled default on first run like loadConfig, then reads the file line by
        // line rather than as YAML structure.
        String fileName = "welcome.yml";
        File file = new File(plugin.getDataFolder(), fileName);

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = plugin.getResourceAsStream(fileName);
                 OutputStream out = new FileOutputStream(file)) {

                if (in == null) {
                    plugin.getLogger().warning("Standard 'welcome.yml' nicht in JAR gefunden.");
                    file.createNewFile();
                    return;
                }

                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                plugin.getLogger().info("Standard welcome.yml erstellt.");

            } catch (Exception e) {
                // A failed copy is only printed; the read below then runs on whatever the file
                // holds, and its own catch handles a missing file.
                e.printStackTrace();
            }
        }

        try {
            List<String> lines = Files.readAllLines(file.toPath());
            welcomeMessages.clear();

            // Every trimmed line starting with a dash becomes one message, e.g. "  - &aHi
            // %player%" yields "&aHi %player%"; keys, comments and blank lines are skipped.
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("-")) {
                    welcomeMessages.add(line.substring(1).trim());
                }
            }
            plugin.getLogger().info("§eGeladene Welcome-Nachrichten: " + welcomeMessages.size());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendRandomWelcomeMessage(ProxiedPlayer player) {
        // Does nothing when no messages are loaded, for example when welcome.yml has no dash
        // lines.
        if (welcomeMessages.isEmpty()) return;
        Random rand = new Random();
        String message = welcomeMessages.get(rand.nextInt(welcomeMessages.size()));

        // Only %player% is substituted, then & codes are translated; the result goes to this
        // player only, not through broadcastGlobal.
        message = message.replace("%player%", player.getName());
        message = ChatColor.translateAlternateColorCodes('&', message);

        player.sendMessage(new TextComponent(message));
    }

    /**
     * Every broadcast in this class passes through here, so chat.enabled=false silences the
     * relayed chat, join, quit, switch and clear-chat output together.
     */
    private void broadcastGlobal(TextComponent component) {
        if (!isChatEnabled) return; // Blockiere Broadcast wenn Chat aus
        for (ProxiedPlayer p : plugin.getProxy().getPlayers()) {
            p.sendMessage(component);
        }
    }

    // ---------------- Listener / Commands ----------------

    @EventHandler
    public void onChat(ChatEvent e) {
        // Only player messages are relayed; other senders leave the event untouched.
        if (!(e.getSender() instanceof ProxiedPlayer)) return;
        // Commands werden nicht verarbeitet; ist der Chat per /globalreload aus, bleibt die
        // Nachricht beim Backend-Server.
        if (e.isCommand() || !isChatEnabled) return;

        ProxiedPlayer player = (ProxiedPlayer) e.getSender();

        // Returning before setCancelled lets the message continue to the backend server unchanged.
        if (chatLockPlayers.contains(player.getUniqueId())) {
            // Local Chat Modus -> Nicht global senden
            return;
        }

        String originalMsg = e.getMessage();

        // While a server move is in progress, messages from that player containing these markers
        // are cancelled, so they neither reach the backend nor get relayed.
        if (suppressJoinQuit.contains(player.getUniqueId()) &&
                (originalMsg.contains("joined§ Game") || originalMsg.contains("left§ Game"))) {
            plugin.getLogger().info("Unterdrücke Join-/Quit-Nachricht für " + player.getName());
            e.setCancelled(true);
            return;
        }

        // The message is cancelled after the notice, so it reaches neither the backend nor other
        // servers.
        if (chatMuted && !player.hasPermission("globalchat.bypass")) {
            player.sendMessage(new TextComponent("§cDer globale Chat ist derzeit deaktiviert!"));
            e.setCancelled(true);
            return;
        }

        // Filter anwenden
        String censoredMsg = originalMsg;
        // Each non-blank filter word is quoted so regex characters match literally, and (?i) makes
        // the match case-insensitive; every hit becomes as many asterisks as the word has
        // characters, e.g. with "darn", "Darn it" becomes "**** it".
        for (String bad : badWords) {
            if (bad == null || bad.trim().isEmpty()) continue;
            censoredMsg = censoredMsg.replaceAll("(?i)" + Pattern.quote(bad), repeat("*", bad.length()));
        }

        // Cancelling stops the backend from showing the message itself; the relayed copy below is
        // the only one players see, including those on the sender's server.
        e.setCancelled(true);

        String serverName = player.getServer().getInfo().getName();
        String serverDisplay = getDisplayName(serverName);

        // Indices 0 to 3 are prefix, suffix, player colour and chat colour, as returned by
        // getPrefixSuffix.
        String[] ps = getPrefixSuffix(player);
        String prefix = ps[0];
        String playerColor = ps[2];
        String chatColor = ps[3];

        // The prefix wins; the suffix is shown only when there is no prefix, and a trailing space
        // is added when missing.
        String displayTag = "";
        if (!prefix.isEmpty()) {
            displayTag = prefix;
        } else if (!ps[1].isEmpty()) {
            displayTag = ps[1];
        }
        if (!displayTag.isEmpty() && !displayTag.endsWith(" ")) {
            displayTag = displayTag + " ";
        }

        StringBuilder out = new StringBuilder();
        // Example: server lobby shown as §aLobby, prefix §c[Admin], player colour §c and chat
        // colour §f give "§7[§aLobby§r§7] §c[Admin] §cName§f: §fhi"; §r resets the display name's
        // formatting before the closing bracket.
        out.append("§7[").append(serverDisplay).append("§r§7] ");
        if (!displayTag.isEmpty()) {
            out.append(displayTag);
        }
        out.append(playerColor).append(player.getName());
        out.append("§f: ").append(chatColor).append(censoredMsg);

        TextComponent chatComponent = new TextComponent(out.toString());
        broadcastGlobal(chatComponent);

        // The log uses the raw server name, the colour-stripped tag and the original uncensored
        // text.
        String logEntry = "[" + serverName + "] " +
                (displayTag.isEmpty() ? "" : (stripColor(displayTag) + " ")) +
                player.getName() + ": " + originalMsg;
        logMessage(logEntry);
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent e) {
        if (!isChatEnabled) return; // Blockiere Welcome

        ProxiedPlayer player = e.getPlayer();
        // The welcome goes only to the joining player, before the join notice reaches everyone.
        sendRandomWelcomeMessage(player);

        String[] ps = getPrefixSuffix(player);
        String prefix = ps[0];
        String playerColor = ps[2];

        // Unlike onChat and onServerSwitch, the tag here is only the prefix; a suffix never
        // appears in join or quit notices.
        String displayTag = "";
        if (!prefix.isEmpty()) {
            displayTag = prefix;
        }
        if (!displayTag.isEmpty() && !displayTag.endsWith(" ")) {
            displayTag = displayTag + " ";
        }

        TextComponent joinMsg = new TextComponent(displayTag + playerColor + player.getName() + " §a§lhat den Server betreten.");
        broadcastGlobal(joinMsg);
        logMessage("[JOIN] " + player.getName() + " hat den Server betreten.");
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent e) {
        if (!isChatEnabled) return;

        ProxiedPlayer player = e.getPlayer();
        String[] ps = getPrefixSuffix(player);
        String prefix = ps[0];
        String playerColor = ps[2];

        String displayTag = "";
        if (!prefix.isEmpty()) {
            displayTag = prefix;
        }
        if (!displayTag.isEmpty() && !displayTag.endsWith(" ")) {
            displayTag = displayTag + " ";
        }

        TextComponent quitMsg = new TextComponent(displayTag + playerColor + player.getName() + " §c§lhat den Server verlassen.");
        broadcastGlobal(quitMsg);
        logMessage("[QUIT] " + player.getName() + " hat den Server verlassen.");
    }

    @EventHandler
    public void onServerConnect(ServerConnectEvent e) {
        // Cancelled connects are skipped, so suppression starts only for connects still going
        // ahead.
        if (e.isCancelled()) return;
        final ProxiedPlayer player = e.getPlayer();
        final ServerInfo target = e.getTarget();
        // With no current server the player has no server to leave, so the check below skips
        // suppression.
        final ServerInfo from = player.getServer() != null ? player.getServer().getInfo() : null;

        // Both the server being left and the target get the suppress message; separate catches
        // keep one failed send from preventing the other or the timer below.
        if (from != null && !from.equals(target)) {
            suppressJoinQuit.add(player.getUniqueId());
            plugin.getLogger().info("Markiert " + player.getName() + " für Join-/Quit-Unterdrückung");
            try { sendSuppressJoinQuit(from, player.getUniqueId()); } catch (Throwable ex) { plugin.getLogger().warning("Fehler beim Senden der Quit-Unterdrückung: " + ex.getMessage()); }
            try { sendSuppressJoinQuit(target, player.getUniqueId()); } catch (Throwable ex) { plugin.getLogger().warning("Fehler beim Senden der Join-Unterdrückung: " + ex.getMessage()); }

            // The mark lasts two seconds after the connect event; afterwards onChat relays such
            // lines again.
            plugin.getProxy().getScheduler().schedule(plugin, () -> {
                suppressJoinQuit.remove(player.getUniqueId());
                plugin.getLogger().info("Entfernte Unterdrückung für " + player.getName());
            }, 2, TimeUnit.SECONDS);
        }
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent e) {
        ProxiedPlayer player = e.getPlayer();
        ServerInfo from = e.getFrom();
        // player.getServer() already gives the new server here, while e.getFrom() is the previous
        // one; a missing side on either end ends the handler.
        ServerInfo to = (player.getServer() != null) ? player.getServer().getInfo() : null;

        if (to == null || from == null) return;
        // Names are compared ignoring case, so reconnecting to the same server is not announced.
        if (from.getName().equalsIgnoreCase(to.getName())) return;

        String fromName = from.getName();
        String fromDisplay = getDisplayName(fromName);
        String toName = to.getName();
        String toDisplay = getDisplayName(toName);

        String[] ps = getPrefixSuffix(player);
        String prefix = ps[0];
        String playerColor = ps[2];

        String displayTag = "";
        if (!prefix.isEmpty()) {
            displayTag = prefix;
        } else if (!ps[1].isEmpty()) {
            displayTag = ps[1];
        }
        if (!displayTag.isEmpty() && !displayTag.endsWith(" ")) {
            displayTag = displayTag + " ";
        }

        StringBuilder msg = new StringBuilder();
        // The tag shows the destination, and both ends appear by display name, e.g.
        // "§7[§bSurvival§r§7] §cName §7hat den Server gewechselt: §eLobby §7→ §eSurvival§7."
        msg.append("§7[").append(toDisplay).append("§r§7] ");
        if (!displayTag.isEmpty()) {
            msg.append(displayTag);
        }
        msg.append(playerColor).append(player.getName());
        msg.append(" §7hat den Server gewechselt: §e").append(fromDisplay).append(" §7→ §e").append(toDisplay).append("§7.");

        TextComponent switchComponent = new TextComponent(msg.toString());
        broadcastGlobal(switchComponent);

        // Logged under the destination's raw name, with raw server names on both sides.
        String logEntry = "[" + toName + "] " +
                (displayTag.isEmpty() ? "" : (stripColor(displayTag) + " ")) +
                player.getName() + " hat den Server gewechselt: " + fromName + " -> " + toName + ".";
        logMessage(logEntry);
    }

    private void sendSuppressJoinQuit(ServerInfo server, UUID playerId) {
        // Writes two strings with writeUTF, the literal "suppress" and the player's UUID text, so
        // the backend must read them in that order with readUTF; a null server is ignored.
        if (server == null) return;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF("suppress");
            out.writeUTF(playerId.toString());
            // The catch covers only stream errors; anything else thrown by sendData reaches the
            // try blocks in onServerConnect.
            server.sendData(CHANNEL_CONTROL, baos.toByteArray());
        } catch (IOException ex) {
            plugin.getLogger().warning("Fehler beim Senden der suppress-Nachricht: " + ex.getMessage());
        }
    }

    private String repeat(String str, int count) {
        // Returns an empty string for a count of zero or less.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(str);
        return sb.toString();
    }

    // ---------------- Prefix/Suffix Logic ----------------

    private String[] getPrefixSuffix(ProxiedPlayer player) {
        // Returns {prefix, suffix, playerColor, chatColor}; both colours default to white and both
        // texts to empty, so a player without rank data is shown plain.
        String prefix = "";
        String suffix = "";
        String playerColor = "§f";
        String chatColor = "§f";

        String groupName = "Spieler";

        // 1. Manueller Override (hat Vorrang!)
        if (manualRanks.containsKey(player.getUniqueId())) {
            groupName = manualRanks.get(player.getUniqueId());
        }
        // 2. LuckPerms Primärgruppe (Fallback)
        else {
            String lpGroup = getLuckPermsGroup(player);
            // LuckPerms's default group counts as no group, leaving Spieler.
            if (lpGroup != null && !lpGroup.isEmpty() && !lpGroup.equalsIgnoreCase("default")) {
                groupName = lpGroup;
            }
        }

        // 3. API PermissionCheck (Fallback)
        if (groupName == null || groupName.equalsIgnoreCase("default") || groupName.equalsIgnoreCase("Spieler")) {
            // Checked highest rank first, so a player holding both group.owner and group.admin
            // gets Owner.
            if (player.hasPermission("group.owner")) groupName = "Owner";
            else if (player.hasPermission("group.admin")) groupName = "Admin";
            else if (player.hasPermission("group.developer")) groupName = "Developer";
            else if (player.hasPermission("group.premium")) groupName = "Premium";
            else groupName = "Spieler";
        }

        // A configured format ends the method here, so LuckPerms prefixes are used only for groups
        // without a groupformat entry.
        if (groupName != null && groupFormats.containsKey(groupName.toLowerCase())) {
            String rawFormat = groupFormats.get(groupName.toLowerCase());
            // Three layouts are recognised, tested in this order: "prefix || playerColor ||
            // chatColor", "prefix: chatColor" and a bare prefix; the separators include the
            // spaces. Example: "&c[Admin] || &c || &7" gives prefix §c[Admin], player colour §c
            // and chat colour §7.
            if (rawFormat.contains(" || ")) {
                String[] parts = rawFormat.split(" \\|\\| ");
                prefix = ChatColor.translateAlternateColorCodes('&', parts[0]);
                playerColor = ChatColor.translateAlternateColorCodes('&', parts[1]);
                // Without a third part the chat color stays white, as in the other forms.
                chatColor = parts.length > 2 ? ChatColor.translateAlternateColorCodes('&', parts[2]) : "§f";
                suffix = "";
            } else if (rawFormat.contains(": ")) {
                // The limit of 2 splits only at the first ": ", e.g. "&6[VIP]: &e" gives prefix
                // §6[VIP] and chat colour §e.
                String[] parts = rawFormat.split(": ", 2);
                prefix = ChatColor.translateAlternateColorCodes('&', parts[0]);
                chatColor = ChatColor.translateAlternateColorCodes('&', parts[1]);
                playerColor = "§f";
                suffix = "";
            } else {
                prefix = ChatColor.translateAlternateColorCodes('&', rawFormat);
                suffix = "";
                playerColor = "§f";
                chatColor = "§f";
            }
            return new String[]{prefix, suffix, playerColor, chatColor};
        }

        // LuckPerms Fallback API
        try {
            // The LuckPerms API is reached only through reflection, so the module loads without
            // it; any failure in this chain is swallowed and the defaults stay.
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Method getMethod = providerClass.getMethod("get");
            Object api = getMethod.invoke(null);
            if (api != null) {
                Method getUserManagerMethod = api.getClass().getMethod("getUserManager");
                Object userManager = getUserManagerMethod.invoke(api);
                Method loadUserMethod = userManager.getClass().getMethod("loadUser", UUID.class);
                Object userFuture = loadUserMethod.invoke(userManager, player.getUniqueId());
                Method joinMethod = userFuture.getClass().getMethod("join");
                // join blocks the calling thread until LuckPerms has loaded the user.
                Object user = joinMethod.invoke(userFuture);
                if (user != null) {
                    Class<?> metaClass = Class.forName("net.luckperms.api.cacheddata.CachedMetaData");
                    Method getCachedDataMethod = user.getClass().getMethod("getCachedData");
                    Object cached = getCachedDataMethod.invoke(user);
                    // A null cached-data object leaves meta null and skips the prefix and suffix
                    // lookup.
                    Object meta = cached == null ? null : Class.forName("net.luckperms.api.cacheddata.CachedDataManager")
                            .getMethod("getMetaData").invoke(cached);
                    if (meta != null) {
                        Method getPrefixMethod = metaClass.getMethod("getPrefix");
                        Method getSuffixMethod = metaClass.getMethod("getSuffix");
                        Object p = getPrefixMethod.invoke(meta);
                        Object s = getSuffixMethod.invoke(meta);
                        // Only prefix and suffix come from LuckPerms meta; player and chat colours
                        // stay white on this path.
                        if (p != null) prefix = ChatColor.translateAlternateColorCodes('&', p.toString());
                        if (s != null) suffix = ChatColor.translateAlternateColorCodes('&', s.toString());
                    }
                }
            }
        } catch (Throwable lpFallbackEx) {
            // LuckPerms nicht verfügbar -> Standardwerte behalten
        }

        if (prefix == null) prefix = "";
        if (suffix == null) suffix = "";
        return new String[]{prefix, suffix, playerColor, chatColor};
    }

    private String getLuckPermsGroup(ProxiedPlayer player) {
        // Returns null when the LuckPerms plugin is not loaded, its API classes are missing, the
        // user is null or a reflective call fails; only the last case logs a warning. The join
        // call waits for the user to load, and this runs for every relayed chat, join, quit and
        // switch.
        try {
            if (plugin.getProxy().getPluginManager().getPlugin("LuckPerms") == null) return null;
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Method getMethod = providerClass.getMethod("get");
            Object api = getMethod.invoke(null);
            if (api == null) return null;
            Method getUserManagerMethod = api.getClass().getMethod("getUserManager");
            Object userManager = getUserManagerMethod.invoke(api);
            Method loadUserMethod = userManager.getClass().getMethod("loadUser", UUID.class);
            Object userFuture = loadUserMethod.invoke(userManager, player.getUniqueId());
            Method joinMethod = userFuture.getClass().getMethod("join");
            Object user = joinMethod.invoke(userFuture);
            if (user == null) return null;
            Method getPrimaryGroupMethod = user.getClass().getMethod("getPrimaryGroup");
            return (String) getPrimaryGroupMethod.invoke(user);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Auslesen von LuckPerms (Reflection): " + e.getMessage());
            return null;
        }
    }

    private String stripColor(String s) {
        // Null-safe wrapper used for log entries, which hold plain text without § codes.
        if (s == null) return "";
        return ChatColor.stripColor(s);
    }

    private void loadFilter() {
        // Same first-run copy as the other loaders; each trimmed line starting with a dash is one
        // filter word, e.g. "- darn" adds "darn".
        String fileName = "filter.yml";
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = plugin.getResourceAsStream(fileName);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    plugin.getLogger().warning("Standard 'filter.yml' nicht in JAR gefunden.");
                    file.createNewFile();
                    return;
                }
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
                plugin.getLogger().info("Standard filter.yml erstellt.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            // Building a new list and assigning it in one step means a failed read leaves the
            // previous words active.
            List<String> words = new ArrayList<>();
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("-")) words.add(line.substring(1).trim());
            }
            badWords = words;
            plugin.getLogger().info("§eGeladene Filter-Wörter: " + badWords.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void cleanupOldLogs() {
        // listFiles returns null when the folder cannot be read, which ends the method.
        File[] files = logFolder.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        long sevenDays = 7L * 24 * 60 * 60 * 1000;
        // Deletes any entry whose last change is more than seven days old, i.e. 604,800,000 ms
        // before now.
        for (File f : files) if (now - f.lastModified() > sevenDays) f.delete();
    }

    private void logMessage(String message) {
        // Appends one line to the file named after today's date as yyyy-MM-dd.log, creating it on
        // first write, e.g. "[14:03:12] [lobby] Name: hi"; a fresh SimpleDateFormat per call means
        // no formatter instance is shared between event threads.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File logFile = new File(logFolder, date + ".log");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true))) {
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
            bw.write("[" + time + "] " + message);
            bw.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isStaff(ProxiedPlayer p) {
        // A player counts as staff when marked as op in playerIsOp or holding any one of these
        // permissions; null is never staff.
        if (p == null) return false;
        Boolean reportedOp = playerIsOp.get(p.getUniqueId());
        if (reportedOp != null && reportedOp) return true;
        if (p.hasPermission("team")) return true;
        if (p.hasPermission("bungeecord.admin")) return true;
        if (p.hasPermission("globalchat.op")) return true;
        if (p.hasPermission("*")) return true;
        if (p.hasPermission("bungeecord.command.alert")) return true;
        if (p.hasPermission("bungeecord.command.reload")) return true;
        if (p.hasPermission("bungeecord.command.kick")) return true;
        if (p.hasPermission("bungeecord.command.send")) return true;
        if (p.hasPermission("bungeecord.command.perms")) return true;
        return false;
    }

    private boolean isStaff(CommandSender sender) {
        // Non-player senders such as the console need globalchat.clear instead of the staff
        // checks.
        if (sender instanceof ProxiedPlayer) return isStaff((ProxiedPlayer) sender);
        return sender.hasPermission("globalchat.clear");
    }

    // ---------------- Commands ----------------

    public class ReloadCommand extends Command {
        public ReloadCommand() { super("globalreload", "globalchat.reload"); }
        /**
         * Reloads the filter and verify.properties but not welcome.yml; switching chat.enabled off
         * takes effect at once through the isChatEnabled checks, while channels, listener and
         * commands stay registered.
         */
        @Override public void execute(CommandSender sender, String[] args) {
            loadFilter();
            loadConfig(); // Auch Config neu laden
            sender.sendMessage(new TextComponent("§aFilter und Chat-Konfiguration wurden neu geladen!"));
        }
    }

    public class MuteCommand extends Command {
        public MuteCommand() { super("globalmute", "globalchat.mute"); }
        @Override public void execute(CommandSender sender, String[] args) {
            // Each call flips the mute; the notice goes to every player directly rather than
            // through broadcastGlobal, so it is sent even with chat disabled.
            chatMuted = !chatMuted;
            String status = chatMuted ? "§caktiviert" : "§aaufgehoben";
            for (ProxiedPlayer p : plugin.getProxy().getPlayers()) {
                p.sendMessage(new TextComponent("§7[GlobalChat] §eDer globale Chat Mute wurde " + status + "§e!"));
            }
            plugin.getLogger().info("GlobalMute wurde " + (chatMuted ? "aktiviert" : "deaktiviert") + ".");
        }
    }

    public class SupportCommand extends Command {
        /**
         * Registered without a permission, so any player can send a support request.
         */
        public SupportCommand() { super("support"); }
        @Override public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(new TextComponent("§cNur Spieler können Support-Nachrichten senden."));
                return;
            }
            ProxiedPlayer player = (ProxiedPlayer) sender;
            if (args.length == 0) {
                player.sendMessage(new TextComponent("§cBitte eine Nachricht angeben: /support <Nachricht>"));
                return;
            }
            String msg = String.join(" ", args);
            String serverRaw = player.getServer().getInfo().getName();
            String serverDisplay = getDisplayName(serverRaw);

            TextComponent supportMsg = new TextComponent(
                    "§7[Support] §b" + player.getName() + " §7vom Server §e" + serverDisplay + " §7: §f" + msg
            );
            supportMsg.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Klicke, um " + player.getName() + " mit /reply zu antworten").create()));
            // The click only suggests "/reply "; the reply target comes from lastSupportContact,
            // not from this component.
            supportMsg.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/reply "));
            // Every online staff member, the sender included when staff, gets the message and has
            // their reply target set to this player.
            for (ProxiedPlayer p : plugin.getProxy().getPlayers()) {
                if (isStaff(p)) {
                    p.sendMessage(supportMsg);
                    lastSupportContact.put(p.getUniqueId(), player.getUniqueId());
                }
            }
            player.sendMessage(new TextComponent("§aDeine Support-Nachricht wurde gesendet."));
            logMessage("[Support][" + serverRaw + "] " + player.getName() + ": " + msg);
        }
    }

    public class ReplyCommand extends Command {
        public ReplyCommand() { super("reply"); }
        @Override public void execute(CommandSender sender, String[] args) {
            // Non-player senders are ignored without a message.
            if (!(sender instanceof ProxiedPlayer)) return;
            ProxiedPlayer staff = (ProxiedPlayer) sender;
            // Answers whoever last sent a /support message seen by this staff member; the entry
            // stays after replying, so repeated replies go to the same player.
            UUID targetId = lastSupportContact.get(staff.getUniqueId());
            if (targetId == null) { staff.sendMessage(new TextComponent("§cKein Spieler zum Antworten gefunden.")); return; }
            if (args.length == 0) { staff.sendMessage(new TextComponent("§cBitte eine Nachricht angeben.")); return; }
            ProxiedPlayer target = plugin.getProxy().getPlayer(targetId);
            if (target == null) { staff.sendMessage(new TextComponent("§cSpieler ist nicht online.")); return; }
            String msg = String.join(" ", args);
            target.sendMessage(new TextComponent("§7[Reply von §b" + staff.getName() + "§7]: §f" + msg));
            staff.sendMessage(new TextComponent("§aDeine Nachricht wurde an §b" + target.getName() + "§a gesendet."));
        }
    }

    public class InfoCommand extends Command {
        /**
         * Prints a fixed block of text to any sender; no permission is required.
         */
        public InfoCommand() { super("info"); }
        @Override public void execute(CommandSender sender, String[] args) {
            sender.sendMessage(new TextComponent("§8§m------------------------------"));
            sender.sendMessage(new TextComponent("§6§lGlobalChat Info"));
            sender.sendMessage(new TextComponent("§ePlugin-Name: §bStatusAPI (GlobalChat Module)"));
            sender.sendMessage(new TextComponent("§eVersion: §b2.0 (Relay)"));
            sender.sendMessage(new TextComponent("§eErsteller: §bK_Otter"));
            sender.sendMessage(new TextComponent("§8§m------------------------------"));
        }
    }

    public class ChatToggleCommand extends Command {
        /**
         * Membership in chatLockPlayers is held in memory only, so it is lost when the proxy
         * restarts.
         */
        public ChatToggleCommand() { super("togglechat"); }
        @Override public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(new TextComponent("§cNur Spieler können den Chat-Modus ändern."));
                return;
            }
            ProxiedPlayer player = (ProxiedPlayer) sender;
            UUID uuid = player.getUniqueId();
            if (chatLockPlayers.contains(uuid)) {
                chatLockPlayers.remove(uuid);
                player.sendMessage(new TextComponent("§aGlobalChat aktiviert."));
                player.sendMessage(new TextComponent("§7Deine Nachrichten werden nun wieder global gesendet."));
            } else {
                chatLockPlayers.add(uuid);
                player.sendMessage(new TextComponent("§cGlobalChat deaktiviert."));
                player.sendMessage(new TextComponent("§7Deine Nachrichten gehen nur noch an den Server (z.B. für Lands oder Quests)."));
                player.sendMessage(new TextComponent("§7Nutze erneut /togglechat, um den globalen Chat zu aktivieren."));
            }
        }
    }

    public class ClearChatCommand extends Command {
        /**
         * Needs globalchat.clear to run at all, plus the isStaff check below; cc is an alias.
         */
        public ClearChatCommand() { super("clearchat", "globalchat.clear", "cc"); }
        @Override public void execute(CommandSender sender, String[] args) {
            if (!isStaff(sender)) {
                sender.sendMessage(new TextComponent("§cKeine Berechtigung!"));
                return;
            }
            TextComponent emptyLine = new TextComponent(" ");
            // Sends 100 blank lines to every player through broadcastGlobal, pushing earlier lines
            // out of view; with chat disabled nothing is broadcast but the sender is still told
            // the chat was cleared.
            for (int i = 0; i < 100; i++) broadcastGlobal(emptyLine);
            TextComponent clearMsg = new TextComponent("§7[GlobalChat] §cDer Chat wurde von " + sender.getName() + " geleert.");
            broadcastGlobal(clearMsg);
            sender.sendMessage(new TextComponent("§aChat wurde geleert."));
        }
    }
}
