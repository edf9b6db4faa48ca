/*
 * Test plugin reporting the routing data source's current name and, through a SQL query on the
 * injected JdbcTemplate, the name of the connected database, so tests see which pool actually
 * served the call.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.datasource.DynamicDataSource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 测试插件：读出 Logic 内当前的数据源名称和实际连接的数据库
 */
public class ProbePlugin {
    private final JdbcTemplate jdbcTemplate;

    public ProbePlugin(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public String dataSource() {
        return DynamicDataSource.getDataSource();
    }

    public String database() {
        return jdbcTemplate.queryForObject("SELECT DATABASE()", String.class);
    }
}
