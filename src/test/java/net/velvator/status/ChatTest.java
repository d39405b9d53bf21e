/*
 * Exercises chat formatting, filters, channels, private messages, moderation and reports through
 * one proxy process whose console lines carry the receiving player's name in brackets. The ordered
 * tests share that process and its state: players joined in start, permissions, ignores, toggles,
 * cooldowns and the report filed before the restart all carry forward, and the last test restarts
 * the same process with LuckPerms and colour output to show the open report survived. expect looks
 * only at output printed after its own command, while none scans all output so far, so a none
 * pattern must never have matched in any earlier test.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 18: ChatModule chat and commands, one proxy without LuckPerms for the cases in order, then a
 * restart with LuckPerms and colour codes (prefix/suffix, hex colours, reports kept on disk).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(OrderAnnotation.class)
class ChatTest {

    /**
     * Chat file written for the proxy; max-actions 20 leaves room for the early tests and is
     * replaced by 2 in the fourth test to trigger the limit.
     */
    static final String CHAT = """
            channels:
              global:
                format: '&8[{server}&8] {prefix}&r{player}{suffix}&8: &f{message}'
              lokal:
                name: Lokal
                symbol: L
                local-only: true
                format: '&7[Lokal] {player}: {message}'
              team:
                name: Team
                symbol: T
                permission: chat.team
                format: '&c[Team] {player}: {message}'
            emoji:
              mappings:
                ':herz:': '❤'
                ':smile:': '☺'
            chat-filter:
              blacklist:
                words: [Quatsch]
              anti-ad:
                whitelist: [example.org, forum.net]
            rate-limit:
              chat:
                max-actions: 20
            server-colors:
              survival:
                color: '&#ffaa00'
                display: Survival
            """;

    private ProxyProcess p;

    @BeforeAll
    void start() {
        // filter.yml adds words beside the blacklist in CHAT; test 1 shows Mist from this file and
        // Quatsch from the blacklist both masked.
        p = new ProxyProcess().file("chat.yml", CHAT).file("filter.yml", "words:\n  - beispielwort\n  - Mist\n").start();
        // Bob moves to survival to show server colours and channel scope; Sam gets notify, helpop,
        // spy and team permissions so he sees staff output, while Carl and Alice get none and
        // serve as plain players.
        for (String line : List.of("join Alice 10.0.0.5", "join Bob 10.0.0.6", "join Carl 10.0.0.7", "join Sam 10.0.0.8", "switch Bob survival",
                "perm Bob chat.team", "perm Sam chat.admin.notify", "perm Sam chat.helpop.receive", "perm Sam chat.socialspy", "perm Sam chat.team"))
            p.send(line);
    }

    @AfterAll
    void stop() throws IOException {
        p.close();
    }

    /** Types a line, then waits until each regex finds a line printed since (as printed or without & codes). */
    private List<String> expect(String line, String... regexes) {
        // Counting the lines before sending lets the wait skip everything printed earlier.
        int from = (int) p.output().lines().count();
        p.send(line);
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            List<String> out = p.output().lines().skip(from).toList();
            // Returns once every regex matched some new line; otherwise it polls every 50 ms for
            // up to 10 s and then fails with the new output.
            if (Arrays.stream(regexes).allMatch(r -> out.stream().anyMatch(l -> matches(r, l)))) return out;
            if (System.currentTimeMillis() > end) fail("after '" + line + "' expected " + List.of(regexes) + ", got:\n" + String.join("\n", out));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling; the deadline still ends the loop.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean matches(String regex, String line) {
        Pattern pattern = Pattern.compile(regex);
        // Tries the raw line, then one with &-codes removed, so "&8[&7lobby&8] Alice" and "[lobby]
        // Alice" both match one regex; the removed codes are & followed by a digit, a to f, k to
        // o, r or x.
        return pattern.matcher(line).find() || pattern.matcher(line.replaceAll("&[0-9a-fk-orx]", "")).find();
    }

    private void none(String regex) {
        assertTrue(p.output().lines().noneMatch(l -> matches(regex, l)), regex);
    }

    @Test
    @Order(1)
    void chatLineFormatFilterMentionsAndLog() throws IOException {
        // Without the LuckPerms plug-in
        p.await("^\\[Alice] \\[\\+] Sam hat das Netzwerk betreten\\.$");
        // Carl sees a report suggestion appended to the line; the mention also gives Bob a chat
        // notice and an action-bar line.
        expect("chat Alice hallo :herz: @Bob", "^\\[Carl] \\[lobby] Alice: hallo ❤ @Bob \\[⚑]\\{suggest_command:/report Alice }$",
                "^\\[Bob] \\[lobby] Alice: hallo ❤ @Bob", "^\\[Bob] \\[Mention] Alice hat dich erwähnt!$", "^\\[Bob] \\(action bar\\) ♪ Mention!$");
        // One star per letter: Mist becomes four, Quatsch seven.
        expect("chat Alice so ein Mist und Quatsch", "^\\[Carl] \\[lobby] Alice: so ein \\*{4} und \\*{7} ");
        expect("chat Alice DAS IST SEHR LAUT", "^\\[Carl] \\[lobby] Alice: das ist sehr laut ");
        // Ads are refused with a notice to the sender only, and the final none shows no one got
        // the line; example.org passes through the whitelist.
        expect("chat Alice komm auf mc.example.net", "^\\[Alice] Werbung ist nicht erlaubt!$");
        expect("chat Alice play.example.de/shop", "^\\[Alice] Werbung ist nicht erlaubt!$");
        expect("chat Alice siehe example.org/wiki", "^\\[Carl] \\[lobby] Alice: siehe example.org/wiki");
        expect("chat Alice &#1 vote for me", "^\\[Carl] \\[lobby] Alice: &#1 vote for me ");
        // The first send passed, so the identical second one is refused.
        expect("chat Alice &#1 vote for me", "^\\[Alice] Keine identischen Nachrichten\\.$");
        // Bob is on survival, so the server tag shows the configured display name Survival.
        expect("chat Bob ich bin auf survival", "^\\[Alice] \\[Survival] Bob: ich bin auf survival ");
        none("Alice: (komm auf|play\\.example)");

        // The log is named by today's date, read at check time. Each line holds a time, a
        // six-hex-digit message id, server and channel; refused ads never reach it.
        String log = Files.readString(p.data("chatlogs/chatlog_" + LocalDate.now() + ".log"));
        assertTrue(log.matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d] \\[MSG-[0-9A-F]{6}] \\[lobby] \\[global] Alice: hallo ❤ @Bob\n.*"), log);
        assertTrue(log.contains("[survival] [global] Bob: ich bin auf survival") && !log.contains("komm auf"), log);
    }

    @Test
    @Order(2)
    void channelsIgnoreChatOffAndBypass() {
        // Only global is marked active, and team shows as lacking permission, since only Bob and
        // Sam got chat.team.
        expect("chat Alice /channel", "^\\[Alice]   \\[G] global ✔$", "^\\[Alice]   \\[L] Lokal$", "^\\[Alice]   \\[T] Team \\(keine Berechtigung\\)$");
        expect("chat Alice /channel nix", "^\\[Alice] Kanal nix nicht gefunden\\.$");
        expect("chat Alice /channel team", "^\\[Alice] Du hast keine Berechtigung für diesen Kanal\\.$");
        expect("chat Alice /channel lokal", "^\\[Alice] Kanal gewechselt: \\[L] Lokal$");
        // Local-only: Carl and Sam on lobby get it, Bob on survival does not, as the final none
        // confirms.
        expect("chat Alice lokal hallo", "^\\[Carl] \\[Lokal] Alice: lokal hallo ", "^\\[Sam] \\[Lokal] Alice: lokal hallo ");
        expect("chat Sam /channel team", "^\\[Sam] Kanal gewechselt: \\[T] Team$");
        // Team reaches only holders of chat.team, Bob and Sam; none later rules out Alice and
        // Carl.
        expect("chat Sam nur fürs Team", "^\\[Bob] \\[Team] Sam: nur fürs Team ", "^\\[Sam] \\[Team] Sam: nur fürs Team ");
        expect("chat Alice /channel global", "^\\[Alice] Kanal gewechselt: \\[G] global$");

        expect("chat Bob /ignore Alice", "^\\[Bob] Du ignorierst jetzt Alice\\.$");
        expect("chat Bob /ignore Alice", "^\\[Bob] Du hast Alice bereits ignoriert\\.$");
        // Bob ignores Alice, so her line reaches Carl but not Bob, and a private message is
        // refused while the ignore stands.
        expect("chat Alice bist du da", "^\\[Carl] \\[lobby] Alice: bist du da ");
        expect("chat Alice /msg Bob psst", "^\\[Alice] Dieser Spieler hat dich blockiert oder du hast ihn blockiert\\.$");
        expect("chatinfo Bob", "^\\[Console] ChatInfo: Bob @ survival$", "^\\[Console] Kanal: +\\[G] global$",
                "^\\[Console] Blockiert: +1 Spieler$", "^\\[Console]   - Alice$");
        expect("chat Bob /unignore Alice", "^\\[Bob] Ignore für Alice aufgehoben\\.$");
        expect("chat Bob /unignore Alice", "^\\[Bob] Du hast diesen Spieler nicht ignoriert\\.$");

        // /chataus toggles: the first call turns Carl's chat off, so Alice's next line is checked
        // on Bob and ruled out for Carl, the second call turns it back on.
        expect("chat Carl /chataus", "^\\[Carl] Chat ✘ ausgeschaltet\\. Mit /chataus wieder einschalten\\.$");
        expect("chat Alice wer hört mich", "^\\[Bob] \\[lobby] Alice: wer hört mich ");
        expect("chat Carl /chataus", "^\\[Carl] Chat ✔ eingeschaltet\\.$");

        // Bypass hands only the next message to the server unformatted; the one after is formatted
        // again.
        expect("chat Alice /chatbypass", "^\\[Alice] ChatModule ⏸ überbrückt\\. Nächste Nachricht geht direkt an den Server\\.$");
        assertTrue(p.send("chat Alice an den Server").contains("* Alice -> lobby: an den Server"));
        expect("chat Alice wieder hier", "^\\[Carl] \\[lobby] Alice: wieder hier ");

        none("^\\[Bob] \\[Lokal]|^\\[(Alice|Carl)] \\[Team]|^\\[Bob] .*Alice: bist du da|^\\[Carl] .*wer hört mich|Alice: an den Server");
    }

    @Test
    @Order(3)
    void messagesHelpopMuteBroadcastEmojiMentions() {
        // Sam holds chat.socialspy, so he sees a copy of the private message.
        expect("chat Bob /msg Alice geheim", "^\\[Bob] \\[Du → Alice] geheim$", "^\\[Alice] \\[Bob → Dir] geheim$", "^\\[Sam] \\[SPY Bob → Alice] geheim$");
        // /r answers Alice's last partner, Bob.
        expect("chat Alice /r antwort", "^\\[Bob] \\[Alice → Dir] antwort$", "^\\[Alice] \\[Du → Bob] antwort$");
        expect("chat Alice /msg Niemand hi", "^\\[Alice] Spieler Niemand nicht gefunden\\.$");

        expect("chat Alice /helpop Hilfe bitte", "^\\[Sam] \\[HELPOP] Alice@lobby: Hilfe bitte$", "^\\[Console] \\[HELPOP] Alice@lobby: Hilfe bitte$",
                "^\\[Alice] Hilferuf gesendet!$");
        // The second helpop within the cooldown is refused with the seconds left.
        expect("chat Alice /helpop nochmal", "^\\[Alice] Bitte warte noch \\d+s vor dem nächsten HelpOp\\.$");

        expect("chatmute Bob abc", "^\\[Console] Ungültige Dauer\\. Bitte Zahl eingeben\\.$");
        expect("chatmute Bob 5", "^\\[Bob] Du wurdest für 5 Minuten stummgeschaltet\\.$", "^\\[Sam] \\[Mute] Konsole hat Bob für 5 Minuten gemutet\\.$");
        // Some time has passed since the five-minute mute, so the rest shows as 4m and seconds.
        expect("chat Bob darf ich", "^\\[Bob] Du bist stummgeschaltet\\. Noch: 4m \\d+s$");
        expect("chatunmute Bob", "^\\[Bob] Deine Stummschaltung wurde aufgehoben\\.$");
        expect("chatunmute Bob", "^\\[Console] Dieser Spieler ist nicht gemutet\\.$");
        expect("chat Bob wieder frei", "^\\[Alice] \\[Survival] Bob: wieder frei ");

        // The &a in the text is stripped by matches, so the regex sees "Wartung heute".
        expect("broadcast Wartung &aheute", "^\\[Bob] \\[Broadcast] Wartung heute$", "^\\[Carl] \\[Broadcast] Wartung heute$");
        // The doubled backslash expects a literal backslash and n in the printed line, not a line
        // break.
        expect("chat Carl /emoji", "^\\[Carl] Verfügbare Emojis:\\\\n:herz: → ❤  :smile: → ☺$");

        // With mentions off, the count of 1 shows Bob was notified only by the mention from test
        // 1.
        expect("chat Bob /mentions", "^\\[Bob] Mentions ✘ deaktiviert\\. Du wirst nicht mehr benachrichtigt\\.$");
        expect("chat Alice @Bob noch da", "^\\[Bob] \\[lobby] Alice: @Bob noch da ");
        assertEquals(1, p.output().lines().filter(l -> l.startsWith("[Bob] [Mention]")).count());
        none("^\\[Carl] \\[HELPOP]|Bob: darf ich");
    }

    @Test
    @Order(4)
    void historyAndReloadedSpamLimit() throws IOException {
        // Asks for Alice's last 2 lines; the newest is "@Bob noch da" from the third test.
        expect("chathist Alice 2", "^\\[Console] ChatHistory \\| 2 Zeilen \\| Spieler: Alice$",
                "^\\[Console] \\[[\\d:]+] \\[MSG-\\w+] \\[lobby] \\[global] Alice: @Bob noch da$");
        expect("chathist Niemand", "^\\[Console] Keine Einträge gefunden\\.$");

        // Rewrites the proxy's chat.yml with max-actions 2 and reloads it, so Carl's third message
        // in a row is refused and never shown.
        Files.writeString(p.data("chat.yml"), CHAT.replace("max-actions: 20", "max-actions: 2"));
        expect("chatreload", "^\\[Console] Chat-Konfiguration neu geladen\\.$");
        p.send("chat Carl eins");
        p.send("chat Carl zwei");
        expect("chat Carl drei", "^\\[Carl] Nicht so schnell!$");
        none("Carl: drei");
    }

    @Test
    @Order(5)
    void reportsKeptOverRestartWithLuckPermsAndColours() {
        // A report needs a reason; without one only the usage is shown.
        expect("chat Carl /report Alice", "^\\[Carl] Benutzung: /report <Spieler> <Grund>$");
        // Sam, with notify, sees the reported player's last message and an id to copy; the console
        // keeps the backslash of the reason "C:\new".
        expect("chat Carl /report Alice Spam C:\\new", "^\\[Carl] Dein Report \\(RPT-0001\\) wurde eingereicht\\. Danke!$",
                "^\\[Sam] Letzte Nachricht: @Bob noch da$", "^\\[Sam] ID: RPT-0001\\{copy_to_clipboard:RPT-0001} \\(klicken zum Kopieren\\)$",
                "^\\[Console] \\[Report RPT-0001] Reporter: Carl → Alice @ lobby \\| Grund: Spam C:\\\\new$");
        // The reporter's cooldown refuses a second report, even against someone else.
        expect("chat Carl /report Bob nochmal", "^\\[Carl] Bitte warte noch \\d+s vor dem nächsten Report\\.$");

        // Stopping prints the leave lines; the same object restarts with LuckPerms and colours on
        // its data folder, where the report file stays.
        assertTrue(p.stop().stream().anyMatch(l -> l.matches("\\[\\w+] \\[-] \\w+ hat das Netzwerk verlassen\\.")));
        p.withLuckPerms().jvmArg("-Dstandin.colors=true").start();
        // The lp lines set Alice's prefix and suffix and staff permissions before anyone joins.
        for (String line : List.of("lp Alice prefix &c[Admin]", "lp Alice suffix &7*", "lp Sam permission chat.admin.notify",
                "lp Carl permission chat.socialspy", "join Alice 10.0.0.5", "join Carl 10.0.0.7"))
            p.send(line);
        // Sam joins with notify and is told of the open report kept from before the restart.
        expect("join Sam 10.0.0.8", "^\\[Sam] ⚑ OFFENE REPORTS \\| 1 ausstehend$");
        expect("reports", "^\\[Console] ✘ \\[RPT-0001] Alice ← Carl @ lobby \\| [\\d. :]+ \\| Grund: Spam C:\\\\new$");
        // The id matches in lower case; closing notifies the reporter and staff, and closing again
        // names who closed it.
        expect("reportclose rpt-0001", "^\\[Console] Report RPT-0001 wurde geschlossen\\.$",
                "^\\[Carl] \\[Report] Dein Report RPT-0001 gegen Alice wurde von Konsole bearbeitet\\.$",
                "^\\[Sam] \\[Report geschlossen] Konsole hat Report RPT-0001 geschlossen\\.$");
        expect("reportclose RPT-0001", "^\\[Console] Report RPT-0001 ist bereits geschlossen \\(von Konsole\\)\\.$");

        p.send("perm Alice chat.color");
        p.send("switch Alice survival");
        // With chat.color Alice's hex code is kept: &#00aa00 becomes &x&0&0&a&a&0&0, like the
        // survival colour &#ffaa00, and the LuckPerms prefix and suffix frame the name.
        expect("chat Alice &#00aa00grün", "^\\[Carl] \\[Survival] \\[Admin]Alice\\*: grün ",
                "^\\[Carl] .*&x&f&f&a&a&0&0Survival.*&x&0&0&a&a&0&0grün");

        // The spy toggle works on its own once the permission is gone
        expect("chat Carl /socialspy", "^\\[Carl] Social-Spy aktiviert\\.$");
        p.send("lp Carl permission chat.socialspy false");
        expect("chat Alice /msg Sam psst", "^\\[Carl] \\[SPY Alice → Sam] psst$");
    }
}
