/*
 * Mutable user profile: id and token, display fields, personal details, freeze state with its thaw
 * date and time, sign-in status and the chat account. Every field has a getter and setter. The
 * nested SigninStatus and ImUser objects are held by reference, so changes made through them show
 * here.
 */
package com.rendavan.entity;

import android.widget.TextView;

/**
 * 用户
 */
public class UserEntity {

    private int id;
    private String token;
    private String nickName;
    private String avatar;
    private String specialMark;
    /**
     * memberLevel is a plain string here, while MemberLevel objects carry code, name and
     * maxIntegral; matching the two is left to callers.
     */
    private String memberLevel;
    /**
     * gender is an int code with no values defined in this class.
     */
    private int gender;
    private String birthday;
    private String bloodType;
    private String signature;
    /**
     * isfreeze is an int, and thaw_date and thaw_time are separate strings, so the freeze state
     * and its end are read as three fields.
     */
    private int isfreeze;
    private String thaw_date;
    private String thaw_time;
    private SigninStatus signinStatus;
    /**
     * Null until set; getImUser returns it as held.
     */
    private ImUser imUser;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSpecialMark() {
        return specialMark;
    }

    public void setSpecialMark(String specialMark) {
        this.specialMark = specialMark;
    }

    public String getMemberLevel() {
        return memberLevel;
    }

    public void setMemberLevel(String memberLevel) {
        this.memberLevel = memberLevel;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBloodType() {
        return bloodType;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getIsfreeze() {
        return isfreeze;
    }

    public void setIsfreeze(int isfreeze) {
        this.isfreeze = isfreeze;
    }

    public String getThaw_date() {
        return thaw_date;
    }

    public void setThaw_date(String thaw_date) {
        this.thaw_date = thaw_date;
    }

    public String getThaw_time() {
        return thaw_time;
    }

    public void setThaw_time(String thaw_time) {
        this.thaw_time = thaw_time;
    }

    public SigninStatus getSigninStatus() {
        return signinStatus;
    }

    public void setSigninStatus(SigninStatus signinStatus) {
        this.signinStatus = signinStatus;
    }

    public ImUser getImUser() {
        return imUser;
    }

    public void setImUser(ImUser imUser) {
        this.imUser = imUser;
    }

    /**
     * Static helper that puts the given text on the TextView unchanged; it uses no user instance,
     * and a null textView throws NullPointerException.
     */
    public static void setUserNick(String nick, TextView textView) {
        textView.setText(nick);
    }
}
