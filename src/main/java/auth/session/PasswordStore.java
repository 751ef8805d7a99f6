/*
 * Builds an unsynced StorageEntry of type "password" that holds the access token, or an empty
 * string when credentials is null.
 */
package auth.session;

public class PasswordStore {

    private Credentials credentials;
    private StorageEntry storage;
    private Placeholder placeholder;

    public PasswordStore(Credentials credentials) {
        this.credentials = credentials;
        this.storage = new StorageEntry("password", credentials != null ? credentials.accessToken : "",false);
        this.placeholder = new Placeholder();
    }
}
