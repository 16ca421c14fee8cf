/*
 * Produces the value for an X-WSSE request header from a user name and password held in fields.
 * Each buildHeader call draws a new random nonce and reads the current UTC time, so the value is
 * meant to be built again for each request rather than reused.
 */
package com.ellalia.android.ellalia;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * WSSE UsernameToken credentials for the X-WSSE header.
 */
public class Credentials {

    private String user;
    private String password;

    public Credentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Builds the header value. The digest is Base64(SHA-1(nonce + created + password)), where
     * nonce is the Base64 string sent in Nonce (not its decoded bytes) and created is the Created
     * string as sent.
     */
    public String buildHeader() {
        byte[] nonceBytes = new byte[16];
        // The 16 random bytes are sent as Base64 without line breaks, so the header value stays on
        // one line.
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP);

        // Locale.US keeps the digits ASCII whatever the device language is, and the literal Z
        // matches the UTC zone set on the next line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date());

        String digest = null;
        try {
            // getBytes uses the platform default charset, so a non-ASCII password is hashed in
            // that encoding.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((nonce + created + password).getBytes());
            digest = Base64.encodeToString(sha1, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "UsernameToken Username=\"" + user + "\", PasswordDigest=\"" + digest
                + "\", Nonce=\"" + nonce + "\", Created=\"" + created + "\"";
    }
}
