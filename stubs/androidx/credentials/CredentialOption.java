// Stand-in for androidx.credentials' CredentialOption (see CredentialManager): one kind of
// credential that a request asks for.
package androidx.credentials;

public abstract class CredentialOption {
}
