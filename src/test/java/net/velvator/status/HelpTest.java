/*
 * Checks the paged /help help output. Players without the permission set in
 * statusapi.help.permission see two pages, and holders see four. Each page ends in a bar whose
 * arrows run the neighbouring page for players, while the console gets plain arrows.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 6: /help help [page], two pages for players, four for admins, with a page bar. */
class HelpTest {

    @Test
    void adminsGetFourPagesAndEveryoneABar() throws Exception {
        try (ProxyProcess p = new ProxyProcess().properties("verify.properties", "statusapi.help.permission=team.hilfe").start()) {
            p.send("join Alice 10.0.0.5");
            p.send("join Bob 10.0.0.6");
            p.send("perm Bob team.hilfe");
            // Page 1 has no back arrow, and its forward arrow runs /help help 2.
            assertTrue(p.send("chat Alice /help help").contains("[Alice]   Seite 1/2 [▶]{run_command:/help help 2}"));
            // A page past the last one is refused with the range that sender has, here 1-2.
            assertTrue(p.send("chat Alice /help help 3").contains("[Alice] Seite 3 existiert nicht. Verfügbar: 1-2."));

            // Bob holds team.hilfe, so page 3 exists and has arrows in both directions.
            List<String> out = p.send("chat Bob /help help 3");
            assertTrue(out.contains("[Bob]   Admin – StatusAPI & AntiBot")
                    && out.contains("[Bob]   [◀] {run_command:/help help 2}Seite 3/4 [▶]{run_command:/help help 4}"), out::toString);

            // The console can't click: a plain bar
            out = p.send("help help 4");
            assertTrue(out.contains("[Console]   Admin – Chat-Administration") && out.contains("[Console]   [◀] Seite 4/4"),
                    out::toString);
            // A page that is not a number is refused with the console's range of 1-4.
            assertTrue(p.send("help help vier").contains("[Console] Ungültige Seitenzahl. Nutze /help help <1-4>."));
        }
    }
}
