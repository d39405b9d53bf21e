package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.velvator.stubs.web.WebStandIn;

/** Job 13: /netinfo and the NetworkInfo webhooks (start, alerts with their cooldown, stop). */
class NetworkInfoTest {

    @Test
    void netinfoAndWebhooks() throws Exception {
        WebStandIn web = WebStandIn.start(0);
        String hook = "/webhook/3/t";
        // Thresholds every check passes; the heap is small so that RAM use is a whole percent
        try (ProxyProcess p = new ProxyProcess().jvmArg("-Xmx128m")
                .properties("network-guard.properties", "networkinfo.webhook.enabled=true",
                        "networkinfo.webhook.url=" + web.url() + hook, "networkinfo.webhook.check_seconds=10",
                        "networkinfo.alert.memory_percent=1", "networkinfo.alert.player_percent=1",
                        "networkinfo.alert.tps_threshold=25")
                .start()) {
            p.send("join Alice 10.0.0.5");
            p.send("perm Alice statusapi.netinfo");
            List<String> info = p.send("chat Alice /netinfo");
            for (String line : List.of("\\[Alice] ----- StatusAPI NetworkInfo -----", "\\[Alice] Spieler: 1/100 \\(Bedrock: 0\\)",
                    "\\[Alice] RAM: \\d+MB / \\d+MB \\(\\d+%\\)", "\\[Alice] Proxy TPS: [\\d.]+ \\(Alert < 25\\.00\\)", "\\[Alice] Backends: 2"))
                assertTrue(info.stream().anyMatch(l -> l.matches(line)), line + " in " + info);

            // Started, then at the first check after 10 s one alert of each kind
            List<WebStandIn.Received> hooks = web.awaitReceived(hook, 4, 15_000);
            assertTrue(hooks.get(0).body().contains("NetworkInfo gestartet"), hooks.toString());
            for (String alert : List.of("Hohe RAM-Auslastung", "Hohe Spieler-Auslastung", "Niedrige Proxy-TPS"))
                assertEquals(1, hooks.stream().filter(r -> r.body().contains(alert)).count(), alert + " in " + hooks);
            // The next check (10 s later) is within the 300 s cooldown: nothing more
            Thread.sleep(11_000);
            assertEquals(4, web.received(hook).size());

            p.stop();
            assertTrue(web.received(hook).get(4).body().contains("NetworkInfo gestoppt"));
        } finally {
            web.stop();
        }
    }
}
