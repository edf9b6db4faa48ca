/*
 * Starts the Spring context, runs one Logic named on the command line with the given parameter
 * text, prints its result and exits.
 */
package com.af.v4;

import com.af.v4.system.common.logic.service.LogicService;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例启动类：执行命令行指定的 Logic，打印结果后退出
 * <p>
 * 参数：Logic 名称 参数文本（JSON 或 XML）
 */
@SpringBootApplication
public class LogicApplication {

    public static void main(String[] args) {
        // Closing the context in try-with-resources shuts the application down once the result is
        // printed.
        try (ConfigurableApplicationContext context = SpringApplication.run(LogicApplication.class, args)) {
            System.out.println(context.getBean(LogicService.class).run(args[0], args[1]));
        }
    }
}
