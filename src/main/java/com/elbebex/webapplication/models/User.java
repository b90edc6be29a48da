/*
 * Mutable account record with one getter and setter per field and no checks, so every field is
 * null until set and any value, null or empty, is accepted. One shared instance is filled by the
 * screens, and by the tests' register helper, before a request is made, and Dashboard reads its
 * url.
 */
package com.elbebex.webapplication.models;

/**
 * The account that the screens fill before each request; ApplicationProvider keeps the shared one.
 */
public class User {

    private String uuid;
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    /**
     * The page that Dashboard loads; it stays null until something sets it, and AppTest's register
     * helper never does.
     */
    private String url;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
