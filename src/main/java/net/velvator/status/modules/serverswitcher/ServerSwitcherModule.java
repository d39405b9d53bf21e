/*
 * Loads a properties file into fields, writing a default file first if none exists, then registers
 * a chat command and a tab-complete listener that both read those fields. With no argument the
 * command sends a clickable list of servers, and each entry runs the same command with that
 * server's name. With an argument it finds the server by a case-insensitive name match among the
 * proxy's servers and connects the player. The listener fills in suggestions for the command and
 * its aliases from the same server list. Configuration must be loaded before registration, because
 * the command name, aliases and permission are fixed when the command is registered.
 */
package net.velvator.status.modules.serverswitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.velvator.status.StatusAPI;

/**
 * /<command> — Server-Wechsel-Menü für BungeeCord-Spieler (Standard: /go).
 *
 * Zeigt alle verfügbaren Server als klickbare Liste an. Ermöglicht direkten
 * Server-Wechsel per Klick, Befehl oder Tab-Vervollständigung.
 *
 * Konfiguration: serverswitcher.properties im Plugin-Datenordner
 */
public class ServerSwitcherModule implements net.velvator.status.module.Module {
    /**
     * Resolved inside the plugin data folder by both ensureConfigExists and loadConfig.
     */
    private static final String CONFIG_FILE = "serverswitcher.properties";

    /**
     * Assigned in onEnable before the config helpers run, since they use it for the data folder
     * and the logger.
     */
    private Plugin plugin;

    // ── Konfiguration ─────────────────────────────────────────────────────────
    private boolean      enabled          = true;
    /**
     * An empty value is passed to Command as null and skipped by the tab listener, so the command
     * then needs no permission.
     */
    private String       permission       = "serverswitcher.use";
    private String       commandName      = "go";
    /**
     * Mutable on purpose: loadConfig clears and refills it, and the tab listener reads it on every
     * event.
     */
    private List<String> aliases          = new ArrayList<>(Arrays.asList("wechsel", "switch"));
    /** whitelist: nur diese Server anzeigen; leer = alle BungeeCord-Server */
    private List<String> serverWhitelist  = new ArrayList<>();

    /**
     * These use & codes that c() turns into chat colors when sent; loadConfig keeps these values
     * for any key missing from the file.
     */
    private String colorHeader   = "&8&m---&r &6&lServer-Menü &8&m---";
    private String colorEntry    = "&7>> &e";
    private String colorOnline   = "&a";
    private String colorOffline  = "&c";
    /**
     * Appended after the player's current server; that server's name is drawn in colorOffline and
     * the others in colorOnline, chosen only by isCurrent.
     */
    private String colorSelf     = "&7(Aktuell)";

    // ── Module interface ──────────────────────────────────────────────────────
    @Override public String getName() { return "ServerSwitcherModule"; }

    /**
     * Order matters: the file is created if missing, then loaded, and only then does the enabled
     * flag decide whether anything is registered at all.
     */
    @Override
    public void onEnable(Plugin plugin) {
        this.plugin = plugin;
        ensureConfigExists();
        loadConfig();
        if (!enabled) { StatusAPI.debugLog(plugin, "[ServerSwitcherModule] Deaktiviert."); return; }

        // Copied into an array because the Command constructor takes the aliases as a String
        // varargs array.
        String[] aliasArray = aliases.toArray(new String[0]);
        ProxyServer.getInstance().getPluginManager()
            .registerCommand(plugin, new GoCommand(commandName, permission, aliasArray));
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, new GoTabListener());
        plugin.getLogger().fine("[ServerSwitcherModule] Aktiviert. Command: /"
            + commandName + " | Aliases: " + aliases + " | Permission: " + permission);
    }

    @Override public void onDisable(Plugin plugin) { /* nichts */ }

    // ── Config ────────────────────────────────────────────────────────────────
    private void ensureConfigExists() {
        // Returns early when the file exists so edits are never overwritten; otherwise it creates
        // the data folder and writes defaults matching the field initializers.
        File target = new File(plugin.getDataFolder(), CONFIG_FILE);
        if (target.exists()) return;
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        String defaults =
            "# ServerSwitcherModule Konfiguration\n" +
            "serverswitcher.enabled=true\n\n" +
            "serverswitcher.command=go\n" +
            "serverswitcher.aliases=wechsel,switch\n" +
            "serverswitcher.permission=serverswitcher.use\n\n" +
            "# Optionale Whitelist (leer = alle BungeeCord-Server)\n" +
            "# Beispiel: serverswitcher.servers=lobby,citybuild,survival\n" +
            "serverswitcher.servers=\n\n" +
            "serverswitcher.color.header=&8&m---&r &6&lServer-Menü &8&m---\n" +
            "serverswitcher.color.entry=&7>> &e\n" +
            "serverswitcher.color.online=&a\n" +
            "serverswitcher.color.offline=&c\n" +
            "serverswitcher.color.self=&7(Aktuell)\n";
        // A write failure is only logged; loadConfig then finds no file and the field initializers
        // stay in effect.
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(defaults.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("[ServerSwitcherModule] Konnte " + CONFIG_FILE + " nicht erstellen: " + e.getMessage());
        }
    }

    private void loadConfig() {
        File file = new File(plugin.getDataFolder(), CONFIG_FILE);
        // A missing file, or a read error below, returns before any field changes, keeping the
        // current values.
        if (!file.exists()) return;
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(file)) {
            // Read through a UTF-8 reader because Properties.load on a raw stream assumes
            // ISO-8859-1, which would garble umlauts such as the one in the header default.
            props.load(new InputStreamReader(fis, StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("[ServerSwitcherModule] Fehler beim Laden: " + e.getMessage()); return;
        }
        // parseBoolean yields false for anything but a case-insensitive "true", so a misspelled
        // value disables the module.
        enabled     = Boolean.parseBoolean(props.getProperty("serverswitcher.enabled", "true"));
        commandName = props.getProperty("serverswitcher.command", "go").trim();
        permission  = props.getProperty("serverswitcher.permission", "serverswitcher.use").trim();

        // Clearing first makes the configured list replace the defaults; empty pieces from input
        // like "wechsel,,switch" or a trailing comma are dropped.
        aliases.clear();
        for (String a : props.getProperty("serverswitcher.aliases", "wechsel,switch").split(",")) {
            String t = a.trim(); if (!t.isEmpty()) aliases.add(t);
        }

        serverWhitelist.clear();
        // Names are trimmed and lowercased; an empty value splits into one empty string, which is
        // skipped, so the whitelist stays empty and all servers are shown.
        for (String s : props.getProperty("serverswitcher.servers", "").split(",")) {
            String t = s.trim().toLowerCase(); if (!t.isEmpty()) serverWhitelist.add(t);
        }

        // Colour values are taken untrimmed, and the current field value serves as the default.
        colorHeader  = props.getProperty("serverswitcher.color.header",  colorHeader);
        colorEntry   = props.getProperty("serverswitcher.color.entry",   colorEntry);
        colorOnline  = props.getProperty("serverswitcher.color.online",  colorOnline);
        colorOffline = props.getProperty("serverswitcher.color.offline", colorOffline);
        colorSelf    = props.getProperty("serverswitcher.color.self",    colorSelf);
    }

    // ── Server-Liste ──────────────────────────────────────────────────────────
    private List<String> getServerList() {
        // A non-empty whitelist is returned as a copy in its configured order; otherwise the
        // proxy's server names are sorted case-insensitively, e.g. "survival", "Lobby",
        // "citybuild" become citybuild, Lobby, survival.
        if (!serverWhitelist.isEmpty()) return new ArrayList<>(serverWhitelist);
        List<String> list = new ArrayList<>(ProxyServer.getInstance().getServers().keySet());
        list.sort(String.CASE_INSENSITIVE_ORDER);
        return list;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private static String c(String text) { return ChatColor.translateAlternateColorCodes('&', text); }
    /**
     * Changes only the first character for display, e.g. "citybuild" becomes "Citybuild"; click
     * commands still use the raw name.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ── /go Command ───────────────────────────────────────────────────────────
    private class GoCommand extends Command {

        GoCommand(String name, String permission, String[] aliases) {
            // A blank permission becomes null so the proxy requires none for this command.
            super(name, permission.isEmpty() ? null : permission, aliases);
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Only players can be connected, so console and other senders get an error message.
            if (!(sender instanceof ProxiedPlayer player)) {
                sender.sendMessage(c("&cDieser Befehl ist nur für Spieler verfügbar.")); return;
            }
            // Only the first argument is used; any further arguments are ignored.
            if (args.length >= 1) {
                // Direkter Server-Wechsel
                String target = args[0].trim();
                ServerInfo server = null;
                // A linear scan with equalsIgnoreCase, so "/go LOBBY" finds a server registered as
                // "lobby"; this branch looks at all proxy servers, not the whitelist.
                for (Map.Entry<String, ServerInfo> entry : ProxyServer.getInstance().getServers().entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(target)) {
                        server = entry.getValue(); break;
                    }
                }
                if (server == null) {
                    player.sendMessage(c("&cServer &e" + args[0] + " &cnicht gefunden.")); return;
                }
                // getServer() is null while the player is still connecting, in which case the
                // same-server check is skipped and the connect goes ahead.
                if (player.getServer() != null && player.getServer().getInfo().getName().equalsIgnoreCase(server.getName())) {
                    player.sendMessage(c("&7Du bist bereits auf &e" + server.getName() + "&7.")); return;
                }
                player.sendMessage(c("&7Verbinde mit &e" + server.getName() + "&7..."));
                player.connect(server);
            } else {
                sendServerMenu(player);
            }
        }

        /**
         * Sends one chat line per listed server: entry prefix, name button, player count and, for
         * the current server, the self marker.
         */
        private void sendServerMenu(ProxiedPlayer player) {
            player.sendMessage(c(colorHeader));
            for (String serverName : getServerList()) {
                ServerInfo info = ProxyServer.getInstance().getServerInfo(serverName);
                // Listed names the proxy does not know return null and are skipped without a
                // message.
                if (info == null) continue;
                boolean isCurrent = player.getServer() != null
                        && player.getServer().getInfo().getName().equalsIgnoreCase(serverName);
                int count = info.getPlayers().size();

                TextComponent line = new TextComponent(c(colorEntry));
                TextComponent btn  = new TextComponent(
                        c((isCurrent ? colorOffline : colorOnline) + capitalize(serverName)));

                // The current server gets no click or hover action, so its entry cannot start a
                // reconnect to itself.
                if (!isCurrent) {
                    // Clicking runs e.g. "/go survival", which goes through execute's argument
                    // branch.
                    btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + commandName + " " + serverName));
                    btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder(c("&7Klicken zum Verbinden\n&7Online: &a" + count + " Spieler")).create()));
                }
                line.addExtra(btn);
                line.addExtra(new TextComponent(c(" &8(&7" + count + " online&8)")));
                if (isCurrent) line.addExtra(new TextComponent(c(" " + colorSelf)));
                player.sendMessage(line);
            }
            // The footer is sent even when no server line was printed.
            player.sendMessage(c("&8&m----------------------------"));
            player.sendMessage(c("&7Tipp: &e/" + commandName + " <Server> &7für direkten Wechsel"));
        }
    }

    // ── Tab-Completion ────────────────────────────────────────────────────────
    public class GoTabListener implements Listener {
        @EventHandler
        public void onTabComplete(TabCompleteEvent event) {
            // The cursor is the full typed text, e.g. "/go su".
            String cursor = event.getCursor();
            if (cursor == null) return;
            String lower = cursor.toLowerCase();
            // A trailing space is required, so only the argument is completed; "/go" alone does
            // not match, while "/GO " does because both sides are lowercased.
            boolean matches = lower.startsWith("/" + commandName.toLowerCase() + " ");
            if (!matches) {
                for (String alias : aliases) {
                    if (lower.startsWith("/" + alias.toLowerCase() + " ")) { matches = true; break; }
                }
            }
            if (!matches) return;
            // Only players are checked against the permission; other senders get suggestions.
            if (event.getSender() instanceof ProxiedPlayer) {
                ProxiedPlayer p = (ProxiedPlayer) event.getSender();
                if (!permission.isEmpty() && !p.hasPermission(permission)) return;
            }
            // Everything after the first space becomes the prefix, e.g. "/go Su" gives "su" and
            // suggests survival; "/go a b" gives "a b".
            int spaceIdx = cursor.indexOf(' ');
            String input = spaceIdx >= 0 ? cursor.substring(spaceIdx + 1).toLowerCase() : "";
            List<String> suggestions = new ArrayList<>();
            for (String server : getServerList()) {
                if (server.toLowerCase().startsWith(input)) suggestions.add(server);
            }
            // Replaces any existing suggestions, leaving the list empty when no server matches.
            event.getSuggestions().clear();
            event.getSuggestions().addAll(suggestions);
        }
    }
}
