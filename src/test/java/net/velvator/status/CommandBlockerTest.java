/*
 * Drives one proxy through the console /cb command and player chat to check the blocked-command
 * list. Entries are added, matched without regard to case, written to blocked-commands.yml,
 * removed, and read back from a hand-edited file. A listed command is refused before it runs, but
 * a player holding the bypass permission still reaches it.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 8: /cb keeps blocked-commands.yml; listed commands are refused unless commandblocker.bypass. */
class CommandBlockerTest {

    @Test
    void blockedCommandsAreKeptAndRefused() throws Exception {
        try (ProxyProcess p = new ProxyProcess().start()) {
            p.send("join Alice 10.0.0.5");
            p.send("join Bob 10.0.0.6");
            p.send("perm Bob commandblocker.bypass");
            assertTrue(p.send("cb add Lobby").contains("[Console] Command blockiert: Lobby"));
            // verify is added in lower case so that the next step can show a player typing /Verify
            // is still caught.
            p.send("cb add verify");

            List<String> out = p.send("chat Alice /Verify x");
            // The refusal must replace the command's own handling, so no usage line from /verify
            // may appear.
            assertTrue(out.contains("[Alice] Dieser Befehl ist auf diesem Netzwerk blockiert.")
                    && out.stream().noneMatch(l -> l.contains("Benutzung")), out::toString);
            // Bob holds commandblocker.bypass, so the blocked /lobby runs and answers normally.
            assertTrue(p.send("chat Bob /lobby").contains("[Bob] Du bist bereits auf Lobby!"));

            p.send("cb remove verify");
            String file = Files.readString(p.data("blocked-commands.yml"));
            // The entry added as "Lobby" must appear in the file as "lobby".
            assertTrue(file.contains("lobby") && !file.contains("verify"), file);
            assertTrue(p.send("chat Alice /verify").contains("[Alice] Benutzung: /verify <token>"));

            // Overwriting the file and then sending cb reload replaces the list in memory, so
            // lobby drops out and help and go come in.
            Files.writeString(p.data("blocked-commands.yml"), "blocked:\n- help\n- go\n");
            p.send("cb reload");
            out = p.send("cb list");
            assertTrue(out.containsAll(List.of("[Console] - help", "[Console] - go")) && !out.contains("[Console] - lobby"),
                    out::toString);
            assertTrue(p.send("chat Alice /help help").contains("[Alice] Dieser Befehl ist auf diesem Netzwerk blockiert."));
            // Only known subcommand words are accepted, so "entfernen" is answered as unknown and
            // not treated as remove.
            assertTrue(p.send("cb entfernen go").contains("[Console] Unbekannter Unterbefehl."));
        }
    }
}
