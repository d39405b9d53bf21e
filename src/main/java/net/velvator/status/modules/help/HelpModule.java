/*
 * Registers a proxy command on BungeeCord whose only subcommand, "help", prints a paged command
 * overview. onEnable reads the command name and an admin permission from the verify properties and
 * keeps the defaults when they are blank. It then registers one HelpCommand instance, which
 * onDisable unregisters again. Each call to execute rebuilds the pages, shows the two admin pages
 * only to admins or non-player senders, and checks the requested page number. After the page lines
 * it sends a navigation line, which is clickable for players and plain text for the console.
 */
package net.velvator.status.modules.help;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.velvator.status.StatusAPI;

/**
 * HelpModule – Bietet den Befehl {@code /help} (konfigurierbar) an,
 * der eine seitenbasierte Hilfeübersicht anzeigt.
 *
 * Der Basis-Befehlsname wird über {@code statusapi.help} in den Verify-Properties
 * konfiguriert (Standard: {@code help}).
 *
 * Unterbefehle:
 *   /{cmd} help [seite]   – Hilfeübersicht anzeigen (Admin-Inhalt auf Seiten 3-4)
 */
public class HelpModule implements net.velvator.status.module.Module {

    /**
     * The defaults stay in place when the properties are missing or a configured value is blank.
     */
    private String commandName = "help";
    private String adminPermission = "statusapi.admin";
    /**
     * Kept so onDisable unregisters the same instance; it stays null if onEnable never reached
     * registration.
     */
    private HelpCommand command;

    @Override
    public String getName() { return "HelpModule"; }

    @Override
    public void onEnable(Plugin plugin) {
        // Assumes the plugin is StatusAPI; any other Plugin type fails with a ClassCastException
        // here.
        Properties props = ((StatusAPI) plugin).getVerifyProperties();
        if (props != null) {
            // Trimmed before the empty check, so " hilfe " becomes "hilfe", while a value of only
            // spaces keeps "help".
            String cn = props.getProperty("statusapi.help", "help").trim();
            if (!cn.isEmpty()) commandName = cn;
            String ap = props.getProperty("statusapi.help.permission", "statusapi.admin").trim();
            if (!ap.isEmpty()) adminPermission = ap;
        }

        // Built only after both settings are resolved, because HelpCommand captures them at
        // construction.
        command = new HelpCommand(commandName, adminPermission);
        ProxyServer.getInstance().getPluginManager().registerCommand(plugin, command);

        plugin.getLogger().info("[HelpModule] /" + commandName + " help registriert (Admin-Permission: " + adminPermission + ")");
    }

    @Override
    public void onDisable(Plugin plugin) {
        // The null guard covers a disable without a completed enable.
        if (command != null) ProxyServer.getInstance().getPluginManager().unregisterCommand(command);
    }

    // ─── Befehl ──────────────────────────────────────────────────────────────

    private static class HelpCommand extends Command {

        /**
         * Checked in addition to the fixed "statusapi.admin" permission.
         */
        private final String adminPerm;

        HelpCommand(String name, String adminPerm) {
            // Neither a permission nor aliases are set, so anyone can run the command; admin pages
            // are gated inside execute.
            super(name, null, new String[0]);
            this.adminPerm = adminPerm;
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // The base command alone only prints a hint, so the full form is "/<name> help
            // [page]", for example "/help help 2".
            if (args.length == 0) {
                send(sender, "&7Nutze &e/" + getName() + " help &7f\u00fcr eine Befehls\u00fcbersicht.");
                return;
            }
            // The subcommand check ignores case, so "HELP" also works.
            if (!args[0].equalsIgnoreCase("help")) {
                send(sender, "&cUnbekannter Unterbefehl. Nutze &e/" + getName() + " help&c.");
                return;
            }

            // Any sender that is not a player, such as the console, counts as admin; a player
            // needs either permission.
            boolean isAdmin = !(sender instanceof ProxiedPlayer)
                    || sender.hasPermission(adminPerm)
                    || sender.hasPermission("statusapi.admin");

            List<List<String>> pages = buildPages(isAdmin);
            // This gives 2 pages for normal players and 4 for admins.
            int totalPages = pages.size();

            // Seitenzahl parsen
            int page = 1;
            if (args.length >= 2) {
                try {
                    // Surrounding spaces are trimmed; input such as "abc" ends here with a hint
                    // naming the valid range. Zero and negative numbers parse but are rejected
                    // below.
                    page = Integer.parseInt(args[1].trim());
                } catch (NumberFormatException e) {
                    send(sender, "&cUngültige Seitenzahl. Nutze &e/" + getName() + " help <1-" + totalPages + ">&c.");
                    return;
                }
            }

            // Example: a non-admin asking for page 3 has totalPages 2, so the reply says page 3
            // does not exist and 1-2 are available.
            if (page < 1 || page > totalPages) {
                send(sender, "&cSeite &e" + page + " &cexistiert nicht. Verf\u00fcgbar: &e1&c-&e" + totalPages + "&c.");
                return;
            }

            // Seite ausgeben
            send(sender, "");
            send(sender, "&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            send(sender, "  &6&lStatusAPI &8| &7Hilfe  &8\u2013 &7Seite &e" + page + "&8/&e" + totalPages);
            send(sender, "&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            send(sender, "");

            // Page numbers are 1-based, and the list index is 0-based.
            for (String line : pages.get(page - 1)) {
                send(sender, line);
            }

            send(sender, "");
            // getName() returns the configured command name, so the click commands use the same
            // name as the one just run.
            sendNavigation(sender, getName(), page, totalPages);
            send(sender, "");
        }

        /** Baut alle Hilfeseiten als Listen von Zeilen auf. */
        private List<List<String>> buildPages(boolean isAdmin) {
            // Pages are built anew on each call; the two public pages always come first, so admin
            // content only ever lands at positions 3 and 4.
            List<List<String>> pages = new ArrayList<>();

            // ── Seite 1: Allgemein + Chat ────────────────────────────────
            List<String> p1 = new ArrayList<>();
            p1.add("  &e&lAllgemein");
            p1.add("  &a/verify <token>              &8\u2013 &7Account verifizieren");
            p1.add("  &a/forumlink &8(&7/fl&8)            &8\u2013 &7Forum-Account verkn\u00fcpfen");
            p1.add("  &a/forum                      &8\u2013 &7Forum-Benachrichtigungen");
            p1.add("  &a/go [server] &8(&7/wechsel, /switch&8) &8\u2013 &7Serverwechsel");
            p1.add("  &a/scoreboard &8(&7/sb&8) [hide|show] &8\u2013 &7Scoreboard umschalten");
            p1.add("");
            p1.add("  &e&lChat");
            p1.add("  &a/msg <Spieler> <Text> &8(&7/w, /tell&8) &8\u2013 &7Private Nachricht");
            p1.add("  &a/r <Text> &8(&7/reply, /antwort&8)    &8\u2013 &7Auf PN antworten");
            p1.add("  &a/ignore <Spieler> &8(&7/block&8)      &8\u2013 &7Spieler ignorieren");
            p1.add("  &a/unignore <Spieler> &8(&7/unblock&8)  &8\u2013 &7Ignorierung aufheben");
            p1.add("  &a/channel [kanal] &8(&7/ch, /kanal&8)  &8\u2013 &7Kanal wechseln");
            p1.add("  &a/chataus &8(&7/togglechat&8)           &8\u2013 &7Chat-Empfang umschalten");
            pages.add(p1);

            // ── Seite 2: Chat (Fortsetzung) + Verknüpfungen ─────────────
            List<String> p2 = new ArrayList<>();
            p2.add("  &e&lChat (Fortsetzung)");
            p2.add("  &a/emoji &8(&7/emojis&8)               &8\u2013 &7Alle Emojis anzeigen");
            p2.add("  &a/mentions &8(&7/mention&8)           &8\u2013 &7Mention-Benachrichtigungen");
            p2.add("  &a/helpop <Nachricht>         &8\u2013 &7Team um Hilfe bitten");
            p2.add("  &a/report <Spieler> <Grund>  &8\u2013 &7Spieler melden");
            p2.add("  &a/chatbypass &8(&7/cbp&8)             &8\u2013 &7ChatModule \u00fcberspringen");
            p2.add("");
            p2.add("  &e&lAccount-Verkn\u00fcpfungen");
            p2.add("  &a/discordlink &8(&7/dlink&8)          &8\u2013 &7Discord verkn\u00fcpfen");
            p2.add("  &a/telegramlink &8(&7/tlink&8)         &8\u2013 &7Telegram verkn\u00fcpfen");
            p2.add("  &a/unlink <discord|telegram|all> &8\u2013 &7Verkn\u00fcpfung aufheben");
            pages.add(p2);

            // For non-admins the admin pages are left out, which also lowers totalPages and so
            // rejects page numbers 3 and 4.
            if (isAdmin) {
                // ── Seite 3: StatusAPI & AntiBot ─────────────────────────
                List<String> p3 = new ArrayList<>();
                p3.add("  &c&lAdmin &8\u2013 &eStatusAPI & AntiBot");
                p3.add("  &c/statusapi reload &8(&7/sapi reload&8) &8\u2013 &7Scoreboard & Tablist neu laden");
                p3.add("  &c/netinfo                    &8\u2013 &7Proxy- & Systeminfos");
                p3.add("");
                p3.add("  &c/antibot status             &8\u2013 &7AntiBot-Status anzeigen");
                p3.add("  &c/antibot clearblocks        &8\u2013 &7IP-Blockliste leeren");
                p3.add("  &c/antibot unblock <IP>       &8\u2013 &7IP entsperren");
                p3.add("  &c/antibot profile            &8\u2013 &7Schutzprofil wechseln");
                p3.add("  &c/antibot reload             &8\u2013 &7AntiBot neu laden");
                p3.add("");
                p3.add("  &c&lAdmin &8\u2013 &eVanish");
                p3.add("  &c/vanish [Spieler] &8(&7/v&8)     &8\u2013 &7Unsichtbar schalten");
                p3.add("  &c/vanishlist &8(&7/vlist&8)        &8\u2013 &7Unsichtbare Spieler anzeigen");
                pages.add(p3);

                // ── Seite 4: Chat-Admin, Reports, sonstiges ──────────────
                List<String> p4 = new ArrayList<>();
                p4.add("  &c&lAdmin &8\u2013 &eChat-Administration");
                p4.add("  &c/broadcast <Text> &8(&7/bc, /alert&8) &8\u2013 &7Broadcast an alle");
                p4.add("  &c/chatmute <Spieler> [Min.] &8(&7/gmute&8) &8\u2013 &7Spieler muten");
                p4.add("  &c/chatunmute <Spieler> &8(&7/gunmute&8)   &8\u2013 &7Mute aufheben");
                p4.add("  &c/socialspy &8(&7/spy&8)           &8\u2013 &7Private Nachrichten mitlesen");
                p4.add("  &c/chatinfo <Spieler>        &8\u2013 &7Chat-Info eines Spielers");
                p4.add("  &c/chathist [Spieler] [n]    &8\u2013 &7Chat-Verlauf anzeigen");
                p4.add("  &c/chatreload                &8\u2013 &7Chat-Konfiguration neu laden");
                p4.add("");
                p4.add("  &c&lAdmin &8\u2013 &eReports, Tools");
                p4.add("  &c/reports [all]             &8\u2013 &7Offene Reports anzeigen");
                p4.add("  &c/reportclose <ID>          &8\u2013 &7Report schlie\u00dfen");
                p4.add("  &c/automessage reload        &8\u2013 &7AutoMessage neu laden");
                p4.add("  &c/bcmds reload              &8\u2013 &7Custom-Commands neu laden");
                p4.add("  &c/cb <Befehl>               &8\u2013 &7Command-Blocker verwalten");
                p4.add("  &c/scoreboard admin|player   &8\u2013 &7Admin/Spieler-Ansicht wechseln");
                pages.add(p4);
            }

            return pages;
        }

        /** Sendet eine klickbare Navigationsleiste (Spieler) oder Fallback (Konsole). */
        private void sendNavigation(CommandSender sender, String cmd, int page, int total) {
            // Non-player senders get the same layout as text, with no click or hover actions.
            if (!(sender instanceof ProxiedPlayer)) {
                String nav = "  ";
                // The back arrow appears only after page 1 and the forward arrow only before the
                // last page, so on page 1 of 1 only the page counter is shown.
                if (page > 1)     nav += "&7[&e\u25c0&7] ";
                nav += "&8Seite &e" + page + "&8/&e" + total;
                if (page < total) nav += " &7[&e\u25b6&7]";
                send(sender, nav);
                return;
            }

            // Root component holding the indent; the arrows and counter are appended as children
            // so they arrive as one chat line.
            TextComponent line = new TextComponent("  ");

            if (page > 1) {
                TextComponent prev = new TextComponent(
                        ChatColor.translateAlternateColorCodes('&', "&7[&e\u25c0&7] "));
                // A click makes the player run "/<cmd> help <n>", which goes back through execute.
                // For example, on page 2 of the command "help" it runs "/help help 1".
                prev.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/" + cmd + " help " + (page - 1)));
                // Hovering shows which page the arrow leads to before it is clicked.
                prev.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder(ChatColor.translateAlternateColorCodes('&',
                                "&7Seite &e" + (page - 1) + " &7anzeigen")).create()));
                line.addExtra(prev);
            }

            TextComponent mid = new TextComponent(ChatColor.translateAlternateColorCodes('&',
                    "&8Seite &e" + page + "&8/&e" + total));
            line.addExtra(mid);

            if (page < total) {
                TextComponent next = new TextComponent(
                        ChatColor.translateAlternateColorCodes('&', " &7[&e\u25b6&7]"));
                next.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/" + cmd + " help " + (page + 1)));
                next.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder(ChatColor.translateAlternateColorCodes('&',
                                "&7Seite &e" + (page + 1) + " &7anzeigen")).create()));
                line.addExtra(next);
            }

            // The whole navigation is sent as one message.
            sender.sendMessage(line);
        }

        /**
         * '&' codes become section-sign formatting codes before sending; an empty string sends a
         * blank line, which is used as a spacer.
         */
        private static void send(CommandSender s, String text) {
            s.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', text)));
        }
    }
}
