/*
 * Compares the current user's authority strings with required permissions, or with role names
 * given the ROLE_ prefix, in all-of or any-of mode. It throws ServiceException with 401 when no
 * real user is signed in and with 403 when the check fails. The public methods differ only in the
 * prefix, mode and message they pass to check.
 */
package com.af.v4.system.common.security.auth;

import com.af.v4.system.common.core.exception.ServiceException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * 权限校验工具，校验 SecurityContextHolder 中的登录用户
 * <p>
 * 用户的权限即其 authorities，角色为带 ROLE_ 前缀的 authorities
 */
public class AuthLogic {
    private static final String ROLE_PREFIX = "ROLE_";

    /**
     * 必须具有所有权限
     */
    public void checkPermiAnd(String... permissions) {
        check(permissions, "", true, "没有访问权限：");
    }

    /**
     * 具有其中任一权限即可
     */
    public void checkPermiOr(String... permissions) {
        check(permissions, "", false, "没有访问权限：");
    }

    /**
     * 必须具有所有角色
     */
    public void checkRoleAnd(String... roles) {
        check(roles, ROLE_PREFIX, true, "没有角色：");
    }

    /**
     * 具有其中任一角色即可
     */
    public void checkRoleOr(String... roles) {
        check(roles, ROLE_PREFIX, false, "没有角色：");
    }

    /**
     * In all-of mode the first missing name throws, naming it; in any-of mode the first held name
     * returns, and otherwise all names are listed. For authorities {ROLE_admin} and roles
     * admin,audit, any-of passes while all-of throws 没有角色：audit. With no names, all-of passes and
     * any-of throws.
     */
    private void check(String[] names, String prefix, boolean all, String message) {
        Set<String> authorities = getAuthorities();
        for (String name : names) {
            boolean held = authorities.contains(prefix + name);
            if (all && !held) {
                throw new ServiceException(message + name, 403);
            }
            if (!all && held) {
                return;
            }
        }
        if (!all) {
            throw new ServiceException(message + String.join(",", names), 403);
        }
    }

    private Set<String> getAuthorities() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Spring's anonymous token reports itself as authenticated, so it is rejected explicitly
        // as not signed in.
        if (authentication == null || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken) {
            throw new ServiceException("未登录", 401);
        }
        return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toSet());
    }
}
