/*
 * Contract for testing and running Logic by name with parameters as JSONObject or text, optionally
 * on a named data source, asynchronously or under a Semaphore, plus raw expression runs and
 * per-Logic cache deletion.
 */
package com.af.v4.system.common.core.proxy.logic;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;

/**
 * Logic 服务代理
 */
public interface ILogicServiceProxy {
    boolean has(String logicName);

    Object run(String logicName, JSONObject param, String dataSourceName);

    Object run(String name, JSONObject param);

    Object run(String name, String paramsText);

    CompletableFuture<Object> runAsync(String name, JSONObject param, Semaphore semaphore);

    CompletableFuture<Object> runAsync(String name, JSONObject param);

    CompletableFuture<Object> runAsync(String name, String paramsText);

    Object runExpression(String source, Map<String, Object> params);

    void deleteCache(String logicName);
}
