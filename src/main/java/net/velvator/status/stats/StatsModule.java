/*
 * Wires player statistics into the proxy: enabling creates a StatsManager and a StatsStorage in
 * the plugin data folder, loads saved records, registers this object for login and disconnect
 * events, and schedules a save every five minutes, with the first run after five minutes. Logins
 * create or reuse a record and open a session, and disconnects close the session of a known
 * player. Disabling credits every still-open session and saves once more.
 */
package net.velvator.status.stats;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.velvator.status.module.Module;

public class StatsModule implements Module, Listener {
    private StatsManager manager;
    private StatsStorage storage;

    @Override
    public String getName() {
        return "StatsModule";
    }

    @Override
    public void onEnable(Plugin plugin) {
        this.manager = new StatsManager();
        this.storage = new StatsStorage(plugin.getDataFolder());

        // Laden
        try {
            // A failed load is only logged; the module still registers events and auto-save.
            this.storage.load(this.manager);
            plugin.getLogger().info("Player-Stats wurden erfolgreich geladen.");
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Laden der Stats: " + e.getMessage());
        }

        // Events
        plugin.getProxy().getPluginManager().registerListener(plugin, this);

        // Auto-Save alle 5 Minuten
        plugin.getProxy().getScheduler().schedule(plugin, () -> {
            try {
                this.storage.save(this.manager);
                plugin.getLogger().info("Auto-Save: Player-Stats gespeichert.");
            } catch (Exception ex) {
                plugin.getLogger().warning("Fehler beim Auto-Save: " + ex.getMessage());
            }
        }, 5, 5, TimeUnit.MINUTES);
    }

    @Override
    public void onDisable(Plugin plugin) {
        // Offene Sitzungen anrechnen
        if (this.manager != null && this.storage != null) {
            long now = System.currentTimeMillis() / 1000L;
            for (PlayerStats ps : this.manager.all()) {
                // Locking the record matches the synchronized PlayerStats methods, so a concurrent
                // onJoin or onQuit cannot interleave with this close-out.
                synchronized (ps) {
                    // Same crediting as PlayerStats.onQuit, except lastSeen is left unchanged.
                    if (ps.currentSessionStart > 0L) {
                        long dt = now - ps.currentSessionStart;
                        if (dt > 0L) ps.totalPlaytime += dt;
                        ps.currentSessionStart = 0L;
                    }
                }
            }
            // Speichern
            try {
                this.storage.save(this.manager);
                plugin.getLogger().info("Player-Stats beim Shutdown gespeichert.");
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Speichern (Shutdown): " + e.getMessage());
            }
        }
    }

    public StatsManager getManager() {
        return this.manager;
    }

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        try {
            // Creates the record on a first login and otherwise updates the stored name to the
            // current login name; errors are swallowed.
            PlayerStats ps = this.manager.get(e.getPlayer().getUniqueId(), e.getPlayer().getName());
            ps.onJoin();
        } catch (Exception ignore) { }
    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent e) {
        try {
            // getIfPresent keeps a disconnect from creating a record for a player who has none.
            PlayerStats ps = this.manager.getIfPresent(e.getPlayer().getUniqueId());
            if (ps != null) ps.onQuit();
        } catch (Exception ignore) { }
    }
}
