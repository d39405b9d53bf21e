/*
 * Runs the multi-account guard in two setups. With LuckPerms and max_attempts=2, a second account
 * from the IP of an online player is kicked, and staff holding statusapi.staff.notify get a
 * notice. Each conflict and the ban go to multiaccountguard.log and to the webhook. The second
 * attempt bans the IP, so AntiBot refuses the next login. A bypass node lets an extra account
 * stay. Without LuckPerms and with kick_existing=true, the older account is kicked instead.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.velvator.stubs.web.WebStandIn;

/** Job 14: MultiAccountGuard lets one account per IP online. */
class MultiAccountGuardTest {

    /**
     * \\n in the literal is a backslash followed by n, so the kick text is matched as the output
     * prints it, with a literal backslash-n.
     */
    private static final String KICK = "Du bist bereits mit einem anderen Account online!\\nBitte trenne deinen anderen Account zuerst.";

    @Test
    void secondAccountIsKickedReportedAndItsIpBanned() throws Exception {
        WebStandIn web = WebStandIn.start(0);
        String hook = "/webhook/4/t";
        // All the blocked attempts come from this one IP.
        String ip = "198.51.100.7";
        try (ProxyProcess p = new ProxyProcess().withLuckPerms()
                .properties("network-guard.properties", "multiaccountguard.tempban.max_attempts=2",
                        "multiaccountguard.webhook.enabled=true", "networkinfo.webhook.url=" + web.url() + hook)
                .start()) {
            p.send("join Staff 10.0.0.1");
            p.send("perm Staff statusapi.staff.notify");
            p.send("join Alice " + ip);
            List<String> out = p.send("join Zweit " + ip);
            assertTrue(out.contains("* Zweit kicked: " + KICK), out.toString());
            // The notice names the blocked account, the attempt number, the account already online
            // and the IP.
            assertTrue(out.contains("[Staff] [MAG] Zweit wurde blockiert (2. Account von Alice) | IP: " + ip), out.toString());
            // Alice, the account already online, gets no notice.
            assertTrue(out.stream().noneMatch(l -> l.startsWith("[Alice] [MAG]")), out.toString());

            // The second attempt reaches max_attempts: AntiBot blocks the IP at the next login
            out = p.send("join Dritt " + ip);
            // Dritt is the second blocked attempt from the IP, which reaches max_attempts=2 and
            // starts a 300 s ban.
            assertTrue(out.contains("[Staff] [MAG] IP " + ip + " wurde für 300s gebannt (zu viele Versuche)."), out.toString());
            // The ban takes effect at login, so Viert is refused before connecting.
            assertTrue(p.send("join Viert " + ip).contains("* login of Viert refused"));

            String log = Files.readString(p.data("multiaccountguard.log"));
            // The log must hold exactly three lines, in order: two conflicts and then the ban.
            assertTrue(log.matches("\\[.*] KONFLIKT \\| Geblockt: Zweit \\(.*\\) \\| Online: Alice \\(.*\\) \\| IP: 198\\.51\\.100\\.7\n"
                    + "\\[.*] KONFLIKT \\| Geblockt: Dritt .*\n\\[.*] IP-BANN \\| IP: 198\\.51\\.100\\.7 \\| Dauer: 300s\n"), log);
            // Waits for two webhook posts, one for each conflict; the counter shows attempts
            // against the maximum, "1 / 2" and then "2 / 2" with the ban.
            List<WebStandIn.Received> hooks = web.awaitReceived(hook, 2, 10_000);
            assertTrue(hooks.stream().anyMatch(r -> r.body().contains("Multi-Account erkannt") && r.body().contains("Zweit")
                    && r.body().contains("\"1 / 2\"")), hooks.toString());
            assertTrue(hooks.stream().anyMatch(r -> r.body().contains("Dritt") && r.body().contains("2 / 2 → IP gebannt!")), hooks.toString());

            // With the LuckPerms bypass node a second account stays
            p.send("lp Bypass permission statusapi.multiaccountguard.bypass");
            p.send("join Bob 198.51.100.8");
            // Bypass got the node through LuckPerms before joining, and uses a different IP from
            // the banned one, so it connects beside Bob.
            assertTrue(p.send("join Bypass 198.51.100.8").contains("* Bypass connected to lobby"));
        } finally {
            web.stop();
        }
    }

    @Test
    void withoutLuckPermsKickExistingSeparatesTheOlderAccount() throws Exception {
        // With kick_existing=true the roles flip: the older account is kicked and the new one
        // connects.
        try (ProxyProcess p = new ProxyProcess().properties("network-guard.properties", "multiaccountguard.kick_existing=true").start()) {
            p.send("join Alice 198.51.100.9");
            List<String> out = p.send("join Zweit 198.51.100.9");
            assertTrue(out.contains("* Alice kicked: " + KICK), out.toString());
            assertTrue(out.contains("* Zweit connected to lobby"), out.toString());
        }
    }
}
