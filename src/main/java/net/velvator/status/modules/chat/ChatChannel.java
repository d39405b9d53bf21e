/*
 * Holds one chat channel's settings: id, display data, permission, format, local-only flag and the
 * Discord and Telegram targets its messages are bridged to. All fields are final, with no setters.
 * symbol and color have no getters and are only used to build the tag.
 */
package net.velvator.status.modules.chat;

/**
 * One chat channel from chat.yml. The fields are fixed at parse time; /chatreload builds new
 * instances.
 */
public class ChatChannel {

    private final String  id;
    private final String  name;
    private final String  symbol;
    private final String  permission;
    private final String  color;
    private final String  format;
    private final boolean localOnly;
    private final String  discordWebhook;
    private final String  discordChannelId;
    private final String  telegramChatId;
    /**
     * TelegramBridge posts outside any forum topic when this is 0 or less.
     */
    private final int     telegramThreadId;
    /**
     * Only stored and returned here.
     */
    private final boolean useAdminBridge;

    public ChatChannel(String id, String name, String symbol, String permission, String color,
                       String format, boolean localOnly, String discordWebhook,
                       String discordChannelId, String telegramChatId, int telegramThreadId,
                       boolean useAdminBridge) {
        this.id               = id;
        this.name             = name;
        this.symbol           = symbol;
        this.permission       = permission;
        this.color            = color;
        this.format           = format;
        this.localOnly        = localOnly;
        this.discordWebhook   = discordWebhook;
        this.discordChannelId = discordChannelId;
        this.telegramChatId   = telegramChatId;
        this.telegramThreadId = telegramThreadId;
        this.useAdminBridge   = useAdminBridge;
    }

    public String  getId()               { return id; }
    public String  getName()             { return name; }
    public String  getPermission()       { return permission; }
    public String  getFormat()           { return format; }
    public boolean isLocalOnly()         { return localOnly; }
    public String  getDiscordWebhook()   { return discordWebhook; }
    public String  getDiscordChannelId() { return discordChannelId; }
    public String  getTelegramChatId()   { return telegramChatId; }
    public int     getTelegramThreadId() { return telegramThreadId; }
    public boolean isUseAdminBridge()    { return useAdminBridge; }

    /** An empty permission means everyone may use the channel. */
    public boolean hasPermission() {
        // Null and "" both mean the channel needs no permission.
        return permission != null && !permission.isEmpty();
    }

    /** Kanal-Kürzel in seiner Farbe, z.B. "&8[&aG&8]". */
    public String getFormattedTag() {
        // color and symbol are joined as given, and the result keeps '&' codes, so it still has to
        // be translated before it is shown.
        return "&8[" + color + symbol + "&8]";
    }
}
