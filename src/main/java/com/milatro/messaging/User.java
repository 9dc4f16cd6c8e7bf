/*
 * Mutable bean for a chat user: a user id plus optional profile and device strings and a role.
 * ChatDatabase.saveUser writes only the non-null strings, so saving a User built with just an id
 * leaves an existing row's other columns as they were. The role is not kept in the users table. It
 * is stored per conversation in the participants table and set on the User when a conversation is
 * read back.
 */
package com.milatro.messaging;

/**
 * A chat user, with the contact and device details the server keeps, and the role the user has in
 * a conversation.
 */
public class User {
    public enum Role {
        /**
         * participants.role stores the string values, not the constant names. getRole calls equals
         * on the constant's value, so a null argument never throws, and getRole("Admin") gives
         * MEMBER because the match is case-sensitive.
         */
        ADMIN("admin"), MEMBER("member");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * An unknown or null value gives MEMBER.
         */
        public static Role getRole(String value) {
            for (Role role : values()) {
                if (role.value.equals(value)) {
                    return role;
                }
            }
            return MEMBER;
        }
    }

    private String userId;
    private String name;
    private String email;
    private String phone;
    private String avatarUrl;
    private String location;
    private String browser;
    private String platform;
    private String device;
    private String ipAddress;
    private String hostName;
    private String userAgent;
    /**
     * Null until set. ChatDatabase stores a null role as SQL NULL, which getRole later reads back
     * as MEMBER.
     */
    private Role role;

    /**
     * Leaves every field null, including userId, which saveUser uses as its update key.
     */
    public User() {
    }

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
