/*
 * Environment kinds; ApplicationService parses application.env-type into one of these.
 */
package com.af.v4.system.common.core.enums;

/**
 * 运行环境类型
 */
public enum EnvType {
    LOCAL, DEV, TEST, PROD
}
