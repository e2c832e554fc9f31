/*
 * Holds a sign-in result: a status value, the member level, and two long integral values,
 * totalIntegral and addIntegral, that the class never relates to each other.
 */
package com.rendavan.util;

public class SigninStatus {

	/**
	 * The sign-in state is a String, not a boolean; this class does not interpret its value.
	 */
	private String isSignin;
	
	private MemberLevel memberLevel;
	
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
