/*
 * Starts the proxy with verify.properties naming survival and nether as server entries, joins
 * Alice and checks each entry as a command: /lobby reports she is already there, /survival
 * connects her, and /nether reports not found because the proxy has no such server.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 5: one command per server.NAME entry of verify.properties connects the player. */
class NavigationTest {

    @Test
    void eachServerEntryIsACommand() throws Exception {
        // nether is no server of the proxy
        try (ProxyProcess p = new ProxyProcess()
                .properties("verify.properties", "server.survival=&6Survival", "server.nether=&cNether").start()) {
            p.send("join Alice 10.0.0.5");
            assertTrue(p.send("chat Alice /lobby").contains("[Alice] Du bist bereits auf Lobby!"));
            List<String> out = p.send("chat Alice /survival");
            // Both the plug-in's own message and the proxy's connect line must appear in the
            // output up to this command's ack.
            assertTrue(out.contains("[Alice] Verbinde dich mit Survival...") && out.contains("* Alice connected to survival"),
                    out::toString);
            assertTrue(p.send("chat Alice /nether").contains("[Alice] Der Server 'nether' wurde nicht gefunden."));
        }
    }
}
