package net.velvator.status.modules.economy;

import java.util.UUID;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Wirtschaft IST DEAKTIVIERT — NexEco ist zuständig.
 *
 * Diese Klasse ist nur ein Stub: es wird weder eine eigene Datenbank angelegt noch Geld berechnet;
 * alle Zugriffe führen ins Leere.
 */
public class EconomyManager {

    public EconomyManager(Plugin plugin, EconomyDatabase database, double startBalance) {
        // absichtlich leer – kein eigenes Ökonomie-Backend
    }

    public void saveNameMapping(UUID uuid, String name) { }
    public UUID resolveUUID(String name) { return null; }

    public double getBalance(UUID uuid) { return 0.0; }
    public void setBalance(UUID uuid, double amount) { }
    public boolean deposit(UUID uuid, double amount) { return false; }
    public boolean withdraw(UUID uuid, double amount) { return false; }
    public boolean transfer(UUID from, UUID to, double amount) { return false; }
    public boolean hasAccount(UUID uuid) { return false; }
    public double getStartBalance() { return 0.0; }
}
