// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bans kept in memory for one server run; an entry past its expiry no longer bans. */
public class BanList {
    public enum Type {
        NAME, IP
    }

    public record Entry(String target, String reason, Date expires, String source) {
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public Entry addBan(String target, String reason, Date expires, String source) {
        Entry e = new Entry(target, reason, expires, source);
        entries.put(target.toLowerCase(), e);
        return e;
    }

    public boolean isBanned(String target) {
        Entry e = entries.get(target.toLowerCase());
        return e != null && (e.expires() == null || e.expires().after(new Date()));
    }

    public Map<String, Entry> getEntries() {
        return entries;
    }
}
