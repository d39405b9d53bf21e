package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 16: joins and play time per player over join and quit, kept in stats.dat across a restart. */
class StatsTest {

    @Test
    void joinsAndPlayTimeSurviveARestart() throws Exception {
        try (ProxyProcess p = new ProxyProcess().start()) {
            p.send("join Alice 10.0.0.5");
            p.send("join Bob 10.0.0.6");
            Thread.sleep(1100);
            p.send("quit Alice");
            Thread.sleep(3000);
            p.send("join Alice 10.0.0.5");
            p.stop();

            // Alice's time ends at her quit (1 s, at most 1 s more from the second session);
            // Bob's open session is credited on shutdown
            Map<String, String[]> stats = read(p);
            assertEquals("2", stats.get("Alice")[6]);
            long alice = Long.parseLong(stats.get("Alice")[4]);
            assertTrue(alice >= 1 && alice <= 3, "Alice " + alice);
            assertEquals("1", stats.get("Bob")[6]);
            assertTrue(Long.parseLong(stats.get("Bob")[4]) >= 4, "Bob " + stats.get("Bob")[4]);
            assertEquals("0", stats.get("Bob")[5]);

            // Loaded on start (a line it cannot read is skipped), counted on
            Files.writeString(p.data("stats.dat"), "kaputt|1|2\n", StandardOpenOption.APPEND);
            p.start();
            p.send("join Alice 10.0.0.5");
            p.stop();
            Map<String, String[]> after = read(p);
            assertEquals("3", after.get("Alice")[6]);
            assertTrue(Long.parseLong(after.get("Alice")[4]) >= alice);
            assertEquals(String.join("|", stats.get("Bob")), String.join("|", after.get("Bob")));
            assertEquals(2, after.size());
        }
    }

    /** stats.dat by player name: UUID|Name|firstSeen|lastSeen|totalPlaytime|currentSessionStart|joins. */
    private static Map<String, String[]> read(ProxyProcess p) throws Exception {
        Map<String, String[]> stats = new HashMap<>();
        for (String line : Files.readAllLines(p.data("stats.dat"))) stats.put(line.split("\\|")[1], line.split("\\|"));
        return stats;
    }
}
