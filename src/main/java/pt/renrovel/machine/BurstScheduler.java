/*
 * Splits a fixed budget of work among the keys that claim each tick, and rotates which keys get
 * the large shares.
 */
package pt.renrovel.machine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class BurstScheduler<K> {
    private long tick = Long.MIN_VALUE;
    private int cursor;
    private final LinkedHashMap<K, Long> seen = new LinkedHashMap<>();
    private final Map<K, Integer> grants = new HashMap<>();
    private final Set<K> claimed = new HashSet<>();

    /**
     * The first claim of a new tick rebuilds the grants. Keys unseen for over 40 ticks are
     * dropped, then, starting at the cursor, each key gets 1 + min(63, spare) out of 4096. So 65
     * keys get 64, the 66th gets 2 and any later ones get 1. A key gets its grant only once per
     * tick: repeat claims get 0, and a key first seen in this tick gets 1.
     */
    public int claim(long now, K key) {
        if (tick != now) {
            tick = now;
            grants.clear();
            claimed.clear();
            seen.entrySet().removeIf(entry -> now - entry.getValue() > 40L);
            var keys = new ArrayList<>(seen.keySet());
            int total = keys.size();
            int spare = 4096;
            for (int offset = 0; offset < total; offset++) {
                var current = keys.get((cursor + offset) % total);
                int grant = Math.min(63, spare);
                grants.put(current, 1 + grant);
                spare -= grant;
            }
            // Moving the cursor by up to 65 makes the next tick start with keys that just got
            // small shares.
            if (total > 0) cursor = (cursor + Math.max(1, Math.min(total, 65))) % total;
        }
        seen.put(key, now);
        return claimed.add(key) ? grants.getOrDefault(key, 1) : 0;
    }
}
