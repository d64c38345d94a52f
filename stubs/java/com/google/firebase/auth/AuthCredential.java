// Stand-in for Firebase Auth's AuthCredential: the provider id and the token it carries.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    private final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    /** "google.com" or "facebook.com". */
    public String getProvider() {
        return provider;
    }

    String getToken() {
        return token;
    }
}
