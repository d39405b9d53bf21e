package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 18's join and leave lines and job 20 (vanish), one proxy restarted once. */
class VanishTest {

    @Test
    void joinLeaveLinesHideVanishedPlayersAcrossRestart() throws IOException {
        try (ProxyProcess p = new ProxyProcess().start()) {
            p.send("join Alice 10.0.0.5");
            p.send("perm Alice chat.admin.bypass");
            p.send("join Bob 10.0.0.6");
            p.send("join Carl 10.0.0.7");
            p.send("join Dora 10.0.0.8");
            p.send("perm Dora chat.admin.notify");
            // The four join tasks run side by side, so their lines may come in any order.
            for (int i = 0; i < 4; i++) p.await("^\\[Console] \\[ChatModule] JOIN (Alice|Bob|Carl|Dora)$");
            assertTrue(p.output().contains("[Bob] [+] Alice hat das Netzwerk betreten."));

            assertTrue(p.send("chat Bob /vanish").contains("[Bob] You do not have permission to execute this command!"));
            assertTrue(p.send("vanish Niemand").contains("[Console] Spieler Niemand nicht gefunden."));
            assertTrue(p.send("chat Alice /vanish").contains("[Alice] [Vanish] Alice ist jetzt Unsichtbar."));
            List<String> out = p.send("vanish Carl");
            assertTrue(out.containsAll(List.of("[Console] [Vanish] Carl ist jetzt Unsichtbar.",
                    "[Carl] [Vanish] Du wurdest Unsichtbar gemacht.", "[Alice] [Vanish] Carl ist jetzt Unsichtbar.")), out.toString());
            out = p.send("chat Alice /vanishlist");
            assertTrue(out.containsAll(List.of("[Alice] [Vanish] Unsichtbare Spieler (2):",
                    "[Alice]   - Alice (online)", "[Alice]   - Carl (online)")), out.toString());
            // A player's mention of a vanished player does not notify (and so reveal) them.
            p.send("chat Bob hallo @Carl");
            for (int i = 0; i < 4; i++) p.await("^\\[(Alice|Bob|Carl|Dora)] \\[lobby] Bob: hallo @Carl");
            assertFalse(p.output().contains("[Carl] [Mention]"), p.output());
            p.send("vanishlist"); // takes the chat lines out of the next line's output

            // The leave line sees the player still vanished: only staff get the vanish line.
            out = p.send("quit Alice");
            assertTrue(out.containsAll(List.of("[Dora] [-] Alice hat das Netzwerk verlassen. (Vanish)",
                    "[Console] [ChatModule] LEAVE(V) Alice")), out.toString());
            assertFalse(out.stream().anyMatch(l -> l.startsWith("[Bob]")), out.toString());
            assertTrue(p.send("quit Bob").contains("[Dora] [-] Bob hat das Netzwerk verlassen."));

            // vanish.dat brings vanish back on the next login.
            String before = p.restart().output();
            p.send("join Bob 10.0.0.6");
            p.send("join Dora 10.0.0.8");
            p.send("perm Dora chat.admin.notify");
            p.send("join Alice 10.0.0.5");
            p.await("^\\[Alice] \\[Vanish] Du bist Unsichtbar\\.$");
            p.await("^\\[Console] \\[ChatModule] JOIN\\(V\\) Alice$");
            String after = p.output().substring(before.length());
            assertTrue(after.contains("[Dora] [+] Alice hat das Netzwerk betreten. (Vanish)"), after);
            assertFalse(after.contains("[Bob] [+] Alice"), after);
        }
    }
}
