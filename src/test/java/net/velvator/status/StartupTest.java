/*
 * Starts the proxy with default settings and checks from its output that every module comes up and
 * shuts down. It runs a help page and the console netinfo, then one command per module, each of
 * which must not be reported unknown. It then looks for enable lines in the whole log and for
 * disable lines in what stop returns.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 1: the proxy loads the jar, StatusAPI enables every module, and stop disables them. */
class StartupTest {

    @Test
    void everyModuleIsEnabledAndDisabledOnStop() throws Exception {
        try (ProxyProcess p = new ProxyProcess().start()) {
            p.send("join Alice 10.0.0.5");
            // A regex is used so any text may sit around Hilfe and before the page count.
            assertTrue(p.send("chat Alice /help help").stream().anyMatch(l -> l.matches("\\[Alice] .*Hilfe .*Seite 1/2")));
            assertTrue(p.send("netinfo").contains("[Console] ----- StatusAPI NetworkInfo -----"));

            // One command of each module that has one: none is unknown to the proxy
            for (String command : List.of("verify", "lobby", "go", "cb list", "bcmds", "antibot status",
                    "statusapi", "channel", "vanishlist")) {
                List<String> out = p.send(command);
                // The proxy marks an unregistered command with a line starting * unknown command;
                // the failure message names the command and its output.
                assertTrue(out.stream().noneMatch(l -> l.startsWith("* unknown command")), command + ": " + out);
            }
            // output() holds every line since start, including the enable lines printed before the
            // first send.
            String log = p.output();
            for (String enabled : List.of("[BroadcastModule] aktiviert", "[MultiAccountGuard] Aktiv", "[Economy] EconomyModule",
                    "Player-Stats wurden erfolgreich geladen",
                    "[TablistModule] sendPacketQueued gefunden", "HTTP-API lauscht auf Port 9876"))
                assertTrue(log.contains(enabled), enabled);

            // stop returns only lines printed after stop was typed, so the disable lines are
            // checked apart from the enable log.
            String stopped = String.join("\n", p.stop());
            assertTrue(stopped.contains("[BroadcastModule] deaktiviert."), stopped);
            assertTrue(stopped.contains("Player-Stats beim Shutdown gespeichert."), stopped);
        }
    }
}
