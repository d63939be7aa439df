package hsmstub;

import com.amazonaws.cloudhsm.jce.jni.exception.FailedLoginException;

/** Stand-in for the native side of jni.Session (see {@link Hsm}). */
final class Session {
    private Session() {
    }

    static void do_login(long session, long strategy) throws FailedLoginException {
        final Hsm.SessionState state = Hsm.get(session, Hsm.SessionState.class);
        final AuthenticationStrategy.UsernamePassword user = Hsm.get(strategy, AuthenticationStrategy.UsernamePassword.class);
        if (!Hsm.isUser(user.username, user.password)) {
            throw new FailedLoginException("Login failed: unknown user or wrong password.");
        }
        state.connection.loggedInUser = user.username;
    }

    static void do_logout(long session) {
        Hsm.get(session, Hsm.SessionState.class).connection.loggedInUser = null;
    }

    static void do_close(long session) {
        Hsm.get(session, Hsm.SessionState.class);
    }

    static void do_delete(long session) {
        Hsm.free(session);
    }
}
