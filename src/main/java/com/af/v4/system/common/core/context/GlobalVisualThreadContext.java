/*
 * Captures the caller's SecurityContext, installs it on the task's thread before the supplier runs
 * and clears it in finally. The executor starts a new Thread per task, so no pool limits how many
 * run at once.
 */
package com.af.v4.system.common.core.context;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * 全局异步线程上下文
 * <p>
 * Java 17 没有虚拟线程，每个任务一个新线程，并带上调用者的登录用户
 */
public class GlobalVisualThreadContext {

    public static <T> CompletableFuture<T> runAsync(Supplier<T> task) {
        SecurityContext context = SecurityContextHolder.getContext();
        return CompletableFuture.supplyAsync(() -> {
            SecurityContextHolder.setContext(context);
            try {
                return task.get();
            } finally {
                SecurityContextHolder.clearContext();
            }
        }, runnable -> new Thread(runnable).start());
    }
}
