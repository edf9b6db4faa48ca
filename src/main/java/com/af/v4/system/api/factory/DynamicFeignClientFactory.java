package com.af.v4.system.api.factory;

import com.af.v4.system.common.core.domain.R;
import feign.Feign;
import feign.Util;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按服务名创建 Feign 客户端，每个服务一个
 */
@Component
public class DynamicFeignClientFactory<T> {
    private final Map<String, T> clients = new ConcurrentHashMap<>();

    public T getFeignClient(Class<T> clazz, String serviceName) {
        // Keys look like RemoteLogicService@host:8080, and computeIfAbsent builds each client only
        // once, even under concurrent first calls.
        return clients.computeIfAbsent(clazz.getName() + "@" + serviceName, key -> Feign.builder()
                .decoder((response, type) -> {
                    JSONObject json = new JSONObject(Util.toString(response.body().asReader(Util.UTF_8)));
                    R<Object> result = new R<>();
                    // A body without code throws JSONException, while a missing msg or data
                    // becomes null.
                    result.setCode(json.getInt("code"));
                    result.setMsg(json.optString("msg", null));
                    result.setData(json.opt("data"));
                    return result;
                })
                .target(clazz, "http://" + serviceName));
    }
}
