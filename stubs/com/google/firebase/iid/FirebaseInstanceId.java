/*
 * Stand-in for Firebase's FirebaseInstanceId (no served Firebase package has it): getToken()
 * answers this install's token, made once at random and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null or renewed; Firebase's may return null.
     */
    public String getToken() {
        return token;
    }
}
