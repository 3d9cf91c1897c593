/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 进程内缓存，每个值在给定的秒数后过期
 */
public class CacheManager {

    private record Entry(Object value, long expiresAt) {
    }

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    public static Object get(String key) {
        Entry entry = CACHE.get(key);
        if (entry == null || entry.expiresAt() <= System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        return entry.value();
    }

    public static void put(String key, Object value, int seconds) {
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    /**
     * @param pattern 键的模式，* 匹配任意字符
     */
    public static Set<String> keys(String pattern) {
        Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
        return CACHE.keySet().stream().filter(key -> regex.matcher(key).matches()).collect(Collectors.toSet());
    }
}
