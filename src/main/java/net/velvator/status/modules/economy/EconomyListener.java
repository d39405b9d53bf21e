/*
 * Removes a disconnecting player's entry from the shared StatusAPI.playerBalances map, keyed by
 * UUID; the constructor, the login handler and cancelTasks do nothing.
 */
package net.velvator.status.modules.economy;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.velvator.status.StatusAPI;

/**
 * Economy-Listener: bereinigt nur den Balance-Cache beim Disconnect.
 */
public class EconomyListener implements Listener {

    public EconomyListener(Plugin plugin, EconomyManager manager) {
    }

    /**
     * Nothing is added here at login; this listener only removes entries on disconnect.
     */
    @EventHandler
    public void onLogin(PostLoginEvent event) {
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        // Balance-Cache dieses Spielers wieder freigeben
        StatusAPI.playerBalances.remove(event.getPlayer().getUniqueId());
    }

    public void cancelTasks() { }
}
