/*
 * Computes the request token from an email and a uuid by hashing the UTF-8 bytes of the two joined
 * with no separator.
 */
package com.elbebex.webapplication.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The request token: hex SHA-256 of email + uuid, which the server recomputes from the posted
 * email and device_id.
 */
public class Token {

    public static String generateToken(String email, String uuid){
        try {
            // This is plain concatenation, so ("ab","c") and ("a","bc") give the same token, and a
            // null argument is hashed as the text null.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((email + uuid).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
