/*
 * Comment holds one message line (sender type, nickname and text) and can travel through Java
 * serialization.
 */
package com.ixdelin.mobile.module.live.models;

import java.io.Serializable;

public class Comment implements Serializable{
    private String content;

    private String nickname;

    private int userType;

    /**
     * userType takes these codes, 0 for admin through 3 for normal; neither the constructor nor
     * setUserType checks the range, so any int is stored.
     */
    public static final int MEMBER_TYPE_ADMIN = 0;

    public static final int MEMBER_TYPE_HOST = 1;

    public static final int MEMBER_TYPE_SYSTEM = 2;

    public static final int MEMBER_TYPE_NORMAL = 3;

    /**
     * Argument order is type, nickname, content, which differs from the field order.
     */
    public Comment(int userType, String nickname, String content) {
        this.userType = userType;
        this.content = content;
        this.nickname = nickname;
    }

    public String getContent() {
        return content;
    }

    public String getNickname() {
        return nickname;
    }

    public int getUserType() {
        return userType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
