/*
 * Runs named Logic scripts: it loads the resource from LogicMapper, checks the resource's
 * permissions and roles, builds the variable map and evaluates the script with Expression. Each
 * run, local or remote, goes through logicMonitor, which selects the data source, opens a
 * REQUIRES_NEW transaction, times the call and rewraps any failure as a LogicException.
 * Asynchronous runs share one Semaphore sized from the connection pool, so concurrent background
 * Logic cannot take every pooled connection. Cached Logic results are cleared from Redis by key
 * pattern.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.context.GlobalVisualThreadContext;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.enums.Logical;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;
import com.af.v4.system.common.security.auth.AuthLogic;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StopWatch;

/**
 * 逻辑解释服务
 * <p>
 * 声明式事务内有效
 */
@Service
@Primary
@Transactional(rollbackFor = Exception.class)
public class LogicService implements ILogicServiceProxy {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);
    /**
     * The Log4j2 logger is not used for this service's own logging; it is handed to every script
     * as the "log" variable.
     */
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);
    /**
     * 默认异步Logic 信号量
     */
    private final Semaphore DEFAULT_ASYNC_LOGIC_SEMAPHORE;


    /**
     * remoteRun asks this factory for a Feign client bound to a target service name.
     */
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;
    private final LogicMapper logicMapper;
    private final ApplicationService applicationService;
    private final RedisService redisService;
    private final PlatformTransactionManager transactionManager;


    /**
     * One instance serves both the permission checks in performAuthorizationCheck and scripts,
     * which receive it as "authTools".
     */
    private final AuthLogic authLogic = new AuthLogic();

    public LogicService(DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory,
                       LogicMapper logicMapper,
                       ApplicationService applicationService,
                       RedisService redisService,
                       PlatformTransactionManager transactionManager) {
        // 初始化依赖注入
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.logicMapper = logicMapper;
        this.applicationService = applicationService;
        this.redisService = redisService;
        this.transactionManager = transactionManager;

        // 许可数取连接池最大连接数的 90%，至少 4 个
        int maxPoolSize = DynamicDataSource.getWrapper().getDataSource().getMaximumPoolSize();
        // The cast truncates: a pool of 15 gives 13.5, so 13 permits; a pool of 10 gives 9.
        int permits = (int) (maxPoolSize * 0.9);
        // Small pools are raised to the floor: a pool of 3 gives 2 by the ratio, then 4 by this
        // line, which can exceed the pool size.
        permits = Math.max(permits, 4);

        // Shared by every runAsync call that passes no semaphore of its own.
        DEFAULT_ASYNC_LOGIC_SEMAPHORE = new Semaphore(permits);
    }

    /**
     * 获取需要调用的dataSource名称。
     * 没有则返回当前默认db
     * 优先级：router > LogicResource > Default
     * @param dataSourceName 路由的DB名称
     * @param resource Logic资源
     * @return 数据源名称
     */
    private static String getDataSourceName(String dataSourceName, LogicMapper.LogicResource resource) {
        // router > LogicResource > Default
        return dataSourceName != null ? dataSourceName :
                (resource.getDataSource() != null ? resource.getDataSource() : DynamicDataSource.getDataSource());
    }


    @Override
    public boolean has(String logicName) {
        return logicMapper.hasResource(logicName);
    }

    @Override
    public Object run(String logicName, JSONObject param, String dataSourceName) {
        // The authorization check runs before any logging, parameter building, data source switch
        // or transaction.
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        // 权限校验
        performAuthorizationCheck(resource);

        String name = resource.getAlias();
        boolean cache = resource.isCache();
        // A router name wins, then the resource's own data source, then the current default: ("a",
        // resource "b") gives "a"; (null, "b") gives "b"; (null, null) gives
        // DynamicDataSource.getDataSource().
        String dataSource = getDataSourceName(dataSourceName, resource);

        LOGGER.info("执行Logic[{}]，isSupportCache: {}，params: {}，dataSource：{}",
                name, cache, param, dataSource);

        // 标记废弃警告日志
        if (applicationService.getEnvType() == EnvType.LOCAL && resource.isDeprecated()) {
            // Deprecation warnings are logged only when the environment type is LOCAL.
            String replacedBy = resource.getReplacedBy();
            if (replacedBy != null)
                LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除，请迁移到新API[{}]", name, replacedBy);
            else
                LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除", name);
        }


        // 执行逻辑计算
        String source = resource.getSource();
        // The plugin map is copied into a new HashMap, so the puts below do not change the
        // mapper's map, and a plugin with the same key as a later put is overwritten.
        Map<String, Object> params = new HashMap<>(SpringUtils.getBean(PluginMapper.class).getPluginMap());
        params.put("data", param);
        // log4j2 版本日志器
        params.put("log", LOG4J_LOGGER);
        params.put("ENV", applicationService.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        params.put("logic", this); // 用于在Logic内部递归，不要删除它
        params.put("authTools", authLogic);

        // A null param is reported as "null"; a Logic that reads it fails inside the monitored block
        // and is wrapped as a LogicException.
        return logicMonitor(name, resource.getPath(), dataSource, String.valueOf(param), () -> runExpression(source, params));
    }

    @Override
    public Object run(String name, JSONObject param) {
        // A null data source name defers to the resource setting or the default in
        // getDataSourceName.
        return run(name, param, null);
    }

    @Override
    public Object run(String name, String paramsText) {
        // A null paramsText fails in buildLogicParams at trim(), before any lookup or check.
        return run(name, buildLogicParams(paramsText));
    }

    @Override
    public CompletableFuture<Object> runAsync(String name, JSONObject param, Semaphore semaphore) {
        // Arguments are validated before the semaphore is acquired, so a rejected call never holds
        // a permit.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Logic 名称不能为空");
        }
        if (param == null) {
            throw new IllegalArgumentException("参数不能为空");
        }

        // A caller-supplied semaphore replaces the shared default entirely; permits are taken and
        // returned on the same object.
        Semaphore finalSemaphore = Objects.requireNonNullElse(semaphore, DEFAULT_ASYNC_LOGIC_SEMAPHORE);

        // acquire() blocks the calling thread until a permit is free; the permit is released in
        // whenComplete, which fires on normal and exceptional completion alike.
        try {
            // 获取信号量，控制并发
            finalSemaphore.acquire();

            // 使用自定义线程执行异步任务
            return GlobalVisualThreadContext.runAsync(() -> run(name, param))
                    .whenComplete((result, throwable) -> {
                        // 释放信号量
                        finalSemaphore.release();
                    });
        } catch (InterruptedException e) {
            // 记录中断异常
            LOGGER.error("线程中断异常. Logic 名称: {}", name, e);
            // 恢复中断状态
            Thread.currentThread().interrupt();
            // 抛出自定义异常
            throw new ServiceException("线程被中断");
        }
    }

    @Override
    public CompletableFuture<Object> runAsync(String name, JSONObject param) {
        return runAsync(name, param, null);
    }


    @Override
    public CompletableFuture<Object> runAsync(String name, String paramsText) {
        // Text that builds to a null param, such as "42", is rejected by the null check in
        // runAsync with an IllegalArgumentException.
        return runAsync(name, buildLogicParams(paramsText));
    }


    /**
     * @param serviceName 远程服务名称
     * @param logicName   逻辑名称
     * @param params      参数
     * @return json
     */
    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("远程调用{}的Logic[{}]，参数：{}", serviceName, logicName, params);

        return (JSONObject) logicMonitor(logicName, "http://" + serviceName + "/logic/" + logicName, null, params, () -> {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, serviceName);

            R<Object> logicResult = remoteLogicService.run(logicName, params, "inner");
            return logicResult.parseResponseJson();
        });
    }

    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        // The object is serialized back to text so both overloads send the same request form.
        return remoteRun(serviceName, logicName, params.toString());
    }

    @Override
    public Object runExpression(String source, Map<String, Object> params) {
        return Expression.run(source, params);
    }

    /**
     * 把参数包装成json
     *
     * @param paramsText json字符串 | xml文本
     * @return JSONObject null（如果不是合法json或者xml结构）
     */
    private JSONObject buildLogicParams(String paramsText) {
        JSONObject param = null;
        // Trimming lets leading or trailing whitespace pass the XML test and the tokenizer.
        paramsText = paramsText.trim();

        // Text wrapped in angle brackets is not parsed: "<a>1</a>" becomes {"xml":"<a>1</a>"}.
        if (paramsText.startsWith("<") && paramsText.endsWith(">")) {
            // 构建xml字典
            param = new JSONObject();
            param.put("xml", paramsText);
        } else {
            // 构建json字典
            Object json = new JSONTokener(paramsText).nextValue();
            if (json instanceof JSONObject jsonObject) {
                param = jsonObject;
                // 特殊处理 1、按照标准协议逻辑处理 {"data": { ... } }，过滤掉外面一层数据
                // 注意，如果参数不符合该结构，框架会认为此次请求就是逻辑内部指定的结构。进入Logic后框架不做任何处理（此时Logic内只要用data一层层找数据就好）
                if (!param.isNull("data") && param.keySet().size() == 1) {
                    if (param.get("data") instanceof JSONObject dataParam) {
                        param = dataParam;
                        // standardData 保存原始完整参数
                        param.put("standardData", new JSONObject(paramsText).toString());
                    }
                }
            }
            else if (json instanceof JSONArray jsonArray) {
                // A top-level array is wrapped: [1,2] becomes {"arr":[1,2]}.
                param = new JSONObject();
                // 构建数组字典
                param.put("arr", jsonArray);
            }
        }
        // Text that parses to neither an object nor an array, such as a bare number or string,
        // leaves param null. The Logic then runs with null data.
        // Malformed JSON makes nextValue throw before this point.
        return param;
    }


    /**
     * 执行逻辑监控 and 连接动态数据源
     *
     * @param name 逻辑名称
     * @param path 逻辑路径
     * @param dataSource 数据源
     * @param params 参数
     * @param business 业务 Supplier
     * @return 结果
     */
    private Object logicMonitor(String name, String path, String dataSource, String params, Supplier<Object> business) {

        // Timing starts before the data source switch, so logged time includes switching,
        // transaction handling and the script itself.
        StopWatch stopWatch = new StopWatch();
        // 开始计时
        stopWatch.start();
        try {
            // The data source is selected first and the transaction is begun inside that scope, so
            // the new transaction starts while the chosen source is active.
            return DynamicDataSource.withDataSource(dataSource, () -> runWithTransaction(business));
        } catch (Exception e) {
            // Any Exception, including one thrown by commit or rollback, is rewrapped here; Errors
            // pass through unwrapped.
            throw buildServiceException(name, path, params, e);
        }  finally {
            // 结束计时
            stopWatch.stop();
            // In finally, so the duration is logged on failure as well as on success.
            logExecutionTime(name, stopWatch);
        }
    }

    private void logExecutionTime(String name, StopWatch stopWatch) {
        // Thresholds are inclusive: 3999 ms logs as info, 4000 and 7999 ms as warn, 8000 ms as
        // error.
        long elapsedTime = stopWatch.getTotalTimeMillis();

        // 构造日志信息
        String message = "Logic[" + name + "]处理耗时:" + elapsedTime + "ms";

        // 超过 8秒用Error；超过4秒用Warn，其他用Info
        if (elapsedTime >= 8000) {
            LOGGER.error(message);
        } else if (elapsedTime >= 4000) {
            LOGGER.warn(message);
        } else {
            LOGGER.info(message);
        }
    }


    /**
     * 以事务的方式执行逻辑
     * 正常返回时提交事务；抛出异常时回滚事务并继续抛出异常
     *
     * @param business 业务逻辑
     * @return 执行结果
     */
    private Object runWithTransaction(Supplier<Object> business) {
        // Under Spring's REQUIRES_NEW, any transaction the caller holds is suspended, so each
        // Logic commits or rolls back on its own, whatever the caller then does.
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();

        // 使用 PROPAGATION_REQUIRES_NEW 属性以满足独立的事务
        def.setPropagationBehavior(Propagation.REQUIRES_NEW.value());

        // 获取新的事务
        TransactionStatus status = transactionManager.getTransaction(def);

        try {
            // 执行业务逻辑
            Object result = business.get();

            // 正常返回，提交事务
            transactionManager.commit(status);

            // The result is returned only after a successful commit; a commit failure propagates
            // as an exception instead.
            return result;
        } catch (Exception e) {
            // 抛出异常，回滚事务
            transactionManager.rollback(status);

            // 抛出异常，继续向上抛出异常
            throw e;
        }
    }


    /**
     * 构造服务异常
     *
     * @param logicName   逻辑名称
     * @param logicPath   逻辑路径
     * @param logicParams 逻辑参数
     * @param ex          原始异常
     * @return 构建好的 LogicException
     */
    private LogicException buildServiceException(String logicName, String logicPath, String logicParams, Exception ex) {
        // Only the cause chain is searched; ex itself is never tested as a LogicException.
        Throwable cause = ex.getCause();
        // When several LogicExceptions are nested, the deepest one supplies the code and becomes
        // the linked original.
        LogicException originalLogicException = findOriginalLogicException(cause);
        if (originalLogicException != null) {
            // 没得选，给最底层的异常
            return new LogicException(ex,
                    originalLogicException.getCode(),
                    logicName,
                    logicParams,
                    logicPath,
                    originalLogicException
            );
        }
        if (cause instanceof LogicException logicException) {
            // 原因异常是 LogicException 类型
            return new LogicException(
                    logicException.getMessage(),
                    logicException.getCode(),
                    ex,
                    logicName,
                    logicParams,
                    logicPath,
                    logicException);
        } else if (cause instanceof ServiceException serviceException){

            // 原因异常是 ServiceException 类型，沿用其信息和编码构建 LogicException
            return new LogicException(
                    serviceException.getMessage(),
                    serviceException.getCode(),
                    ex,
                    logicName,
                    logicParams,
                    logicPath
            );
        }
        // 其他类型，直接构建 LogicException 异常
        return new LogicException(
                ex,
                null,
                logicName,
                logicParams,
                logicPath,
                null
        );
    }

    /**
     * 从异常链中找到最底层的 LogicException
     * - 返回：异常链中最深处的 LogicException
     * - 找不到：null
     * @param throwable 异常
     * @return 最底层的 LogicException
     */
    private LogicException findOriginalLogicException(Throwable throwable) {
        // Reaching the end of the chain without a LogicException yields null.
        if (throwable == null) {
            return null;
        }

        if (throwable instanceof LogicException logicException) {
            // 获取异常的 cause
            Throwable cause = throwable.getCause();
            // Walks the chain below a LogicException: for LE1 → RuntimeException → LE2 → LE3, the
            // first LogicException found below LE1 is LE2, and the recursion from LE2 returns LE3.
            while (cause != null) {
                if (cause instanceof LogicException causeLogicException) {
                    // 找到更深层的 LogicException，继续向下查找
                    LogicException deeper = findOriginalLogicException(causeLogicException);
                    return deeper != null ? deeper : causeLogicException;
                }

                cause = cause.getCause();
            }
            // No LogicException lies deeper, so this one is the deepest.
            return logicException;
        }

        // 如果不是 LogicException 类型，继续在 cause 中获取异常链并递归查找
        return findOriginalLogicException(throwable.getCause());
    }

    @Override
    public void deleteCache(String logicName) {
        // The "*" wildcard targets every cached entry of this Logic, whatever parameters they were
        // stored under.
        String cacheKey = CacheKey.getLogicDataCacheKey(logicName, "*");
        redisService.deleteKeysByPatternSafely(cacheKey);
        LOGGER.info("手动清除Logic[{}]缓存完成", logicName);
    }

    /**
     * 执行权限校验
     */
    private void performAuthorizationCheck(LogicMapper.LogicResource resource) {
        // 获取权限和角色信息
        String[] permissions = resource.getPermissions();
        String[] roles = resource.getRoles();

        // 检查权限
        if (permissions != null && permissions.length > 0) {
            Logical permissionLogic = resource.getPermissionLogic();
            // Only Logical.AND requires all permissions; any other value, including null, falls
            // back to the OR check.
            if (permissionLogic == Logical.AND) {
                // AND逻辑：必须同时具备所有权限
                authLogic.checkPermiAnd(permissions);
            } else {
                // OR逻辑：具备其中任一权限即可
                authLogic.checkPermiOr(permissions);
            }
        }

        // 检查角色
        if (roles != null && roles.length > 0) {
            Logical roleLogic = resource.getRoleLogic();
            // Same rule as permissions: only Logical.AND needs all roles, otherwise any single
            // role is enough.
            if (roleLogic == Logical.AND) {
                // AND逻辑：必须同时具备所有角色
                authLogic.checkRoleAnd(roles);
            } else {
                // OR逻辑：具备其中任一角色即可
                authLogic.checkRoleOr(roles);
            }
        }
    }
}
