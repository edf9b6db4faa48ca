package com.af.v4.system.common.expression;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import java.util.Map;

/**
 * Logic 表达式执行器
 * <p>
 * 替身：以 Apache Commons JEXL 3 的脚本语法代替 Logic 语言。
 * Logic 需访问交给它的各类对象（JSONObject、日志器、LogicService、插件），故不限制可访问的类
 */
public class Expression {
    /**
     * Strict mode makes undefined variables and calls on null throw instead of yielding null. Up
     * to 512 parsed scripts are cached by source text.
     */
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.UNRESTRICTED)
            .strict(true)
            .cache(512)
            .create();

    /**
     * 执行 Logic 源码
     *
     * @param source Logic 源码
     * @param params 变量
     * @return 执行结果
     */
    public static Object run(String source, Map<String, Object> params) {
        // Parsing is served from the engine cache; only the variables differ per call.
        return ENGINE.createScript(source).execute(new MapContext(params));
    }
}
