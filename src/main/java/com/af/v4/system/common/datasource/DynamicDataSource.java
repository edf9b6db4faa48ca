/*
 * Routes JDBC connections among named Hikari pools bound from application.datasource, choosing by
 * a thread-local name or else application.datasource-default. withDataSource sets that name around
 * one supplier and restores the old one afterwards, and determineCurrentLookupKey hands the same
 * choice to Spring's routing. Pools and the default name are static and filled by the constructor,
 * so the static helpers need the bean to have been created first.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.exception.ServiceException;
import com.zaxxer.hikari.HikariDataSource;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 动态数据源
 * <p>
 * 按配置项 application.datasource 建立各命名连接池（application.datasource-default 为默认），按当前线程的数据源名称路由
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {
    /**
     * Per-thread override, where null means the default; a plain ThreadLocal, so new threads don't
     * inherit it.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static Map<String, HikariDataSource> pools = Map.of();
    private static String defaultName;

    public DynamicDataSource(Environment environment) {
        // BindResult.get throws when application.datasource is missing, so the bean cannot be
        // created without pools.
        pools = Binder.get(environment)
                .bind("application.datasource", Bindable.mapOf(String.class, HikariDataSource.class)).get();
        // Each pool is named after its config key.
        pools.forEach((name, pool) -> pool.setPoolName(name));
        defaultName = environment.getRequiredProperty("application.datasource-default");
        setTargetDataSources(new HashMap<>(pools));
        setDefaultTargetDataSource(pools.get(defaultName));
    }

    /**
     * 当前线程的数据源名称，没有则为默认数据源
     */
    public static String getDataSource() {
        String name = CURRENT.get();
        return name != null ? name : defaultName;
    }

    /**
     * 在指定数据源下执行业务，结束后恢复之前的数据源
     *
     * @param name     数据源名称，为 null 时沿用当前数据源
     * @param business 业务
     * @return 业务结果
     */
    public static <T> T withDataSource(String name, Supplier<T> business) {
        if (name == null) {
            return business.get();
        }
        // Checked before the thread-local changes, so an unknown name leaves the current choice
        // untouched.
        if (!pools.containsKey(name)) {
            throw new ServiceException("数据源[" + name + "]不存在");
        }
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            return business.get();
        } finally {
            // Restoring rather than removing lets nesting unwind: slave inside master returns to
            // master, and at top level previous is null, so the default applies again.
            CURRENT.set(previous);
        }
    }

    /**
     * 当前数据源的包装
     */
    public static DataSourceWrapper getWrapper() {
        return new DataSourceWrapper(pools.get(getDataSource()));
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return getDataSource();
    }

    public static class DataSourceWrapper {
        private final HikariDataSource dataSource;

        DataSourceWrapper(HikariDataSource dataSource) {
            this.dataSource = dataSource;
        }

        public HikariDataSource getDataSource() {
            return dataSource;
        }
    }
}
