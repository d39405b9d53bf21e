/*
 * Swaps configured shortcodes in chat text for their mapped values and builds a colour-coded list
 * of all mappings, with both methods reading the same map given at construction.
 */
package net.velvator.status.modules.chat;

import java.util.Map;

/**
 * Einfacher Emoji-Parser.
 * Ersetzt Kurzcodes (:smile:) durch Unicode-Emojis oder ASCII-Ersatz.
 */
public class EmojiParser {

    private final Map<String, String> mappings;
    private final boolean enabled;

    public EmojiParser(Map<String, String> mappings, boolean enabled) {
        this.mappings = mappings;
        this.enabled = enabled;
    }

    /**
     * Ersetzt alle konfigurierten Emoji-Kurzcodes in der Nachricht.
     */
    public String parse(String message) {
        // Null, empty or disabled input is returned as is, without touching the map.
        if (!enabled || message == null || message.isEmpty()) return message;
        String result = message;
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            // Entries apply one after another in map iteration order, so a value containing
            // another key may be replaced again by a later entry.
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Baut eine formatierte Liste aller konfigurierten Emojis.
     */
    public String buildEmojiList() {
        if (mappings.isEmpty()) return "&cKeine Emojis konfiguriert.";
        StringBuilder sb = new StringBuilder();
        sb.append("&eVerfügbare Emojis:\n");
        int i = 0;
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            sb.append("&7").append(entry.getKey()).append(" &f→ ").append(entry.getValue());
            // Separator goes only between entries: with three mappings, i = 0 and 1 append two
            // spaces, i = 2 does not.
            if (i < mappings.size() - 1) sb.append("  ");
            i++;
        }
        return sb.toString();
    }
}
