// Stand-in for Firebase Authentication's FirebaseUser (see FirebaseAuth): a signed-in account,
// never anonymous, with one provider entry.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public final class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String providerId;

    FirebaseUser(String uid, String displayName, String providerId) {
        this.uid = uid;
        this.displayName = displayName;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isAnonymous() {
        return false;
    }

    public List<UserInfo> getProviderData() {
        return Collections.singletonList(() -> providerId);
    }
}
