// Stand-in for the LuckPerms plug-in (see the class comment below).
package net.velvator.stubs.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

/**
 * Stand-in for the LuckPerms plug-in. It registers a LuckPerms API instance holding per player a
 * primary group, a prefix, a suffix and permission nodes, set at the console with
 * {@code lp <Name> group|prefix|suffix|permission ...}, and answers permission checks for the
 * nodes it holds. Only the API members StatusAPI calls answer; any other throws
 * UnsupportedOperationException.
 */
public class LuckPermsStandIn extends Plugin implements Listener {

    /** What is held for one player. */
    private static final class Data {
        volatile String group = "default";
        volatile String prefix;
        volatile String suffix;
        /** Node name in lower case → value. */
        final Map<String, Boolean> nodes = new ConcurrentHashMap<>();
    }

    private final Map<UUID, Data> users = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        UserManager userManager = stub(UserManager.class, Map.of(
                // Online players are loaded, as LuckPerms loads them on login.
                "getUser", a -> users.containsKey((UUID) a[0]) || getProxy().getPlayer((UUID) a[0]) != null
                        ? user((UUID) a[0]) : null,
                "loadUser", a -> CompletableFuture.completedFuture(user((UUID) a[0]))));
        QueryOptions contextual = stub(QueryOptions.class, Map.of());
        QueryOptionsRegistry registry = stub(QueryOptionsRegistry.class, Map.of(
                "defaultContextualOptions", a -> contextual));
        LuckPerms api = stub(LuckPerms.class, Map.of(
                "getUserManager", a -> userManager,
                "getQueryOptionsRegistry", a -> registry));
        try {
            // LuckPermsProvider.register is package-private; the real plug-in calls it from there.
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPermsProvider.register fehlgeschlagen", e);
        }
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new LpCommand());
    }

    @EventHandler
    public void onPermissionCheck(PermissionCheckEvent event) {
        if (!(event.getSender() instanceof ProxiedPlayer player)) return;
        Data d = users.get(player.getUniqueId());
        if (d == null) return;
        String perm = event.getPermission().toLowerCase();
        Boolean value = d.nodes.get(perm);
        // The primary group is inherited as the node group.<name>.
        if (value == null && perm.equals("group." + d.group)) value = true;
        if (value != null) event.setHasPermission(value);
    }

    private User user(UUID uuid) {
        Data d = users.computeIfAbsent(uuid, k -> new Data());
        Function<Object[], Object> meta = a -> stub(CachedMetaData.class, Map.of(
                "getPrefix", b -> d.prefix,
                "getSuffix", b -> d.suffix));
        CachedDataManager cache = stub(CachedDataManager.class, Map.of("getMetaData", meta));
        return stub(User.class, Map.of(
                "getPrimaryGroup", a -> d.group,
                "getCachedData", a -> cache,
                "getNodes", a -> {
                    List<Node> nodes = new ArrayList<>();
                    d.nodes.forEach((perm, value) -> nodes.add(stub(PermissionNode.class, Map.of(
                            "getPermission", b -> perm,
                            "getValue", b -> value))));
                    return nodes;
                }));
    }

    /**
     * An instance of the public API interface whose methods answer by name from the map. Proxy
     * classes of public interfaces are public, so callers may reach them by reflection.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) return answer.apply(args);
            switch (method.getName()) {
                case "toString": return type.getSimpleName() + "(Stand-in)";
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default: throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
        });
    }

    private class LpCommand extends Command {

        LpCommand() {
            super("lp", "luckperms.use");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (args.length < 3) {
                sender.sendMessage(new TextComponent("§cBenutzung: /lp <Name> group|prefix|suffix|permission <Wert> [true|false]"));
                return;
            }
            // Players are found online by name, otherwise by offline UUID, so values can be set
            // before the player joins.
            ProxiedPlayer online = getProxy().getPlayer(args[0]);
            UUID uuid = online != null ? online.getUniqueId()
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[0]).getBytes(StandardCharsets.UTF_8));
            Data d = users.computeIfAbsent(uuid, k -> new Data());
            String value = String.join(" ", List.of(args).subList(2, args.length));
            switch (args[1].toLowerCase()) {
                case "group": d.group = args[2].toLowerCase(); break;
                case "prefix": d.prefix = value; break;
                case "suffix": d.suffix = value; break;
                case "permission":
                    boolean set = args.length < 4 || Boolean.parseBoolean(args[3]);
                    d.nodes.put(args[2].toLowerCase(), set);
                    value = args[2] + " = " + set;
                    break;
                default:
                    sender.sendMessage(new TextComponent("§cUnbekannte Eigenschaft: " + args[1]));
                    return;
            }
            sender.sendMessage(new TextComponent("§a[LuckPerms] " + args[0] + ": " + args[1].toLowerCase() + " " + value));
        }
    }
}
