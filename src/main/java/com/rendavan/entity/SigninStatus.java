/*
 * Holds a sign-in result: a text flag for the sign-in state, the member level and two integral
 * amounts.
 */
package com.rendavan.entity;

public class SigninStatus {
    /**
     * Kept as a String rather than a boolean, so callers compare its text value.
     */
    private String isSignin;
    private MemberLevel memberLevel;
    /**
     * Both integral fields are long, so values beyond the int range still fit.
     */
    private long totalIntegral;
    private long addIntegral;

    public String getIsSignin() {
        return isSignin;
    }

    public void setIsSignin(String isSignin) {
        this.isSignin = isSignin;
    }

    public MemberLevel getMemberLevel() {
        return memberLevel;
    }

    public void setMemberLevel(MemberLevel memberLevel) {
        this.memberLevel = memberLevel;
    }

    public long getTotalIntegral() {
        return totalIntegral;
    }

    public void setTotalIntegral(long totalIntegral) {
        this.totalIntegral = totalIntegral;
    }

    public long getAddIntegral() {
        return addIntegral;
    }

    public void setAddIntegral(long addIntegral) {
        this.addIntegral = addIntegral;
    }
}
