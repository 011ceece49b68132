// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths; nested maps are sections. */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    /** Only the keys directly under this section are listed; deep listing is not supported here. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    /**
     * No default values are consulted here, unlike the library's MemorySection, whose get falls
     * back to the defaults section when a path is unset.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0)
            return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }

    /** A null value removes the path; a map becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null)
                map.remove(path);
            else
                map.put(path, value instanceof Map<?, ?> m ? fromMap(m) : value);
            return;
        }
        String key = path.substring(0, dot);
        if (!(map.get(key) instanceof ConfigurationSection)) {
            if (value == null)
                return;
            map.put(key, new ConfigurationSection());
        }
        ((ConfigurationSection) map.get(key)).set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : v.toString();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> l)
            l.forEach(o -> list.add(String.valueOf(o)));
        return list;
    }

    protected static ConfigurationSection fromMap(Map<?, ?> m) {
        ConfigurationSection s = new ConfigurationSection();
        m.forEach((k, v) -> s.set(String.valueOf(k), v));
        return s;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        map.forEach((k, v) -> m.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return m;
    }
}
