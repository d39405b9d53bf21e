/*
 * Writes a switcher whitelist of Survival, lobby and nether, puts Bob on survival and gives only
 * Alice serverswitcher.use. It then checks the /go menu, tab completion of server names, a switch
 * through /wechsel, and the messages for the current server and for an unknown one.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 7: /go shows the servers or switches to one; tab completion of server names. */
class ServerSwitcherTest {

    @Test
    void menuSwitchAndCompletion() throws Exception {
        // A whitelist in its own order; nether is no server of the proxy
        try (ProxyProcess p = new ProxyProcess().file("serverswitcher.properties", "serverswitcher.servers=Survival, lobby,nether\n")
                .start()) {
            p.send("join Alice 10.0.0.5");
            p.send("join Bob 10.0.0.6");
            p.send("switch Bob survival");
            p.send("perm Alice serverswitcher.use");

            // Only menu entries are kept; nether is absent because the proxy lacks it, and the
            // order follows the whitelist, not the proxy.
            List<String> menu = p.send("chat Alice /go").stream().filter(l -> l.startsWith("[Alice] >> ")).toList();
            // Counts come from who is online (Bob on survival, Alice on lobby); the current server
            // is marked (Aktuell) and carries no run_command.
            assertEquals(List.of("[Alice] >> Survival{run_command:/go survival} (1 online)",
                    "[Alice] >> Lobby (1 online) (Aktuell)"), menu);
            assertTrue(p.send("tab Alice /go s").contains("* suggestions for Alice: survival"));
            // Bob, who lacks the permission and is on survival, gets an empty suggestion list.
            assertTrue(p.send("tab Bob /go s").contains("* suggestions for Bob: "));

            // The mixed-case name Survival still reaches the server named survival.
            List<String> out = p.send("chat Alice /wechsel Survival");
            assertTrue(out.contains("[Alice] Verbinde mit survival...") && out.contains("* Alice connected to survival"),
                    out::toString);
            assertTrue(p.send("chat Alice /go survival").contains("[Alice] Du bist bereits auf survival."));
            assertTrue(p.send("chat Alice /go nether").contains("[Alice] Server nether nicht gefunden."));
        }
    }
}
