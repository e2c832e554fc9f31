/*
 * Read-only member level: a code, a name and the top integral value as a long.
 */
package com.rendavan.entity;

/**
 * 会员等级
 */
public class MemberLevel {

    private String code;
    private String name;
    private long maxIntegral;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public long getMaxIntegral() {
        return maxIntegral;
    }
}
