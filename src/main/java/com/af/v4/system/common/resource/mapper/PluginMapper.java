/*
 * Builds one object per entry of the optional classpath file plugin.json, which maps a plugin name
 * to a class name. Instances come from the bean factory and are handed out as a map through
 * getPluginMap.
 */
package com.af.v4.system.common.resource.mapper;

import org.json.JSONObject;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 插件映射，读取类路径下的插件注册表 plugin.json（插件名 : 类名），没有则为空
 */
@Component
public class PluginMapper {
    private final Map<String, Object> pluginMap = new HashMap<>();

    public PluginMapper(AutowireCapableBeanFactory beanFactory) throws IOException, ClassNotFoundException {
        ClassPathResource registry = new ClassPathResource("plugin.json");
        // Without plugin.json the map stays empty and no error is raised.
        if (registry.exists()) {
            JSONObject plugins = new JSONObject(registry.getContentAsString(StandardCharsets.UTF_8));
            for (String name : plugins.keySet()) {
                // createBean instantiates and autowires the class, so ProbePlugin receives a
                // JdbcTemplate; an unknown class name makes construction throw
                // ClassNotFoundException.
                pluginMap.put(name, beanFactory.createBean(Class.forName(plugins.getString(name))));
            }
        }
    }

    public Map<String, Object> getPluginMap() {
        return pluginMap;
    }
}
