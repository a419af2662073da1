// Stand-in for Google Identity's GoogleIdTokenCredential (no registry here serves it): reads the
// ID token back out of a credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    /** The data key under which the CredentialManager stand-in puts the token. */
    public static final String BUNDLE_KEY_ID_TOKEN = "googleid.BUNDLE_KEY_ID_TOKEN";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String idToken = data.getString(BUNDLE_KEY_ID_TOKEN);
        if (idToken == null) throw new IllegalArgumentException("The credential holds no Google ID token.");
        return new GoogleIdTokenCredential(idToken);
    }

    public String getIdToken() {
        return idToken;
    }
}
