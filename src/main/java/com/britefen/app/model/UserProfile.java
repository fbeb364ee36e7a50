/*
 * A mutable bean for one user_profile row, keyed by a boxed id that is null before insert, and by
 * username. loginType is free text, so a value outside the three listed ones is kept as given with
 * no check.
 */
package com.britefen.app.model;

/**
 * A row of user_profile. loginType is "facebook", "gplus" or "normal"; profileImage is null until
 * an image URL is stored.
 */
public class UserProfile {

    private Long id;
    private String username;
    private String profileImage;
    private String loginType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }
}
