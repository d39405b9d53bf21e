package net.velvator.status.modules.economy;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

/** /pay IST DEAKTIVIERT – NexEco ist zuständig. Nur Stub. */
public class PayCommand extends Command {
    public PayCommand(Plugin plugin, EconomyManager manager) {
        super("pay_disabled_nexeco");
    }
    @Override
    public void execute(CommandSender sender, String[] args) { /* no-op */ }
}
