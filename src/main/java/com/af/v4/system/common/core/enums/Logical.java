package com.af.v4.system.common.core.enums;

/**
 * 权限、角色的校验方式
 */
public enum Logical {
    /**
     * 必须具有所有的元素
     */
    AND,
    /**
     * 只需具有其中一个元素
     */
    OR
}
