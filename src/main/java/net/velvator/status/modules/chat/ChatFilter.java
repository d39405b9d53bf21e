package net.velvator.status.modules.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velvator.status.ratelimit.GlobalRateLimitFramework;

/**
 * Chat-Filter Engine:
 * Prüft Spam, Anti-Ad, Farbcodes, Caps, Doppelnachrichten und Wort-Blacklist.
 * Gibt zurück ob die Nachricht erlaubt, blockiert oder verändert wurde.
 */
public class ChatFilter {

    public enum FilterResult {
        ALLOWED,    // Nachricht darf gesendet werden
        BLOCKED,    // Nachricht wird abgelehnt (Grund in FilterResponse.denyReason)
        MODIFIED    // Nachricht wurde verändert (modifiziertes msg in FilterResponse.message)
    }

    /**
     * denyReason is null unless result is BLOCKED. message holds the text as it stood when the
     * decision was made.
     */
    public static class FilterResponse {
        public final FilterResult result;
        public final String message;      // Neue (ggf. veränderte) Nachricht
        public final String denyReason;   // Ablehnungsgrund (bei BLOCKED)

        FilterResponse(FilterResult result, String message, String denyReason) {
            this.result = result;
            this.message = message;
            this.denyReason = denyReason;
        }
    }

    // ── Konfiguration ────────────────────────────────────────────────────────

    public static class ChatFilterConfig {
        // Anti-Spam
        public boolean antiSpamEnabled      = true;
        public long    spamCooldownMs       = 1500;
        public int     spamMaxMessages      = 3;
        public String  spamMessage          = "&cBitte nicht so schnell schreiben!";
        public boolean globalRateLimitEnabled = true;
        public long    globalRateLimitWindowMs = 2500;
        public int     globalRateLimitMaxActions = 3;
        public long    globalRateLimitBlockMs = 6000;

        // Doppel-Nachricht
        public boolean duplicateCheckEnabled = true;
        public String  duplicateMessage     = "&cBitte keine identischen Nachrichten senden.";

        // Wort-Blacklist
        public boolean blacklistEnabled     = true;
        /**
         * Words match literally and case-insensitively anywhere in the text, including inside
         * longer words.
         */
        public List<String> blacklistWords  = new ArrayList<>();

        // Caps-Filter
        public boolean capsFilterEnabled    = true;
        public int     capsMinLength        = 6;
        /**
         * Compared as a ratio of letters only. The default 70 means 0.70.
         */
        public int     capsMaxPercent       = 70;  // Ab diesem Anteil Großbuchstaben wird kleingeschrieben

        // Anti-Ad
        public boolean antiAdEnabled        = true;
        public String  antiAdMessage        = "&cWerbung ist in diesem Chat nicht erlaubt!";
        /**
         * Entries match as case-insensitive substrings of the matched link or domain.
         */
        public List<String> antiAdWhitelist = new ArrayList<>();  // Erlaubte Domains/Begriffe
        /** Blockierte Top-Level-Domains (ohne Punkt, z.B. "net") */
        public List<String> antiAdBlockedTlds = new ArrayList<>(Arrays.asList(
            "net", "com", "de", "org", "gg", "io", "eu", "tv", "xyz",
            "info", "me", "cc", "co", "app", "online", "site", "fun"));
    }

    private final ChatFilterConfig cfg;
    private final GlobalRateLimitFramework rateLimiter = GlobalRateLimitFramework.getInstance();

    // Nur für Duplikat-Check: zuletzt gesendete Nachricht pro UUID
    private final Map<UUID, String> lastMessageText = new ConcurrentHashMap<>();

    // Blacklist Regex-Patterns (im Konstruktor kompiliert)
    private final List<Pattern> blacklistPatterns = new ArrayList<>();

    /**
     * Blacklist patterns are compiled here and nowhere else, so later edits to cfg.blacklistWords
     * do not reach this instance.
     */
    public ChatFilter(ChatFilterConfig cfg) {
        this.cfg = cfg;
        compilePatterns();
    }

    private void compilePatterns() {
        blacklistPatterns.clear();
        for (String word : cfg.blacklistWords) {
            // Wort wörtlich und ohne Beachtung der Groß-/Kleinschreibung suchen
            // UNICODE_CASE, damit auch Umlaute (ü/Ü) ohne Beachtung der Schreibung passen
            blacklistPatterns.add(Pattern.compile("(?i)" + Pattern.quote(word), Pattern.UNICODE_CASE));
        }
    }

    // ── Hauptmethode ──────────────────────────────────────────────────────────

    public FilterResponse filter(UUID sender, String message, boolean isAdmin,
                                  boolean hasColorPerm, boolean hasFormatPerm) {

        // Admins sind von den meisten Filtern befreit
        if (!isAdmin) {
            // Anti-Spam
            if (cfg.antiSpamEnabled && cfg.globalRateLimitEnabled) {
                // Runs only when both flags are set. It counts per sender UUID under the key
                // "chat.message", and it runs before the duplicate check.
                GlobalRateLimitFramework.Result rl = rateLimiter.check(
                    "chat.message",
                    sender.toString(),
                    new GlobalRateLimitFramework.Rule(
                        true,
                        cfg.globalRateLimitWindowMs,
                        cfg.globalRateLimitMaxActions,
                        cfg.globalRateLimitBlockMs
                    )
                );
                if (rl.isBlocked()) {
                    // Blocks from rate limit or duplicate return the original, unfiltered message.
                    return new FilterResponse(FilterResult.BLOCKED, message, cfg.spamMessage);
                }
            }

            // Duplikat-Check
            if (cfg.duplicateCheckEnabled) {
                String lastText = lastMessageText.get(sender);
                // On a sender's first message lastText is null and equalsIgnoreCase returns false.
                // Because the comparison ignores case, "hi" followed by "HI" is blocked.
                if (message.equalsIgnoreCase(lastText)) {
                    return new FilterResponse(FilterResult.BLOCKED, message, cfg.duplicateMessage);
                }
                // The raw text is stored before the later filters run, so a message later blocked
                // as an ad still becomes the comparison text.
                lastMessageText.put(sender, message);
            }
        }

        String result = message;
        boolean modified = false;

        // Blacklist
        if (cfg.blacklistEnabled) {
            // The blacklist applies to admins too. Caps and color filtering are skipped for them.
            String filtered = applyBlacklist(result);
            if (!filtered.equals(result)) {
                result = filtered;
                modified = true;
            }
        }

        // Caps-Filter
        if (cfg.capsFilterEnabled && !isAdmin) {
            String capped = applyCapsFilter(result);
            if (!capped.equals(result)) {
                result = capped;
                modified = true;
            }
        }

        // Farbcode-Filter (kein Permission = Codes entfernen)
        if (!isAdmin) {
            // Codes are stripped before the ad check, so "example&l.net" without format permission
            // is checked as "example.net".
            String colorFiltered = applyColorFilter(result, hasColorPerm, hasFormatPerm);
            if (!colorFiltered.equals(result)) {
                result = colorFiltered;
                modified = true;
            }
        }

        // Anti-Ad (nicht für Admins)
        if (cfg.antiAdEnabled && !isAdmin && containsAdvertisement(result)) {
            // The blocked response carries the filtered text, not the original.
            return new FilterResponse(FilterResult.BLOCKED, result, cfg.antiAdMessage);
        }

        // MODIFIED if any step changed the text, even when a later step changed it again.
        return new FilterResponse(modified ? FilterResult.MODIFIED : FilterResult.ALLOWED, result, null);
    }

    // ── Sub-Filter ────────────────────────────────────────────────────────────

    private String applyBlacklist(String message) {
        String result = message;
        for (Pattern p : blacklistPatterns) {
            // Wortlänge aus dem Muster ohne (?i)-Präfix und \Q...\E-Quoting bestimmen
            int extractedLen = p.pattern().replace("(?i)", "").replace("\\Q", "").replace("\\E", "").length();
            String replacement = buildStars(extractedLen);
            result = p.matcher(result).replaceAll(replacement);
        }
        return result;
    }

    private static String buildStars(int length) {
        StringBuilder sb = new StringBuilder();
        // At least four stars, so "abc" becomes "****" and short words do not reveal their length.
        for (int j = 0; j < Math.max(length, 4); j++) sb.append('*');
        return sb.toString();
    }

    private String applyCapsFilter(String message) {
        int total = 0, uppercase = 0;
        for (char c : message.toCharArray()) {
            if (Character.isLetter(c)) {
                total++;
                if (Character.isUpperCase(c)) uppercase++;
            }
        }
        // Only letters count. "OK!!!" has 2 letters and stays below the default minimum of 6.
        if (total < cfg.capsMinLength) return message;
        double ratio = total > 0 ? (double) uppercase / total : 0;
        // "HALLO WELt" has 8 of 9 letters upper (0.89), so the whole message is lowercased. "HALLO
        // welt" has 5 of 9 (0.56) and is kept.
        if (ratio >= cfg.capsMaxPercent / 100.0) {
            // Nachricht in Kleinbuchstaben umwandeln statt blockieren
            return message.toLowerCase();
        }
        return message;
    }

    /**
     * Entfernt oder übernimmt &-Codes je nach Spieler-Berechtigung.
     * Color-Perm → Farbcodes & [0–9a–f] + Hex übernommen.
     * Format-Perm → Formatcodes & [l,o,n,m,k,r] übernommen.
     * Sonst → jeweiliger Code (& + Zeichen bzw. &#RRGGBB) entfernt.
     */
    private String applyColorFilter(String message, boolean hasColorPerm, boolean hasFormatPerm) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < message.length()) {
            char c = message.charAt(i);
            // A trailing '&' with nothing after it falls through and is copied.
            if (c == '&' && i + 1 < message.length()) {
                char next = Character.toLowerCase(message.charAt(i + 1));
                boolean isColor  = (next >= '0' && next <= '9') || (next >= 'a' && next <= 'f');
                boolean isFormat = "lonmkr".indexOf(next) >= 0;
                boolean isHex    = (next == '#');
                if (isColor && hasColorPerm) {
                    // Only the '&' is appended here. The code character is copied on the next pass
                    // as plain text.
                    sb.append(c); i++; // Farbcode behalten
                } else if (isFormat && hasFormatPerm) {
                    sb.append(c); i++; // Formatcode behalten
                } else if (isHex && hasColorPerm) {
                    sb.append(c); i++; // Hex behalten
                } else if (isColor || isFormat) {
                    // Drops both characters, so "&cHi" becomes "Hi".
                    i += 2; // Farb-/Formatcode ohne Permission entfernen
                } else if (isHex && i + 8 <= message.length()
                        && message.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                    // "&#RRGGBB" is 8 characters and is removed as a whole.
                    i += 8; // Hex-Code entfernen
                } else {
                    // Unknown pairs such as "&z" or "& " keep their '&'.
                    sb.append(c); i++; // & behalten (kein bekanntes Muster)
                }
            } else {
                sb.append(c); i++;
            }
        }
        return sb.toString();
    }

    // ── Anti-Ad ───────────────────────────────────────────────────────────────

    // IP-Adressen erkennen: 1.2.3.4, 123,456.654,555 oder mit Port
    private static final Pattern PATTERN_IP =
        Pattern.compile("\\b(\\d{1,3}[.,]){3}\\d{1,3}(:\\d{1,5})?\\b");
    // Generisches Domain-Muster: [sub.]label.tld (z.B. hello.world, server.net, mc.example.net)
    private static final Pattern PATTERN_DOMAIN_GENERIC =
        Pattern.compile("(?i)\\b(?:[a-z0-9-]{2,63}\\.)+[a-z]{2,10}(?:[/:\\d]\\S*)?\\b");
    // http://, https:// und www. Links werden immer blockiert (Ausnahme: Whitelist)
    private static final Pattern PATTERN_URL_PREFIX =
        Pattern.compile("(?i)(https?://|www\\.)\\S+");

    private boolean containsAdvertisement(String message) {
        // Leerzeichen um Punkte zusammenziehen (Umgehungsversuch "server . net" → "server.net");
        // nur mit Leerzeichen vor dem Punkt, damit ein Satzende wie "fertig. me" getrennt bleibt
        String normalized = message.replaceAll("\\s+\\.\\s*", ".");

        // http://, https://, www. Links → immer blocken außer Whitelist
        if (PATTERN_URL_PREFIX.matcher(normalized).find()) {
            // Once a prefixed link is present, the whitelist alone decides. The IP and domain
            // checks are skipped.
            return !allMatchesWhitelisted(normalized, PATTERN_URL_PREFIX);
        }
        // IP-Adressen → immer blocken
        if (PATTERN_IP.matcher(normalized).find()) return true;

        // Generische Domains (name.tld): nur blockieren wenn TLD auf der Blockliste steht
        if (!cfg.antiAdBlockedTlds.isEmpty()) {
            Matcher domMatcher = PATTERN_DOMAIN_GENERIC.matcher(normalized);
            while (domMatcher.find()) {
                String match = domMatcher.group();
                String tld = extractTld(match);
                // Only the extracted TLD is lowercased, so configured TLDs must be lowercase and
                // without a dot to match.
                if (cfg.antiAdBlockedTlds.contains(tld.toLowerCase())
                        && !isOnWhitelist(match)) {
                    return true;
                }
            }
        }

        return false;
    }

    /** Prüft ob alle Treffer des Musters auf der Whitelist stehen → erlaubt */
    private boolean allMatchesWhitelisted(String message, Pattern pattern) {
        Matcher m = pattern.matcher(message);
        while (m.find()) {
            // A single unlisted match is enough to block.
            if (!isOnWhitelist(m.group())) return false;
        }
        return true;
    }

    private boolean isOnWhitelist(String match) {
        String lower = match.toLowerCase();
        for (String entry : cfg.antiAdWhitelist) {
            // Because this is a substring match, the entry "example.net" also allows
            // "play.example.net/shop".
            if (lower.contains(entry.toLowerCase())) return true;
        }
        return false;
    }

    /** Extrahiert die TLD aus einem Domain-String (z.B. "play.example.net/path" → "net") */
    private static String extractTld(String domain) {
        // Pfad und Port abschneiden
        String clean = domain.split("[/:]")[0];
        // "server.net:25565" is cut at ':' to "server.net", giving "net".
        int dot = clean.lastIndexOf('.');
        return dot >= 0 ? clean.substring(dot + 1) : "";
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    public void cleanup(UUID uuid) {
        // Drops both the duplicate-check text and the rate-limiter state stored under this UUID.
        lastMessageText.remove(uuid);
        rateLimiter.clearActor(uuid.toString());
    }
}
