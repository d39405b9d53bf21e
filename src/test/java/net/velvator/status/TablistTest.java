package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Job 17 (tab list) and job 3 (/statusapi reload), as the players see their tab lists. */
class TablistTest {

    private static final String CODES = "(?i)&x(&[0-9a-f]){6}|&[0-9a-fk-or]";

    @Test
    void gridHeaderFooterUpdatesAndReload() throws Exception {
        try (ProxyProcess p = new ProxyProcess().properties("verify.properties", "statusapi.http.port=9878")
                .withLuckPerms().jvmArg("-Dstandin.colors=true").start()) {
            for (String join : List.of("Alice 10.0.0.5", "Bob 10.0.0.6", "Carol 10.0.0.7", "Dave 10.0.0.8"))
                p.send("join " + join);
            p.send("lp Carol group owner");
            p.send("lp Carol prefix &4[Owner]");
            p.send("lp Bob group vip");
            p.send("switch Dave survival");
            post("Alice", "\"world\":\"nether\",\"balance\":12.5,\"placeholders\":{\"vault_rank\":\"Held\",\"job\":\"Bauer\"}");
            post("Bob", "\"afk\":true");

            // Defaults written on first start and read back (header line 2 is only in the file);
            // lobby first, players by rank_order, server symbol, [AFK], the viewer's values
            tab(p, "Alice", "tab header: Sample Realm • Hallo, Alice!\\nCitybuild • Survival • Minigames",
                    "c1 r1: [Owner] Carol 🏠 (1 ms)", "c1 r2: [AFK] Bob 🏠 (1 ms)", "c1 r3: Alice 🏠 (1 ms)", "c2 r1: Dave (1 ms)",
                    "tab footer: Lobby ● 3  |  Survival ● 1\\nZeit: ", "Spieler: 4  |  Ping: 1ms",
                    "Kontostand: $12.50  |  Server: Lobby  |  Welt: nether");
            tab(p, "Dave", "Kontostand: $0.00  |  Server: Survival  |  Welt: world");

            // Switch and quit rebuild everyone's grid
            p.send("switch Bob survival");
            p.send("quit Carol");
            assertFalse(tab(p, "Alice", "c1 r1: Alice 🏠", "c2 r1: [AFK] Bob (1 ms)", "c2 r2: Dave (1 ms)",
                    "tab footer: Lobby ● 1  |  Survival ● 2").contains("Carol"));

            // /statusapi reload: admins only, a wrong argument gets the usage, listed on the admin help page
            assertTrue(p.send("chat Alice /sapi reload").stream().anyMatch(l -> l.contains("You do not have permission")));
            assertTrue(p.send("sapi relaod").stream().anyMatch(l -> l.endsWith("Benutzung: /statusapi reload")));
            p.send("perm Alice statusapi.admin");
            assertTrue(p.send("chat Alice /help help 3").stream().anyMatch(l -> l.contains("/statusapi reload")));

            // Classic layout: info column first, then a column per server
            String defaults = Files.readString(p.data("tablist.properties"));
            reload(p, defaults, "tablist.layout=classic");
            tab(p, "Alice", "tab header: ━", "Sample Realm", "Discord: discord.sample-realm.example",
                    "c1 r1: Website:", "c1 r2: sample-realm.example", "c1 r5: Alice", "c1 r8: [DEFAULT]", "c1 r11: Lobby",
                    "c1 r14: nether", "c1 r17: [", "c1 r20: ts.sample-realm.example",
                    "c2 r1: Alice 🏠", "c3 r1: [AFK] Bob", "c3 r2: Dave");

            // Placeholders resolved for each viewer (PAPI tokens from its map, defaults without one);
            // hidden lobby without server_order; a gradient ends on its last colour past a §x code
            // (from the shadow tag); a shadow tag without a second colon stays as it is
            reload(p, defaults, "tablist.compact.header.line1=%player% %rank% %server% %world% %balance% %online% %ping% %vault_rank% %job% %time%",
                    "tablist.compact.header.line2=<gradient:#FF0000:#0000FF:<shadow:#00FF00:x>abc>",
                    "tablist.compact.header.line3=Hallo <shadow:Welt> da", "tablist.hidden_servers=lobby");
            String raw = tab(p, "Alice", "tab header: Alice [DEFAULT] Lobby nether 12.50 3 1 Held Bauer ", "\\nxabc\\nHallo <shadow:Welt> da",
                    "c1 r1: [AFK] Bob (1 ms)", "c1 r2: Dave (1 ms)", "tab footer: Survival ● 2\\nZeit:");
            assertTrue(raw.contains("&x&0&0&0&0&F&Fc\\n"), raw);
            tab(p, "Dave", "tab header: Dave [DEFAULT] Survival world 0.00 3 1 %vault_rank% %job% ");

            // After two reloads one update a second (update_interval=1; the header shows milliseconds),
            // counted once the updates that join, switch and quit schedule are over
            Thread.sleep(3500);
            int before = headers(p);
            Thread.sleep(3000);
            int runs = headers(p) - before;
            assertTrue(runs >= 2 && runs <= 4, runs + " updates in 3 s");
        }
    }

    private static void post(String name, String json) throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9878/player"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + uuid + "\"," + json + "}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(r.body().contains("\"success\":true"), r.body());
    }

    /** Shows the viewer's tab list until, without colour codes, it holds every wanted text; returns it with codes. */
    private static String tab(ProxyProcess p, String viewer, String... wanted) throws InterruptedException {
        String raw = "";
        for (long end = System.currentTimeMillis() + 12_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            raw = String.join("\n", p.send("tablist " + viewer).stream().filter(l -> l.startsWith("[" + viewer + "] tab ")).toList());
            String plain = raw.replaceAll(CODES, "");
            if (List.of(wanted).stream().allMatch(plain::contains)) return raw;
        }
        throw new AssertionError("tab list of " + viewer + " lacks one of " + List.of(wanted) + ":\n" + raw.replaceAll(CODES, ""));
    }

    /** Writes tablist.properties as first written with the settings (and one update a second), then types sapi reload. */
    private static void reload(ProxyProcess p, String text, String... settings) {
        for (String s : List.of(settings)) text = replace(text, s);
        p.file("tablist.properties", replace(replace(text, "tablist.update_interval=1"), "tablist.time_format=HH:mm:ss.SSS"));
        assertTrue(p.send("sapi reload").stream().anyMatch(l -> l.endsWith("StatusAPI neu geladen (verify.properties, Tablist).")));
    }

    private static String replace(String text, String setting) {
        String key = setting.substring(0, setting.indexOf('=') + 1);
        return text.replaceAll("(?m)^" + Pattern.quote(key) + ".*$", Matcher.quoteReplacement(setting));
    }

    private static int headers(ProxyProcess p) {
        return (int) p.output().lines().filter(l -> l.startsWith("[Alice] (tab header) ")).count();
    }
}
