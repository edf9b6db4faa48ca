/*
 * Loads the classpath registry logic.json at construction, mapping each alias to its config
 * object, and reads the source file named by each config's path, keeping both in a LogicResource.
 * Later lookups are served from memory: hasResource tests an alias and getResource throws
 * ServiceException for an unknown one. LogicResource getters read optional config keys on each
 * call and fall back to defaults when a key is absent.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.enums.Logical;
import com.af.v4.system.common.core.exception.ServiceException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Logic 资源映射，读取类路径下的 Logic 注册表 logic.json
 */
@Component
public class LogicMapper {
    private static final String REGISTRY = "logic.json";

    private final Map<String, LogicResource> resources = new HashMap<>();

    /**
     * A missing registry or source file, or an entry without a string path, makes this constructor
     * throw.
     */
    public LogicMapper() throws IOException {
        JSONObject registry = new JSONObject(read(REGISTRY));
        for (String alias : registry.keySet()) {
            JSONObject config = registry.getJSONObject(alias);
            // The alias is the registry key, so aliases are unique, and the source is the whole
            // file as UTF-8 text.
            resources.put(alias, new LogicResource(alias, config, read(config.getString("path"))));
        }
    }

    private static String read(String path) throws IOException {
        return new ClassPathResource(path).getContentAsString(StandardCharsets.UTF_8);
    }

    public boolean hasResource(String alias) {
        return resources.containsKey(alias);
    }

    public LogicResource getResource(String alias) {
        LogicResource resource = resources.get(alias);
        if (resource == null) {
            throw new ServiceException("Logic[" + alias + "]不存在");
        }
        return resource;
    }

    /**
     * Logic 资源
     */
    public static class LogicResource {
        private final String alias;
        private final JSONObject config;
        private final String source;

        LogicResource(String alias, JSONObject config, String source) {
            this.alias = alias;
            this.config = config;
            this.source = source;
        }

        private static String[] toArray(JSONArray array) {
            // An absent array gives null, not an empty one, and elements pass through
            // String.valueOf, so [1,"a"] becomes {"1","a"}.
            return array == null ? null : array.toList().stream().map(String::valueOf).toArray(String[]::new);
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return config.getString("path");
        }

        public String getSource() {
            return source;
        }

        public String getDataSource() {
            // Gives null when dataSource is absent.
            return config.optString("dataSource", null);
        }

        public boolean isCache() {
            // Gives false when the key is absent or holds neither a boolean nor boolean text.
            return config.optBoolean("cache");
        }

        public boolean isDeprecated() {
            return config.optBoolean("deprecated");
        }

        public String getReplacedBy() {
            return config.optString("replacedBy", null);
        }

        /**
         * Logic 的配置参数，即 Logic 中的 RESOURCE
         */
        public JSONObject getJsonParams() {
            // Returns a fresh empty object when params is absent; that object is not stored back
            // into config.
            return config.optJSONObject("params", new JSONObject());
        }

        public String[] getPermissions() {
            return toArray(config.optJSONArray("permissions"));
        }

        public Logical getPermissionLogic() {
            // Gives null when the key is absent or is not exactly AND or OR.
            return config.optEnum(Logical.class, "permissionLogic");
        }

        public String[] getRoles() {
            return toArray(config.optJSONArray("roles"));
        }

        public Logical getRoleLogic() {
            return config.optEnum(Logical.class, "roleLogic");
        }
    }
}
