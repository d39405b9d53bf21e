/*
 * Turns configured command names and aliases into one or more proxy commands. On enable it loads
 * customcommands.yml, registers the /bcmds reload command, optionally a /chat command, and then
 * itself as a chat listener. Each player command seen in a ChatEvent is matched against the
 * commands section. A match cancels the event and dispatches the configured entries as the chosen
 * sender, either one random entry at once or every entry in order on an async task. The config
 * field is shared by all of these and is replaced on each successful reload.
 */
package net.velvator.status.modules.customcommands;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;
import net.velvator.status.StatusAPI;
import net.velvator.status.module.Module;

/**
 * Custom-command router.
 *
 * Config customcommands.yml (im Plugin-Datenordner):
 *   chat-command: true
 *   commands:
 *     <name>:
 *       aliases: ["x"]
 *       permission: ""
 *       commands: ["/server hub"]
 *       sender: "default"   # default | admin | console | <playername>
 *       type: "line"         # line | random
 */
public class CustomCommandModule implements Module, Listener {

    /**
     * Set in onEnable; reloadConfig and all handlers read it, so onEnable must run before any of
     * them.
     */
    private StatusAPI plugin;
    /**
     * Current YAML tree; it stays null only if the first load fails, and onEnable then replaces it
     * with an empty one.
     */
    private Configuration config;
    /**
     * Assigned only when chat-command is true; otherwise it stays null.
     */
    private Command chatCommand;

    @Override
    public String getName() { return "CustomCommandModule"; }

    @Override
    public void onEnable(Plugin p) {
        // The cast requires the host plugin to be a StatusAPI; any other Plugin throws
        // ClassCastException here.
        this.plugin = (StatusAPI) p;
        plugin.getLogger().fine("Lade CustomCommandModule...");

        reloadConfig();
        // reloadConfig leaves config untouched on failure, so after a failed first load it is
        // still null; the empty Configuration keeps the later getBoolean and getSection calls from
        // throwing.
        if (config == null) {
            config = new Configuration();
            plugin.getLogger().warning("customcommands.yml konnte nicht geladen werden. Verwende leere Konfiguration.");
        }

        // /bcmds reloads the file in place; on failure the previous tree stays in use and the
        // sender sees the red message.
        plugin.getProxy().getPluginManager().registerCommand(plugin, new Command("bcmds") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                if (!sender.hasPermission("statusapi.bcmds")) {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "You don't have permission."));
                } else {
                    sender.sendMessage(new TextComponent(reloadConfig() ? ChatColor.GREEN + "Config reloaded."
                            : ChatColor.RED + "Konnte customcommands.yml nicht laden!"));
                }
            }
        });

        // Read only here, so a /bcmds reload neither registers nor removes /chat.
        if (config.getBoolean("chat-command", true)) {
            chatCommand = new Command("chat") {
                @Override
                public void execute(CommandSender sender, String[] args) {
                    if (sender instanceof ProxiedPlayer player) {
                        if (player.getServer() == null) {
                            player.sendMessage(new TextComponent(ChatColor.RED + "Konnte deinen Server nicht ermitteln. Bitte versuche es erneut."));
                            return;
                        }
                        String msg = String.join(" ", args);
                        if (msg.trim().isEmpty()) {
                            player.sendMessage(new TextComponent(ChatColor.RED + "Bitte gib eine Nachricht an."));
                            return;
                        }
                        // A synthetic ChatEvent lets other listeners, including this module's
                        // onCommand, handle or cancel the text as if it were typed in chat.
                        ChatEvent e = new ChatEvent(player, player.getServer(), msg);
                        ProxyServer.getInstance().getPluginManager().callEvent(e);
                        if (e.isCancelled()) return;
                        // substring(1) drops the slash; if no proxy command accepts it, the text
                        // falls through to player.chat and is sent on toward the backend server.
                        if (e.isCommand() && ProxyServer.getInstance().getPluginManager().dispatchCommand(sender, msg.substring(1))) {
                            return;
                        }
                        player.chat(msg);
                    } else {
                        // A sender that is not a player can only run slash commands this way;
                        // plain text is refused.
                        String msg = String.join(" ", args);
                        if (msg.startsWith("/")) {
                            ProxyServer.getInstance().getPluginManager().dispatchCommand(sender, msg.substring(1));
                        } else {
                            sender.sendMessage(new TextComponent("Console cannot send chat messages via /chat usually."));
                        }
                    }
                }
            };
            plugin.getProxy().getPluginManager().registerCommand(plugin, chatCommand);
        }

        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }

    @Override public void onDisable(Plugin p) { /* nichts zu tun */ }

    /** Liefert false, wenn die Datei nicht gelesen werden konnte; die alte Konfiguration bleibt dann. */
    public boolean reloadConfig() {
        try {
            // Missing folders are created first so that the default copy or the empty file can be
            // written.
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            File file = new File(plugin.getDataFolder(), "customcommands.yml");

            // The bundled default is copied only when no file exists, so an edited file on disk is
            // not overwritten.
            if (!file.exists()) {
                InputStream in = plugin.getResourceAsStream("customcommands.yml");
                if (in == null) {
                    plugin.getLogger().warning("customcommands.yml nicht in JAR gefunden. Erstelle leere Datei.");
                    file.createNewFile();
                } else {
                    Files.copy(in, file.toPath());
                    in.close();
                }
            }

            // Only a successful load replaces config; an IOException anywhere above skips this
            // line.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            plugin.getLogger().severe("Konnte customcommands.yml nicht laden!");
            return false;
        }
    }

    /**
     * HIGHEST runs after the lower priorities, so a cancel from them is already visible to the
     * check below.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(ChatEvent e) {
        // Ein schon abgebrochener Befehl (z.B. von /cb blockiert) wird nicht ausgeführt.
        if (!e.isCommand() || e.isCancelled()) return;
        if (!(e.getSender() instanceof ProxiedPlayer)) return;

        ProxiedPlayer player = (ProxiedPlayer) e.getSender();
        // Example: "/hub a b" gives label "hub" and args ["a", "b"].
        String[] split = e.getMessage().split(" ");
        String label = split[0].substring(1);
        List<String> args = new ArrayList<>(Arrays.asList(split));
        args.remove(0);

        Configuration cmds = config.getSection("commands");
        if (cmds == null) return;

        Configuration section = null;
        String foundKey = null;

        // Direkter Treffer + Alias-Treffer in einer Schleife.
        for (String key : cmds.getKeys()) {
            Configuration cmdSection = cmds.getSection(key);
            // For each key the name is checked before its aliases, ignoring case; the first key in
            // iteration order that matches by name or alias wins.
            if (key.equalsIgnoreCase(label)) {
                section = cmdSection; foundKey = key; break;
            }
            for (String alias : cmdSection.getStringList("aliases")) {
                if (alias.equalsIgnoreCase(label)) {
                    section = cmdSection; foundKey = key; break;
                }
            }
            // Needed because the inner break only leaves the alias loop.
            if (section != null) break;
        }

        if (section == null) return;

        String type        = section.getString("type", "line");
        String sendertype  = section.getString("sender", "default");
        String permission  = section.getString("permission", "");
        List<String> commands = section.getStringList("commands");

        // An empty permission lets everyone run the command; a denied player also has the event
        // cancelled, so the typed command goes nowhere.
        if (!permission.isEmpty() && !player.hasPermission(permission)) {
            player.sendMessage(new TextComponent(ChatColor.RED + "You don't have permission."));
            e.setCancelled(true);
            return;
        }

        // Cancelling keeps the original text from reaching the backend server; the returns below,
        // such as an offline named sender, leave it cancelled.
        e.setCancelled(true);

        CommandSender target;
        // "default" runs as the player, "admin" as the player with every permission, "console" as
        // the proxy console, and any other value as the online player with that name.
        if (sendertype.equals("default")) {
            target = player;
        } else if (sendertype.equals("admin")) {
            target = new ForwardSender(player, true);
        } else if (sendertype.equals("console")) {
            target = ProxyServer.getInstance().getConsole();
        } else {
            ProxiedPlayer targetPlayer = ProxyServer.getInstance().getPlayer(sendertype);
            if (targetPlayer == null || !targetPlayer.isConnected()) {
                player.sendMessage(new TextComponent(ChatColor.RED + "Player " + sendertype + " is not online."));
                return;
            }
            target = targetPlayer;
        }

        // With "/hub a b" this is "a b"; with no arguments it is empty, so %args% is simply
        // removed.
        String argsString = args.size() >= 1 ? String.join(" ", args) : "";
        final String senderName = player.getName();

        if (type.equals("random")) {
            // Ohne Befehle in der Liste gibt es nichts auszuwählen.
            if (commands.isEmpty()) return;
            // Exactly one entry runs, chosen uniformly, on the calling thread.
            int randomIndex = new Random().nextInt(commands.size());
            String rawCommand = commands.get(randomIndex);
            executeCommand(target, rawCommand, argsString, senderName);
        } else if (type.equals("line")) {
            // Entries run on an async task in list order with a 100 ms pause after each one, so
            // three entries take about 300 ms.
            ProxyServer.getInstance().getScheduler().runAsync(plugin, new Runnable() {
                @Override
                public void run() {
                    for (String rawCommand : commands) {
                        executeCommand(target, rawCommand, argsString, senderName);
                        try { Thread.sleep(100); } catch (InterruptedException ex) { ex.printStackTrace(); }
                    }
                }
            });
        } else {
            plugin.getLogger().warning("Unknown type '" + type + "' for command " + foundKey);
        }
    }

    /**
     * Placeholders are replaced literally, then one leading slash is dropped; "/msg %sender% hi"
     * from a player named Player1 becomes "msg Player1 hi".
     */
    private void executeCommand(CommandSender sender, String rawCommand, String args, String playerName) {
        String parsed = rawCommand
                .replace("%args%", args)
                .replace("%sender%", playerName);

        String commandToDispatch = parsed.startsWith("/") ? parsed.substring(1) : parsed;
        ProxyServer.getInstance().getPluginManager().dispatchCommand(sender, commandToDispatch);
    }
}
