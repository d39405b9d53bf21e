/*
 * Runs one proxy with LuckPerms and chat.enabled=true for the whole class and steps through cases
 * that depend on the earlier ones. The cases cover welcome and join lines, relayed chat with
 * censoring, group prefixes and a daily log, and notices for a server switch. They also cover
 * support and reply, global mute, local mode, info, clearchat and quit lines. The last case runs a
 * reload that swaps the filter and then turns chat off. Players who join in start, and state set
 * in one case, such as Bob's admin group, Alice's VIP prefix or Alice's move to survival, carry
 * into the later cases.
 */
package net.velvator.status;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 10: GlobalChat with chat.enabled=true, one proxy for all cases in order. StatusAPI enables it in
 * place of ChatModule, so chat lines GlobalChat leaves alone go on to the player's backend server.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(OrderAnnotation.class)
class GlobalChatTest {

    /**
     * Shared by every case; it is created in start and closed in stop, which can be instance
     * methods because the lifecycle is PER_CLASS.
     */
    private ProxyProcess p;

    /**
     * Builds the name-based UUID of "OfflinePlayer:" plus the name, so overrides and
     * plugin-message lines can name a player before that player joins.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)).toString();
    }

    /**
     * Reads the chat log for today's date from the data folder.
     */
    private String chatLog() throws IOException {
        return Files.readString(p.data("logs/" + LocalDate.now() + ".log"));
    }

    @BeforeAll
    void start() {
        // Carl's override maps his UUID to premium; override.kein-uuid is not a UUID, so it
        // triggers the warning checked in the first case.
        p = new ProxyProcess().withLuckPerms()
                .properties("verify.properties", "chat.enabled=true", "server.survival=&bSurvival",
                        "groupformat.admin=&c[Admin] || &e || &f", "groupformat.premium=&6[Premium]: &7",
                        "groupformat.owner=&4[Owner]", "override." + uuid("Carl") + "=premium", "override.kein-uuid=admin")
                .file("filter.yml", "words:\n  - beispielwort\n  - Mist\n")
                .start();
        // Both players join here, so Alice is online to see Bob's join line.
        p.send("join Alice 10.0.0.5");
        p.send("join Bob 10.0.0.6");
    }

    @AfterAll
    void stop() throws IOException {
        p.close();
    }

    @Test
    @Order(1)
    void welcomeAndJoinLines() {
        p.await("^\\[Alice] (Willkommen auf dem Netzwerk|Schön, dass du da bist), Alice!$");
        p.await("^\\[Alice] Bob hat den Server betreten\\.$");
        assertTrue(p.output().contains("Ungültige UUID in override: kein-uuid"));
    }

    @Test
    @Order(2)
    void relayCensorsFormatsByGroupAndLogs() throws IOException {
        p.send("chat Alice hallo BEISPIELWORT und mist");
        // Censoring ignores case and replaces each matched word with one star per letter:
        // BEISPIELWORT gives 12 stars and mist gives 4.
        p.await("^\\[Bob] \\[Lobby] Alice: hallo \\*{12} und \\*{4}$");
        // LuckPerms group with a format; LuckPerms prefix without one; override before LuckPerms; permission group
        p.send("lp Bob group admin");
        p.send("chat Bob erstens");
        p.await("^\\[Alice] \\[Lobby] \\[Admin] Bob: erstens$");
        p.send("lp Alice prefix &d[VIP]");
        p.send("chat Alice zweitens");
        p.await("^\\[Bob] \\[Lobby] \\[VIP] Alice: zweitens$");
        // Carl is put in the LuckPerms admin group, but his override to premium wins, as [Premium]
        // shows.
        p.send("lp Carl group admin");
        p.send("join Carl 10.0.0.7");
        p.send("chat Carl drittens");
        p.await("^\\[Bob] \\[Lobby] \\[Premium] Carl: drittens$");
        p.send("join Dora 10.0.0.8");
        // Dora has no LuckPerms group, only the permission group.owner, which picks the owner
        // format.
        p.send("perm Dora group.owner");
        p.send("chat Dora viertens");
        p.await("^\\[Bob] \\[Lobby] \\[Owner] Dora: viertens$");

        String log = chatLog();
        assertTrue(log.contains("[JOIN] Bob hat den Server betreten."), log);
        // The log keeps the uncensored text and writes the backend name in lower case.
        assertTrue(log.contains("[lobby] Alice: hallo BEISPIELWORT und mist"), log);
    }

    @Test
    @Order(3)
    void switchTellsBothBackendsAndEveryone() {
        // Both the old backend and the new one get a suppress message carrying Alice's UUID on
        // global:control.
        List<String> out = p.send("switch Alice survival");
        for (String server : List.of("lobby", "survival"))
            assertTrue(out.contains("* plugin message to " + server + " on global:control: \"suppress\" \"" + uuid("Alice") + "\""), out.toString());
        // The notice uses the display name from server.survival and keeps Alice's [VIP] prefix
        // from the previous case.
        p.await("^\\[Bob] \\[Survival] \\[VIP] Alice hat den Server gewechselt: Lobby → Survival\\.$");
    }

    @Test
    @Order(4)
    void supportReachesStaffAndReplyAnswers() {
        // The team permission makes Bob support staff; Carl lacks it, so no support line reaches
        // him.
        p.send("perm Bob team");
        assertTrue(p.send("chat Alice /support").contains("[Alice] Bitte eine Nachricht angeben: /support <Nachricht>"));
        List<String> out = p.send("chat Alice /support Hilfe bitte");
        // The staff line carries a click action that suggests /reply.
        assertTrue(out.contains("[Bob] [Support] Alice vom Server Survival : Hilfe bitte{suggest_command:/reply }"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[Carl] [Support]")), out.toString());
        // /reply takes no name, and it reaches Alice, who sent the support request.
        assertTrue(p.send("chat Bob /reply Bin unterwegs").contains("[Alice] [Reply von Bob]: Bin unterwegs"));
    }

    @Test
    @Order(5)
    void muteToggleInfoClearAndQuit() throws IOException {
        // globalmute from the console toggles the mute; the second call lifts it.
        p.send("globalmute");
        p.await("^\\[Alice] \\[GlobalChat] Der globale Chat Mute wurde aktiviert!$");
        List<String> out = p.send("chat Alice psst");
        assertTrue(out.contains("[Alice] Der globale Chat ist derzeit deaktiviert!"), out.toString());
        p.send("globalmute");
        p.await("^\\[Alice] \\[GlobalChat] Der globale Chat Mute wurde aufgehoben!$");

        // Local mode: GlobalChat neither relays nor logs the line, it goes on to Alice's server alone
        assertTrue(p.send("chat Alice /togglechat").contains("[Alice] GlobalChat deaktiviert."));
        out = p.send("chat Alice nur lokal");
        assertTrue(out.contains("* Alice -> survival: nur lokal"), out.toString());
        // No player is shown the local line; it only goes on to survival as plain chat.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[") && l.contains("nur lokal")), out.toString());
        assertFalse(chatLog().contains("nur lokal"));
        assertTrue(p.send("chat Alice /togglechat").contains("[Alice] GlobalChat aktiviert."));

        assertTrue(p.send("chat Alice /info").contains("[Alice] GlobalChat Info"));
        out = p.send("clearchat");
        // clearchat sends 100 blank lines to each player; the count is taken for Alice.
        assertEquals(100, out.stream().filter("[Alice]  "::equals).count());
        assertTrue(out.contains("[Alice] [GlobalChat] Der Chat wurde von CONSOLE geleert."), out.toString());

        out = p.send("quit Dora");
        // The quit line carries Dora's owner prefix.
        assertTrue(out.contains("[Alice] [Owner] Dora hat den Server verlassen."), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("hat das Netzwerk verlassen")), out.toString()); // announced once
    }

    @Test
    @Order(6)
    void reloadReadsFilterAndSwitchesChatOff() {
        // The filter file is rewritten while the proxy runs, and globalreload reads it.
        p.file("filter.yml", "words:\n  - neuwort\n");
        assertTrue(p.send("globalreload").contains("[Console] Filter und Chat-Konfiguration wurden neu geladen!"));
        p.send("chat Bob ein neuwort und mist");
        // Now only neuwort is censored, and mist, which was only in the old filter, passes
        // through.
        p.await("^\\[Alice] \\[Lobby] \\[Admin] Bob: ein \\*{7} und mist$");

        // verify.properties is rewritten without chat.enabled, so after the reload the chat line
        // goes to the lobby backend unhandled.
        p.properties("verify.properties");
        p.send("globalreload");
        p.send("chat Bob nach dem Aus");
        p.await("^\\* Bob -> lobby: nach dem Aus$");
    }
}
