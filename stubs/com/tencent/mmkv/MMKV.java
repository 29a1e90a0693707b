// Stand-in for the MMKV key-value store library: one in-memory instance per id. A value reads
// back only through the getter of the type it was written with; other getters give their default.
package com.tencent.mmkv;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMKV {
    private static final String DEFAULT_ID = "mmkv.default";
    private static final Map<String, MMKV> INSTANCES = new HashMap<>();

    private final Map<String, Object> mValues = new HashMap<>();

    /**
     * Unlike MMKV, which needs MMKV.initialize before this call and keeps its data in files, this
     * stub needs no setup and keeps values only in memory.
     */
    public static synchronized MMKV mmkvWithID(String mmapId) {
        return INSTANCES.computeIfAbsent(mmapId, id -> new MMKV());
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID);
    }

    private <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = mValues.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return get(key, Long.class, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return get(key, Float.class, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return get(key, String.class, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> value = get(key, Set.class, null);
        return value != null ? new HashSet<>(value) : defaultValue;
    }

    public byte[] getBytes(String key, byte[] defaultValue) {
        return get(key, byte[].class, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putLong(String key, long value) {
        mValues.put(key, value);
    }

    public void putFloat(String key, float value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putStringSet(String key, Set<String> value) {
        mValues.put(key, new HashSet<>(value));
    }

    public void putBytes(String key, byte[] value) {
        mValues.put(key, value);
    }

    public boolean contains(String key) {
        return mValues.containsKey(key);
    }

    public String[] allKeys() {
        return mValues.keySet().toArray(new String[0]);
    }

    public void remove(String key) {
        mValues.remove(key);
    }

    public void clear() {
        mValues.clear();
    }
}
