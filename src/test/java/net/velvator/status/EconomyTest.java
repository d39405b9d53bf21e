/*
 * Checks that a balance posted to the proxy's HTTP endpoint on port 9876 shows in the player's tab
 * footer and is gone after the player quits and rejoins. The posted UUID is built from
 * "OfflinePlayer:" plus the name, so that it names the joined player.
 */
package net.velvator.status;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Job 15: balances come from outside (HTTP API) and are dropped when the player disconnects. */
class EconomyTest {

    @Test
    void balanceIsDroppedOnDisconnect() throws Exception {
        try (ProxyProcess p = new ProxyProcess().start()) {
            p.await("\\[Economy] Kontostände kommen via StatusAPIBridge \\(Vault → NexEco → HTTP\\)\\.");
            p.send("join Alice 10.0.0.5");
            // This is a name-based UUID of "OfflinePlayer:Alice", so the value is the same on
            // every run.
            UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9876/player"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + alice + "\",\"balance\":1234.5}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The footer line after the switch must carry the posted 1234.5; the regex dots match
            // any grouping and decimal separator, so "1.234.50" also matches 1,234.50.
            p.send("switch Alice survival");
            // Separators follow the proxy JVM's locale
            p.await("^\\[Alice] \\(tab footer\\) .*Kontostand: \\$1.234.50 ");
            // Quitting drops the balance, so the footer of the fresh session shows 0.00.
            p.send("quit Alice");
            p.send("join Alice 10.0.0.5");
            p.await("^\\[Alice] \\(tab footer\\) .*Kontostand: \\$0.00 ");
        }
    }
}
