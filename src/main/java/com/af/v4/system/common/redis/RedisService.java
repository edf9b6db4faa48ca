/*
 * Deletes all keys matching a glob by walking a SCAN cursor, deleting each full batch of 500 as it
 * goes and then the remainder.
 */
package com.af.v4.system.common.redis;

import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Redis 服务
 */
@Service
public class RedisService {
    private static final int BATCH_SIZE = 500;

    private final StringRedisTemplate redisTemplate;

    public RedisService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 用 SCAN 分批删除匹配的 Key，不使用 KEYS 阻塞 Redis
     *
     * @param pattern Key 的匹配模式
     */
    public void deleteKeysByPatternSafely(String pattern) {
        List<String> batch = new ArrayList<>();
        // count is only a hint for how many keys Redis examines per step, and try-with-resources
        // closes the cursor even on failure.
        try (Cursor<String> cursor = redisTemplate.scan(ScanOptions.scanOptions().match(pattern).count(BATCH_SIZE).build())) {
            while (cursor.hasNext()) {
                batch.add(cursor.next());
                if (batch.size() == BATCH_SIZE) {
                    redisTemplate.delete(batch);
                    batch.clear();
                }
            }
        }
        // For example, 1203 matches give deletes of 500 and 500 in the loop and 203 here; no
        // matches issue no delete at all.
        if (!batch.isEmpty()) {
            redisTemplate.delete(batch);
        }
    }
}
