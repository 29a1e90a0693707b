/*
 * Reads MMKV entries whose type is not known, and converts byte arrays to and from space-separated
 * hex text. getValue guesses a value's type by trying typed reads with sentinel defaults.
 * bytesToHex and hexToBytes form a pair whose output and input formats match, including the "null"
 * text for empty data.
 */
package com.lanvenex.stetho.utils;

import android.text.TextUtils;

import com.lanvenex.utils.log.TVCommonLog;
import com.tencent.mmkv.MMKV;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;

import java.util.Set;

public class MmkvUtilsHelper {
    private static final String TAG = "MmkvUtilsHelper";
    private static final String NULL_STRING = "null";

    /**
     * 从MMKV中获取指定key的值，尝试所有支持的类型
     * @param mmkv MMKV实例
     * @param key 键名
     * @param defValue 默认值
     * @return 对应类型的值，如果key不存在返回defValue
     */
    public static Object getValue(MMKV mmkv, String key, Object defValue) throws DumpException {
        // An empty key returns the default before the instance is checked, so a null mmkv is
        // reported only for a real key.
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }

        if (mmkv == null) {
            throw new DumpException("mmkv is null");
        }

        if (!mmkv.contains(key)) {
            return defValue;
        }

        // Probes run in a fixed order and the first to give a non-sentinel result wins, so a value
        // readable as several types is reported as the earliest; reordering changes what list
        // prints.
        try {
            // 尝试获取Set<String>
            Set<String> stringSet = mmkv.getStringSet(key, null);
            if (stringSet != null) {
                return stringSet;
            }

            // 尝试获取String
            String stringValue = mmkv.getString(key, null);
            // An empty string is skipped, so a stored empty string falls through to the later
            // probes.
            if (!TextUtils.isEmpty(stringValue)) {
                return stringValue;
            }

            // 尝试获取byte[]
            byte[] byteArray = mmkv.getBytes(key, null);
            if (byteArray != null) {
                return byteArray;
            }

            // 尝试获取float
            float floatValue = mmkv.getFloat(key, Float.NaN);
            // NaN is the sentinel, so a stored NaN is not detected as a float.
            if (!Float.isNaN(floatValue)) {
                return floatValue;
            }

            // 尝试获取long
            long longValue = mmkv.getLong(key, Long.MIN_VALUE);
            // Likewise a stored Long.MIN_VALUE, or Integer.MIN_VALUE in the next probe, is missed
            // by its probe.
            if (longValue != Long.MIN_VALUE) {
                return longValue;
            }

            // 尝试获取int
            int intValue = mmkv.getInt(key, Integer.MIN_VALUE);
            if (intValue != Integer.MIN_VALUE) {
                return intValue;
            }

            // 尝试获取boolean
            // 第一次调用使用默认值false
            boolean boolValue = mmkv.getBoolean(key, false);
            // 第二次调用使用默认值true，两次结果相同说明存储的是boolean值
            boolean boolValue2 = mmkv.getBoolean(key, true);
            if (boolValue == boolValue2) {
                return boolValue;
            }

            // 如果都不是，返回默认值
            return defValue;
        } catch (Exception e) {
            // Any exception from the reads is logged and yields the default, so callers see no
            // error.
            TVCommonLog.e(TAG, "Error getting value for key: " + key, e);
            return defValue;
        }
    }

    /**
     * 将字节数组转换为十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            // Null and empty arrays both give "null", which hexToBytes maps back to null.
            return NULL_STRING;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X writes each byte as two uppercase digits, with a negative byte in unsigned form
            // (-1 gives FF); trim drops the trailing space.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * 将十六进制字符串转换为字节数组
     */
    public static byte[] hexToBytes(String hexString) {
        if (TextUtils.isEmpty(hexString) || NULL_STRING.equals(hexString)) {
            return null;
        }

        // Tokens are split on single spaces, so a double space yields an empty token whose parse
        // fails and makes the whole result null.
        String[] hexArray = hexString.split(" ");
        byte[] bytes = new byte[hexArray.length];
        for (int i = 0; i < hexArray.length; i++) {
            try {
                // The cast keeps the low 8 bits, so "FF" parses to 255 and is stored as -1.
                bytes[i] = (byte) Integer.parseInt(hexArray[i], 16);
            } catch (NumberFormatException e) {
                TVCommonLog.e(TAG, "Invalid hex string: " + hexString, e);
                return null;
            }
        }
        return bytes;
    }
}
