/*
 * Keeps a set of UUIDs of hidden players, mirrors it into VanishProvider and saves it to
 * vanish.dat, one UUID per line. onEnable loads the file, then registers this listener and two
 * commands; login re-applies hiding for stored UUIDs, while disconnect clears only the provider
 * entry. Toggling through /vanish goes via setVanished, which updates the provider, the set and
 * the file together. onDisable saves the set and then clears the provider state for the stored
 * UUIDs.
 */
package net.velvator.status.modules.vanish;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.velvator.status.modules.chat.VanishProvider;

/**
 * VanishModule für BungeeCord.
 *
 * Sichtbarkeit wird über {@link VanishProvider} (Package
 * {@code net.velvator.status.modules.chat}) abgebildet. Farbcodes werden über
 * {@code ChatColor.translateAlternateColorCodes('&', …)} in einen
 * {@link TextComponent} umgewandelt.
 *
 * <ul>
 *   <li>{@code /vanish [Name]} – umschalten</li>
 *   <li>{@code /vanishlist} – alle versteckten Spieler anzeigen</li>
 *   <li>Vanish-Persistenz über Neustarts (gespeichert in {@code vanish.dat})</li>
 * </ul>
 */
public class VanishModule implements net.velvator.status.module.Module, Listener {

    /**
     * All three constants hold the same node, so anyone allowed /vanish may also target others,
     * list hidden players and receive toggle notices.
     */
    private static final String PERMISSION       = "chat.admin.bypass";
    private static final String PERMISSION_OTHER = "chat.admin.bypass";
    private static final String PERMISSION_LIST  = "chat.admin.bypass";

    /**
     * Assigned in onEnable; the commands, scheduler calls and logger calls read it.
     */
    private Plugin plugin;

    /** Persistente Vanish-Spieler über Neustarts (werden beim Login wiederhergestellt). */
    private final Set<UUID> persistentVanished =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Holds one UUID string per line; load runs once at enable, and save rewrites the file on each
     * change and at disable.
     */
    private File dataFile;

    // ─── Modul ────────────────────────────────────────────────────────────────

    @Override public String getName() { return "VanishModule"; }

    @Override
    public void onEnable(Plugin plugin) {
        this.plugin   = plugin;
        // The file must be set before load and any save touch it.
        this.dataFile = new File(plugin.getDataFolder(), "vanish.dat");

        // Loading before the listener is registered means logins handled after enable already see
        // the stored set.
        load();

        // Listener registrieren
        plugin.getProxy().getPluginManager().registerListener(plugin, this);

        // Commands registrieren
        registerCommands();
    }

    @Override
    public void onDisable(Plugin plugin) {
        // Saves first, then clears only provider state; the set itself keeps its entries, so a
        // later enable restores the same players.
        save();
        // Alle Spieler sichtbar machen bevor das Modul deaktiviert wird
        for (UUID uuid : persistentVanished) {
            VanishProvider.setVanished(uuid, false);
        }
    }

    // ─── Login: Vanish wiederherstellen ──────────────────────────────────────

    @EventHandler(priority = net.md_5.bungee.event.EventPriority.LOWEST)
    public void onLogin(PostLoginEvent e) {
        // LOWEST priority runs this early, so handlers that run later for the same login already
        // see the player as hidden.
        ProxiedPlayer player = e.getPlayer();
        if (persistentVanished.contains(player.getUniqueId())) {
            // Direkt setzen (ohne Save)
            VanishProvider.setVanished(player.getUniqueId(), true);
            // The notice is sent one second later and skipped if the player has disconnected by
            // then.
            plugin.getProxy().getScheduler().schedule(plugin, () -> {
                if (player.isConnected()) {
                    player.sendMessage(color("&8[&7Vanish&8] &7Du bist &cUnsichtbar&7."));
                }
            }, 1, TimeUnit.SECONDS);
        }
    }

    // ─── Disconnect: Vanish-Status im Provider aufräumen ─────────────────────

    @EventHandler(priority = net.md_5.bungee.event.EventPriority.HIGHEST)
    public void onDisconnect(PlayerDisconnectEvent e) {
        // HIGHEST runs after ChatModule's leave line, which still needs the vanish state. Only the
        // provider state is cleared. The UUID stays in persistentVanished, so vanish comes back on
        // the next login.
        VanishProvider.cleanup(e.getPlayer().getUniqueId());
    }

    // ─── Commands ─────────────────────────────────────────────────────────────

    private void registerCommands() {

        // /vanish [Spieler]
        plugin.getProxy().getPluginManager().registerCommand(plugin,
                new Command("vanish", PERMISSION, "v") {
                    @Override
                    public void execute(CommandSender sender, String[] args) {
                        // Without arguments the sender toggles itself, which requires a player;
                        // console gets an error.
                        if (args.length == 0) {
                            if (!(sender instanceof ProxiedPlayer)) {
                                sender.sendMessage(color("&cNur Spieler!"));
                                return;
                            }
                            toggleVanish((ProxiedPlayer) sender, (ProxiedPlayer) sender);
                        } else {
                            // Targeting another player checks PERMISSION_OTHER in addition to the
                            // command's own permission.
                            if (!sender.hasPermission(PERMISSION_OTHER)) {
                                sender.sendMessage(color("&cDu hast keine Berechtigung für /vanish <Spieler>."));
                                return;
                            }
                            // Looks up only online players by name, so an offline name reports not
                            // found.
                            ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                            if (target == null) {
                                sender.sendMessage(color("&cSpieler &f" + args[0] + " &cnicht gefunden."));
                                return;
                            }
                            toggleVanish(sender, target);
                        }
                    }
                });

        // /vanishlist
        plugin.getProxy().getPluginManager().registerCommand(plugin,
                new Command("vanishlist", PERMISSION_LIST, "vlist") {
                    @Override
                    public void execute(CommandSender sender, String[] args) {
                        // Lists the provider's set, not the persisted one; entries whose player is
                        // offline show only the first eight characters of the UUID.
                        Set<UUID> vanished = VanishProvider.getVanishedPlayers();
                        if (vanished.isEmpty()) {
                            sender.sendMessage(color("&8[Vanish] &7Keine unsichtbaren Spieler."));
                            return;
                        }
                        sender.sendMessage(color("&8[Vanish] &7Unsichtbare Spieler &8(" + vanished.size() + ")&7:"));
                        for (UUID uuid : vanished) {
                            ProxiedPlayer p = ProxyServer.getInstance().getPlayer(uuid);
                            String name = (p != null) ? p.getName() : uuid.toString().substring(0, 8) + "...";
                            String online = (p != null) ? " &8(online)" : " &8(offline/persistent)";
                            sender.sendMessage(color("  &8- &7" + name + online));
                        }
                    }
                });
    }

    // ─── Logik ────────────────────────────────────────────────────────────────

    private void toggleVanish(CommandSender executor, ProxiedPlayer target) {
        // The new state is the inverse of what the provider currently reports for the target.
        boolean nowVanished = !VanishProvider.isVanished(target);
        setVanished(target, nowVanished);

        String statusMsg = nowVanished
                ? "&8[&7Vanish&8] &f" + target.getName() + " &7ist jetzt &cUnsichtbar&7."
                : "&8[&7Vanish&8] &f" + target.getName() + " &7ist jetzt &aSichtbar&7.";

        executor.sendMessage(color(statusMsg));
        // The target gets its own notice only when someone else toggled it.
        if (!executor.equals(target)) {
            String selfMsg = nowVanished
                    ? "&8[&7Vanish&8] &7Du wurdest &cUnsichtbar &7gemacht."
                    : "&8[&7Vanish&8] &7Du wurdest &aSichtbar &7gemacht.";
            target.sendMessage(color(selfMsg));
        }

        // Allen online befindlichen Admins mitteilen
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            if (!p.equals(executor) && !p.equals(target)
                    && p.hasPermission(PERMISSION_LIST)) {
                p.sendMessage(color(statusMsg));
            }
        }
    }

    // ─── Öffentliche API ──────────────────────────────────────────────────────

    /**
     * Setzt den Vanish-Status eines Spielers über {@link VanishProvider}
     * und speichert ihn persistent.
     *
     * @param player  Der Spieler.
     * @param vanished {@code true} = unsichtbar.
     */
    public void setVanished(ProxiedPlayer player, boolean vanished) {
        // Updates the provider, then the set, then rewrites the whole file, so a toggle is
        // persisted right away.
        VanishProvider.setVanished(player.getUniqueId(), vanished);
        if (vanished) {
            persistentVanished.add(player.getUniqueId());
        } else {
            persistentVanished.remove(player.getUniqueId());
        }
        save();
    }

    /**
     * Answers from the provider only, not from the persisted set.
     */
    public boolean isVanished(ProxiedPlayer player) {
        return VanishProvider.isVanished(player);
    }

    // ─── Persistenz ───────────────────────────────────────────────────────────

    private void save() {
        // Opening the stream truncates the file, so it always matches the set; on an I/O error
        // only a warning is logged and the in-memory state stays.
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(dataFile), "UTF-8"))) {
            for (UUID uuid : persistentVanished) {
                bw.write(uuid.toString());
                bw.newLine();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[VanishModule] Fehler beim Speichern: " + e.getMessage());
        }
    }

    private void load() {
        // Starts from an empty set; with no file, no player is restored.
        persistentVanished.clear();
        if (!dataFile.exists()) return;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(dataFile), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Blank lines are skipped, unparsable lines are dropped silently, and duplicate
                // UUIDs collapse in the set.
                if (line.isEmpty()) continue;
                try { persistentVanished.add(UUID.fromString(line)); }
                catch (IllegalArgumentException ignored) {}
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[VanishModule] Fehler beim Laden: " + e.getMessage());
        }
    }

    // ─── Hilfsmethoden ────────────────────────────────────────────────────────

    private TextComponent color(String text) {
        // Turns & codes into chat colors and wraps the result in a TextComponent for sendMessage.
        return new TextComponent(
                ChatColor.translateAlternateColorCodes('&', text));
    }
}
