// Host stand-in: plain stand-in of Bukkit's MemorySection, an ordered tree of values with comments; not Minecraft.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jspecify.annotations.Nullable;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final Map<String, List<String>> comments = new LinkedHashMap<>();
    protected final Map<String, List<String>> inlineComments = new LinkedHashMap<>();
    private final @Nullable MemorySection root;
    private final String path;
    /** Only used on the root. */
    protected @Nullable MemorySection defaults;
    /** Only used on the root. */
    protected boolean copyDefaults;

    /** A root section. */
    protected MemorySection() {
        this.root = null;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root();
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private MemorySection root() {
        return root == null ? this : root;
    }

    private String full(String p) {
        return path.isEmpty() ? p : path + "." + p;
    }

    // ---- navigation ----

    /** The section holding the last segment of {@code p}, or null when a parent is missing. */
    private @Nullable MemorySection parentOf(String p, boolean create) {
        MemorySection s = this;
        int dot;
        String rest = p;
        while ((dot = rest.indexOf('.')) >= 0) {
            String key = rest.substring(0, dot);
            MemorySection next;
            if (s.map.get(key) instanceof MemorySection cs) {
                next = cs;
            } else {
                if (!create) return null;
                next = new MemorySection(s, key);
                s.map.put(key, next);
            }
            s = next;
            rest = rest.substring(dot + 1);
        }
        return s;
    }

    private static String last(String p) {
        return p.substring(p.lastIndexOf('.') + 1);
    }

    private @Nullable Object raw(String p) {
        if (p.isEmpty()) return this;
        MemorySection s = parentOf(p, false);
        return s == null ? null : s.map.get(last(p));
    }

    private @Nullable Object defaultValue(String p) {
        MemorySection d = root().defaults;
        return d == null ? null : d.raw(full(p));
    }

    // ---- values ----

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        if (root().copyDefaults && root().defaults != null) {
            Object d = root().defaults.raw(path);
            if (d instanceof MemorySection ds && ds != this) collectKeys(ds, "", deep, keys);
        }
        return keys;
    }

    private static void collectKeys(MemorySection s, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            String p = prefix + e.getKey();
            out.add(p);
            if (deep && e.getValue() instanceof MemorySection child) collectKeys(child, p + ".", true, out);
        }
    }

    @Override
    public boolean contains(String p) {
        return contains(p, false);
    }

    @Override
    public boolean contains(String p, boolean ignoreDefault) {
        return (ignoreDefault ? raw(p) : get(p)) != null;
    }

    @Override
    public boolean isSet(String p) {
        return raw(p) != null || (root().copyDefaults && defaultValue(p) != null);
    }

    @Override
    public @Nullable Object get(String p) {
        Object v = raw(p);
        return v != null ? v : defaultValue(p);
    }

    @Override
    public @Nullable Object get(String p, @Nullable Object def) {
        Object v = raw(p);
        return v != null ? v : def;
    }

    @Override
    public void set(String p, @Nullable Object value) {
        MemorySection s = parentOf(p, value != null);
        if (s == null) return;
        String key = last(p);
        if (value == null) {
            s.map.remove(key);
            s.comments.remove(key);
            s.inlineComments.remove(key);
            return;
        }
        if (value instanceof ConfigurationSection cs) {
            MemorySection copy = new MemorySection(s, key);
            for (String k : cs.getKeys(false)) copy.set(k, cs.get(k));
            if (cs instanceof MemorySection ms) {
                copy.comments.putAll(ms.comments);
                copy.inlineComments.putAll(ms.inlineComments);
            }
            s.map.put(key, copy);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(s, key);
            for (Map.Entry<?, ?> e : m.entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
            s.map.put(key, child);
        } else {
            s.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String p) {
        MemorySection s = parentOf(p, true);
        String key = last(p);
        MemorySection child = new MemorySection(s, key);
        s.map.put(key, child);
        return child;
    }

    @Override
    public void addDefault(String p, @Nullable Object value) {
        MemorySection r = root();
        if (r.defaults == null) r.defaults = new MemorySection();
        r.defaults.set(full(p), value);
    }

    @Override
    public @Nullable String getString(String p) {
        return getString(p, null);
    }

    @Override
    public @Nullable String getString(String p, @Nullable String def) {
        Object v = get(p);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    @Override
    public int getInt(String p) {
        return getInt(p, 0);
    }

    @Override
    public int getInt(String p, int def) {
        // This getter, like getString, getLong, getDouble and getBoolean with a def, reads through
        // get(p), so a value registered in the root's defaults wins over def. In Bukkit, the given
        // def is returned whenever the path itself holds no value.
        Number n = number(get(p));
        return n == null ? def : n.intValue();
    }

    @Override
    public long getLong(String p) {
        return getLong(p, 0L);
    }

    @Override
    public long getLong(String p, long def) {
        Number n = number(get(p));
        return n == null ? def : n.longValue();
    }

    @Override
    public double getDouble(String p) {
        return getDouble(p, 0.0);
    }

    @Override
    public double getDouble(String p, double def) {
        Number n = number(get(p));
        return n == null ? def : n.doubleValue();
    }

    private static @Nullable Number number(@Nullable Object v) {
        if (v instanceof Number n) return n;
        // A String such as " 12 " is parsed here, so getInt gives 12. Bukkit's getInt, getLong and
        // getDouble accept only Number values and give the default for a String.
        if (v instanceof String s) {
            try {
                return Double.valueOf(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean getBoolean(String p) {
        return getBoolean(p, false);
    }

    @Override
    public boolean getBoolean(String p, boolean def) {
        return get(p) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isConfigurationSection(String p) {
        return get(p) instanceof ConfigurationSection;
    }

    // ---- comments ----

    @Override
    public List<String> getComments(String p) {
        return commentsOf(p, false);
    }

    @Override
    public void setComments(String p, @Nullable List<String> lines) {
        setCommentsOf(p, lines, false);
    }

    @Override
    public List<String> getInlineComments(String p) {
        return commentsOf(p, true);
    }

    @Override
    public void setInlineComments(String p, @Nullable List<String> lines) {
        setCommentsOf(p, lines, true);
    }

    private List<String> commentsOf(String p, boolean inline) {
        MemorySection s = parentOf(p, false);
        if (s == null) return Collections.emptyList();
        List<String> c = (inline ? s.inlineComments : s.comments).get(last(p));
        return c == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(c));
    }

    private void setCommentsOf(String p, @Nullable List<String> lines, boolean inline) {
        MemorySection s = parentOf(p, false);
        if (s == null || !s.map.containsKey(last(p))) return;
        Map<String, List<String>> target = inline ? s.inlineComments : s.comments;
        if (lines == null || lines.isEmpty()) {
            target.remove(last(p));
        } else {
            target.put(last(p), new ArrayList<>(lines));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', keys=" + map.keySet() + "]";
    }
}
