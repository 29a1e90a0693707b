// Stand-in for the app's MMKV helper: hands out the MMKV instances.
package com.lanvenex.video.util;

import com.tencent.mmkv.MMKV;

public class MmkvUtils {
    public static MMKV getSingleMmkv(String mmkvId) {
        return MMKV.mmkvWithID(mmkvId);
    }

    public static MMKV getDefaultMmkv() {
        return MMKV.defaultMMKV();
    }
}
