/*
 * A plain bean mirroring the users table, one field per column, with setters so a row can be built
 * or updated field by field.
 */
package com.britefen.app.model;

/**
 * The signed-in account as stored in the users table. The token is "" until a login stores one.
 */
public class User {

    /**
     * Boxed, so a user that is not yet stored has a null id.
     */
    private Long id;
    private String username;
    private String password;
    private String phone;
    private String name;
    private String email;
    /**
     * Empty rather than null before login, so a check for a stored token must test for empty text,
     * not for null.
     */
    private String token;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
