package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.velvator.stubs.web.WebStandIn;

/** Job 4: /verify <token> posts a request signed with the current server's secret and shows the site's answer. */
class VerifyTest {

    @Test
    void tokenIsCheckedWithTheCurrentServersIdAndSecret() throws Exception {
        WebStandIn web = WebStandIn.start(0);
        web.setSecret(1, "geheim1");
        web.setSecret(2, "geheim2");
        web.issueToken("Alice", "tok-a");
        web.issueToken("Alice", "tok-b");
        // citybuild's id is no number: that server counts as not configured
        try (ProxyProcess p = new ProxyProcess().jvmArg("-Dstandin.servers=lobby,survival,citybuild")
                .properties("verify.properties", "wp_verify_url=" + web.url(), "server.lobby.secret=geheim1",
                        "server.survival.id=2", "server.survival.secret=geheim2", "server.citybuild.id=drei",
                        "server.citybuild.secret=geheim3")
                .start()) {
            p.send("join Alice 10.0.0.5");
            assertTrue(p.send("chat Alice /verify").contains("[Alice] Benutzung: /verify <token>"));
            // The site's answer comes from an async task
            p.send("chat Alice /verify tok-a");
            p.await("^\\[Alice] ✓ Dein Account wurde erfolgreich verifiziert\\.$");
            // A used token is wrong now: the site's message is shown
            p.send("chat Alice /verify tok-a");
            p.await("^\\[Alice] ✗ Ungültiger oder abgelaufener Token\\.$");

            p.send("switch Alice survival");
            p.send("chat Alice /verify tok-b");
            p.await("^\\[Alice] ✓ Dein Account wurde erfolgreich verifiziert\\.$");

            p.send("switch Alice citybuild");
            List<String> out = p.send("chat Alice /verify tok-c");
            assertTrue(out.contains("[Alice] ✗ Dieser Server ist nicht in der Verify-Konfiguration hinterlegt.")
                    && out.contains("[Alice] Aktueller Servername: citybuild"), out::toString);
            assertEquals(3, web.received("/wp-json/mc-gallery/v1/verify").size());

            // A site that does not answer holds up no other command while /verify waits for it
            try (ServerSocket silent = new ServerSocket(0)) {
                p.properties("verify.properties", "wp_verify_url=http://127.0.0.1:" + silent.getLocalPort());
                p.restart();
                p.send("join Alice 10.0.0.5");
                long start = System.currentTimeMillis();
                p.send("chat Alice /verify tok-d");
                assertTrue(p.send("chat Alice /verify").contains("[Alice] Benutzung: /verify <token>"));
                assertTrue(System.currentTimeMillis() - start < 3000);
            }
        } finally {
            web.stop();
        }
    }
}
