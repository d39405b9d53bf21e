/*
 * Checks a player's token against a web endpoint. /verify <token> signs the player name and token
 * with a per-server secret, posts them to the configured site, and then relays the site's answer
 * to the player. onEnable loads verify.properties, copying a bundled default into the data folder
 * when the file is absent, and only then registers the command, so the command reads the map
 * filled before it existed. The site address comes from wp_verify_url, and each backend server's
 * id and secret come from the keys server.<name>.id and server.<name>.secret, grouped by name. The
 * HTTP request runs on the proxy scheduler's async pool, and the player is messaged from that
 * task.
 */
package net.velvator.status.modules.verify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.velvator.status.module.Module;

public class VerifyModule implements Module {

    private Plugin plugin;
    /**
     * Base site address; the endpoint path is appended per request. Stays null when loadConfig
     * returns early.
     */
    private String wpVerifyUrl;
    /**
     * Keyed by the server name exactly as written in the keys; execute looks up the player's
     * current server by its proxy name, so case must match.
     */
    private final Map<String, ServerConfig> serverConfigs = new HashMap<>();

    /**
     * Speichert die Konfigurationsdaten für einen einzelnen Server.
     */
    private static class ServerConfig {
        /**
         * Zero and the empty secret mean unset; execute refuses a server while either value is
         * still in place.
         */
        int serverId = 0;
        String sharedSecret = "";
    }

    @Override
    public String getName() {
        return "VerifyModule";
    }

    @Override
    public void onEnable(Plugin plugin) {
        this.plugin = plugin;
        loadConfig(plugin);
        // --- BUNGEECORD BEFEHL REGISTRIERUNG ---
        ProxyServer.getInstance().getPluginManager().registerCommand(plugin, new VerifyCommand());
        plugin.getLogger().info("VerifyModule aktiviert. " + serverConfigs.size() + " Server-Konfigurationen geladen.");
    }

    @Override
    public void onDisable(Plugin plugin) {
    }

    /**
     * Lädt die Konfigurationsdatei 'verify.properties'.
     * @param plugin Das Hauptplugin-Objekt.
     */
    private void loadConfig(Plugin plugin) {
        final String fileName = "verify.properties";
        File configFile = new File(plugin.getDataFolder(), fileName);
        Properties props = new Properties();

        // Only a missing file is seeded from the JAR resource; an existing one is never
        // overwritten.
        if (!configFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try (InputStream in = plugin.getResourceAsStream(fileName); OutputStream out = new FileOutputStream(configFile)) {
                // Without a bundled default the method returns before reading, so no servers are
                // configured and every /verify is refused.
                if (in == null) {
                    plugin.getLogger().warning("Standard-config '" + fileName + "' nicht in JAR gefunden. Erstelle manuell.");
                    return;
                }
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read reports the end of the stream.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                plugin.getLogger().info("Konfigurationsdatei '" + fileName + "' erstellt.");
            } catch (Exception e) {
                plugin.getLogger().severe("Fehler beim Erstellen der Config: " + e.getMessage());
                return;
            }
        }

        try (InputStream in = new FileInputStream(configFile)) {
            props.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        this.wpVerifyUrl = props.getProperty("wp_verify_url", "https://deine-wp-domain.tld");
        // Cleared so a repeated load does not keep servers whose keys were removed.
        serverConfigs.clear();

        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("server.")) {
                String[] parts = key.split("\\.");
                // Only three-part keys count here; the two-part server.<name> keys in the same
                // file are the navigation entries.
                if (parts.length == 3) {
                    String serverName = parts[1];
                    String type = parts[2];

                    // Id and secret arrive as separate keys in any order, so the entry is created
                    // by whichever comes first and filled in by the other.
                    ServerConfig config = serverConfigs.computeIfAbsent(serverName, k -> new ServerConfig());

                    if ("id".equalsIgnoreCase(type)) {
                        try {
                            config.serverId = Integer.parseInt(props.getProperty(key));
                        } catch (NumberFormatException e) {
                            // A non-numeric id leaves serverId at 0, which disables verification
                            // for that server.
                            plugin.getLogger().warning("Ungültige Server ID für " + serverName);
                        }
                    } else if ("secret".equalsIgnoreCase(type)) {
                        config.sharedSecret = props.getProperty(key);
                    }
                }
            }
        }
    }

    private class VerifyCommand extends Command {

        public VerifyCommand() {
            super("verify");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(ChatColor.RED + "Nur Spieler können diesen Befehl benutzen.");
                return;
            }
            ProxiedPlayer p = (ProxiedPlayer) sender;
            // Exactly one argument is accepted: a token split by spaces, or any extra words, shows
            // the usage instead.
            if (args.length != 1) {
                p.sendMessage(ChatColor.YELLOW + "Benutzung: /verify <token>");
                return;
            }

            // Holt den Servernamen direkt von BungeeCord
            String serverName = p.getServer().getInfo().getName();
            ServerConfig config = serverConfigs.get(serverName);
            // Also shows the current server name, so an admin can copy it into the server.<name>
            // keys.
            if (config == null || config.serverId == 0 || config.sharedSecret.isEmpty()) {
                p.sendMessage(ChatColor.RED + "✗ Dieser Server ist nicht in der Verify-Konfiguration hinterlegt.");
                p.sendMessage(ChatColor.GRAY + "Aktueller Servername: " + ChatColor.WHITE + serverName);
                p.sendMessage(ChatColor.GRAY + "Bitte kontaktiere einen Admin.");
                return;
            }

            // Read into finals before the async task, which runs after execute has returned.
            final String token = args[0].trim();
            final String playerName = p.getName();
            ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
                HttpURLConnection conn = null;

                try {
                    final Charset UTF8 = Charset.forName("UTF-8");
                    // The HMAC input is the player name directly followed by the token with no
                    // separator, e.g. "Steve" and "ab12" sign "Steveab12"; the receiver has to
                    // build the same string for the signatures to match.
                    String signature = hmacSHA256(playerName + token, config.sharedSecret, UTF8);
                    // Name and token pass through escapeJson; the hex signature and the integer id
                    // need no escaping.
                    String payload = "{" + "\"player\":\"" + escapeJson(playerName) + "\"," + "\"token\":\"" + escapeJson(token) + "\"," + "\"server_id\":" + config.serverId + "," + "\"signature\":\"" + signature + "\"}";

                    URL url = new URL(wpVerifyUrl + "/wp-json/mc-gallery/v1/verify");
                    conn = (HttpURLConnection) url.openConnection();
                    // Up to 5 s to connect and 7 s to read. The request runs in an async task, so the
                    // thread executing the command does not wait for it.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(7000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(payload.getBytes(UTF8));
                    }

                    int code = conn.getResponseCode();
                    String resp;
                    // Non-2xx bodies come from the error stream, which may be null; streamToString
                    // then returns "", and that leads to the connection-error message with the
                    // status code.
                    if (code >= 200 && code < 300) {
                        resp = streamToString(conn.getInputStream(), UTF8);
                    } else {
                        resp = streamToString(conn.getErrorStream(), UTF8);
                    }

                    if (resp != null && !resp.isEmpty() && resp.trim().startsWith("{")) {
                        // This is a plain text match, so "success": true with a space after the
                        // colon counts as failure.
                        boolean isSuccess = resp.contains("\"success\":true");
                        String message = "Ein unbekannter Fehler ist aufgetreten.";
                        int keyIndex = resp.indexOf("\"message\":\"");
                        if (keyIndex != -1) {
                            // 11 is the length of "message":" including both quotes. The extracted
                            // text ends at the next double quote that no backslash escapes, and its
                            // JSON escapes (\u00fc, \/, \") are decoded.
                            int startIndex = keyIndex + 11;
                            int endIndex = startIndex;
                            while (endIndex < resp.length() && resp.charAt(endIndex) != '"')
                                endIndex += resp.charAt(endIndex) == '\\' ? 2 : 1;
                            if (endIndex < resp.length()) {
                                // The slice keeps both enclosing quotes so that Gson parses it as
                                // one JSON string literal. For {"message":"Hi"}, keyIndex is 1,
                                // startIndex 12 and endIndex 14, and substring(11, 15) is "Hi"
                                // with its quotes. Without a closing quote the default message
                                // stays.
                                message = new Gson().fromJson(resp.substring(startIndex - 1, endIndex + 1), String.class);
                            }
                        }

                        if (isSuccess) {
                            p.sendMessage(ChatColor.GREEN + "✓ " + message);
                            p.sendMessage(ChatColor.GRAY + "Du kannst nun Bilder hochladen!");
                        } else {
                            p.sendMessage(ChatColor.RED + "✗ " + message);
                        }
                    } else {
                        p.sendMessage(ChatColor.RED + "✗ Fehler beim Verbinden mit der Webseite (Code: " + code + ")");
                    }

                } catch (Exception ex) {
                    // Covers failures while signing, connecting, writing or reading, including
                    // timeouts.
                    p.sendMessage(ChatColor.RED + "✗ Ein interner Fehler ist aufgetreten.");
                    ProxyServer.getInstance().getLogger().warning("Verify error: " + ex.getMessage()); // BungeeCord-Logger
                    ex.printStackTrace();
                } finally {
                    if (conn != null) {
                        // Releases the connection whether or not the request succeeded.
                        conn.disconnect();
                    }
                }
            });
        }
    }

    // --- Hilfsfunktionen ---
    private static String hmacSHA256(String data, String key, Charset charset) throws Exception {
        // Returns the MAC as lowercase hex with two digits per byte, so 64 characters for the
        // 32-byte SHA-256 output.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(charset), "HmacSHA256"));
        byte[] raw = mac.doFinal(data.getBytes(charset));
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            // %02x on a signed byte still gives two digits; e.g. -1 becomes ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String streamToString(InputStream in, Charset charset) throws IOException {
        // A null stream, which getErrorStream can return, reads as empty text.
        if (in == null) return "";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, charset))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops the line breaks, so a multi-line body is joined into one line before
            // the checks on it.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    private static String escapeJson(String s) {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; e.g. a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
