/*
 * Holds one forum notification for a player and converts it to and from one pipe-separated text
 * line for storage. The public constructor fills in defaults for null text and stamps the current
 * time, while fromLine restores every stored field unchanged through the package-private
 * constructor. getTypeLabel and getTypeColor map the type string to a German display label and a
 * chat formatting code. The delivered flag is the only field that can change after construction.
 */
package net.velvator.status.modules.forum;

import java.util.UUID;

public class ForumNotification {

    private final UUID playerUuid;
    private final String type;
    private final String title;
    private final String author;
    private final String url;
    private final long timestamp;
    private boolean delivered;

    public ForumNotification(UUID playerUuid, String type, String title,
                              String author, String url) {
        this.playerUuid = playerUuid;
        // Null text falls back to "reply", "", or "Unbekannt", so toLine can call replace on every
        // text field of an object built here.
        this.type       = type != null ? type : "reply";
        this.title      = title != null ? title : "";
        this.author     = author != null ? author : "Unbekannt";
        this.url        = url != null ? url : "";
        // Wall-clock creation time in epoch milliseconds; fromLine restores the stored value
        // instead.
        this.timestamp  = System.currentTimeMillis();
        this.delivered  = false;
    }

    /**
     * Used by fromLine to restore stored state without applying defaults or taking a new
     * timestamp; arguments are assigned exactly as given.
     */
    ForumNotification(UUID playerUuid, String type, String title, String author,
                       String url, long timestamp, boolean delivered) {
        this.playerUuid = playerUuid;
        this.type       = type;
        this.title      = title;
        this.author     = author;
        this.url        = url;
        this.timestamp  = timestamp;
        this.delivered  = delivered;
    }

    // ─── Getter ──────────────────────────────────────────────────────────────

    public UUID    getPlayerUuid() { return playerUuid; }
    public String  getType()       { return type; }
    public String  getTitle()      { return title; }
    public String  getAuthor()     { return author; }
    public String  getUrl()        { return url; }
    public long    getTimestamp()  { return timestamp; }
    public boolean isDelivered()   { return delivered; }
    public void    setDelivered(boolean d) { this.delivered = d; }

    // ─── Darstellung ─────────────────────────────────────────────────────────

    public String getTypeLabel() {
        // Types not listed, such as "like", get the generic label "Benachrichtigung".
        switch (type) {
            case "reply":   return "Neue Antwort";
            case "mention": return "Erwähnung";
            case "message": return "Neue PN";
            case "thread":  return "Neuer Thread";
            case "poll":    return "Neue Umfrage";
            case "answer":  return "Antwort auf deinen Thread";
            default:        return "Benachrichtigung";
        }
    }

    public String getTypeColor() {
        switch (type) {
            case "reply":   return "\u00A7b";
            case "mention": return "\u00A7e";
            case "message": return "\u00A7d";
            case "thread":  return "\u00A7a";
            case "poll":    return "\u00A73";
            case "answer":  return "\u00A72";
            default:        return "\u00A7f";
        }
    }

    // ─── Serialisierung ──────────────────────────────────────────────────────

    public String toLine() {
        // The pipe separates fields, so pipes in title, author, and url become underscores, and a
        // title "a|b" reads back as "a_b". The type is written unescaped, and the UUID and numbers
        // hold no pipe.
        return playerUuid.toString() + "|" + type + "|"
             + title.replace("|", "_") + "|" + author.replace("|", "_")
             + "|" + url.replace("|", "_")
             + "|" + timestamp + "|" + (delivered ? "1" : "0");
    }

    public static ForumNotification fromLine(String line) {
        if (line == null || line.trim().isEmpty()) return null;
        // Limit -1 keeps trailing empty strings, so an empty last field still counts toward the
        // seven.
        String[] parts = line.split("\\|", -1);
        // A line with too few fields gives null rather than an exception, so callers must skip
        // nulls; fields after the seventh are ignored.
        if (parts.length < 7) return null;
        try {
            UUID    uuid      = UUID.fromString(parts[0]);
            String  type      = parts[1];
            String  title     = parts[2];
            String  author    = parts[3];
            String  url       = parts[4];
            long    timestamp = Long.parseLong(parts[5]);
            // Any value other than exactly "1" reads as not delivered.
            boolean delivered = "1".equals(parts[6]);
            return new ForumNotification(uuid, type, title, author, url, timestamp, delivered);
        } catch (Exception e) {
            return null;
        }
    }
}
