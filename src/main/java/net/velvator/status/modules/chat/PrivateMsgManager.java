package net.velvator.status.modules.chat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.velvator.status.ratelimit.GlobalRateLimitFramework;

/**
 * PrivateMsgManager verwaltet private Direktnachrichten zwischen Spielern.
 * Spy: Spieler mit Spy-Permission oder aktivem Spy-Toggle sehen alle privaten Nachrichten.
 */
public class PrivateMsgManager {

    private final BlockManager blockManager;

    // Rate-Limit für private Nachrichten
    private final GlobalRateLimitFramework rateLimiter = GlobalRateLimitFramework.getInstance();

    // Letzter PN-Partner pro UUID (für Reply-Feature)
    private final Map<UUID, UUID> lastPartner = new ConcurrentHashMap<>();

    // Spy-Modus: UUIDs mit aktivem Spy-Toggle
    private final Set<UUID> spyEnabled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public PrivateMsgManager(BlockManager blockManager) {
        this.blockManager = blockManager;
    }

    // ── Senden ────────────────────────────────────────────────────────────────

    /**
     * Prüft Block + Rate-Limit, sendet Nachricht und aktualisiert lastPartner.
     *
     * @param sender    Absender
     * @param target    Empfänger
     * @param message   Nachrichteninhalt
     * @param config    ChatConfig für Formate und Rate-Limit
     * @param bypassPerm Permission-Name für Admin-Bypass
     * @return true wenn erfolgreich gesendet, false wenn abgelehnt
     */
    public boolean send(ProxiedPlayer sender, ProxiedPlayer target, String message,
                        ChatConfig config, String bypassPerm) {
        // Checked before the bypass permission, so admins cannot message themselves either.
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(color("&cDu kannst dir nicht selbst schreiben."));
            return false;
        }

        boolean isAdmin = sender.hasPermission(bypassPerm);

        // The bypass skips the block and rate-limit checks only.
        if (!isAdmin) {
            // Block-Prüfung in beide Richtungen
            if (!blockManager.canReceive(sender.getUniqueId(), target.getUniqueId())) {
                sender.sendMessage(color("&cDieser Spieler hat dich blockiert oder du hast ihn blockiert."));
                return false;
            }

            if (config.isPmRateLimitEnabled()) {
                // This is a separate bucket ("chat.pm") from public chat. The rule is rebuilt from
                // config on every call, so config changes apply immediately.
                GlobalRateLimitFramework.Result rl = rateLimiter.check(
                    "chat.pm",
                    sender.getUniqueId().toString(),
                    new GlobalRateLimitFramework.Rule(
                        true,
                        config.getPmRateLimitWindowMs(),
                        config.getPmRateLimitMaxActions(),
                        config.getPmRateLimitBlockMs()
                    )
                );
                if (rl.isBlocked()) {
                    sender.sendMessage(color(config.getPmRateLimitMessage()));
                    return false;
                }
            }
        }

        // Nachricht senden
        String toSender = format(config.getPmFormatSender(), sender.getName(), target.getName(), message, true);
        // With isSender false, {player} resolves to the sender.
        String toReceiver = format(config.getPmFormatReceiver(), sender.getName(), target.getName(), message, false);
        sender.sendMessage(color(toSender));
        target.sendMessage(color(toReceiver));

        // lastPartner aktualisieren (für Reply)
        lastPartner.put(sender.getUniqueId(), target.getUniqueId());
        // Set in both directions so either side can reply. Each send overwrites the earlier
        // partner.
        lastPartner.put(target.getUniqueId(), sender.getUniqueId());

        // Spy-Nachricht an alle mit Spy-Berechtigung
        String spyMsg = format(config.getPmFormatSpy(), sender.getName(), target.getName(), message, true);
        // Sender and target are excluded even when they have spy active, so they see the message
        // only once.
        broadcastSpy(spyMsg, config.getPmSpyPermission(), sender.getUniqueId(), target.getUniqueId());

        return true;
    }

    // ── Reply ─────────────────────────────────────────────────────────────────

    /**
     * Sendet eine Nachricht an den letzten PN-Partner des Spielers.
     */
    public void reply(ProxiedPlayer sender, String message, ChatConfig config, String bypassPerm) {
        UUID partnerUuid = lastPartner.get(sender.getUniqueId());
        if (partnerUuid == null) {
            sender.sendMessage(color("&cDu hast noch keine Nachricht erhalten."));
            return;
        }
        ProxiedPlayer partner = ProxyServer.getInstance().getPlayer(partnerUuid);
        // The partner may have disconnected since the last exchange.
        if (partner == null || !partner.isConnected()) {
            sender.sendMessage(color("&cDieser Spieler ist nicht mehr online."));
            return;
        }
        // A reply goes through send again, so the self, block and rate-limit checks all apply.
        send(sender, partner, message, config, bypassPerm);
    }

    // ── Spy-Toggle ────────────────────────────────────────────────────────────

    /**
     * Schaltet den Spy-Modus für einen Spieler um.
     * @return true wenn Spy-Modus jetzt aktiv, false wenn deaktiviert
     */
    public boolean toggleSpy(UUID uuid) {
        if (spyEnabled.contains(uuid)) {
            spyEnabled.remove(uuid);
            return false;
        } else {
            spyEnabled.add(uuid);
            return true;
        }
    }

    /**
     * Sendet eine Spy-Nachricht an alle Spieler die {@code spyPermission} haben
     * ODER Spy manuell per Toggle aktiviert haben, ausser den angegebenen UUIDs.
     */
    private void broadcastSpy(String formatted, String spyPermission, UUID... exclude) {
        Set<UUID> excl = new HashSet<>(Arrays.asList(exclude));
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            if (excl.contains(p.getUniqueId())) continue;
            boolean hasPerm   = p.hasPermission(spyPermission);
            boolean hasToggle = spyEnabled.contains(p.getUniqueId());
            // Either the permission or the in-memory toggle is enough. The toggle is lost when
            // this manager is discarded.
            if (hasPerm || hasToggle) {
                p.sendMessage(color(formatted));
            }
        }
    }

    // ── Hilfsmethoden ─────────────────────────────────────────────────────────

    private String format(String template, String sender, String receiver, String message, boolean isSender) {
        // {player} resolves to the other party depending on perspective:
        // - From sender's perspective: {player} = receiver
        // - From receiver's perspective: {player} = sender
        String other = isSender ? receiver : sender;
        // {message} is replaced last, so placeholder text typed by the player stays literal.
        return template
            .replace("{sender}", sender)
            .replace("{receiver}", receiver)
            .replace("{player}", other)
            .replace("{message}", message);
    }

    private TextComponent color(String text) {
        return new TextComponent(ChatColor.translateAlternateColorCodes('&', text));
    }
}
