/*
 * Wraps a Logic failure in a message built from the Logic name, path, parameters and reason,
 * keeping the failure as cause together with a nullable code.
 */
package com.af.v4.system.common.core.exception;

/**
 * Logic 执行异常
 */
public class LogicException extends RuntimeException {
    private final Integer code;

    /**
     * @param ex       原始异常
     * @param code     错误码
     * @param original 异常链中最底层的 LogicException，有则沿用其信息
     */
    public LogicException(Exception ex, Integer code, String logicName, String logicParams, String logicPath,
                          LogicException original) {
        // Reusing original's whole message makes messages nest through Logics that call Logics, as
        // Logic[outer]…原因：Logic[inner]…, which the tests check.
        this(original != null ? original.getMessage() : ex.getMessage(), code, ex, logicName, logicParams, logicPath);
    }

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams,
                          String logicPath, LogicException logicException) {
        this(message, code, ex, logicName, logicParams, logicPath);
    }

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams,
                          String logicPath) {
        // For example, name hello, path logic/hello.logic, params {} and message boom give
        // Logic[hello]执行失败，路径：logic/hello.logic，参数：{}，原因：boom.
        super("Logic[" + logicName + "]执行失败，路径：" + logicPath + "，参数：" + logicParams + "，原因：" + message, ex);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
