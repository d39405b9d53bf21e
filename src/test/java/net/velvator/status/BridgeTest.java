/*
 * Runs the chat module's Discord and Telegram bridges against a local web server that records
 * outgoing requests and queues user messages for the proxy to fetch. Each test starts its own
 * proxy with a chat.yml built from the shipped resource by chatYml, so only the keys it names
 * differ from that file. Outgoing traffic is checked by polling recorded request bodies per path,
 * incoming traffic by awaiting the proxy's console lines. One web server serves all tests of the
 * class and is stopped after the last.
 */
package net.velvator.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import net.velvator.stubs.web.WebStandIn;

/** Job 19: the Discord and Telegram bridges of the chat module against the web stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BridgeTest {

    private WebStandIn web;

    @BeforeAll
    void startWeb() throws IOException {
        web = WebStandIn.start(0);
    }

    @AfterAll
    void stopWeb() {
        web.stop();
    }

    /** The shipped chat.yml with each "section.key=value" set (nested sections joined by dots). */
    private static String chatYml(String... settings) throws IOException {
        // For a path a.b.c it finds the first line starting "a:" at column 0, then after it the
        // first "b:" indented two spaces, and so on, and replaces that whole line. The value is
        // written as given, so quoting is up to the caller, and every key must exist in the
        // shipped file, or lines.get runs past the end and throws.
        List<String> lines = Files.readAllLines(Path.of("src/main/resources/chat.yml"));
        for (String s : settings) {
            String[] path = s.substring(0, s.indexOf('=')).split("\\.");
            int i = 0;
            for (int d = 0; d < path.length; d++) {
                while (!lines.get(i).startsWith("  ".repeat(d) + path[d] + ":")) i++;
                if (d < path.length - 1) i++;
            }
            // Two spaces per level; the old value and anything after it on the line are dropped.
            lines.set(i, "  ".repeat(path.length - 1) + path[path.length - 1] + ": " + s.substring(s.indexOf('=') + 1));
        }
        return String.join("\n", lines) + "\n";
    }

    /** Waits until a request under the path arrived whose body contains the text. */
    private void awaitSent(String path, String text) throws InterruptedException {
        // Up to 150 polls 100 ms apart, about 15 s in all; on timeout the failure lists what did
        // arrive at that path.
        for (int i = 0; i < 150; i++) {
            if (web.received(path).stream().anyMatch(r -> r.body().contains(text))) return;
            Thread.sleep(100);
        }
        fail("nothing with " + text + " sent to " + path + ": " + web.received(path));
    }

    /** Waits for the Discord and the Telegram line with the text, in either order, and checks the names. */
    private static void awaitBridged(ProxyProcess p, String text, String discordUser, String telegramUser) {
        // Both lines match the same regex and may come in either order, so two awaits are
        // collected and sorted; "[Bob] [Discord]" sorts before "[Bob] [Telegram]", which fixes the
        // order of the expected list.
        String regex = "^\\[Bob] \\[(Discord|Telegram)] \\w+: " + text + "$";
        assertEquals(List.of("[Bob] [Discord] " + discordUser + ": " + text, "[Bob] [Telegram] " + telegramUser + ": " + text),
                Stream.of(p.await(regex), p.await(regex)).sorted().toList());
    }

    private static String token(List<String> out) {
        // substring(14) cuts "[Alice] !link " or "[Alice] /link ", each 14 characters (8 for the
        // name tag, 6 for the command), leaving the six-character token.
        return out.stream().filter(l -> l.matches("\\[Alice] (!link|/link) \\w{6}")).findFirst().orElseThrow().substring(14);
    }

    @Test
    void chatGoesBothWaysAndLinksAccounts() throws Exception {
        String url = web.url();
        // Queued before the proxy starts; the final check that "von vorher" never showed proves
        // messages present at start are not bridged.
        web.discordUserMessage("100", "Dora", "von vorher");
        try (ProxyProcess p = new ProxyProcess().file("chat.yml", chatYml(
                "channels.global.discord-webhook='" + url + "/webhook/100/geheim'",
                "channels.global.discord-channel-id='100'", "channels.global.telegram-chat-id='-500'",
                "channels.global.use-admin-bridge=true",
                "discord.enabled=true", "discord.bot-token='dc'", "discord.admin-channel-id='200'",
                "discord.api-url='" + url + "/discord/api/v10'",
                "telegram.enabled=true", "telegram.bot-token='tg'", "telegram.admin-chat-id='-600'",
                "telegram.admin-topic-id=7", "telegram.api-url='" + url + "/telegram'")).start()) {
            p.send("join Alice 10.0.0.5");
            p.send("join Bob 10.0.0.6");
            // Waits until the bridge has fetched the Discord channel and Telegram updates once, so
            // later user messages arrive as new ones.
            web.awaitReceived("/discord/api/v10/channels/100/", 1, 15_000);
            web.awaitReceived("/telegram/bottg/getUpdates", 1, 15_000);
            // The first message of a channel that was empty at start comes through too.
            web.awaitReceived("/discord/api/v10/channels/200/", 1, 15_000);
            web.discordUserMessage("200", "Dora", "zuerst");
            p.await("^\\[Bob] \\[Discord] Dora: zuerst$");

            // Game chat: channel webhook, bot channel and admin channel; Telegram chat and admin topic.
            p.send("chat Alice hallo zusammen");
            // One game line fans out five ways: the channel webhook with a username, bot posts to
            // channels 100 and 200 (the admin one, through use-admin-bridge), Telegram chat -500,
            // and admin chat -600 with thread 7 from admin-topic-id.
            awaitSent("/webhook/100/geheim", "{\"username\":\"Alice\",\"content\":\"[lobby] Alice: hallo zusammen\"}");
            awaitSent("/discord/api/v10/channels/100/", "{\"content\":\"[lobby] Alice: hallo zusammen\"}");
            awaitSent("/discord/api/v10/channels/200/", "{\"content\":\"[lobby] Alice: hallo zusammen\"}");
            awaitSent("/telegram/bottg/sendMessage", "{\"text\":\"[lobby] Alice: hallo zusammen\",\"chat_id\":\"-500\"}");
            awaitSent("/telegram/bottg/sendMessage", "\"chat_id\":\"-600\",\"message_thread_id\":7}");

            // A user's message still comes through after more than ten webhook and empty messages;
            // only chats of a channel or the admin chat come into the game.
            HttpClient http = HttpClient.newHttpClient();
            for (int i = 0; i < 11; i++)
                http.send(HttpRequest.newBuilder(URI.create(url + "/webhook/100/geheim"))
                        .POST(HttpRequest.BodyPublishers.ofString("{\"content\":\"Bot " + i + "\"}")).build(),
                        HttpResponse.BodyHandlers.discarding());
            web.discordUserMessage("100", "Dora", "");
            web.discordUserMessage("100", "Dora", "hallo");
            // Chat -999 is configured nowhere, so this line is checked at the end never to have
            // reached the game.
            web.telegramUserMessage(-999, null, "Erik", "nicht verbunden");
            web.telegramUserMessage(-500, null, "Erik", "hallo");
            awaitBridged(p, "hallo", "Dora", "Erik");
            // A mention puts a user's id before the message's own id, and a brace in the text is no JSON.
            web.discordUserMessage("100", "Finn", "hallo @Dora {");
            p.await("^\\[Bob] \\[Discord] Finn: hallo <@\\d+> \\{$");

            // Linking: a wrong token is refused, a lower-case one accepted; then the game name shows.
            String discordToken = token(p.send("chat Alice /discordlink"));
            String telegramToken = token(p.send("chat Alice /telegramlink"));
            web.discordUserMessage("100", "Dora", "!link FALSCH");
            web.discordUserMessage("100", "Dora", "!link " + discordToken);
            // Sent from chat 4242 with the token lowercased, so matching must ignore case; the
            // confirmation goes back to that same chat.
            web.telegramUserMessage(4242, null, "Erik", "/link " + telegramToken.toLowerCase());
            awaitSent("/discord/api/v10/channels/100/", "Ungültiger oder abgelaufener Token");
            awaitSent("/discord/api/v10/channels/100/", "Minecraft-Account: **Alice**");
            awaitSent("/telegram/bottg/sendMessage", "{\"text\":\"✅ Verknüpft: Alice\",\"chat_id\":\"4242\"}");
            web.discordUserMessage("100", "Dora", "verknüpft");
            web.telegramUserMessage(-500, null, "Erik", "verknüpft");
            // Once linked, both bridges show the game name Alice instead of the platform user
            // names.
            awaitBridged(p, "verknüpft", "Alice", "Alice");

            assertTrue(p.send("chat Alice /unlink all").contains("[Alice] Alle Verknüpfungen aufgehoben."));
            // The unlink all just before cleared both links, so no Telegram link is left; names
            // fall back to Dora and Erik.
            assertTrue(p.send("chat Alice /unlink telegram").contains("[Alice] Kein Telegram-Account verknüpft."));
            web.discordUserMessage("100", "Dora", "getrennt");
            web.telegramUserMessage(-500, null, "Erik", "getrennt");
            awaitBridged(p, "getrennt", "Dora", "Erik");
            // "Bot 1" covers the webhook posts and "Dora: !link" the link commands, none of which
            // may be echoed into the game.
            for (String never : List.of("von vorher", "Bot 1", "nicht verbunden", "Dora: !link"))
                assertFalse(p.output().contains(never), never);
        }
    }

    @Test
    void linkingOffHandsOutNoToken() throws Exception {
        String url = web.url();
        try (ProxyProcess p = new ProxyProcess().file("chat.yml", chatYml("account-linking.enabled=false",
                "discord.enabled=true", "discord.api-url='" + url + "/discord/api/v10'",
                "telegram.enabled=true", "telegram.api-url='" + url + "/telegram'")).start()) {
            p.send("join Alice 10.0.0.5");
            for (String command : List.of("/discordlink", "/telegramlink")) {
                List<String> out = p.send("chat Alice " + command);
                assertTrue(out.contains("[Alice] Account-Verknüpfung ist deaktiviert."), out.toString());
                // The token line must be absent, not just the notice present.
                assertTrue(out.stream().noneMatch(l -> l.matches("\\[Alice] (!link|/link) \\w{6}")), out.toString());
            }
        }
    }

    @Test
    void withDiscordOffOnlyReportsReachDiscord() throws Exception {
        String url = web.url();
        // Discord stays disabled with only a bot token set; of the four webhooks only the report
        // one, switched on by reports.webhook-enabled, should get a request.
        try (ProxyProcess p = new ProxyProcess().file("chat.yml", chatYml(
                "channels.global.discord-webhook='" + url + "/webhook/1/a'",
                "helpop.discord-webhook='" + url + "/webhook/2/b'",
                "discord.bot-token='dc'",
                "reports.webhook-enabled=true", "reports.discord-webhook='" + url + "/webhook/3/c'",
                "join-leave.discord-webhook='" + url + "/webhook/4/d'")).start()) {
            p.send("join Alice 10.0.0.5");
            p.send("join Bob 10.0.0.6");
            // Waiting for Bob's join notice makes sure he is online before Alice chats and reports
            // him.
            p.await("^\\[Alice] \\[\\+] Bob hat das Netzwerk betreten\\.$");
            assertTrue(p.send("chat Alice /discordlink").contains("[Alice] Discord ist nicht aktiviert."));
            p.send("chat Alice hallo");
            p.await("^\\[Bob] \\[lobby] Alice: hallo");
            assertTrue(p.send("chat Alice /helpop hilfe").contains("[Alice] Hilferuf gesendet!"));
            p.send("chat Alice /report Bob beleidigt");
            p.await("^\\[Alice] Dein Report \\(\\S+\\) wurde eingereicht\\. Danke!$");
            awaitSent("/webhook/3/c", "Neuer Report eingegangen");
            // Checked only after the report arrived, so the channel, helpop and join-leave hooks
            // had at least as long to fire.
            for (String hook : List.of("/webhook/1/", "/webhook/2/", "/webhook/4/"))
                assertTrue(web.received(hook).isEmpty(), hook);
        }
    }
}
