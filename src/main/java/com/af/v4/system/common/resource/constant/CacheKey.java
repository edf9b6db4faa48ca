package com.af.v4.system.common.resource.constant;

/**
 * 缓存 Key
 */
public class CacheKey {
    private static final String LOGIC_DATA_CACHE_PREFIX = "logic:data:";

    /**
     * Logic 结果缓存的 Key
     *
     * @param logicName Logic 名称
     * @param paramsKey 参数的 Key，为 * 时匹配该 Logic 的所有缓存
     */
    public static String getLogicDataCacheKey(String logicName, String paramsKey) {
        // ("A", "p1") gives logic:data:A:p1. The colon after the name keeps logic:data:A:* off
        // AB's keys.
        return LOGIC_DATA_CACHE_PREFIX + logicName + ":" + paramsKey;
    }
}
