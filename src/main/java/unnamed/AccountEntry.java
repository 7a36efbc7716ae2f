package unnamed;

/**
 * Pairs a stored user with that user's session. Either field may be null, and toSessionPair then
 * drops the entry.
 */
public class AccountEntry {
    private UserProfile user;
    private SessionInfo session;

    public AccountEntry(UserProfile user, SessionInfo session) {
        this.user = user;
        this.session = session;
    }

    public SessionInfo getSession() {
        return session;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    public UserProfile getUser() {
        return user;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }
}
