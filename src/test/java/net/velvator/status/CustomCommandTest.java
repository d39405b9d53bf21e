/*
 * Loads customcommands.yml into a proxy and checks how each entry runs its command list: both
 * commands run by default, only one runs with type random, and the sender can be the console, an
 * admin or a named player. Entries can also sit behind a permission and replace %sender% and
 * %args%. The test also checks that /cb blocking wins over a custom command and that bcmds reloads
 * the edited file. A second case checks that /chat either sends plain text or dispatches a command
 * that starts with a slash.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 9: commands from customcommands.yml in each sender mode and type; /bcmds; /chat <msg>. */
class CustomCommandTest {

    /**
     * Each key is a command name; together the entries cover aliases, type random, a permission
     * with sender admin, placeholders with sender console, and a fixed player as sender.
     */
    static final String CONFIG = """
            commands:
              regeln:
                aliases: ["rules", "hausordnung"]
                commands: ["/help help 1", "/help help 2"]
              zufall:
                commands: ["/help help 1", "/help help 2"]
                type: "random"
              liste:
                permission: "team.liste"
                commands: ["/cb list"]
                sender: "admin"
              melden:
                commands: ["/cb add %sender%", "/cb remove %args%"]
                sender: "console"
              bobhilfe:
                commands: ["/verify"]
                sender: "Bob"
            """;

    @Test
    void commandsRunInEachModeAndType() throws Exception {
        try (ProxyProcess p = new ProxyProcess().file("customcommands.yml", CONFIG).start()) {
            p.send("join Alice 10.0.0.5");
            p.send("chat Alice /rules");
            // /rules is an alias of regeln, and both of its commands run, so pages 1 and 2 both
            // arrive.
            p.await("^\\[Alice] .*Hilfe .*Seite 1/2$");
            p.await("^\\[Alice] .*Hilfe .*Seite 2/2$");
            // With type random, the line may show either page 1 or page 2.
            assertTrue(p.send("chat Alice /zufall").stream().anyMatch(l -> l.matches("\\[Alice] .*Hilfe .*Seite [12]/2")));

            // admin: the player runs /cb list, which needs commandblocker.admin
            assertTrue(p.send("chat Alice /liste").contains("[Alice] You don't have permission."));
            // Without team.liste the player is refused; once it is granted, the command runs and
            // its output goes to Alice.
            p.send("perm Alice team.liste");
            p.send("chat Alice /liste");
            p.await("^\\[Alice] Blockierte Commands:$");

            // With sender console, %sender% becomes Alice and %args% becomes Spam, so the console
            // runs /cb add Alice and then /cb remove Spam.
            p.send("chat Alice /melden Spam");
            p.await("^\\[Console] Command blockiert: Alice$");
            p.await("^\\[Console] Command freigegeben: Spam$");

            // sender Bob needs Bob to be online; until then the player who typed the command gets
            // the error.
            assertTrue(p.send("chat Alice /bobhilfe").contains("[Alice] Player Bob is not online."));
            p.send("join Bob 10.0.0.6");
            p.send("chat Alice /bobhilfe");
            p.await("^\\[Bob] Benutzung: /verify <token>$");

            // A command blocked by /cb is not run as a custom command
            p.send("cb add zufall");
            List<String> out = p.send("chat Alice /zufall");
            assertTrue(out.contains("[Alice] Dieser Befehl ist auf diesem Netzwerk blockiert.")
                    && out.stream().noneMatch(l -> l.contains("Hilfe")), out::toString);

            // The rewritten file replaces every old entry with one entry, neu, which has a console
            // sender.
            Files.writeString(p.data("customcommands.yml"), "commands:\n  neu:\n    commands: [\"/help help 4\"]\n    sender: console\n    type: random\n");
            assertTrue(p.send("bcmds").contains("[Console] Config reloaded."));
            // The console runs /help help 4 and sees page 4 of 4, because the console counts as an
            // admin for help.
            assertTrue(p.send("chat Alice /neu").stream().anyMatch(l -> l.matches("\\[Console] .*Hilfe .*Seite 4/4")));
            // After the reload /rules is no longer a custom command, so the line goes on to the
            // lobby backend as plain chat.
            assertTrue(p.send("chat Alice /rules").contains("* Alice -> lobby: /rules"));
        }
    }

    @Test
    void chatCommandForwardsOrDispatches() throws Exception {
        try (ProxyProcess p = new ProxyProcess().start()) {
            p.send("join Alice 10.0.0.5");
            p.send("chat Alice /chat hallo welt");
            // The pattern accepts either kind of delivery: forwarded to the lobby backend, or
            // shown to the player.
            p.await("^(\\* Alice -> lobby: |\\[Alice] .*)hallo welt");
            assertTrue(p.send("chat Alice /chat /verify").contains("[Alice] Benutzung: /verify <token>"));
            // This is sent at the console without "chat Alice", so /chat has no player to speak
            // as.
            assertTrue(p.send("/chat hallo").contains("[Console] Console cannot send chat messages via /chat usually."));
        }
    }
}
