package net.velvator.status.modules.economy;

import net.md_5.bungee.api.plugin.Plugin;
import net.velvator.status.module.Module;

/**
 * Wirtschaft IST DEAKTIVIERT — NexEco ist zuständig.
 *
 * Dieses Modul meldet beim Aktivieren nur, dass Kontostände über die StatusAPIBridge
 * (Vault → NexEco → HTTP) kommen.
 */
public class EconomyModule implements Module {

    @Override
    public String getName() { return "EconomyModule"; }

    @Override
    public void onEnable(Plugin plugin) {
        plugin.getLogger().info("[Economy] EconomyModule ist deaktiviert – NexEco ist zuständig.");
        plugin.getLogger().info("[Economy] Kontostände kommen via StatusAPIBridge (Vault → NexEco → HTTP).");
    }

    @Override
    public void onDisable(Plugin plugin) { }

    public EconomyManager getManager() { return null; }
}
