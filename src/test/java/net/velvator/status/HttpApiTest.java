package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.velvator.stubs.web.WebStandIn;

/** Job 2: the HTTP API on statusapi.http.port, with broadcasts and attack notifications behind it. */
class HttpApiTest {

    /**
     * One client is shared by every call.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Sends a GET when json is null and a POST otherwise, and sets X-API-Key only when a key is
     * given; it returns the whole response so that callers can check the body or the status code.
     */
    static HttpResponse<String> call(String path, String key, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9877" + path));
        if (key != null) b.header("X-API-Key", key);
        b = json == null ? b.GET() : b.POST(HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void statusBroadcastsSchedulesAndAttacks() throws Exception {
        WebStandIn web = WebStandIn.start(0);
        try (ProxyProcess p = new ProxyProcess()
                .properties("verify.properties", "statusapi.http.port=9877", "broadcast.api_key=geheim", "broadcast.format=[%type%] %name%: %message%")
                .properties("network-guard.properties", "networkinfo.webhook.url=" + web.url() + "/webhook/1/t",
                        "networkinfo.attack.api_key=angriff")
                .start()) {
            p.send("join Alice 10.0.0.5");
            p.send("join Bob 10.0.0.6");
            // Sets the profile that /status must then report under antibot.
            p.send("antibot profile strict");

            String status = call("/status", null, null).body();
            // (?s) lets .* cross line breaks in the body.
            assertTrue(status.matches("(?s)\\{\"network\":.*\"players\":\\{\"online\":2,.*\"antibot\":\\{.*\"profile\":\"strict\".*"), status);
            // Play-time stats: a player who has been online, with one join
            boolean aliceOnce = false;
            // Any stats entry named Alice that has exactly one join sets the flag.
            for (JsonElement e : JsonParser.parseString(status).getAsJsonObject().getAsJsonArray("stats"))
                aliceOnce |= e.getAsJsonObject().get("name").getAsString().equals("Alice") && e.getAsJsonObject().get("joins").getAsInt() == 1;
            assertTrue(aliceOnce, status);

            // Immediate broadcast in broadcast.format to every player; a wrong key is refused
            assertEquals("{\"success\":true}", call("/broadcast", "geheim",
                    "{\"sourceName\":\"Website\",\"message\":\"Wartung um 20 Uhr\",\"type\":\"news\"}").body());
            // The broadcast goes to two recipients, one for each joined player.
            p.await("Broadcast gesendet \\(Empfänger=2\\)");
            for (String player : List.of("Alice", "Bob"))
                assertTrue(p.output().contains("[" + player + "] [news] Website: Wartung um 20 Uhr"), p.output());
            // A wrong key gets success false, and no line is sent.
            assertEquals("{\"success\":false}", call("/broadcast", "falsch", "{\"message\":\"Spam\"}").body());
            assertFalse(p.output().contains("Spam"));

            // Scheduled: fires at its time and moves on by its recur; a cancelled one is gone
            long at = System.currentTimeMillis() + 2000;
            // At is two seconds ahead so the schedule fires during the test; the hourly recur then
            // moves its next run to at + 3_600_000, so T becomes T + 3600000.
            call("/broadcast", "geheim", "{\"message\":\"Stuendlich\",\"timestampMillis\":" + at
                    + ",\"recur\":\"hourly\",\"clientScheduleId\":\"jede-stunde\"}");
            // This schedule is a minute ahead and is cancelled before it fires; the cancel call
            // carries no key.
            call("/broadcast", "geheim", "{\"message\":\"Nie\",\"timestampMillis\":" + (at + 60_000) + ",\"clientScheduleId\":\"weg\"}");
            assertEquals("{\"success\":true}", call("/broadcast/cancel", null, "{\"clientScheduleId\":\"weg\"}").body());
            p.await("^\\[Alice] .*Stuendlich$");
            p.await("Nächste Wiederholung \\(hourly\\)");
            String schedules = "";
            // Polls up to 50 times at 100 ms, about five seconds, until the jede-stunde entry
            // shows up in the file.
            for (int i = 0; i < 50 && !schedules.contains("jede-stunde."); i++) {
                Thread.sleep(100); // saved right after that log line
                schedules = Files.readString(p.data("broadcasts.schedules"));
            }
            assertTrue(schedules.contains("jede-stunde.nextRunMillis=" + (at + 3_600_000)), schedules);
            assertFalse(schedules.contains("weg."), schedules);

            // A pending one survives a restart
            call("/broadcast", "geheim", "{\"message\":\"Nach dem Neustart\",\"timestampMillis\":"
                    + (System.currentTimeMillis() + 6000) + ",\"clientScheduleId\":\"neustart\"}");
            // The schedule is six seconds ahead, so it is still pending across the restart and
            // fires after Alice rejoins.
            p.restart();
            p.send("join Alice 10.0.0.5");
            p.await("^\\[Alice] .*Nach dem Neustart$");

            // Attack notifications go to the webhook; a wrong key gets 403
            assertEquals(403, call("/attack", "falsch", "{\"event\":\"detected\"}").statusCode());
            // A wrong attack key gets status 403, unlike /broadcast, which answers with success
            // false.
            HttpResponse<String> attack = call("/attack", "angriff",
                    "{\"event\":\"detected\",\"connectionsPerSecond\":512,\"source\":\"Firewall\"}");
            assertEquals("{\"success\":true}", attack.body());
            // Waits up to ten seconds for one request at the webhook path.
            List<WebStandIn.Received> hooks = web.awaitReceived("/webhook/1/t", 1, 10_000);
            assertTrue(hooks.stream().anyMatch(r -> r.body().contains("Attack Detected") && r.body().contains("512")
                    && r.body().contains("Firewall")), hooks.toString());

            // A module switched off leaves the stored schedules in the file
            call("/broadcast", "geheim", "{\"message\":\"Spaeter\",\"timestampMillis\":"
                    + (System.currentTimeMillis() + 3_600_000) + ",\"clientScheduleId\":\"spaeter\"}");
            // The module is turned off before the restart and the stop, and the schedule stored
            // before must still be in the file.
            p.properties("verify.properties", "statusapi.http.port=9877", "broadcast.enabled=false");
            p.restart();
            p.stop();
            assertTrue(Files.readString(p.data("broadcasts.schedules")).contains("spaeter.message=Spaeter"));
        } finally {
            web.stop();
        }
    }
}
