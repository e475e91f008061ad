// Host stand-in: permissions: the plug-ins' declared defaults (true/false/op/not op), operators and granted nodes.
package standin.server;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Permissions {
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();

    /** node -> "true" / "false" / "op" / "not op", as read from paper-plugin.yml. */
    public void addDefaults(Map<String, String> nodeDefaults) {
        defaults.putAll(nodeDefaults);
    }

    public void op(String name) {
        ops.add(key(name));
    }

    public boolean isOp(String name) {
        return ops.contains(key(name));
    }

    public void grant(String name, String node) {
        granted.computeIfAbsent(key(name), k -> ConcurrentHashMap.newKeySet()).add(node.toLowerCase(Locale.ROOT));
    }

    /** Granted nodes win; otherwise the declared default decides; undeclared nodes belong to operators. */
    public boolean has(String name, String node) {
        Set<String> own = granted.get(key(name));
        if (own != null && own.contains(node.toLowerCase(Locale.ROOT))) return true;
        boolean op = isOp(name);
        String def = defaults.getOrDefault(node, "op");
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
