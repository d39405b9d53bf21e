/*
 * Creates one proxy command per server listed in verify.properties, each of which sends the player
 * to that server. onEnable reads the file once; if navigation.enabled is anything other than true
 * (ignoring case), or the file cannot be read, no commands are registered. Every key of the form
 * server.<name> with exactly two parts becomes a command named after its value, with colour codes
 * and spaces removed. Three-part keys such as server.<name>.id are left to other readers of the
 * same file. The display value is kept for the messages each command sends.
 */
package net.velvator.status.modules.navigation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.velvator.status.module.Module;

public class NavigationModule implements Module {

    private Plugin plugin;
    /**
     * Set from navigation.enabled in loadConfig and read only there in the shown code.
     */
    private boolean isEnabled = true;

    @Override
    public String getName() { return "NavigationModule"; }

    @Override
    public void onEnable(Plugin plugin) {
        this.plugin = plugin;
        loadConfig(plugin);
    }

    @Override
    public void onDisable(Plugin plugin) {
    }

    private void loadConfig(Plugin plugin) {
        // The file is not created here; if it is absent, the read below fails and no navigation
        // commands are registered.
        String fileName = "verify.properties"; // Wir nutzen die bestehende Config
        File file = new File(plugin.getDataFolder(), fileName);
        Properties props = new Properties();

        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + fileName + " nicht für Navigation laden.");
            return;
        }

        // A missing key counts as enabled.
        this.isEnabled = Boolean.parseBoolean(props.getProperty("navigation.enabled", "true"));

        if (!isEnabled) {
            plugin.getLogger().info("§eNavigation ist DEAKTIVIERT.");
            return;
        }

        int registered = 0;
        // Wir suchen nach "server.NAME"
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("server.")) {
                // Dots split the key, so "server.Survival" yields two parts, while names
                // containing a dot, or verify keys like "server.Survival.id", yield more and are
                // skipped.
                String[] parts = key.split("\\.");
                // parts: [server, Survival] -> Länge 2
                if (parts.length == 2) {
                    String targetServer = parts[1]; // "Survival"
                    String displayName = props.getProperty(key); // "&6&lSurvival"

                    // Color Codes entfernen für Strings, um den Alias zu erstellen (&6&lSurvival -> Survival)
                    String alias = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', displayName))
                            .toLowerCase()
                            .replace(" ", ""); // Leerzeichen entfernen für Command-Namen

                    // A display value made only of colour codes and spaces leaves no usable
                    // command name, so that entry is skipped. Example: "&6&lSurvival World" gives
                    // the alias "survivalworld".
                    if (alias.isEmpty()) continue;

                    // Befehl registrieren
                    try {
                        // Failures are caught per entry, so one bad registration does not stop the
                        // rest; registered counts only successes.
                        plugin.getProxy().getPluginManager().registerCommand(plugin, new ServerSwitchCommand(targetServer, displayName, alias));
                        registered++;
                        plugin.getLogger().info("§aBefehl registered: /" + alias + " -> " + targetServer);
                    } catch (Exception e) {
                        plugin.getLogger().warning("Konnte Befehl für " + targetServer + " nicht registrieren: " + e.getMessage());
                    }
                }
            }
        }

        if (registered > 0) {
            plugin.getLogger().info("§aNavigation aktiviert! " + registered + " Server-Befehle erstellt.");
        } else {
            plugin.getLogger().warning("§cKeine Server für Navigation gefunden (Überprüfe verify.properties).");
        }
    }

    /**
     * Interner Befehl zum Wechseln des Servers
     */
    private class ServerSwitchCommand extends Command {
        /**
         * Proxy server name taken from the key, used both for the lookup and for the
         * current-server check.
         */
        private final String targetServer;
        /**
         * Raw config value with & codes, translated only when shown to the player.
         */
        private final String displayName;

        public ServerSwitchCommand(String targetServer, String displayName, String alias) {
            super(alias); // Der Befehl heißt z.B. /survival
            this.targetServer = targetServer;
            this.displayName = displayName;
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(ChatColor.RED + "Nur Spieler können den Server wechseln.");
                return;
            }

            ProxiedPlayer p = (ProxiedPlayer) sender;

            // The comparison ignores case, so a player already on "survival" is stopped even if
            // the key says Survival.
            if (p.getServer() != null && p.getServer().getInfo().getName().equalsIgnoreCase(targetServer)) {
                // Color Codes aus dem Display Name für die Nachricht entfernen
                String name = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', displayName));
                p.sendMessage(ChatColor.YELLOW + "Du bist bereits auf " + name + ChatColor.YELLOW + "!");
                return;
            }

            // Resolved on every call, so servers added to or removed from the proxy after startup
            // are seen here.
            ServerInfo target = plugin.getProxy().getServerInfo(targetServer);
            if (target == null) {
                p.sendMessage(ChatColor.RED + "Der Server '" + targetServer + "' wurde nicht gefunden.");
                return;
            }


            // Wir verwenden hier direkt den formatierten Namen aus der Config
            p.sendMessage(ChatColor.GRAY + "Verbinde dich mit " + ChatColor.translateAlternateColorCodes('&', displayName) + ChatColor.GRAY + "...");
            // The connect request is issued after the notice; its outcome is not reported back
            // here.
            p.connect(target);
        }
    }
}
