/*
 * Drives one proxy process through the AntiBot login guard and its console command, with the
 * ordered tests sharing that process, its security log and the growing settings list. The setup
 * routes the proxy's plain HTTP requests to a local web server through JVM proxy properties, so
 * the VPN lookup and the webhook posts land there and can be flagged or read back. Blocks made by
 * the first two tests are counted and lifted by the third, and later tests rewrite and reload the
 * settings, so running a test alone or in another order changes what it sees.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import net.velvator.stubs.web.WebStandIn;

/** Job 12: AntiBot at PreLogin and /antibot, one proxy for all cases in order; ip-api is the web stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(OrderAnnotation.class)
class AntiBotTest {

    private WebStandIn web;
    private ProxyProcess p;
    /**
     * A mutable list, so later tests can append a key and write the whole properties file again
     * with every earlier setting still in it.
     */
    private final List<String> settings = new ArrayList<>();

    private String securityLog() throws IOException {
        // Reads the whole log on each call; assertions match against everything logged so far,
        // which is why the regexes open with (?s).*.
        return Files.readString(p.data("antibot-security.log"));
    }

    @BeforeAll
    void start() throws IOException {
        web = WebStandIn.start(0);
        // Two logins a minute per IP, attack mode from 14 a second until a second of at most 1;
        // no decay, so scores are exact; MultiAccountGuard off, as the bursts share IPs.
        settings.addAll(List.of("antibot.ip.max_connections_per_minute=2", "antibot.attack.start_cps=14",
                "antibot.attack.stop_cps=1", "antibot.attack.stop_grace_seconds=1", "antibot.vpn_check.enabled=true",
                "antibot.learning.decay_per_second=0", "antibot.learning.vpn_proxy.points=70",
                "networkinfo.webhook.url=" + web.url() + "/webhook/1/t", "multiaccountguard.enabled=false"));
        // The standard http.proxyHost and http.proxyPort properties send the child JVM's plain
        // HTTP requests to the local server, so its flagIp entries answer the VPN check.
        p = new ProxyProcess().properties("network-guard.properties", settings.toArray(String[]::new))
                .jvmArg("-Dhttp.proxyHost=127.0.0.1").jvmArg("-Dhttp.proxyPort=" + web.port()).start();
    }

    @AfterAll
    void stop() throws IOException {
        p.close();
        web.stop();
    }

    @Test
    @Order(1)
    void burstFromOneIpIsScoredThenBlocked() throws IOException {
        String ip = "203.0.113.10";
        p.send("join Bot1 " + ip);
        // The first connection is no rapid connect; the second is the first one
        assertTrue(p.send("antibot status").stream().noneMatch(l -> l.contains("IP=" + ip)));
        p.send("join Bot2 " + ip);
        assertTrue(p.send("antibot status").stream().anyMatch(l -> l.endsWith(" IP=" + ip + " +13 rapid-connect score=13")));
        // Over the limit: 30 points more, still let in; then the threshold blocks
        assertTrue(p.send("join Bot3 " + ip).contains("* Bot3 connected to lobby"));
        assertTrue(p.send("join Bot4 " + ip).contains("* login of Bot4 refused"));
        assertTrue(p.send("join Bot5 " + ip).contains("* login of Bot5 refused"));
        String log = securityLog();
        // With decay at zero no points drop between joins, so the logged scores 57 and 102 stay
        // exact from run to run.
        assertTrue(log.matches("(?s).*event=ip_rate_exceeded_scored \\| ip=203\\.0\\.113\\.10 \\| player=Bot3 \\| .* \\| details=score=57, threshold=100\n"
                + ".*event=learning_threshold_block \\| ip=203\\.0\\.113\\.10 \\| player=Bot4 \\| .* \\| details=reason=ip-rate-exceeded, score=102\n"
                + ".*event=ip_block_active \\| ip=203\\.0\\.113\\.10 \\| player=Bot5 .*"), log);
    }

    @Test
    @Order(2)
    void flaggedIpIsRefusedByTheVpnCheck() throws IOException {
        // Flags the address in the lookup answer; the login is refused and the log records reason
        // vpn with score 100.
        web.flagIp("203.0.113.66", true, true);
        assertTrue(p.send("join Vpn 203.0.113.66").contains("* login of Vpn refused"));
        String log = securityLog();
        assertTrue(log.contains("event=vpn_detected | ip=203.0.113.66 | player=Vpn"), log);
        assertTrue(log.contains("| details=reason=vpn, score=100"), log);
    }

    @Test
    @Order(3)
    void unblockAndClearblocks() {
        // Expects two blocks, one for each address refused in the two tests before.
        assertTrue(p.send("antibot status").contains("[Console] Active IP Blocks: 2"));
        assertTrue(p.send("antibot unblock 203.0.113.10").contains("[Console] IP entblockt: 203.0.113.10"));
        // The first unblock removed the entry, so a second one reports the address as not blocked.
        assertTrue(p.send("antibot unblock 203.0.113.10").contains("[Console] IP war nicht geblockt: 203.0.113.10"));
        assertTrue(p.send("antibot clearblocks").contains("[Console] Alle IP-Blocks wurden entfernt."));
        assertTrue(p.send("antibot status").contains("[Console] Active IP Blocks: 0"));
    }

    @Test
    @Order(4)
    void attackModeStartsAndStopsByConnectionsPerSecond() throws Exception {
        // 16 logins a second from new IPs for 2.5 s: every whole second counts 14 or more (a count of
        // only the part of a second since the clock's last full second mostly stays below)
        long start = System.currentTimeMillis();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(Math.max(0, start + i * 62L - System.currentTimeMillis()));
            p.send("join Welle" + i + " 198.51.100." + (i + 1));
        }
        p.await("\\[AntiBotModule] Attack erkannt\\. CPS=\\d+");
        assertTrue(p.send("antibot status").contains("[Console] Attack Mode: AKTIV"));
        // With stop_cps=1 and one second of grace the mode ends soon after the burst; nothing was
        // blocked, since each address joined only once.
        p.await("\\[AntiBotModule] Attack beendet\\. blockedIps=0, blockedConnections=0");
        // The webhook from setup gets the start and the stop notice, read in arrival order within
        // 10 s.
        List<WebStandIn.Received> hooks = web.awaitReceived("/webhook/1/t", 2, 10_000);
        assertTrue(hooks.get(0).body().contains("Attack Detected"), hooks.toString());
        assertTrue(hooks.get(1).body().contains("Attack Stopped"), hooks.toString());
    }

    @Test
    @Order(5)
    void reloadWithoutLearningBlocksAtTheLimit() throws IOException {
        // Appended and the whole list written again, so the limit of two a minute still holds, now
        // with learning off.
        settings.add("antibot.learning.enabled=false");
        p.properties("network-guard.properties", settings.toArray(String[]::new));
        assertTrue(p.send("antibot reload").contains("[Console] AntiBot-Konfiguration neu geladen."));
        p.send("join Direkt1 203.0.113.20");
        p.send("join Direkt2 203.0.113.20");
        assertTrue(p.send("join Direkt3 203.0.113.20").contains("* login of Direkt3 refused"));
        // Without learning the third login in the minute is refused at once, logged with
        // mode=direct instead of a score.
        assertTrue(securityLog().matches("(?s).*event=ip_rate_limit_block \\| ip=203\\.0\\.113\\.20 \\| player=Direkt3 \\| .* \\| details=mode=direct\n"));
    }

    @Test
    @Order(6)
    void profileIsSavedAndSurvivesReload() throws IOException {
        assertTrue(p.send("antibot profile extrem").contains("[Console] Unbekanntes Profil. Erlaubt: strict, high-traffic"));
        assertTrue(p.send("antibot profile strict").contains("[Console] AntiBot-Profil umgestellt auf: strict"));
        String config = Files.readString(p.data("network-guard.properties"));
        // Switching the profile rewrites the file: the profile key and block_seconds=900 appear
        // and the test's own max_connections_per_minute=2 line is gone.
        assertTrue(config.contains("\nantibot.profile=strict\n") && config.contains("\nantibot.ip.block_seconds=900\n"), config);
        assertFalse(config.contains("antibot.ip.max_connections_per_minute=2"), config);
        assertTrue(p.send("antibot reload").contains("[Console] Aktives Profil: strict"));
    }
}
