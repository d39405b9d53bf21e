/*
 * Stub command under the label ecoadmin_disabled_nexeco with permission economy.admin; the
 * constructor ignores its plugin and manager, and execute does nothing.
 */
package net.velvator.status.modules.economy;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * Deaktivierter Stub – NexEco ist für die Economy-Commands zuständig.
 */
public class EcoAdminCommand extends Command {
    public EcoAdminCommand(Plugin plugin, EconomyManager manager) {
        super("ecoadmin_disabled_nexeco", "economy.admin");
    }
    @Override
    public void execute(CommandSender sender, String[] args) { /* no-op */ }
}
