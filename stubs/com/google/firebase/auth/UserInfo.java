// Stand-in for Firebase Authentication's UserInfo (see FirebaseAuth): one provider entry.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
