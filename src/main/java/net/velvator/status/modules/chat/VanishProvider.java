/*
 * Holds one process-wide set of player UUIDs marked as vanished, reached only through static
 * methods. setVanished and cleanup change it, both isVanished overloads read it and treat null as
 * not vanished, and getVanishedPlayers hands out a read-only view.
 */
package net.velvator.status.modules.chat;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class VanishProvider {

    private VanishProvider() {}

    /**
     * Backed by a ConcurrentHashMap, so threads can add, remove and check players without locking.
     */
    private static final Set<UUID> vanishedPlayers =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static void setVanished(UUID uuid, boolean vanished) {
        if (vanished) vanishedPlayers.add(uuid);
        else          vanishedPlayers.remove(uuid);
    }

    public static void cleanup(UUID uuid) {
        vanishedPlayers.remove(uuid);
    }

    public static boolean isVanished(ProxiedPlayer player) {
        return player != null && vanishedPlayers.contains(player.getUniqueId());
    }

    public static boolean isVanished(UUID uuid) {
        return uuid != null && vanishedPlayers.contains(uuid);
    }

    public static Set<UUID> getVanishedPlayers() {
        // The view follows later changes to the set instead of freezing its contents.
        return Collections.unmodifiableSet(vanishedPlayers);
    }
}
