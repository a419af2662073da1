// Stand-in for Google Identity's GetGoogleIdOption (no registry here serves it): asks the
// CredentialManager stand-in for a Google ID token, keeping the settings it is given.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private final boolean filterByAuthorizedAccounts;
    private final boolean autoSelectEnabled;
    private final String serverClientId;

    private GetGoogleIdOption(Builder builder) {
        filterByAuthorizedAccounts = builder.filterByAuthorizedAccounts;
        autoSelectEnabled = builder.autoSelectEnabled;
        serverClientId = builder.serverClientId;
    }

    public static final class Builder {
        private boolean filterByAuthorizedAccounts = true;
        private boolean autoSelectEnabled;
        private String serverClientId;

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            this.autoSelectEnabled = autoSelectEnabled;
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(this);
        }
    }
}
