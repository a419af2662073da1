// Stand-in for androidx.credentials' CredentialManagerCallback (see CredentialManager).
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Exception> {
    void onResult(R result);

    void onError(E e);
}
