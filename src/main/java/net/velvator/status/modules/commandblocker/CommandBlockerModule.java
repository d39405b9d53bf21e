/*
 * Blocks chosen proxy commands for players. A chat listener cancels any command whose first word
 * is in an in-memory set, and the admin command /cb edits that set. onEnable, once it gets a
 * StatusAPI plugin, sets the data-folder file, loads the set from it, then registers the listener
 * and the command; with any other plugin it returns before doing any of this. Each add or remove
 * rewrites the YAML file from the whole set, and reload replaces the set with the file's contents,
 * so the file and the set stay in step while only this code changes them.
 */
package net.velvator.status.modules.commandblocker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.velvator.status.StatusAPI;
import net.velvator.status.module.Module;

import org.yaml.snakeyaml.Yaml;

/**
 * Einfache Command-Blocker-Implementierung für BungeeCord.
 *
 * Features:
 * - Commands in einer blocked-commands.yml-Datei blockieren
 * - In-Game Hinzufügen/Entfernen über /cb add|remove|list|reload
 * - Bypass-Permission: default "commandblocker.bypass"
 */
public class CommandBlockerModule implements Module, Listener {

    /**
     * Set only by onEnable; loadFile and saveFile log to standard error instead while it is null.
     */
    private StatusAPI plugin;
    /**
     * Never changed by the shown code; onCommand checks it before anything else.
     */
    private boolean enabled = true;
    /**
     * Players holding this permission pass every command unchecked.
     */
    private String bypassPermission = "commandblocker.bypass";
    /**
     * The YAML store, blocked-commands.yml in the plugin's data folder; set in onEnable before the
     * first loadFile, which needs it.
     */
    private File file;
    /**
     * Holds lower-cased base command names without the leading slash. Every path that adds entries
     * lower-cases them, so lookups in onCommand match regardless of the case the player typed.
     * Concurrent, as players' commands are checked on other threads than /cb changes it.
     */
    private Set<String> blocked = ConcurrentHashMap.newKeySet();

    public String getName() {
        return "CommandBlockerModule";
    }

    @Override
    public void onEnable(Plugin plugin) {
        // Any plugin other than StatusAPI leaves the module inactive: no file, no listener and no
        // /cb command.
        if(!(plugin instanceof StatusAPI)) {
            return;
        } else {

            this.plugin = (StatusAPI) plugin;

        }
        this.file = new File(this.plugin.getDataFolder(), "blocked-commands.yml");

        // Loaded before the listener is registered, so the first checked command already sees the
        // stored entries.
        loadFile();

        // register listener
        ProxyServer.getInstance().getPluginManager().registerListener(this.plugin, this);

        // register admin command
        ProxyServer.getInstance().getPluginManager().registerCommand(this.plugin, new Command("cb", "commandblocker.admin") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                // The second constructor argument above is the permission the proxy requires of a
                // sender before it calls execute.
                CommandBlockerModule.this.handleCommand(sender, args);
            }
        });

        this.plugin.getLogger().info("[CommandBlocker] aktiviert (" + blocked.size() + " Commands).");
    }

    @Override
    public void onDisable(Plugin plugin) {
        // Only the in-memory set is emptied; the file keeps its entries, so the next loadFile
        // restores them.
        blocked.clear();
    }

    @EventHandler
    public void onCommand(ChatEvent event) {
        // Plain chat messages pass through; only messages the proxy marks as commands are checked.
        if(!enabled || !event.isCommand()) {
            return;
        }
        // Console and other non-player senders are never blocked.
        if(!(event.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        ProxiedPlayer player = (ProxiedPlayer) event.getSender();
        if(player.hasPermission(bypassPermission)) {
            return;
        }

        String msg = event.getMessage(); // komplett inkl. '/'
        // A lone slash, or an empty message, has no command name to look up.
        if(msg == null || msg.length() <= 1) {
            return;
        }
        // entferne führenden '/'
        String cmd = msg.substring(1).toLowerCase(Locale.ROOT);
        // extrahiere nur den Hauptbefehlsteil bis zum ersten Leerzeichen
        String base = cmd.split(" ")[0];

        // Example: "/Tell Bob hi" becomes "tell bob hi" with base "tell"; if "tell" is in the set,
        // the event is cancelled so the command never runs, and the player gets the red notice.
        if(blocked.contains(base)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Dieser Befehl ist auf diesem Netzwerk blockiert.");
        }
    }

    private void handleCommand(CommandSender sender, String[] args) {
        // With no sub-command the usage lines are shown instead.
        if(args == null || args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "/cb add <command>");
            sender.sendMessage(ChatColor.YELLOW + "/cb remove <command>");
            sender.sendMessage(ChatColor.YELLOW + "/cb list");
            sender.sendMessage(ChatColor.YELLOW + "/cb reload");
            return;
        }
        String action = args[0].toLowerCase();
        switch(action) {
            case "add":
                // A missing command name ends the call silently, without a message or a file
                // write.
                if(args.length < 2) {
                    return;
                }
                // Adding a name already present leaves the set unchanged but still rewrites the
                // file and reports success.
                blocked.add(args[1].toLowerCase());
                saveFile();
                sender.sendMessage(ChatColor.GREEN + "Command blockiert: " + args[1]);
                break;
            case "remove":
                if(args.length < 2) {
                    return;
                }
                // Removing a name that is not in the set likewise rewrites the file and reports it
                // as freed.
                blocked.remove(args[1].toLowerCase());
                saveFile();
                sender.sendMessage(ChatColor.GREEN + "Command freigegeben: " + args[1]);
                break;
            case "list":
                sender.sendMessage(ChatColor.GOLD + "Blockierte Commands:");
                // Hash iteration order, so the listing is not sorted.
                for(String c : blocked) {
                    sender.sendMessage(ChatColor.RED + "- " + c);
                }
                break;
            case "reload":
                // Rereads the file, dropping entries removed from it and picking up ones added by
                // hand.
                loadFile();
                sender.sendMessage(ChatColor.GREEN + "CommandBlocker neu geladen.");
                break;
            default:
                sender.sendMessage(ChatColor.RED + "Unbekannter Unterbefehl.");
        }
    }

    private void loadFile() {
        try {
            // On a missing file the folders and an empty file are created, then saveFile writes
            // the current set into it, so a reload after the file was deleted keeps the present
            // entries instead of clearing them.
            if(!file.exists()) {
                File parent = file.getParentFile();
                if(parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
                saveFile();
            }

            Yaml yaml = new Yaml();
            Map<String, Object> data = null;

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // Parsed into a map whose "blocked" key is read below; values under other keys are
                // ignored.
                data = yaml.loadAs(fis, Map.class);
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch(IOException e) {
                        /* ignore */
                    }
                }
            }

            // The set is changed only after the file has parsed, so an exception while reading
            // leaves the previous entries in place. A missing or non-list "blocked" value leaves
            // the set empty. The new entries are collected first, so the set is never empty
            // in between while commands are checked.
            Set<String> loaded = new HashSet<>();
            if(data != null && data.containsKey("blocked")) {
                Object entries = data.get("blocked");
                if(entries instanceof List) {
                    List list = (List) entries;
                    for(Object o : list) {
                        if(o != null) {
                            // String.valueOf turns non-string items such as numbers into text
                            // before lower-casing, and null items are skipped.
                            loaded.add(String.valueOf(o).toLowerCase());
                        }
                    }
                }
            }
            blocked.addAll(loaded);
            blocked.retainAll(loaded);
        } catch(Exception e) {
            // Any failure, including a malformed file, is only logged; the module keeps running
            // with its current set.
            if(plugin != null) {
                plugin.getLogger().severe("[CommandBlocker] Fehler beim Laden: " + e.getMessage());
            } else {
                System.err.println("[CommandBlocker] Fehler beim Laden: " + e.getMessage());
            }
        }
    }

    private void saveFile() {
        try {
            Yaml yaml = new Yaml();
            Map<String, Object> out = new LinkedHashMap<>();
            // The set is copied to a list so it is written as a YAML sequence under "blocked", the
            // form loadFile reads back; the order follows the set's iteration.
            out.put("blocked", new ArrayList<>(blocked));
            FileWriter fw = null;
            try {
                // FileWriter truncates the file, so each save replaces the whole content.
                fw = new FileWriter(file);
                yaml.dump(out, fw);
            } finally {
                if(fw != null) {
                    try {
                        fw.close();
                    } catch(IOException e) {
                        /* ignore */
                    }
                }
            }
        } catch(IOException e) {
            if(plugin != null) {
                plugin.getLogger().severe("[CommandBlocker] Fehler beim Speichern: " + e.getMessage());
            } else {
                System.err.println("[CommandBlocker] Fehler beim Speichern: " + e.getMessage());
            }
        }
    }
}
