/*
 * Reads the environment type and the map handed to Logic as ENV from Spring's Environment on every
 * call, so property sources added at runtime take effect at once.
 */
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import java.util.Map;

/**
 * 应用信息服务，读取配置中的环境类型和环境变量
 */
@Service
public class ApplicationService {
    private final Environment environment;

    public ApplicationService(Environment environment) {
        this.environment = environment;
    }

    /**
     * 环境类型，配置项 application.env-type
     */
    public EnvType getEnvType() {
        // Throws IllegalStateException when the property is unset; the text must name a constant,
        // e.g. PROD.
        return environment.getRequiredProperty("application.env-type", EnvType.class);
    }

    /**
     * 交给 Logic 的 ENV，配置项 application.values
     */
    public Map<String, Object> getValues() {
        // Gives an empty immutable map when application.values is absent.
        return Binder.get(environment).bind("application.values", Bindable.mapOf(String.class, Object.class))
                .orElseGet(Map::of);
    }
}
