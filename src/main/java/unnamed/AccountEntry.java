/*
 * Pairs one UserProfile with one ConnectionProfile. SessionRestorer parses a map of these from
 * stored JSON, and it builds a session pair only when both halves are non-null.
 */
package unnamed;

public class AccountEntry {
    private UserProfile user;
    private ConnectionProfile session;

    public AccountEntry(UserProfile user, ConnectionProfile session) {
        this.user = user;
        this.session = session;
    }

    public ConnectionProfile getSession() {
        return session;
    }

    public void setSession(ConnectionProfile session) {
        this.session = session;
    }

    public UserProfile getUser() {
        return user;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }
}
